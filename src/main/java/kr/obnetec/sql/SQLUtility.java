package kr.obnetec.sql;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.Date;

import kr.obnetec.common.BaseDto;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;

/**
 * Maps between DTO field names and column names: the field userId goes with the column USER_ID.
 */
public class SQLUtility {

	/**
	 * Turns a field name into a column name, for example "userId" into "USER_ID". An "_" goes before
	 * each upper-case letter that follows a lower-case letter or a digit. Null stays null.
	 */
	public static String toDbName(String name) {
		if (name == null) return null;
		StringBuilder buffer = new StringBuilder(name.length() + 4);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i > 0 && Character.isUpperCase(c)) {
				char prev = name.charAt(i - 1);
				if (Character.isLowerCase(prev) || Character.isDigit(prev)) buffer.append('_');
			}
			buffer.append(Character.toUpperCase(c));
		}
		return buffer.toString();
	}

	/**
	 * Turns a column name into a field name, for example "USER_ID" into "userId" and "CURSOR" into
	 * "cursor".
	 */
	static String toFieldName(String dbName) {
		StringBuilder buffer = new StringBuilder(dbName.length());
		boolean upper = false;
		for (int i = 0; i < dbName.length(); i++) {
			char c = dbName.charAt(i);
			if (c == '_') {
				if (buffer.length() > 0) upper = true;
				continue;
			}
			buffer.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
			upper = false;
		}
		return buffer.toString();
	}

	/**
	 * Copies the current row of rs into the public fields of dto. Each column label is turned into a
	 * field name with toFieldName; columns without such a field are skipped, and each value is
	 * converted to the field's type. SQL NULL gives null, or the zero value for a primitive field.
	 * Transient fields are filled too, such as ListElementDto.cursor from the column CURSOR.
	 *
	 * @param meta	metadata of rs; null means rs.getMetaData()
	 */
	public static void setData(BaseDto dto, ResultSet rs, ResultSetMetaData meta) throws Exception {
		if (meta == null) meta = rs.getMetaData();
		Class<?> clazz = dto.getClass();
		int count = meta.getColumnCount();
		for (int i = 1; i <= count; i++) {
			String label = meta.getColumnLabel(i);
			if (label == null) continue;
			Field field = findField(clazz, toFieldName(label));
			if (field == null) continue;
			field.set(dto, getValue(rs, i, field.getType()));
		}
	}

	/**
	 * Returns the public, non-static, non-final field of that name, or null.
	 */
	private static Field findField(Class<?> clazz, String name) {
		try {
			Field field = clazz.getField(name);
			int mod = field.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) return null;
			return field;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	/**
	 * Reads column i of the current row as a value of the given type.
	 */
	private static Object getValue(ResultSet rs, int i, Class<?> type) throws Exception {
		if (type == String.class) {
			return rs.getString(i);
		}
		if (type == byte[].class) {
			return rs.getBytes(i);
		}
		if (Date.class.isAssignableFrom(type)) {
			Timestamp ts = rs.getTimestamp(i);
			if (ts == null || type.isInstance(ts)) return ts;
			// java.util.Date, java.sql.Date and java.sql.Time all take the time in milliseconds.
			return type.getConstructor(Long.TYPE).newInstance(Long.valueOf(ts.getTime()));
		}

		Object value = rs.getObject(i);
		if (value == null) {
			// string2Object gives the zero value for a primitive type.
			return type.isPrimitive() ? EnUtility.string2Object(null, type) : null;
		}
		Class<?> boxed = EnBeanUtility.wrapper(type);
		if (boxed.isInstance(value)) return value;
		if (value instanceof Number) {
			Number n = (Number) value;
			if (boxed == Integer.class) return Integer.valueOf(n.intValue());
			if (boxed == Long.class) return Long.valueOf(n.longValue());
			if (boxed == Double.class) return Double.valueOf(n.doubleValue());
			if (boxed == Float.class) return Float.valueOf(n.floatValue());
			if (boxed == Short.class) return Short.valueOf(n.shortValue());
			if (boxed == Byte.class) return Byte.valueOf(n.byteValue());
			if (boxed == Boolean.class) return Boolean.valueOf(n.intValue() != 0);
			if (boxed == BigDecimal.class) return new BigDecimal(n.toString());
			if (boxed == BigInteger.class) return new BigDecimal(n.toString()).toBigInteger();
		}
		return EnUtility.string2Object(value.toString(), type);
	}
}
