/*
 * Base for named components that hold a closable object, adding jndiName and description settings,
 * a dirty flag and copying to and from ResourceElement objects. Subclasses supply their extra
 * property keys, build the object in initResource and tear it down in closeInternal. init builds
 * only when the component is active, and close, destroy and finalize all route to closeInternal.
 */
package kr.obnetec.framework.resource;

import java.util.Properties;

import kr.obnetec.framework.Component;
import kr.obnetec.framework.resource.dto.ResourceElement;
import kr.obnetec.log.Logger;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanOperation;
import kr.obnetec.util.EnUtility;

public abstract class Resource extends Component {
	private static final String JNDI_NAME_PROPS_NAME = "jndiName";
	private static final String DESC_PROPS_NAME = "description";
	protected String jndiName;
	protected String description;
	protected boolean dirty;

	public Resource() {
	}

	@Override
	public final String[] getUsedPropertyNames() {
		// Base keys come first, followed by the subclass keys; a null subclass list yields just
		// these two.
		String[] sp = new String[] { JNDI_NAME_PROPS_NAME, DESC_PROPS_NAME };
		String[] names = getUsedComponentPropertyNames();
		if (names == null)
			return sp;
		else {
			String[] newNames = new String[sp.length + names.length];
			System.arraycopy(sp, 0, newNames, 0, sp.length);
			System.arraycopy(names, 0, newNames, sp.length, names.length);
			return newNames;
		}
	}

	protected abstract String[] getUsedComponentPropertyNames();

	@Override
	public void setProperties(Properties p) throws Exception {
		super.setProperties(p);
		jndiName = p.getProperty(JNDI_NAME_PROPS_NAME);
		description = p.getProperty(DESC_PROPS_NAME);
	}

	@Override
	public Properties getProperties() {
		Properties p = super.getProperties();
		if (p == null)
			p = new Properties();
		putProperty(p, JNDI_NAME_PROPS_NAME, jndiName);
		putProperty(p, DESC_PROPS_NAME, description);
		return p;
	}

	/**
	 * Blank or unparsable text gives the default, e.g. "" or "12a" return defaultValue while "12"
	 * returns 12.
	 */
	protected static int toNumber(String text, int defaultValue) {
		if (EnUtility.isBlank(text))
			return defaultValue;
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

	protected static void putProperty(Properties p, String name, String value) {
		// A null value removes the key, so a cleared setting doesn't linger from an earlier write;
		// Properties would also reject a null value.
		if (value == null) {
			p.remove(name);
		} else {
			p.put(name, value);
		}
	}

	protected static boolean isDifferent(String first, String second) {
		// Null and empty count as equal, so clearing an unset value doesn't mark the resource
		// dirty.
		first = (first == null) ? "" : first;
		second = (second == null) ? "" : second;
		return !first.equals(second);
	}

	@MBeanAttributeMethod
	public String getJndiName() {
		return jndiName;
	}

	@MBeanAttributeMethod
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	@MBeanAttributeMethod
	public String getDescription() {
		return description;
	}

	@MBeanAttributeMethod
	public void setDescription(String description) {
		this.description = description;
	}

	protected abstract void closeInternal();

	public abstract boolean isClosed();

	@MBeanOperation
	public final void close() {
		closeInternal();
	}

	@Override
	public void init(Logger logger) throws Exception {
		super.init(logger);
		// Only an active component builds its resource at startup.
		if (isAction())
			initResource();
	}

	public abstract void initResource();

	@Override
	public void destroy() {
		super.destroy();
		close();
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes a resource that was never closed explicitly.
		if (!isClosed())
			close();
		super.finalize();
	}

	protected abstract ResourceElement makeDao();

	protected void getDao(ResourceElement dao) {
		dao.name = getName();
		dao.className = getClassName();
		dao.action = isAction();
		dao.statistics = isStatistics();
		dao.jndiName = getJndiName();
		dao.description = getDescription();
	}

	protected void setDao(ResourceElement dao) {
		setName(dao.name);
		// Action and statistics go through the underscore setters; className is copied out in
		// getDao but not read back here.
		_setAction(dao.action);
		_setStatistics(dao.statistics);
		setJndiName(dao.jndiName);
		setDescription(dao.description);
	}

	/**
	 * makeDao picks the subclass element type, and getDao fills it.
	 */
	ResourceElement getDao() {
		ResourceElement dao = makeDao();
		getDao(dao);
		return dao;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		// Callers clear the flag here; the setters shown only ever raise it.
		this.dirty = dirty;
	}
}
