/*
 * Keeps one column of a row set: its values sit in a list addressed from 1, alongside JDBC-style
 * metadata such as type code, nullability, scale, cell class and display format. Values come in
 * through addValue, insertValue and setValue, which check nullability and cell class with chkValue
 * and rescale BigDecimal values when scale is 0 or more. Typed getters convert the stored object
 * to primitives, dates, streams or LOBs. Once a ColumnSet is attached, add, insert, remove and
 * clear are refused unless columnSetAction is set, and sort and moveValue call the set's applySort
 * and applyMoveValue so it can reorder every column together. The statistics read each cell
 * through getBigDecimal, and autoIncrement columns take max() plus one for each new row.
 */
package kr.obnetec.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import kr.obnetec.util.EnUtility;

public class Column implements Serializable {
	/**
	 * Passed to EnUtility.cutString as the length limit when toString(int) renders a cell.
	 */
	private static final int TO_STRING_MAX_LENGTH = 40;
	/**
	 * Sort directions: applySort reverses only for SORT_DESC, so any other value sorts ascending.
	 */
	public static final int SORT_ASC = 1;
	public static final int SORT_DESC = 2;
	/**
	 * One parser shared by every Column and used by obj2Number. It uses the JVM default locale, so
	 * which grouping and decimal separators parse depends on that locale.
	 */
	private static final NumberFormat NUM_FORMAT = NumberFormat.getInstance();

	/**
	 * Maps java.sql.Types codes to their names and back by linear search over two parallel arrays.
	 */
	public static class ColumnTypes {
		/**
		 * Entry i here names the code at types[i], so both arrays must keep the same length and
		 * order.
		 */
		private static final String[] typeNames = {
			"ARRAY",
			"BIGINT",
			"BINARY",
			"BIT",
			"BLOB",
			"BOOLEAN",
			"CHAR",
			"CLOB",
			"DATALINK",
			"DATE",
			"DECIMAL",
			"DISTINCT",
			"DOUBLE",
			"FLOAT",
			"INTEGER",
			"JAVA_OBJECT",
			"LONGVARBINARY",
			"LONGVARCHAR",
			"NULL",
			"NUMERIC",
			"OTHER",
			"REAL",
			"REF",
			"SMALLINT",
			"STRUCT",
			"TIME",
			"TIMESTAMP",
			"TINYINT",
			"VARBINARY",
			"VARCHAR"
		};
		private static final int[] types = {
			Types.ARRAY,
			Types.BIGINT,
			Types.BINARY,
			Types.BIT,
			Types.BLOB,
			Types.BOOLEAN,
			Types.CHAR,
			Types.CLOB,
			Types.DATALINK,
			Types.DATE,
			Types.DECIMAL,
			Types.DISTINCT,
			Types.DOUBLE,
			Types.FLOAT,
			Types.INTEGER,
			Types.JAVA_OBJECT,
			Types.LONGVARBINARY,
			Types.LONGVARCHAR,
			Types.NULL,
			Types.NUMERIC,
			Types.OTHER,
			Types.REAL,
			Types.REF,
			Types.SMALLINT,
			Types.STRUCT,
			Types.TIME,
			Types.TIMESTAMP,
			Types.TINYINT,
			Types.VARBINARY,
			Types.VARCHAR
		};
		/**
		 * Returns "" for a code that is not listed.
		 */
		public static String getTypeName(int type) {
			for (int i = 0; i < types.length; i++) {
				if (types[i] == type) {
					return typeNames[i];
				}
			}
			return "";
		}
		/**
		 * The match is exact and case-sensitive, so "varchar" gives -1 just like an unknown name.
		 */
		public static int getType(String typeName) {
			for (int i = 0; i < typeNames.length; i++) {
				if (typeNames[i].equals(typeName)) {
					return types[i];
				}
			}
			return -1;
		}
	}
	/**
	 * Nullability values for nullableFlag; chkValue only acts on NONULLS.
	 */
	public static final int NONULLS = 0;
	public static final int NULLABLE = 1;
	public static final int UNKNOWN = 2;

	private String name;
	private String label;
	private int displaySize;
	/**
	 * Computed once when the field is initialised: typeName starts as "JAVA_OBJECT", and setType
	 * later does not change typeName.
	 */
	private int type = Types.JAVA_OBJECT;
	private String typeName = ColumnTypes.getTypeName(type);
	private boolean autoIncrement = false;
	private boolean caseSensitive = true;
	private boolean searchable = true;
	private boolean currency;
	/**
	 * Combined with autoIncrement in chkValue: only a NONULLS column that is not auto-increment
	 * rejects null.
	 */
	private int nullableFlag = NULLABLE;
	private boolean signed;
	private boolean readOnly = false;
	private boolean writable = true;
	private boolean definitelyWritable = false;
	private int precision;
	/**
	 * -1 turns rescaling off. At 0 or more, BigDecimal values are passed to setScale with no
	 * rounding mode, so at scale 2 1.5 becomes 1.50 and 1.234 throws ArithmeticException.
	 */
	private int scale = -1;
	private String schemaName;
	private String tableName;
	private String catalogName;
	/**
	 * The class every non-null value must be assignable to; Object accepts any value.
	 */
	private Class cellClass = Object.class;
	private Format format;
	/**
	 * Row i is kept at list position i - 1.
	 */
	private ArrayList valueList = new ArrayList();

	/**
	 * When set, structural edits must come through the set, which marks them by setting
	 * columnSetAction.
	 */
	private ColumnSet columnSet;
	private boolean columnSetAction;
	
	/**
	 * Free-form settings that copyProperties merges into the target column.
	 */
	public Properties properties = new Properties();

	/**
	 * Assigns the field directly, so setCellClass's rule of turning null into Object is not
	 * applied here.
	 */
	public Column(String name, Class type) throws RowSetException {
		this(name);
		this.cellClass = type;
	}

	/**
	 * Label equals the name and display size is 0.
	 */
	public Column(String name) throws RowSetException {
		this(name,name,0);
	}

	public Column(String name, int displaySize) throws RowSetException {
		this(name,name,displaySize);
	}

	/**
	 * Only name is required; a null label makes getLabel return the name.
	 */
	public Column(String name, String label, int displaySize) throws RowSetException {
		if (name == null) {
			throw new RowSetException(Messages.getString("sql.column.columnNameIsNull"));
		}
		this.name = name;
		this.label = label;
		this.displaySize = displaySize;
	}
	
	/**
	 * Copies from this column into col, not the other way round. Name, values and the ColumnSet
	 * link are not copied, the Format object is shared, and putAll leaves keys that exist only in
	 * col untouched.
	 */
	public void copyProperties(Column col) {
		if( col == null ) return;
		col.setLabel(getLabel());
		col.setDisplaySize(getDisplaySize());
		col.setType(getType());
		col.setTypeName(getTypeName());
		col.setAutoIncrement(isAutoIncrement());
		col.setCaseSensitive(isCaseSensitive());
		col.setSearchable(isSearchable());
		col.setCurrency(isCurrency());
		col.setNullableFlag(getNullableFlag());
		col.setSigned(isSigned());
		col.setReadOnly(isReadOnly());
		col.setWritable(isWritable());
		col.setDefinitelyWritable(isDefinitelyWritable());
		col.setPrecision(getPrecision());
		col.setScale(getScale());
		col.setSchemaName(getSchemaName());
		col.setTableName(getTableName());
		col.setCatalogName(getCatalogName());
		col.setCellClass(getCellClass());
		col.setFormat(getFormat());
		col.properties.putAll(properties);
	}

	/**
	 * Rebuilds the list with one empty row per row of columnSet, which must be non-null. The flag
	 * lets the gated calls through and is reset in finally even when addValue throws. On an
	 * auto-increment column with 3 rows, max() of the cleared list is 0, so the rows become 1, 2,
	 * 3.
	 */
	void initRowValue() throws RowSetException {
		try {
			columnSetAction = true;
			clearRow();
			for (int i = 0; i < columnSet.getRowCount(); i++) {
				addValue();
			}
		} finally {
			columnSetAction = false;
		}
	}

	/**
	 * Checks only what chkValue checks; readOnly and scale are not considered.
	 */
	public boolean isAvailableValue(Object value) {
		try {
			chkValue(value);
			return true;
		} catch (RowSetException e) {
			return false;
		}
	}

	/**
	 * A non-null value passes when it is an instance of cellClass or of a subclass: with cellClass
	 * Number, an Integer passes and a String fails.
	 */
	void chkValue(Object value) throws RowSetException {
		if ((nullableFlag == NONULLS) && (value == null) && (!autoIncrement)) {
			throw new RowSetException(Messages.getString("sql.column.cannotSetNull",getName()));
		}
		if (value != null) {
			if (!cellClass.isAssignableFrom(value.getClass())) {
				throw new RowSetException(Messages.getString("sql.column.invalidColumnType",
					value.getClass().getName(), cellClass.getName()));
			}
		}
	}

	//** value operation
	public void addValue(Object value) throws RowSetException {
		// Adding changes the row count, so a column inside a ColumnSet only accepts this as part
		// of a set-wide action.
		if ((columnSet != null) && (!columnSetAction)) {
			throw new RowSetException(Messages.getString("sql.column.notPermittedWork"));
		}

		// The check runs before the auto-increment branch, so the value must pass even though it
		// may be replaced.
		chkValue(value);
		if (scale >= 0) {
			if (value instanceof BigDecimal) {
				value = ((BigDecimal)value).setScale(scale);
			}
		}
		// Auto-increment discards the given value and stores the current maximum plus one: cells 3
		// and 7 lead to 8. max() reads every cell as a number, so a non-numeric cell makes this
		// throw.
		if (!autoIncrement) {
			valueList.add(value);
		} else {
			BigDecimal max = max();		
			valueList.add(max.add(new BigDecimal(1)));
		}
	}
	/**
	 * Adds a null cell, which NONULLS columns reject unless they are auto-increment.
	 */
	public void addValue() throws RowSetException {
		addValue(null);
	}
	/**
	 * The primitive overloads box the value, so cellClass must accept the wrapper: addValue(int)
	 * needs Integer, Number or Object.
	 */
	public void addValue(byte value) throws RowSetException {
		addValue(Byte.valueOf(value));
	}
	public void addValue(short value) throws RowSetException {
		addValue(Short.valueOf(value));
	}
	public void addValue(int value) throws RowSetException {
		addValue(Integer.valueOf(value));
	}
	public void addValue(long value) throws RowSetException {
		addValue(Long.valueOf(value));
	}
	public void addValue(float value) throws RowSetException {
		addValue(Float.valueOf(value));
	}
	public void addValue(double value) throws RowSetException {
		addValue(Double.valueOf(value));
	}
	public void addValue(boolean value) throws RowSetException {
		addValue(Boolean.valueOf(value));
	}
	public void addValue(char value) throws RowSetException {
		addValue(Character.valueOf(value));
	}

	/**
	 * index is the 1-based row the value will occupy; rows from there on shift down. index =
	 * rowCount + 1 appends, and 0 or anything larger than that makes ArrayList throw
	 * IndexOutOfBoundsException rather than RowSetException.
	 */
	public void insertValue(int index, Object value) throws RowSetException {
		if ((columnSet != null) && (!columnSetAction)) {
			throw new RowSetException(Messages.getString("sql.column.notPermittedWork"));
		}

		chkValue(value);
		if (scale >= 0) {
			if (value instanceof BigDecimal) {
				value = ((BigDecimal)value).setScale(scale);
			}
		}
		if(!autoIncrement) {
		    valueList.add(index - 1,value);
		}
		else {
			BigDecimal max = max();		
			// Same rule as in addValue: the stored value is max() + 1, whatever was passed.
			valueList.add(index - 1,max.add(new BigDecimal(1)));

		}
	}
	public void insertValue(int index) throws RowSetException {
		insertValue(index,null);
	}
	public void insertValue(int index, byte value) throws RowSetException {
		insertValue(index,Byte.valueOf(value));
	}
	public void insertValue(int index, short value) throws RowSetException {
		insertValue(index,Short.valueOf(value));
	}
	public void insertValue(int index, int value) throws RowSetException {
		insertValue(index,Integer.valueOf(value));
	}
	public void insertValue(int index, long value) throws RowSetException {
		insertValue(index,Long.valueOf(value));
	}
	public void insertValue(int index, float value) throws RowSetException {
		insertValue(index,Float.valueOf(value));
	}
	public void insertValue(int index, double value) throws RowSetException {
		insertValue(index,Double.valueOf(value));
	}
	public void insertValue(int index, boolean value) throws RowSetException {
		insertValue(index,Boolean.valueOf(value));
	}
	public void insertValue(int index, char value) throws RowSetException {
		insertValue(index,Character.valueOf(value));
	}

	/**
	 * Returns the removed value; rows below it move up by one.
	 */
	public Object removeValue(int index) throws RowSetException {
		if ((columnSet != null) && (!columnSetAction)) {
			throw new RowSetException(Messages.getString("sql.column.notPermittedWork"));
		}

	    return valueList.remove(index - 1);
	}
	/**
	 * Finds the first equal value with equals and removes that row through the gated overload. If
	 * the value is absent, indexOf gives -1, removeValue(0) follows and remove(-1) throws
	 * IndexOutOfBoundsException. An int literal such as removeValue(5) picks the index overload,
	 * while an Integer object picks this one.
	 */
	public void removeValue(Object value) throws RowSetException {
		removeValue(valueList.indexOf(value) + 1 );
	}
	
	/**
	 * Applies scale only, with no cell-class, readOnly or gate check; applySort relies on this, so
	 * reordering works even on read-only columns. Returns the value it replaced.
	 */
	private Object setValueInternal(int index, Object value) throws RowSetException {
		if (scale >= 0) {
			if (value instanceof BigDecimal) {
				value = ((BigDecimal)value).setScale(scale);
			}
		}

		return valueList.set(index - 1, value);
	}

	/**
	 * The row count does not change, so no ColumnSet gate applies; a bad index throws ArrayList's
	 * IndexOutOfBoundsException. Auto-increment does not apply here.
	 */
	public Object setValue(int index, Object value) throws RowSetException {
		chkValue(value);
		if (readOnly) {
			throw new RowSetException(Messages.getString("sql.column.readonlyColumn"));
		}
		return setValueInternal(index,value);
	}
	public Object setValue(int index, byte value) throws RowSetException {
		return setValue(index,Byte.valueOf(value));
	}
	public Object setValue(int index, short value) throws RowSetException {
		return setValue(index,Short.valueOf(value));
	}
	public Object setValue(int index, int value) throws RowSetException {
		return setValue(index,Integer.valueOf(value));
	}
	public Object setValue(int index, long value) throws RowSetException {
		return setValue(index,Long.valueOf(value));
	}
	public Object setValue(int index, float value) throws RowSetException {
		return setValue(index,Float.valueOf(value));
	}
	public Object setValue(int index, double value) throws RowSetException {
		return setValue(index,Double.valueOf(value));
	}
	public Object setValue(int index, boolean value) throws RowSetException {
		return setValue(index,Boolean.valueOf(value));
	}
	public Object setValue(int index, char value) throws RowSetException {
		return setValue(index,Character.valueOf(value));
	}

	/**
	 * When the cell already holds a Blob or Clob, its content is cut to empty and rewritten from
	 * the stream, and that same LOB is returned. Otherwise up to length bytes become a byte[]
	 * stored through setValue, so cellClass must accept byte[], and the previous value is
	 * returned. A null stream changes nothing. The stream is not closed here.
	 */
	public Object setValue(int index, InputStream inputStream, int length) throws RowSetException {
		if (readOnly) {
			throw new RowSetException(Messages.getString("sql.column.readonlyColumn"));
		}

		if (inputStream==null) return null;
		
		Object obj = getObject(index);
		try {
			if (obj instanceof Blob) {
				Blob blob = (Blob) obj;
				blob.truncate(0);
				OutputStream os = blob.setBinaryStream(1);
				EnUtility.moveStreamData(inputStream,os,length);

			} else if (obj instanceof Clob) {
				Clob clob = (Clob) obj;
				clob.truncate(0);
				// A Clob is filled with the raw bytes through its ASCII stream.
				OutputStream os = clob.setAsciiStream(1);
				EnUtility.moveStreamData(inputStream,os,length);

			} else {
				// If the stream ends early, the array keeps its full length and the unread tail
				// stays zero.
				byte[] data = new byte[length];
				int read = 0, n;
				// Stops once length bytes are in, or when read returns 0 or -1.
				while ((read < length) && ((n = inputStream.read(data, read, length - read)) > 0)) {
					read += n;
				}
				return setValue(index,data);
			}
			return obj;

		} catch (SQLException e) {
			throw new RowSetException(Messages.getString("sql.column.sqlException"), e);
		} catch (IOException e) {
			throw new RowSetException(Messages.getString("sql.column.ioException"), e);
		}
	}
	/**
	 * Same flow as the stream version, but for characters: a Clob gets them as characters, and
	 * other cells receive a char[] that cellClass must accept.
	 */
	public Object setValue(int index, Reader reader, int length) throws RowSetException {
		if (readOnly) {
			throw new RowSetException(Messages.getString("sql.column.readonlyColumn"));
		}

		if (reader==null) return null;
		
		Object obj = getObject(index);
		try {
			if (obj instanceof Blob) {
				Blob blob = (Blob) obj;
				blob.truncate(0);
				// The characters are encoded into the Blob with the platform default charset.
				Writer writer = new OutputStreamWriter(blob.setBinaryStream(1));
				EnUtility.moveChar(reader,writer,length);

			} else if (obj instanceof Clob) {
				Clob clob = (Clob) obj;
				clob.truncate(0);
				Writer writer = clob.setCharacterStream(1);
				EnUtility.moveChar(reader,writer,length);

			} else {
				char[] data = new char[length];
				int read = 0, n;
				while ((read < length) && ((n = reader.read(data, read, length - read)) > 0)) {
					read += n;
				}
				return setValue(index,data);
			}
			return obj;

		} catch (SQLException e) {
			throw new RowSetException(Messages.getString("sql.column.sqlException"), e);
		} catch (IOException e) {
			throw new RowSetException(Messages.getString("sql.column.ioException"), e);
		}
	}

	/**
	 * Every typed getter reads through here, so an index outside 1..rowCount surfaces as
	 * RowSetException.
	 */
	public Object getObject(int index) throws RowSetException {
		if ((index >= 1) && (index <= valueList.size())) {
			return valueList.get(index - 1);
		}
		throw new RowSetException(Messages.getString("sql.column.invalidIndex",Integer.valueOf(index)));
	}
	/**
	 * char[] cells, as stored by the Reader form of setValue, turn back into text.
	 */
	public String getString(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) {
			return null;
		}
		if (obj instanceof String) {
			return (String) obj;
		}
		if (obj instanceof char[]) {
			return new String((char[])obj);
		}
		return obj.toString();
	}
	public String getFormatedString(int index) throws RowSetException {
		Object obj = getObject(index);
		String text = null;
		if (obj != null) {
			if (obj instanceof String) {
				text = (String) obj;
			} else if (obj instanceof char[]) {
				text = new String((char[])obj);
			} else {
				text = obj.toString();
			}
		}
		// The format receives the cell's own object, such as a number or a date; text is used only
		// without a format.
		return (format==null) ? text : format.format(obj);
	}
	/**
	 * The whole trimmed text must parse. For "12abc", parsing stops at position 2, which is not 5,
	 * so the exception reports 2. NumberFormat yields a Long when the value fits and a Double
	 * otherwise.
	 */
	private Number obj2Number(Object obj) throws RowSetException {
		String objStr = obj.toString().trim();
		ParsePosition pos = new ParsePosition(0);
		Number num = NUM_FORMAT.parse(objStr,pos);
		if ((num==null) || (pos.getIndex() != objStr.length())) {
			throw new RowSetException(Messages.getString("sql.column.invalidNumberFormat"
				,Integer.valueOf(pos.getIndex()),objStr));
		}
		return num;
	}
	/**
	 * A null cell reads as 0, the same as a stored zero. Only a Byte skips parsing; other values,
	 * even an Integer, go through their text and a range check, and any fraction is dropped, so
	 * "3.7" gives 3.
	 */
	public byte getByte(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) return 0;
		if (obj instanceof Byte) {
			return ((Byte)obj).byteValue();
		}
		Number num = obj2Number(obj);
		double testValue = num.doubleValue();
		if ((127 < testValue) || (-128 > testValue)) {
			throw new RowSetException(Messages.getString("sql.column.numOverFlow"));
		}
		return num.byteValue();
	}
	/**
	 * Byte and Short convert directly; wider types pass the text parse and the short range check.
	 */
	public short getShort(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) return 0;
		if (obj instanceof Byte) {
			return ((Byte)obj).shortValue();
		}
		if (obj instanceof Short) {
			return ((Short)obj).shortValue();
		}
		Number num = obj2Number(obj);
		double testValue = num.doubleValue();
		if ((32767 < testValue) || (-32768 > testValue)) {
			throw new RowSetException(Messages.getString("sql.column.numOverFlow"));
		}
		return num.shortValue();
	}
	/**
	 * Long, Double and BigDecimal values go through their text, so a Long of 3000000000 fails the
	 * range check.
	 */
	public int getInt(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) return 0;
		if (obj instanceof Byte) {
			return ((Byte)obj).intValue();
		}
		if (obj instanceof Short) {
			return ((Short)obj).intValue();
		}
		if (obj instanceof Integer) {
			return ((Integer)obj).intValue();
		}
		Number num = obj2Number(obj);
		double testValue = num.doubleValue();
		if ((2147483647 < testValue) || (-2147483648 > testValue)) {
			throw new RowSetException(Messages.getString("sql.column.numOverFlow"));
		}
		return num.intValue();
	}
	/**
	 * The limits are compared as doubles because the parsed number may be a Double beyond long
	 * range.
	 */
	public long getLong(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) return 0;
		if (obj instanceof Byte) {
			return ((Byte)obj).longValue();
		}
		if (obj instanceof Short) {
			return ((Short)obj).longValue();
		}
		if (obj instanceof Integer) {
			return ((Integer)obj).longValue();
		}
		if (obj instanceof Long) {
			return ((Long)obj).longValue();
		}
		Number num = obj2Number(obj);
		double testValue = num.doubleValue();
		if ((9223372036854775807L < testValue) || (-9223372036854775808L > testValue)) {
			throw new RowSetException(Messages.getString("sql.column.numOverFlow"));
		}
		return num.longValue();
	}
	/**
	 * Double and BigDecimal go through their text; the check uses the largest finite float.
	 */
	public float getFloat(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) return 0;
		if (obj instanceof Byte) {
			return ((Byte)obj).floatValue();
		}
		if (obj instanceof Short) {
			return ((Short)obj).floatValue();
		}
		if (obj instanceof Integer) {
			return ((Integer)obj).floatValue();
		}
		if (obj instanceof Long) {
			return ((Long)obj).floatValue();
		}
		if (obj instanceof Float) {
			return ((Float)obj).floatValue();
		}
		Number num = obj2Number(obj);
		double testValue = num.doubleValue();
		if ((3.4028234663852886E38 < testValue) || (-3.4028234663852886E38 > testValue)) {
			throw new RowSetException(Messages.getString("sql.column.numOverFlow"));
		}
		return num.floatValue();
	}
	/**
	 * Every Number converts directly, with no range check; only non-numbers are parsed.
	 */
	public double getDouble(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) return 0;
		if (obj instanceof Number) {
			return ((Number)obj).doubleValue();
		}
		Number num = obj2Number(obj);
		return num.doubleValue();
	}
	/**
	 * The text must first pass obj2Number and then BigDecimal's own syntax. A Double 0.1 becomes
	 * BigDecimal 0.1 from its text, not the binary expansion of the double.
	 */
	public BigDecimal getBigDecimal(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) return null;
		if (obj instanceof BigDecimal) {
			return (BigDecimal)obj;
		}
		obj2Number(obj);
		return new BigDecimal(obj.toString().trim());
	}
	/**
	 * setScale with no rounding mode: 1.25 at scale 3 gives 1.250, and at scale 1 it throws
	 * ArithmeticException.
	 */
	public BigDecimal getBigDecimal(int index, int scale) throws RowSetException {
		return getBigDecimal(index).setScale(scale);
	}

	/**
	 * Numbers are judged by intValue, so 0.5 reads as false. For text, only "0" and "false" in any
	 * case give false; "no" and "" give true.
	 */
	public boolean getBoolean(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) return false;
		if (obj instanceof Boolean) {
			return ((Boolean)obj).booleanValue();
		}
		if (obj instanceof Number) {
			if (((Number)obj).intValue() != 0) {
				return true;
			}
			return false;
		}
		String objStr = obj.toString().trim();
		if (objStr.equalsIgnoreCase("true") ||
				objStr.equalsIgnoreCase("T") ||
				(!objStr.equals("0") && !objStr.equalsIgnoreCase("false"))) {
			return true;
		}
		return false;
	}

	/**
	 * Timestamp and other java.util.Date subclasses convert by milliseconds; text must follow
	 * Time.valueOf's hh:mm:ss, and any failure becomes RowSetException.
	 */
	public Time getTime(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) {
			return null;
		}
		if (obj instanceof Time) {
			return (Time)obj;
		}
		if (Date.class.isAssignableFrom(obj.getClass())) {
			return new Time(((Date)obj).getTime());
		}
		try {
			String objStr = obj.toString().trim();
			return Time.valueOf(objStr);
			
		} catch (Exception e) {
			throw new RowSetException(Messages.getString("sql.column.invalidTimeFormat"));
		}
	}
	/**
	 * Text must follow Timestamp.valueOf, such as "2000-01-31 12:00:00.5".
	 */
	public Timestamp getTimestamp(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) {
			return null;
		}
		if (obj instanceof Timestamp) {
			return (Timestamp)obj;
		}
		if (Date.class.isAssignableFrom(obj.getClass())) {
			return new Timestamp(((Date)obj).getTime());
		}
		try {
			String objStr = obj.toString().trim();
			return Timestamp.valueOf(objStr);
			
		} catch (Exception e) {
			throw new RowSetException(Messages.getString("sql.column.invalidTimestampFormat"));
		}
	}
	/**
	 * The exact type is checked first because Timestamp and Time are also java.util.Date
	 * subclasses and would otherwise be rebuilt. Text must be yyyy-[m]m-[d]d.
	 */
	public java.sql.Date getDate(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) {
			return null;
		}
		if (obj instanceof java.sql.Date) {
			return (java.sql.Date)obj;
		}
		if (Date.class.isAssignableFrom(obj.getClass())) {
			return new java.sql.Date(((Date)obj).getTime());
		}
		try {
			String objStr = obj.toString().trim();
			return java.sql.Date.valueOf(objStr);
			
		} catch (Exception e) {
			throw new RowSetException(Messages.getString("sql.column.invalidDateFormat"));
		}
	}
	/**
	 * A stored byte[] is returned as that same array, so writing to it changes the cell. Other
	 * values are encoded from getString with the platform default charset.
	 */
	public byte[] getBytes(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) {
			return null;
		}
		if (obj.getClass().isArray() && 
				obj.getClass().getComponentType().equals(Byte.TYPE)) {
			return (byte[])obj;
		}
		return getString(index).getBytes();
	}

	/**
	 * A Clob is read through its ASCII stream; other values are wrapped as bytes from getBytes.
	 */
	public InputStream getBinaryStream(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) {
			return null;
		}
		try {
			if (obj instanceof Blob) {
				return ((Blob)obj).getBinaryStream();
			} else if (obj instanceof Clob) {
				return ((Clob)obj).getAsciiStream();
			} else {
				return new ByteArrayInputStream(getBytes(index));
			}
		} catch (SQLException e) {
			throw new RowSetException(Messages.getString("sql.column.sqlException"), e);
		}
	}
	/**
	 * Mirrors getBinaryStream, with the Clob and Blob checks in the other order.
	 */
	public InputStream getAsciiStream(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) {
			return null;
		}
		try {
			if (obj instanceof Clob) {
				return ((Clob)obj).getAsciiStream();
			} else if (obj instanceof Blob) {
				return ((Blob)obj).getBinaryStream();
			} else {
				return new ByteArrayInputStream(getBytes(index));
			}
		} catch (SQLException e) {
			throw new RowSetException(Messages.getString("sql.column.sqlException"), e);
		}

	}
	/**
	 * Blob bytes are decoded with the platform default charset.
	 */
	public Reader getCharacterStream(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) {
			return null;
		}
		try {
			if (obj instanceof Clob) {
				return ((Clob)obj).getCharacterStream();
			} else if (obj instanceof Blob) {
				return new InputStreamReader(((Blob)obj).getBinaryStream());
			} else {
				return new StringReader(getString(index));
			}
		} catch (SQLException e) {
			throw new RowSetException(Messages.getString("sql.column.sqlException"), e);
		}
	}

	/**
	 * No conversion: a non-null cell must already be a Blob.
	 */
	public Blob getBlob(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) {
			return null;
		}
		if (obj instanceof Blob) {
			return (Blob)obj;
		} else {
			throw new RowSetException(Messages.getString("sql.column.invalidDataType"));
		}
	}
	public Clob getClob(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) {
			return null;
		}
		if (obj instanceof Clob) {
			return (Clob)obj;
		} else {
			throw new RowSetException(Messages.getString("sql.column.invalidDataType"));
		}
	}

	/**
	 * A String is parsed as a URL; a bad URL is wrapped as cannotMakeURL. The RowSetException
	 * catch rethrows the invalidDataType error unchanged so the generic catch below does not wrap
	 * it again.
	 */
	public URL getURL(int index) throws RowSetException {
		Object obj = getObject(index);
		if (obj == null) {
			return null;
		}
		try {
			if (obj instanceof URL) {
				return (URL)obj;
			} else if (obj instanceof String) {
				return new URL((String)obj);
			} else {
				throw new RowSetException(Messages.getString("sql.column.invalidDataType"));
			}
		} catch (RowSetException e) {
			throw e;
		} catch (Exception e) {
			throw new RowSetException(Messages.getString("sql.column.cannotMakeURL"), e);
		}
	}

	/**
	 * A new array each call; the cell objects themselves are shared.
	 */
	public Object[] getValues() {
		return valueList.toArray();
	}
	public boolean contains(Object value) {
		return valueList.contains(value);
	}
	/**
	 * Gated like addValue because it empties every row.
	 */
	public void clearRow() throws RowSetException {
		if ((columnSet != null) && (!columnSetAction)) {
			throw new RowSetException(Messages.getString("sql.column.notPermittedWork"));
		}

		valueList.clear();
	}

	//** statistics
	/**
	 * sum all rows
	 */
	public BigDecimal sum() throws RowSetException {
		// Covers rows 1 through rowCount.
		return sum(1,getRowCount());
	}
	/**
	 * sum range
	 */
	public BigDecimal sum(int offset, int length) throws RowSetException {
		// offset is the first 1-based row and length the row count. Null cells are skipped, and
		// non-numeric text throws: cells 2, null and "3.5" sum to 5.5.
		BigDecimal sum = new BigDecimal(0);
		for (int i = offset; i < (offset + length); i++) {
			BigDecimal num = getBigDecimal(i);
			if (num != null) {
				sum = sum.add(num);
			}
		}
		return sum;
	}
	/**
	 * default 7(BigDecimal.ROUND_UNNECESSARY)
	 */
	public BigDecimal average() throws RowSetException {
		// Mode 7 throws whenever the quotient needs rounding at the sum's scale: 1 and 2 give 3/2,
		// and 1.5 does not fit scale 0, so this throws, while average(4) gives 2.
		return average(7);
	}
	/**
	 * @param roundingMode
	 * <pre>BigDecimal.ROUND_UP 0
	 * BigDecimal.ROUND_DOWN 1
	 * BigDecimal.ROUND_CEILING 2
	 * BigDecimal.ROUND_FLOOR 3
	 * BigDecimal.ROUND_HALF_UP 4
	 * BigDecimal.ROUND_HALF_DOWN 5
	 * BigDecimal.ROUND_HALF_EVEN 6
	 * BigDecimal.ROUND_UNNECESSARY 7</pre>
	 */
	public BigDecimal average(int roundingMode) throws RowSetException {
		// An empty column averages to 0 rather than dividing by zero.
		if (getRowCount() == 0) {
			return new BigDecimal(0);
		}
		try {
			// Null rows count in the divisor while sum skips them, so cells 2 and null average to
			// 1.
			return sum().divide(new BigDecimal(getRowCount()),roundingMode);
		} catch (ArithmeticException e) {
			throw new RowSetException(Messages.getString("sql.column.arithmeticException"), e);
		}
	}
	/**
	 * bigest value
	 */
	public BigDecimal max() throws RowSetException {
		// Auto-increment uses this to pick the next value.
		return max(1,getRowCount());
	}
	/**
	 * bigest value in range
	 */
	public BigDecimal max(int offset, int length) throws RowSetException {
		// Nulls are skipped; an empty or all-null range yields 0.
		BigDecimal max = null;
		for (int i = offset; i < (offset + length); i++) {
			BigDecimal num = getBigDecimal(i);
			if( num != null )
				max = (max == null) ? num : max.max(num);
		}
		return (max == null) ? new BigDecimal(0) : max;
	}
	/**
	 * smallest value
	 */
	public BigDecimal min() throws RowSetException {
		return min(1,getRowCount());
	}
	/**
	 * smallest value in range
	 */
	public BigDecimal min(int offset, int length) throws RowSetException {
		// Starts from BigDecimal(Double.MAX_VALUE), so an empty or all-null range returns that
		// value rather than 0.
		BigDecimal min = new BigDecimal(Double.MAX_VALUE);
		for (int i = offset; i < (offset + length); i++) {
			BigDecimal num = getBigDecimal(i);
			if( num != null )
				min = min.min(num);
		}
		return min;
	}

	//** sort & move
	private class SortObject implements Comparable {
		Object value;
		int index;

		SortObject(Object v, int idx) {
			value = v;
			index = idx;
		}

		/**
		 * Null and Null instances count as larger than any value, so they end last in ascending
		 * order and first once applySort reverses for descending. Numbers of different classes
		 * compare as doubles, so Integer 3 is above Long 2. Other pairs need Comparable values of
		 * compatible types, or they throw ClassCastException.
		 */
		public int compareTo(Object obj) {
			Object o1 = value;
			Object o2 = ((SortObject)obj).value;
			if (o1 instanceof Null) {
				o1 = null;
			}
			if (o2 instanceof Null) {
				o2 = null;
			}

			if ((o1 == null) && (o2 == null)) {
				return 0;
			} else if (o2 == null) {
				return -1;
			} else if (o1 == null) {
				return 1;
			}
			
			//better arithmetic comparison
			if (Number.class.isAssignableFrom(o1.getClass()) &&
					Number.class.isAssignableFrom(o2.getClass())) {
				double o1Num = ((Number)o1).doubleValue();
				double o2Num = ((Number)o2).doubleValue();
				if (o1Num == o2Num) {
					return 0;
				} else if (o1Num > o2Num) {
					return 1;
				} else if (o1Num < o2Num) {
					return -1;
				} 
			}

			return ((Comparable)o1).compareTo(o2);
		}
	}
	
	/**
	 * @see #sort(int, int, int)
	 */
	public void sort() throws RowSetException {
		// Ascending over every row.
		sort(SORT_ASC,1,getRowCount());
	}
	/**
	 * @see #sort(int, int, int)
	 */
	public void sort(int type) throws RowSetException {
		sort(type,1,getRowCount());
	}
	
	/**
	 * sort with type, 1: ascending 2:descending
	 * @param type 1: ascending 2:descending
	 * @param offset 1-offset
	 * @param length sorting length
	 */
	public void sort(int type, int offset, int length) throws RowSetException {
		// offset is 1-based and length counts rows. Arrays.sort on objects is stable, so equal
		// values keep their relative order. The sorted row numbers go to the ColumnSet when one is
		// attached, so every column is reordered the same way.
		SortObject[] sortingData = new SortObject[length];
		int idx=0;
		for(int i=offset; i<offset+length; i++ ) {
			sortingData[idx++] = new SortObject(getObject(i),i); 
		}

		try {
			Arrays.sort(sortingData);

		} catch (ClassCastException e) {
			// Mixed or non-Comparable cells surface as dataTypeMismatch.
			throw new RowSetException(Messages.getString("sql.column.dataTypeMismatch"));
		}

		int[] indexes = new int[sortingData.length];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = sortingData[i].index;
		}
		if (columnSet == null) {
			applySort(type, offset, indexes);
		} else {
			columnSet.applySort(type, offset, indexes);
		}
	}
	/**
	 * First copies the values in sorted order, then writes them back into rows
	 * offset..offset+length-1, walking backwards for SORT_DESC. For rows 1..3 holding 5, 1, 3,
	 * indexes are {2, 3, 1}: ascending writes 1, 3, 5 and descending writes 5, 3, 1. All values
	 * are read before any is written, because writing in place would overwrite cells still to be
	 * read.
	 */
	void applySort(int type, int offset, int[] indexes) throws RowSetException {
		int length = indexes.length;
		int idx = 0;
		Object[] oldValues = new Object[length];
		for (int i = offset; i < (offset + length); i++) {
			oldValues[idx] = getObject(indexes[idx]);
			idx ++;
		}
		
		int off=0;
		if (type == SORT_DESC) {
			idx = length - 1;
			off = -1;
		} else {
			idx = 0;
			off = 1;
		}
		for (int i = offset; i < (offset + length); i++) {
			setValueInternal(i,oldValues[idx]);
			idx += off;
		}
	}
	
	/**
	 * move row up or down<br>
	 * offset is signed. [+] moving down, [-] moving up <br>
	 * index + offset must be within 1 and rowCount
	 * 
	 * @param index start index
	 * @param offset smaller than 0, move up / bigger than 0, move down / 0, do nothing
	 */
	public void moveValue(int index, int offset) throws RowSetException {
		// Both the source row and the target row index + offset must lie within 1..rowCount.
		if ((index < 1) || (index > getRowCount())) {
			throw new RowSetException(Messages.getString("sql.column.invalidIndexValue",Integer.valueOf(index)));
		}
		int newIdx = index + offset;
		if ((newIdx < 1) || (newIdx > getRowCount())) {
			throw new RowSetException(Messages.getString("sql.column.invalidOffsetValue",Integer.valueOf(offset)));
		}

		if (columnSet == null) {
			applyMoveValue(index,offset);
		} else {
			columnSet.applyMoveValue(index,offset);
		}
	}
	/**
	 * After the removal the list is one shorter, yet adding at newIdx - 1 puts the value at row
	 * newIdx: with a, b, c, d, index 1 and offset 2 give b, c, a, d.
	 */
	void applyMoveValue(int index, int offset) throws RowSetException {
	    Object value = valueList.remove(index - 1);
	    int newIdx = index + offset;
	    valueList.add(newIdx - 1,value);
	}
	
	public int getRowCount() {
		return valueList.size();
	}

	//** getter & setter
	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public String getCatalogName() {
		return catalogName;
	}

	public Class getCellClass() {
		return cellClass;
	}

	public boolean isCurrency() {
		return currency;
	}

	public boolean isDefinitelyWritable() {
		return definitelyWritable;
	}

	public int getDisplaySize() {
		return displaySize;
	}

	public Format getFormat() {
		return format;
	}

	/**
	 * Falls back to the name when no label was set.
	 */
	public String getLabel() {
		return (label == null) ? name : label;
	}

	public String getName() {
		return name;
	}

	public int getNullableFlag() {
		return nullableFlag;
	}

	public int getPrecision() {
		return precision;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public int getScale() {
		return scale;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public boolean isSigned() {
		return signed;
	}

	public String getTableName() {
		return tableName;
	}

	public int getType() {
		return type;
	}

	public String getTypeName() {
		return typeName;
	}

	public boolean isWritable() {
		return writable;
	}


	public void setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}

	void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public void setCellClass(Class cellClass) { // if null. default java.lang.Object.
		if(cellClass == null) cellClass = Object.class;
		this.cellClass = cellClass;
	}

	void setCurrency(boolean currency) {
		this.currency = currency;
	}

	void setDefinitelyWritable(boolean definitelyWritable) {
		this.definitelyWritable = definitelyWritable;
	}

	public void setDisplaySize(int displaySize) {
		this.displaySize = displaySize;
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	void setName(String name) {
		this.name = name;
	}

	/**
	 * Only NONULLS changes chkValue's behaviour; other values are stored as they are.
	 */
	public void setNullableFlag(int nullable) {
		this.nullableFlag = nullable;
	}

	void setPrecision(int precision) {
		this.precision = precision;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Applies only to values stored later; existing cells keep their scale.
	 */
	public void setScale(int scale) {
		this.scale = scale;
	}

	void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	void setSigned(boolean signed) {
		this.signed = signed;
	}

	void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * typeName is not updated to match; set it separately through setTypeName.
	 */
	void setType(int type) {
		this.type = type;
	}

	void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	void setWritable(boolean writable) {
		this.writable = writable;
	}


	public ColumnSet getColumnSet() {
		return columnSet;
	}

	/**
	 * From now on, add, insert, remove and clear require columnSetAction. Existing values are
	 * kept; initRowValue is what sizes them to the set.
	 */
	public void setColumnSet(ColumnSet columnSet) {
		this.columnSet = columnSet;
	}

	boolean isColumnSetAction() {
		return columnSetAction;
	}

	void setColumnSetAction(boolean columnSetAction) {
		this.columnSetAction = columnSetAction;
	}

	/**
	 * These tests read cellClass, not the type code, so a column left with cellClass Object
	 * reports false for each of them.
	 */
	public boolean isNumberType() {
		return Number.class.isAssignableFrom(cellClass);
	}
	public boolean isStringType() {
		return String.class.isAssignableFrom(cellClass);
	}
	public boolean isLobType() {
		if (Blob.class.isAssignableFrom(cellClass) ||
				Clob.class.isAssignableFrom(cellClass)) {
			return true;
		}
		return false;
	}

	/**
	 * True for java.sql.Date, Time and Timestamp, since all of them extend java.util.Date.
	 */
	public boolean isDateType() {
		return Date.class.isAssignableFrom(cellClass);
	}
	
	/**
	 * Widest rendering in bytes among the label and every cell's toString(i), using the default
	 * charset, so multibyte characters count more than once. A cell that fails is skipped.
	 */
	int toStringDisplayMaxLength() {
		int length = 5;
		length = getLabel().getBytes().length;
		for (int i = 1; i <= valueList.size(); i ++) {
			try {
				String cellDataStr = toString(i);
				int temp = cellDataStr.getBytes().length;
				length = (length>temp ? length : temp);
			} catch ( Exception e ) {}
		}
		return length;
	}
	
	/**
	 * Renders a formatted cell for display: the text is cut through EnUtility.cutString, anything
	 * after the first line break is replaced by " ...", null becomes "", and an error is returned
	 * as its text instead of being thrown.
	 */
	String toString(int index) {
		try {
			String str = EnUtility.cutString(getFormatedString(index),TO_STRING_MAX_LENGTH);
			if(str == null) return "";
			int idx = str.indexOf('\n');
			if (idx != -1) {
				str = str.substring(0,idx) + " ...";
			}
			return str;
		} catch (Exception e) {
			return e.toString();
		}
	}

}
