package kr.obnetec.template;

import java.util.HashMap;
import java.util.Map;

import kr.obnetec.expression.JavaKeyWordTable;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.parse.KeyWordTable;

/**
 * <code>TemplateData</code> targets for output.
 * 
 */
public class TemplateData extends HashMap<Object, Object> {

	private static final long serialVersionUID = -1994793564644530350L;

	public static final char DOT_OPERATOR = '.';
	public static final String KEYWORD_PARENT = "parent";

	/**
	 * Fallback for lookups that find nothing in this map. Only a TemplateData parent can be
	 * climbed with a "parent." prefix.
	 */
	private Map<?, ?> parent;
	private TemplateContext context;

	/**
	 * Constructs a new empty instance.
	 */
	public TemplateData() {
		super();
	}

	/**
	 * Constructs a new <code>TemplateData</code> instance with the parent.
	 * 
	 * @param parentMap
	 *            Parent map
	 */
	public TemplateData(Map<?, ?> parentMap) {
		// The context is null here. Only instances made through the package-private constructor or
		// makeChildTemplateData carry one.
		this(parentMap, null);
	}

	/**
	 * Constructs a new <code>TemplateData</code> instance with the parent.
	 * 
	 * @param parentMap
	 *            Parent map
	 * @param templateContext
	 *            Template execution context
	 */
	TemplateData(Map<?, ?> parentMap, TemplateContext templateContext) {
		super();
		parent = parentMap;
		context = templateContext;
	}

	/**
	 * Makes child TemplateData object.
	 * 
	 * @return Child object with parent of this object
	 */
	public TemplateData makeChildTemplateData() {
		// The child shares this context, so flags set while running the child are seen by the
		// parent as well.
		return new TemplateData(this, context);
	}

	/**
	 * Returns the parent.
	 * 
	 * @return Parent map.
	 */
	public Map<?, ?> getParent() {
		return parent;
	}

	/**
	 * Sets the parent for this object.
	 * 
	 * @param parent
	 *            The parent map.
	 */
	public void setParent(Map<?, ?> parent) {
		this.parent = parent;
	}

	/**
	 * Returns the data stored with given key from this map only.
	 * 
	 * @param key
	 *            Key to get
	 * @return Value or <code>null</code>
	 */
	public Object getThis(Object key) {
		return super.get(key);
	}

	/**
	 * Returns the parent data structure indicated in key.
	 * 
	 * @param nameBuffer
	 *            The key, which can have "parent." prefixes; they are removed.
	 * @return The parent map.
	 * @throws TemplateException
	 *             When cannot find parent dataset.
	 */
	private Map<?, ?> getParent(StringBuffer nameBuffer) throws TemplateException {

		String parentPrefix = KEYWORD_PARENT + DOT_OPERATOR;
		int parentPrefixLength = parentPrefix.length();

		Map<?, ?> map = this;

		// Strips leading prefixes one level at a time. For example, "parent.parent.x" climbs two
		// levels and leaves "x". A prefix in the middle, as in "a.parent.x", is left alone.
		while (nameBuffer.length() > 0 && nameBuffer.indexOf(parentPrefix) == 0) {

			if (map instanceof TemplateData) {
				map = ((TemplateData) map).getParent();
			} else {
				// This also fails when a climbed parent is null, since null is not an instance of
				// TemplateData.
				throw new TemplateException("Cannot find parent dataset! [" + nameBuffer + "]");
			}

			nameBuffer.delete(0, parentPrefixLength);
		}

		return map;
	}

	/**
	 * Returns the value to Collection/Map/Bean/... mixed data structure.
	 * 
	 * @param key
	 *            Key
	 * @return The content of map, which can be <code>null</code>.
	 * @throws TemplateException
	 *             When cannot access data.
	 */
	public Object getDeep(Object key) throws TemplateException {
		return getDeep(key, JavaKeyWordTable.INSTANCE);
	}

	public Object getDeep(Object key, KeyWordTable keyWordTable) throws TemplateException {
		if (key == null) {
			return null;
		}

		try {
			// Parent
			StringBuffer nameBuffer = new StringBuffer(key.toString());
			Map<?, ?> map = getParent(nameBuffer);

			// Child
			String subName = nameBuffer.toString();
			Object value = EnBeanUtility.getFieldValueDrillDown(map, subName, false, keyWordTable);
			// The fallback passes the original key, prefixes included, to a plain get on the
			// parent, with no drill-down. For example, a missing "a.b" is looked up as the literal
			// key "a.b".
			if (value == null && parent != null) {
				value = parent.get(key);
			}
			return value;
		} catch (TemplateException e) {
			throw e;
		} catch (Exception e) {
			throw new TemplateException("Cannot get data! - " + key, e);
		}
	}

	/**
	 * Returns the data stored with given key. If this map can't found the
	 * value, then find parent map.
	 * 
	 * @param key
	 *            The key to found.
	 * @see java.util.Map#get(java.lang.Object)
	 */
	public Object get(Object key) {
		// A key stored with a null value counts as absent, so it cannot hide a value held in the
		// parent.
		Object value = super.get(key);
		if (value == null && parent != null) {
			value = parent.get(key);
		}
		return value;
	}

	/**
	 * Removes data stored with given key. If this map can't found the value,
	 * then finds parent map.
	 * 
	 * @param key
	 *            The key to found
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	public Object remove(Object key) {
		// When the key is not found here, the removal goes on to the parent, so this can delete
		// entries from ancestor maps.
		Object value = super.remove(key);
		if (value == null && parent != null) {
			value = parent.remove(key);
		}
		return value;
	}

	/**
	 * Puts the data to Collection/Map/Bean/... mixed data structure.
	 * 
	 * @param key
	 *            Key.
	 * @param value
	 *            Value.
	 * @return Old value of this key.
	 * @throws TemplateException
	 *             When cannot access data.
	 */
	public Object putDeep(Object key, Object value) throws TemplateException {
		return putDeep(key, value, JavaKeyWordTable.INSTANCE);
	}

	public Object putDeep(Object key, Object value, KeyWordTable keyWordTable) throws TemplateException {

		// Key validation
		if (key == null) {
			return null;
		}

		// Get existed data, ignore any errors
		Object oldValue = null;
		try {
			// The old value can come from the parent fallback even though the write below targets
			// the resolved map. Any lookup failure just yields null.
			oldValue = getDeep(key);
		} catch (Exception ignored) {
			// since oldValue is null is valid, ignores any exceptions.
		}

		try {
			// Parent
			StringBuffer nameBuffer = new StringBuffer(key.toString());
			Map<?, ?> map = getParent(nameBuffer);

			// Set value
			String subName = nameBuffer.toString();
			// The write goes into the map resolved from the prefixes. For example, "parent.x" is
			// set in the parent, not here.
			EnBeanUtility.setFieldValueDrillDown(map, subName, value, false, keyWordTable);
			return oldValue;
		} catch (TemplateException e) {
			throw e;
		} catch (Exception e) {
			throw new TemplateException("Cannot put data! - " + key, e);
		}
	}

	/**
	 * Sets data for template output.
	 * 
	 * @param name
	 *            Property name.
	 * @param value
	 *            value to set
	 * @throws TemplateException
	 *             When name is null.
	 */
	public void setData(String name, Object value) throws TemplateException {
		// A null name is an error here, whereas putDeep ignores a null key and returns null.
		if (name == null) {
			throw new TemplateException("Name is null!");
		}

		putDeep(name, value);
	}

	/**
	 * Sets data for template output.
	 * 
	 * @param name
	 *            Property name.
	 * @param value
	 *            value to set
	 * @throws TemplateException
	 *             When name is null.
	 */
	public void setData(String name, boolean value) throws TemplateException {
		setData(name, Boolean.valueOf(value));
	}

	/**
	 * Sets data for template output.
	 * 
	 * @param name
	 *            Property name.
	 * @param value
	 *            value to set
	 * @throws TemplateException
	 *             When name is null.
	 */
	public void setData(String name, byte value) throws TemplateException {
		setData(name, Byte.valueOf(value));
	}

	/**
	 * Sets data for template output.
	 * 
	 * @param name
	 *            Property name.
	 * @param value
	 *            value to set
	 * @throws TemplateException
	 *             When name is null.
	 */
	public void setData(String name, double value) throws TemplateException {
		setData(name, Double.valueOf(value));
	}

	/**
	 * Sets data for template output.
	 * 
	 * @param name
	 *            Property name.
	 * @param value
	 *            value to set
	 * @throws TemplateException
	 *             When name is null.
	 */
	public void setData(String name, float value) throws TemplateException {
		setData(name, Float.valueOf(value));
	}

	/**
	 * Sets data for template output.
	 * 
	 * @param name
	 *            Property name.
	 * @param value
	 *            value to set
	 * @throws TemplateException
	 *             When name is null.
	 */
	public void setData(String name, long value) throws TemplateException {
		setData(name, Long.valueOf(value));
	}

	/**
	 * Sets data for template output.
	 * 
	 * @param name
	 *            Property name.
	 * @param value
	 *            value to set
	 * @throws TemplateException
	 *             When name is null.
	 */
	public void setData(String name, int value) throws TemplateException {
		setData(name, Integer.valueOf(value));
	}

	/**
	 * Sets data for template output.
	 * 
	 * @param name
	 *            Property name.
	 * @param value
	 *            value to set
	 * @throws TemplateException
	 *             When name is null.
	 */
	public void setData(String name, short value) throws TemplateException {
		setData(name, Short.valueOf(value));
	}

	/**
	 * Sets data for template output.
	 * 
	 * @param name
	 *            Property name.
	 * @param value
	 *            value to set
	 * @throws TemplateException
	 *             When name is null.
	 */
	public void setData(String name, char value) throws TemplateException {
		setData(name, Character.valueOf(value));
	}

	/**
	 * Returns template execution context
	 * 
	 * @return Context information of current template execution
	 */
	public TemplateContext getContext() {
		return context;
	}
}
