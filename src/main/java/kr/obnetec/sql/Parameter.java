/*
 * A named SQL statement parameter with a direction (IN, OUT or INOUT) and an ordered list of
 * values. Each add or remove builds a new array one slot larger or smaller. setValue(int, Object)
 * writes into the current array in place instead. For example, name "id", type IN and values {1,2}
 * print as "id(IN)=[1,2]".
 */
package kr.obnetec.sql;

import java.io.Serializable;

public class Parameter implements Serializable {

	final static transient int TYPE_IN = 0;
	final static transient int TYPE_OUT = 1;
	final static transient int TYPE_INOUT = 2;

	private String name;
	/**
	 * The type is not checked: a code outside 0–2 makes isInType and isOutType both false, and
	 * toString prints no direction.
	 */
	private int type = 0; // 0: IN, 1: OUT, 2: INOUT

	private Object[] values = new Object[0];

	Parameter(String name) {
		this(name, TYPE_IN, new Object[0]);
	}

	Parameter(String name, int type) {
		this(name, type, new Object[0]);
	}

	Parameter(String name, int type, Object value) {
		this.name = name;
		this.type = type;

		// addValue grows the empty default array to one slot, so even a null value gives a count
		// of 1.
		this.addValue(value);
	}

	Parameter(String name, int type, Object[] values) {
		this.name = name;
		this.type = type;
		// The caller's array is kept by reference, not copied, so it may be null or shared with
		// the caller.
		this.values = values;
	}

	public boolean isInType() {
		if (type == TYPE_IN || type == TYPE_INOUT) {
			return true;
		}

		return false;
	}

	public boolean isOutType() {
		if (type == TYPE_OUT || type == TYPE_INOUT) {
			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		String typeStr = "";
		if (type == TYPE_IN) {
			typeStr = "(IN)";
		}
		else if (type == TYPE_OUT) {
			typeStr = "(OUT)";
		}
		else if (type == TYPE_INOUT) {
			typeStr = "(INOUT)";
		}

		buffer.append(name).append(typeStr).append("=[");

		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					buffer.append(",");
				}

				buffer.append(values[i]);
			}
		}

		buffer.append("]");

		return buffer.toString();
	}

	public String getName() {
		return this.name;
	}

	public int getType() {
		return this.type;
	}

	public void setName(String newName) {
		this.name = newName;
	}

	public void setType(int newType) {
		this.type = newType;
	}

	/**
	 * The array grows by one on every call, so building n values copies O(n²) elements.
	 */
	public void addValue(Object value) {
		int size = values.length;
		Object[] temp = values;
		this.values = new Object[size + 1];
		System.arraycopy(temp, 0, values, 0, size);
		this.values[temp.length] = value;
	}

	/**
	 * The index must be below the current size, so index == size is rejected; use addValue(Object)
	 * to append. For example, [a,b] with addValue(1,x) becomes [a,x,b].
	 */
	public void addValue(int index, Object value) {
		int size = values.length;

		if (index < size && index >= 0) {
			Object[] temp = values;
			this.values = new Object[size + 1];
			System.arraycopy(temp, 0, values, 0, index);
			System.arraycopy(temp, index, values, index + 1, size - index);
			this.values[index] = value;
		}
		else {
			throw new IndexOutOfBoundsException(Messages.getString("sql.parameter.error", Integer.valueOf(index),
					Integer.valueOf(size)));
		}
	}

	/**
	 * For example, [a,b,c] with index 1 gives numMoved 1, leaves [a,c] and returns b.
	 */
	public Object removeValue(int index) {
		int size = values.length;

		if (index < size && index >= 0) {
			Object obj = values[index];

			int numMoved = size - index - 1;

			Object[] temp = values;
			this.values = new Object[size - 1];
			System.arraycopy(temp, 0, values, 0, index);
			if (numMoved > 0) {
				System.arraycopy(temp, index + 1, values, index, numMoved);
			}

			return obj;
		}
		else {
			throw new IndexOutOfBoundsException(Messages.getString("sql.parameter.error", Integer.valueOf(index),
					Integer.valueOf(size)));
		}
	}

	/**
	 * Removes the half-open range [fromIndex, toIndex). For example, [a,b,c,d] with 1 and 3 shifts
	 * d down in place, giving [a,d,c,d], then truncates to newSize 2, giving [a,d].
	 */
	public void removeValueRange(int fromIndex, int toIndex) {
		int size = values.length;

		int numMoved = size - toIndex;
		System.arraycopy(values, toIndex, values, fromIndex, numMoved);

		int newSize = size - (toIndex - fromIndex);
		Object[] temp = values;
		this.values = new Object[newSize];
		System.arraycopy(temp, 0, values, 0, newSize);
	}

	public Object setValue(int index, Object value) {
		int size = values.length;

		if (index < size && index >= 0) {
			Object oldValue = values[index];
			values[index] = value;

			return oldValue;
		}
		else {
			throw new IndexOutOfBoundsException(Messages.getString("sql.parameter.error", Integer.valueOf(index),
					Integer.valueOf(size)));
		}
	}

	/**
	 * Returns the new value when it fills an empty or null array, but the replaced value when it
	 * overwrites slot 0.
	 */
	public Object setValue(Object value) {
		if (this.values == null) {
			this.values = new Object[] { value };

			return value;
		}
		else if (this.values.length == 0) {
			this.addValue(value);

			return value;
		}
		else {
			return this.setValue(0, value);
		}
	}

	/**
	 * An out-of-range index returns null, which cannot be told apart from a stored null.
	 */
	public Object getValue(int index) {
		int size = values.length;

		if (index < size && index >= 0) {
			Object oldValue = values[index];

			return oldValue;
		}
		else {
			return null;
		}
	}

	public int getValueCount() {
		return values.length;
	}

	/**
	 * Returns the internal array itself, so callers see later in-place writes.
	 */
	public Object[] getValues() {
		return values;
	}

	public Object getValue() {
		if (this.values != null && this.values.length != 0) {
			return this.values[0];
		}

		return null;
	}

	public boolean containsValue(Object value) {
		if (indexOfValue(value) >= 0) {
			return true;
		}

		return false;
	}

	/**
	 * Matches null by identity and other values with equals.
	 */
	public int indexOfValue(Object value) {
		int size = values.length;

		if (value == null) {
			for (int i = 0; i < size; i++) {
				if (values[i] == null) {
					return i;
				}
			}
		}
		else {
			for (int i = 0; i < size; i++) {
				if (value.equals(values[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Clears the old array's slots first, so anyone still holding it through getValues sees nulls.
	 */
	public void clearValue() {
		for (int i = 0; i < values.length; i++) {
			values[i] = null;
		}

		this.values = new Object[0];
	}

	public boolean isValueEmpty() {
		if (values.length == 0) {
			return true;
		}

		return false;
	}

	public int lastIndexOfValue(Object value) {
		int size = values.length;

		if (value == null) {
			for (int i = size - 1; i >= 0; i--) {
				if (values[i] == null) {
					return i;
				}
			}
		}
		else {
			for (int i = size - 1; i >= 0; i--) {
				if (value.equals(values[i])) {
					return i;
				}
			}
		}
		return -1;
	}

}
