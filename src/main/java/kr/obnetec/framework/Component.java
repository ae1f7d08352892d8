/*
 * Base class for managed units hosted by a Container, each exposed as an MBean. The constructor
 * derives a default name; init stores the logger and registers the MBean through Framework, while
 * destroy switches action off and unregisters it. setAction and setStatistics mark the container
 * dirty, and these together with setProperty write changes to the container config's modify log.
 * reloadClass builds a replacement from a ReloadClassFactory, copies state across and swaps it
 * into the container. The MBean's type key and description use the container's type, which stays
 * empty until setContainer runs.
 */
package kr.obnetec.framework;

import java.util.LinkedHashMap;
import java.util.Properties;

import javax.management.ObjectName;

import kr.obnetec.classloader.ReloadClassFactory;
import kr.obnetec.log.Logger;
import kr.obnetec.management.mbean.EnMBean;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanOperation;
import kr.obnetec.util.EnUtility;

public abstract class Component {

	private String name;
	public boolean action = true;
	public boolean statistics = true;
	protected Properties properties;
	protected String version = "1.0.0";
	protected Logger logger;

	protected EnMBean mBean;

	private int reloadedCount;
	protected Container container;

	
	protected Component() {
		// simple class name without a trailing "Component"
		name = getClass().getName();
		// For example, a.b.FooComponent becomes FooComponent here and Foo after the suffix check,
		// while a class named FooBar keeps its name.
		name = name.substring(name.lastIndexOf('.') + 1);
		String className = Component.class.getName();
		className = className.substring(className.lastIndexOf('.') + 1);
		if (name.endsWith(className))
			name = name.substring(0, name.lastIndexOf(className));
	}

	public void init(Logger logger) throws Exception {
		this.logger = logger;
		initMBean();
	}

	public void destroy() {
		_setAction(false);
		destroyMBean();
	}

	protected String getMBeanName() {
		return getName();
	}

	public void initMBean() throws Exception {
		try {
			LinkedHashMap<String, String> nameKeyMap = new LinkedHashMap<String, String>();
			// Empty when no container is set yet, so the type1 key is left out of the object name.
			String type = getComponentType();
			if (!EnUtility.isBlank(type))
				nameKeyMap.put("type1", type);

			mBean = Framework.registerMBean(
					Framework.makeMBean(this,
							getMBeanName(),
							nameKeyMap,
							(new StringBuilder("[")).append(getName()).append("] ")
									.append(Messages.getString("Component.mbeanDesc", //$NON-NLS-1$
											getComponentType())).toString()));
		} catch (Exception e) {
			// Failure is logged rather than thrown, leaving mBean null so isMBeanInited reports
			// false; logger must already be set, which init does first.
			logger.error(Messages.getString("Component.registFail"), e); //$NON-NLS-1$
		}
	}

	public void destroyMBean() {
		if (mBean != null) {
			Framework.deRegisterMBean(mBean);
			mBean = null;
		}
	}

	public boolean isMBeanInited() {
		if (mBean != null)
			return true;
		else
			return false;
	}

	protected void printModifyLog(String key, Object oldValue, Object newValue) {
		if (container == null)
			return;
		if (container.config == null)
			return;

		// The label is the component name, followed by '@' and getComponentType2's result when the
		// type is not blank.
		String type = getComponentType2();
		container.config
				.printModifyLog((new StringBuilder(String.valueOf(getName())))
						.append(EnUtility.isBlank(type) ? "" : (new StringBuilder("@")).append(type).toString())
						.toString(), key, oldValue, newValue);
	}

	protected String getComponentType() {
		return container == null ? "" : container.getComponentType();
	}

	protected String getComponentType2() {
		return EnUtility.toCapitalCase(getComponentType());
	}

	/**
	 * Copies fields one by one; properties stays shared by reference, while container, logger,
	 * version and mBean are not copied, so reloadClass calls init on the new instance afterwards.
	 */
	public void copyFrom(Component org) {
		name = org.name;
		action = org.action;
		statistics = org.statistics;
		properties = org.properties;
		reloadedCount = org.reloadedCount;
	}

	public Container getContainer() {
		return container;
	}

	public void setName(String name) {
		this.name = name;
	}

	@MBeanAttributeMethod
	public String getName() {
		return name;
	}

	@MBeanAttributeMethod
	public String getVersion() {
		return version;
	}

	@MBeanAttributeMethod
	public boolean isAction() {
		return action;
	}

	/**
	 * Skips the change log that setAction writes; destroy uses it to switch a component off
	 * quietly.
	 */
	public void _setAction(boolean newValue) {
		action = newValue;
		if (container != null) {
			container.dirty();
		}
	}

	@MBeanAttributeMethod
	public boolean setAction(boolean newValue) {
		// Returns true and logs only when the value actually changes.
		boolean oldValue = action;
		if (oldValue != newValue) {
			_setAction(newValue);
			printModifyLog("Action", oldValue, newValue); //$NON-NLS-1$
			return true;
		} else {
			return false;
		}
	}

	@MBeanAttributeMethod
	public boolean isStatistics() {
		return statistics;
	}

	public void _setStatistics(boolean newValue) {
		statistics = newValue;
		if (container != null) {
			container.dirty();
		}
	}

	@MBeanAttributeMethod
	public void setStatistics(boolean newValue) {
		boolean oldValue = statistics;
		if (oldValue != newValue) {
			_setStatistics(newValue);
			printModifyLog("Statistics", oldValue, newValue); //$NON-NLS-1$
		}
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) throws Exception {
		this.properties = properties;
	}

	public ObjectName getObjectName() {
		return mBean == null ? null : mBean.getObjectName();
	}

	@MBeanAttributeMethod
	public String[] getPropertyInfo() {
		if (properties == null)
			return null;
		// Each entry becomes key=value; for example, a property a with value 1 gives "a=1".
		String keys[] = properties.keySet().toArray(new String[properties.size()]);
		String re[] = new String[keys.length];
		for (int i = 0; i < keys.length; i++)
			re[i] = (new StringBuilder(String.valueOf(keys[i]))).append("=").append(properties.getProperty(keys[i])) //$NON-NLS-1$
					.toString();

		return re;
	}

	@MBeanAttributeMethod
	public void setPropertyInfo(String match[]) {
		// Replaces every property: "k=v" sets k to v, an entry with no '=' sets an empty value,
		// the split is at the first '=' so "k=a=b" gives k the value "a=b", and blank entries are
		// skipped.
		if (properties == null)
			properties = new Properties();
		else
			properties.clear();
		if (match == null || match.length == 0)
			return;
		for (int i = 0; i < match.length; i++) {
			String str = match[i];
			if (EnUtility.isBlank(str))
				continue;
			int idx = str.indexOf('=');
			if (idx == -1) {
				properties.setProperty(str, "");
			} else {
				properties.setProperty(str.substring(0, idx), str.substring(idx + 1));
			}
		}

	}

	@MBeanOperation
	public synchronized boolean setProperty(String key, String value) {
		if (properties == null)
			properties = new Properties();

		String oldValue = properties.getProperty(key);

		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);

		// The change is logged even when the value is unchanged; the return value treats null and
		// the empty string as equal, so replacing null with "" returns false.
		printModifyLog(key, oldValue, value);
		return !(oldValue == null ? "" : oldValue).equals(value == null ? "" : value);
	}

	@MBeanOperation
	public synchronized String getProperty(String name) {
		return getProperty(name, null);
	}

	public synchronized String getProperty(String name, String defaultValue) {
		if (properties == null) {
			return defaultValue;
		} else {
			return properties.getProperty(name, defaultValue);
		}
	}

	public abstract String[] getUsedPropertyNames();

	@MBeanAttributeMethod
	public String[] getPropertyNames() {
		return getUsedPropertyNames();
	}

	public Component reloadClass(ReloadClassFactory classLoader) {
		try {
			Class<?> nowClazz = getClass();
			Class<?> clazz = classLoader.loadClass(nowClazz.getName());
			// The factory returned the class already in use, so there is nothing to replace.
			if (nowClazz == clazz)
				return this;
			Component newComponent = (Component) clazz.newInstance();
			newComponent.copyFrom(this);
			newComponent.incReloadedCount();
			// If the container refuses the swap, the new instance is dropped and this one stays
			// active and registered.
			if (container == null || !container.replaceComponent(this, newComponent))
				return this;

			// The old MBean is unregistered before init registers the new one, which carries the
			// same name copied by copyFrom.
			destroy();
			newComponent.init(logger);

			if (logger != null && logger.isInfo()) {
				logger.info(
						Messages.getString("Component.reloaded", //$NON-NLS-1$
								getComponentType2(), newComponent.getName(), EnUtility.getObjectID(this), EnUtility.getObjectID(newComponent)));
			}
			return newComponent;
		} catch (Throwable e) {
			// Throwable is caught so that linkage errors from the new class also fall back to the
			// current instance.
			if (logger != null && logger.isOn())
				logger.error(
						Messages.getString("Component.CannotReload", //$NON-NLS-1$
								getComponentType(), getName()), e);
			return this;
		}
	}

	@MBeanAttributeMethod
	public int getReloadedCount() {
		return reloadedCount;
	}

	public void incReloadedCount() {
		reloadedCount++;
	}

	@MBeanAttributeMethod
	public String getClassName() {
		return getClass().getName();
	}

	@MBeanOperation
	public void clearStatisticsData() {
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	@MBeanOperation
	public boolean reload() {
		if (container != null) {
			Component component = reloadClass(container.getClassLoader());
			// True only when a different instance now replaces this one.
			if (component != null && component != this)
				return true;
		}
		return false;
	}

	@MBeanOperation
	public boolean remove() {
		boolean re = false;
		if (container != null)
			re = container.removeComponent(this);
		// Runs whether or not a container accepted the removal.
		destroy();
		return re;
	}

	public EnMBean getMBean() {
		return mBean;
	}

	protected boolean isInternal() {
		return false;
	}

	public Logger getLogger() {
		return logger;
	}
}
