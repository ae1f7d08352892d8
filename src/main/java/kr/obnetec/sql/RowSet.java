package kr.obnetec.sql;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kr.obnetec.util.EnUtility;

/**
 * Also Serializable, so columnSet, metaData and properties are part of its serialized form; the
 * inner RowSetMetaData, being a non-static inner class, carries a reference back to this RowSet.
 */
public class RowSet implements ResultSet, Serializable {

	/**
	 * Cursor position meaning "before the first row"; next() from here lands on row 1, and
	 * isBeforeFirst() tests for exactly this value.
	 */
	static final int INIT_ROW_INDEX = 0;
	/**
	 * Rows are numbered from 1, so this is both the lowest valid row and the value first() sets.
	 */
	static final int FIRST_ROW_INDEX = 1;

	/**
	 * Current cursor row used by every getter and updater that takes no explicit row. It normally
	 * ranges from 0 (before first) to getRowCount()+1 (after last); moveRow(int) adds its offset
	 * without a range check.
	 */
	int nowRowIndex = INIT_ROW_INDEX;

	/**
	 * Row saved by moveToInsertRow and restored by moveToCurrentRow.
	 */
	int curnetRowIndex = nowRowIndex;
	/**
	 * Row index passed to the most recent insertRow call; moveToInsertRow jumps here. It is set in
	 * a finally block, so it changes even when the insert throws.
	 */
	int insertedRowIndex = 0;

	/**
	 * Column and row touched by the most recent getter, kept only so wasNull can re-read that
	 * cell; both stay 0 until a getter runs.
	 */
	int lastCalledColumnIndex = 0;
	int lastCalledRowIndex = 0;

	/**
	 * Holds every column and its values; the RowSet reads and writes cells only through it,
	 * passing a 1-based column index or a name together with a row index.
	 */
	ColumnSet columnSet = new ColumnSet();

	/**
	 * One metadata object per RowSet, returned as is by getMetaData; because it looks columns up
	 * on each call, it reflects later column changes rather than a snapshot.
	 */
	RowSetMetaData metaData = new RowSetMetaData();

	// 부가적인 정보를 저장하기 위한 멤버 변수
	public Properties properties = new Properties();

	/**
	 * Starts with no columns; columns can be added later through insertColumn.
	 */
	public RowSet() throws RowSetException {
	}

	/**
	 * Creates one Column per name in array order, so columnNames[0] becomes column 1; a null array
	 * fails with a NullPointerException when its length is read.
	 */
	public RowSet(String[] columnNames) throws RowSetException {
		for (int i = 0; i < columnNames.length; i++) {
			columnSet.add(new Column(columnNames[i]));
		}
	}

	/**
	 * Adds the given columns to columnSet in a single addAll call, keeping their array order.
	 */
	public RowSet(Column[] cols) throws RowSetException {
		columnSet.addAll(cols);
	}

	/**
	 * Column lookups are 1-based, matching the indexes used by getRowValues and toString.
	 */
	public Column getColumn(int columnIndex) throws RowSetException {
		return columnSet.get(columnIndex);
	}

	public Column getColumn(String columnName) throws RowSetException {
		return columnSet.get(columnName);
	}

	/**
	 * Lets callers test for a name before using the by-name methods, which all go through
	 * columnSet.get(columnName).
	 */
	public boolean existColumn(String columnName) {
		return columnSet.existColumn(columnName);
	}

	/**
	 * Returns what the column's getValues gives; the result covers that column only and ignores
	 * the cursor.
	 */
	public Object[] getColumnValues(int columnIndex) throws RowSetException {
		return columnSet.get(columnIndex).getValues();
	}

	public Object[] getColumnValues(String columnName) throws RowSetException {
		return columnSet.get(columnName).getValues();
	}

	/**
	 * Reads the row at the cursor, so it fails with the range error below whenever the cursor is
	 * before the first or after the last row.
	 */
	public Object[] getRowValues() throws RowSetException {
		return getRowValues(nowRowIndex);
	}

	public Object[] getRowValues(int rowIndex) throws RowSetException {
		// Only rows 1 through getRowCount() are accepted. With 3 rows, 0 and 4 both throw, and
		// those are exactly the values the cursor holds before the first next() and after
		// afterLast().
		if (rowIndex < FIRST_ROW_INDEX || rowIndex > getRowCount())
			throw new RowSetException(Messages.getString("sql.rowSet.invalidRowIndex", rowIndex));

		// Values are read one column at a time through getObjectI, so after this loop wasNull
		// reports on the last column of this row; with no columns the array is empty and nothing
		// is recorded.
		Object values[] = new Object[getColumnCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = getObjectI(i + 1, rowIndex);
		}

		return values;
	}

	/**
	 * Delegates only to the first column's moveValue with the given row and offset; the cursor is
	 * not touched.
	 */
	public void moveRow(int rowIndex, int offset) throws RowSetException {
		columnSet.get(1).moveValue(rowIndex, offset);
	}

	/**
	 * Moves the cursor row through the first column, then advances nowRowIndex by the same offset
	 * so the cursor follows the moved row: cursor 2 and offset 1 leave the cursor at 3. No bounds
	 * check is made here.
	 */
	public void moveRow(int offset) throws RowSetException {
		columnSet.get(1).moveValue(nowRowIndex, offset);
		nowRowIndex += offset;
	}

	/**
	 * Reorders columns through columnSet by index or by name; the row cursor is not changed.
	 */
	public void moveColumn(int columnIndex, int offset) throws RowSetException {
		columnSet.moveColumn(columnIndex, offset);
	}

	public void moveColumn(String columnName, int offset) throws RowSetException {
		columnSet.moveColumn(columnName, offset);
	}

	public void clear() throws RowSetException {

		// The action flag is raised around the clear and lowered in finally, so an exception from
		// clear cannot leave columnSet flagged.
		try {
			columnSet.setColumnSetActionFlag();

			columnSet.clear();
		}
		finally {
			columnSet.unSetColumnSetActionFlag();
		}
		
		// All cursor bookkeeping returns to its initial state, so a cleared RowSet behaves like a
		// new one: before the first row, no saved or inserted row, and no last-read cell.
		nowRowIndex = INIT_ROW_INDEX;

		curnetRowIndex = nowRowIndex;
		insertedRowIndex = 0;

		lastCalledColumnIndex = 0;
		lastCalledRowIndex = 0;
	}

	// ================================================================
	// ResultSet 메서드 구현
	// ================================================================

	@Override
	public boolean next() throws RowSetException {

		// Moves forward only when a next row exists; at the last row it returns false and the
		// cursor stays there instead of moving past it. With 3 rows, cursor 2 goes to 3 and
		// returns true; cursor 3 returns false and stays 3, so isAfterLast() remains false. On an
		// empty set, cursor 0 compares 1 > 0 and returns false.
		if (nowRowIndex + 1 > columnSet.getRowCount())
			return false;

		nowRowIndex++;

		return true;
	}

	/**
	 * Nothing is held open, so closing does nothing and the data stays readable afterwards.
	 */
	@Override
	public void close() throws RowSetException {
	}

	/**
	 * Answers for the cell recorded by the most recent getter by fetching its object again and
	 * testing for null, rather than remembering the converted result. Called before any getter, it
	 * passes column 0 and row 0 to columnSet.
	 */
	@Override
	public boolean wasNull() throws RowSetException {
		if (columnSet.get(lastCalledColumnIndex).getObject(lastCalledRowIndex) == null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Records the cell a getter used; getters call it from finally, so the position is recorded
	 * even when the read itself throws.
	 */
	private void afterGetter(int columnIndex, int rowIndex) {
		lastCalledColumnIndex = columnIndex;
		lastCalledRowIndex = rowIndex;
	}

	/**
	 * Resolves the name through findColumn; if that lookup throws, the exception is dropped and
	 * both recorded indexes keep their previous values, so only the getter's own exception, if
	 * any, reaches the caller.
	 */
	private void afterGetter(String columnName, int rowIndex) {
		try {
			lastCalledColumnIndex = findColumn(columnName);
			lastCalledRowIndex = rowIndex;
		}
		catch (Exception e) {
		}
	}

	public String getStringI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getString(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	/**
	 * Cursor-based getters read nowRowIndex, so they depend on next(), absolute() or a similar
	 * move having placed the cursor on a real row first.
	 */
	@Override
	public String getString(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getString(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	/**
	 * Returns the column's formatted text for the cell rather than its plain string; the recorded
	 * position for wasNull is the same as for getStringI.
	 */
	public String getFormatedStringI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getFormatedString(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	public String getFormatedString(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getFormatedString(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	@Override
	public boolean getBoolean(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getBoolean(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public byte getByteI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getByte(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public byte getByte(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getByte(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public short getShortI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getShort(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public short getShort(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getShort(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public int getIntI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getInt(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public int getInt(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getInt(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public long getLongI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getLong(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public long getLong(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getLong(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public float getFloatI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getFloat(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public float getFloat(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getFloat(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public double getDoubleI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getDouble(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public double getDouble(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getDouble(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	/**
	 * The scale argument is handed to the Column together with the cursor row, so any rounding is
	 * done there.
	 */
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getBigDecimal(nowRowIndex, scale);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	@Override
	public byte[] getBytes(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getBytes(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public Date getDateI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getDate(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public Date getDate(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getDate(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public Time getTimeI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getTime(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public Time getTime(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getTime(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public Timestamp getTimestampI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getTimestamp(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getTimestamp(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public InputStream getAsciiStreamI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getAsciiStream(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getAsciiStream(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	/**
	 * Reads the cell through the Column's getBinaryStream, the same call getBinaryStream(int)
	 * makes, so both return the same kind of stream.
	 */
	@Override
	public InputStream getUnicodeStream(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getBinaryStream(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public InputStream getBinaryStreamI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getBinaryStream(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getBinaryStream(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	/**
	 * By-name getters resolve the Column from columnSet first; the column recorded for wasNull is
	 * found again through findColumn inside afterGetter.
	 */
	public String getStringI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getString(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public String getString(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getString(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public String getFormatedStringI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getFormatedString(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	public String getFormatedString(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getFormatedString(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public boolean getBooleanI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getBoolean(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public boolean getBoolean(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getBoolean(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public byte getByteI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getByte(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public byte getByte(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getByte(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public short getShortI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getShort(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public short getShort(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getShort(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public int getIntI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getInt(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public int getInt(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getInt(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public long getLongI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getLong(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public long getLong(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getLong(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public float getFloatI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getFloat(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public float getFloat(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getFloat(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public double getDoubleI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getDouble(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public double getDouble(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getDouble(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	@Override
	public BigDecimal getBigDecimal(String columnName, int scale) throws RowSetException {
		try {
			return columnSet.get(columnName).getBigDecimal(nowRowIndex, scale);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	@Override
	public byte[] getBytes(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getBytes(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public Date getDateI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getDate(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public Date getDate(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getDate(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public Time getTimeI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getTime(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public Time getTime(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getTime(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public Timestamp getTimestampI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getTimestamp(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public Timestamp getTimestamp(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getTimestamp(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public InputStream getAsciiStreamI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getAsciiStream(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public InputStream getAsciiStream(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getAsciiStream(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	@Override
	public InputStream getUnicodeStream(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getBinaryStream(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public InputStream getBinaryStreamI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getBinaryStream(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public InputStream getBinaryStream(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getBinaryStream(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	/**
	 * No warnings are ever collected, so this returns null and clearWarnings has nothing to clear.
	 */
	@Override
	public SQLWarning getWarnings() throws RowSetException {
		return null;
	}

	@Override
	public void clearWarnings() throws RowSetException {
	}

	/**
	 * There is no named cursor behind this RowSet, so null is returned.
	 */
	@Override
	public String getCursorName() throws RowSetException {
		return null;
	}

	/**
	 * Metadata bound to the enclosing RowSet; each method looks up the 1-based column in the outer
	 * columnSet at call time, so results follow later column inserts, deletes and moves.
	 */
	class RowSetMetaData implements ResultSetMetaData, Serializable {

		@Override
		public int getColumnCount() throws RowSetException {
			return columnSet.getColumnCount();
		}

		@Override
		public boolean isAutoIncrement(int column) throws RowSetException {
			return columnSet.get(column).isAutoIncrement();
		}

		@Override
		public boolean isCaseSensitive(int column) throws RowSetException {
			return columnSet.get(column).isCaseSensitive();
		}

		@Override
		public boolean isSearchable(int column) throws RowSetException {
			return columnSet.get(column).isSearchable();
		}

		@Override
		public boolean isCurrency(int column) throws RowSetException {
			return columnSet.get(column).isCurrency();
		}

		/**
		 * Returns the column's nullable flag as an int, the form ResultSetMetaData uses for
		 * nullability.
		 */
		@Override
		public int isNullable(int column) throws RowSetException {
			return columnSet.get(column).getNullableFlag();
		}

		@Override
		public boolean isSigned(int column) throws RowSetException {
			return columnSet.get(column).isSigned();
		}

		/**
		 * Uses the column's declared display size when it is non-zero; only a size of 0 triggers
		 * the width derived from the name and data below.
		 */
		@Override
		public int getColumnDisplaySize(int column) throws RowSetException {
			int size = columnSet.get(column).getDisplaySize();

			if (size == 0) {
				// The column name plus one seeds the width; a name of "AMOUNT" gives 7. A null
				// name leaves the width at 0 before the data is scanned.
				String cName = getColumnName(column);
				if (cName != null)
					size = cName.length() + 1;

				// getColumnValues here is the enclosing RowSet's method, reached from the inner
				// class.
				Object rows[] = getColumnValues(column);

				// 앞쪽 일부 행만 보고 폭을 정함
				int cc = 50;
				// Each of at most the first 50 values widens the result to its string length plus
				// one, and null becomes "null" through string concatenation. Name "AMOUNT" (7),
				// values "12345" (6) and null (5) give 7; a value "1234567890" would raise it to
				// 11. Rows after the 50th never affect the width.
				for (int i = 0; i < rows.length && i < cc; i++) {
					size = Math.max((rows[i] + "").length() + 1, size);
				}

				return size;
			}
			else {
				return size;
			}
		}

		@Override
		public String getColumnLabel(int column) throws RowSetException {
			return columnSet.get(column).getLabel();
		}

		@Override
		public String getColumnName(int column) throws RowSetException {
			return columnSet.get(column).getName();
		}

		@Override
		public String getSchemaName(int column) throws RowSetException {
			return columnSet.get(column).getSchemaName();
		}

		@Override
		public int getPrecision(int column) throws RowSetException {
			return columnSet.get(column).getPrecision();
		}

		@Override
		public int getScale(int column) throws RowSetException {
			return columnSet.get(column).getScale();
		}

		@Override
		public String getTableName(int column) throws RowSetException {
			return columnSet.get(column).getTableName();
		}

		@Override
		public String getCatalogName(int column) throws RowSetException {
			return columnSet.get(column).getCatalogName();
		}

		@Override
		public int getColumnType(int column) throws RowSetException {
			return columnSet.get(column).getType();
		}

		@Override
		public String getColumnTypeName(int column) throws RowSetException {
			return columnSet.get(column).getTypeName();
		}

		@Override
		public boolean isReadOnly(int column) throws RowSetException {
			return columnSet.get(column).isReadOnly();
		}

		@Override
		public boolean isWritable(int column) throws RowSetException {
			return columnSet.get(column).isWritable();
		}

		@Override
		public boolean isDefinitelyWritable(int column) throws RowSetException {
			return columnSet.get(column).isDefinitelyWritable();
		}

		@Override
		public String getColumnClassName(int column) throws RowSetException {
			// Returns the fully qualified class name of the column's cell class.
			return columnSet.get(column).getCellClass().getName();
		}

		/**
		 * Wrapper lookups are not supported and throw an unchecked RuntimeException with a
		 * localized message, which callers catching only SQLException will not catch.
		 */
		@Override
		public <T> T unwrap(Class<T> iface) throws SQLException {
			throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
		}

		@Override
		public boolean isWrapperFor(Class<?> iface) throws SQLException {
			throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
		}
	}

	/**
	 * Returns the same metaData instance on every call.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws RowSetException {
		return metaData;
	}

	/**
	 * Also used by getRowValues to fill each cell of a row.
	 */
	public Object getObjectI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getObject(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public Object getObject(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getObject(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public Object getObjectI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getObject(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public Object getObject(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getObject(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	/**
	 * Delegates the name-to-index lookup to columnSet; afterGetter(String, int) relies on it to
	 * record the column for wasNull.
	 */
	@Override
	public int findColumn(String columnName) throws RowSetException {
		return columnSet.getColumnIndex(columnName);
	}

	public Reader getCharacterStreamI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getCharacterStream(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getCharacterStream(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public Reader getCharacterStreamI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getCharacterStream(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public Reader getCharacterStream(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getCharacterStream(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public BigDecimal getBigDecimalI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getBigDecimal(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getBigDecimal(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public BigDecimal getBigDecimalI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getBigDecimal(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public BigDecimal getBigDecimal(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getBigDecimal(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	/**
	 * True only at cursor 0, so an empty RowSet reports before-first until the cursor is moved;
	 * clear and beforeFirst both return the cursor to this state.
	 */
	@Override
	public boolean isBeforeFirst() throws RowSetException {

		if (nowRowIndex == INIT_ROW_INDEX)
			return true;
		else
			return false;
	}

	/**
	 * True when the cursor is past getRowCount(); since next() stops on the last row, this can
	 * become true after afterLast() or moveRow(int).
	 */
	@Override
	public boolean isAfterLast() throws RowSetException {
		if (nowRowIndex > columnSet.getRowCount())
			return true;
		else
			return false;
	}

	@Override
	public boolean isFirst() throws RowSetException {
		if (nowRowIndex == FIRST_ROW_INDEX)
			return true;
		else
			return false;
	}

	/**
	 * Requires the cursor on a real row, so an empty RowSet at cursor 0, where 0 also equals the
	 * row count, is not reported as last.
	 */
	@Override
	public boolean isLast() throws RowSetException {
		if (nowRowIndex >= FIRST_ROW_INDEX && nowRowIndex == columnSet.getRowCount())
			return true;
		else
			return false;
	}

	@Override
	public void beforeFirst() throws RowSetException {
		nowRowIndex = INIT_ROW_INDEX;
	}

	/**
	 * Places the cursor one past the last row, so 3 rows give 4; appendRow uses this position as
	 * its insert index.
	 */
	@Override
	public void afterLast() throws RowSetException {
		nowRowIndex = columnSet.getRowCount() + 1;
	}

	/**
	 * On an empty RowSet this returns false without moving the cursor.
	 */
	@Override
	public boolean first() throws RowSetException {
		if (columnSet.getRowCount() == 0)
			return false;
		nowRowIndex = FIRST_ROW_INDEX;
		return true;

	}

	/**
	 * Jumps to row getRowCount(); with no rows it returns false and leaves the cursor unchanged.
	 */
	@Override
	public boolean last() throws RowSetException {
		if (columnSet.getRowCount() == 0)
			return false;
		nowRowIndex = columnSet.getRowCount();
		return true;
	}

	/**
	 * Returns the raw cursor, so 0 before the first row and getRowCount()+1 after afterLast() are
	 * returned as they are.
	 */
	@Override
	public int getRow() throws RowSetException {
		return nowRowIndex;
	}

	/**
	 * The row count comes from columnSet and bounds every cursor check in this class.
	 */
	public int getRowCount() {
		return columnSet.getRowCount();
	}

	public int getColumnCount() {
		return columnSet.getColumnCount();
	}

	/**
	 * Accepts only 1 through getRowCount(); any other value, including negative ones, returns
	 * false and leaves the cursor where it was.
	 */
	@Override
	public boolean absolute(int row) throws RowSetException {
		if (row < FIRST_ROW_INDEX || row > columnSet.getRowCount())
			return false;
		nowRowIndex = row;
		return true;
	}

	/**
	 * Adds the offset and goes through absolute, so leaving the row range returns false without
	 * moving: at row 2, relative(-2) targets 0 and fails, leaving the cursor on 2.
	 */
	@Override
	public boolean relative(int rows) throws RowSetException {
		int row = nowRowIndex + rows;
		return absolute(row);
	}

	/**
	 * From row 1 the target is 0, which absolute rejects, so the cursor stays on row 1 rather than
	 * moving before the first row.
	 */
	@Override
	public boolean previous() throws RowSetException {
		int row = nowRowIndex - 1;
		return absolute(row);
	}

	/**
	 * Fetch hints have no effect on in-memory data and are ignored; getFetchDirection answers
	 * FETCH_UNKNOWN regardless.
	 */
	@Override
	public void setFetchDirection(int direction) throws RowSetException {
	}

	@Override
	public int getFetchDirection() throws RowSetException {
		return FETCH_UNKNOWN;
	}

	@Override
	public void setFetchSize(int rows) throws RowSetException {
	}

	/**
	 * -1 is returned as a fixed value because setFetchSize stores nothing.
	 */
	@Override
	public int getFetchSize() throws RowSetException {
		return -1;
	}

	/**
	 * Reports scroll-sensitive and updatable, in line with the cursor moves and update methods
	 * here working directly on columnSet.
	 */
	@Override
	public int getType() throws RowSetException {
		return ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	@Override
	public int getConcurrency() throws RowSetException {
		return ResultSet.CONCUR_UPDATABLE;
	}

	/**
	 * No per-row change tracking exists, so rowUpdated, rowInserted and rowDeleted return false no
	 * matter what was changed.
	 */
	@Override
	public boolean rowUpdated() throws RowSetException {
		return false;
	}

	@Override
	public boolean rowInserted() throws RowSetException {
		return false;
	}

	@Override
	public boolean rowDeleted() throws RowSetException {
		return false;
	}

	public void updateNullI(int columnIndex, int rowIndex) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, null);
	}

	@Override
	public void updateNull(int columnIndex) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, null);
	}

	public void updateBooleanI(int columnIndex, int rowIndex, boolean value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateByteI(int columnIndex, int rowIndex, byte value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateByte(int columnIndex, byte value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateShortI(int columnIndex, int rowIndex, short value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateShort(int columnIndex, short value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateIntI(int columnIndex, int rowIndex, int value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateInt(int columnIndex, int value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateLongI(int columnIndex, int rowIndex, long value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateLong(int columnIndex, long value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateFloatI(int columnIndex, int rowIndex, float value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateFloat(int columnIndex, float value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateDoubleI(int columnIndex, int rowIndex, double value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateDouble(int columnIndex, double value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateBigDecimalI(int columnIndex, int rowIndex, BigDecimal value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateStringI(int columnIndex, int rowIndex, String value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateString(int columnIndex, String value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateBytesI(int columnIndex, int rowIndex, byte[] value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateBytes(int columnIndex, byte[] value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateDateI(int columnIndex, int rowIndex, Date value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateDate(int columnIndex, Date value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateTimeI(int columnIndex, int rowIndex, Time value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateTime(int columnIndex, Time value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateTimestampI(int columnIndex, int rowIndex, Timestamp value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	/**
	 * Stream updates pass the length along to the three-argument setValue.
	 */
	public void updateAsciiStreamI(int columnIndex, int rowIndex, InputStream value, int length) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream value, int length) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value, length);
	}

	public void updateBinaryStreamI(int columnIndex, int rowIndex, InputStream value, int length) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream value, int length) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value, length);
	}

	public void updateCharacterStreamI(int columnIndex, int rowIndex, Reader value, int length) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader value, int length) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value, length);
	}

	/**
	 * The scale argument is not passed on; the value is stored as given.
	 */
	@Override
	public void updateObject(int columnIndex, Object value, int scale) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateObjectI(int columnIndex, int rowIndex, Object value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateObject(int columnIndex, Object value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateNullI(String columnName, int rowIndex) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, null);
	}

	@Override
	public void updateNull(String columnName) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, null);
	}

	public void updateBooleanI(String columnName, int rowIndex, boolean value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateBoolean(String columnName, boolean value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateByteI(String columnName, int rowIndex, byte value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateByte(String columnName, byte value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateShortI(String columnName, int rowIndex, short value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateShort(String columnName, short value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateIntI(String columnName, int rowIndex, int value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateInt(String columnName, int value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateLongI(String columnName, int rowIndex, long value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateLong(String columnName, long value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateFloatI(String columnName, int rowIndex, float value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateFloat(String columnName, float value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateDoubleI(String columnName, int rowIndex, double value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateDouble(String columnName, double value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateBigDecimalI(String columnName, int rowIndex, BigDecimal value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateBigDecimal(String columnName, BigDecimal value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateStringI(String columnName, int rowIndex, String value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateString(String columnName, String value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateBytesI(String columnName, int rowIndex, byte value[]) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateBytes(String columnName, byte value[]) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateDateI(String columnName, int rowIndex, Date value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateDate(String columnName, Date value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateTimeI(String columnName, int rowIndex, Time value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateTime(String columnName, Time value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateTimestampI(String columnName, int rowIndex, Timestamp value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateTimestamp(String columnName, Timestamp value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	/**
	 * Stream update by name for an explicit row, using the three-argument setValue like the other
	 * stream updaters.
	 */
	public void updateAsciiStreami(String columnName, int rowIndex, InputStream value, int length) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value, length);
	}

	@Override
	public void updateAsciiStream(String columnName, InputStream value, int length) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value, length);
	}

	public void updateBinaryStreamI(String columnName, int rowIndex, InputStream value, int length) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value, length);
	}

	@Override
	public void updateBinaryStream(String columnName, InputStream value, int length) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value, length);
	}

	public void updateCharacterStreamI(String columnName, int rowIndex, Reader value, int length) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value, length);
	}

	@Override
	public void updateCharacterStream(String columnName, Reader value, int length) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value, length);
	}

	@Override
	public void updateObject(String columnName, Object value, int scale) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateObjectI(String columnName, int rowIndex, Object value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateObject(String columnName, Object value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	/**
	 * Inserts at the cursor row; the cursor itself is not moved.
	 */
	public void insertRow(Object[] data) throws RowSetException {
		insertRow(nowRowIndex, data);
	}

	@SuppressWarnings("rawtypes")
	public void insertRow(Map data) throws RowSetException {
		// Map form of the insert at the cursor row; keys are column names, as built by
		// insertRow(int, Object[]).
		insertRow(nowRowIndex, data);
	}

	/**
	 * Turns the positional array into a name-keyed map, storing data[i] under the name of column
	 * i+1: columns ID and NAME with {7, "x"} give {ID=7, NAME="x"}. If two columns share a name,
	 * the later value replaces the earlier one in the HashMap.
	 */
	@SuppressWarnings("rawtypes")
	public void insertRow(int rowIndex, Object[] data) throws RowSetException {

		Map dataMap = null;
		if (data != null) {
			dataMap = new HashMap(data.length);

			for (int i = 0; i < data.length; i++) {
				dataMap.put(columnSet.get(i + 1).getName(), data[i]);
			}
		}
		else {
			// A null array becomes an empty map, the same input insertRow() passes.
			dataMap = new HashMap(0);
		}
		insertRow(rowIndex, dataMap);
	}

	/**
	 * Every insert ends here. A null map is replaced by an empty one before columnSet sees it.
	 */
	@SuppressWarnings("rawtypes")
	public void insertRow(int rowIndex, Map data) throws RowSetException {

		if (data == null)
			data = new HashMap(0);

		try {
			// The map is checked by chkValue before insertValue writes anything, and both calls
			// run with the action flag raised; finally lowers it even if either call throws.
			columnSet.setColumnSetActionFlag();

			columnSet.chkValue(data);
			columnSet.insertValue(rowIndex, data);
		}
		finally {
			columnSet.unSetColumnSetActionFlag();
			// Recorded in finally, so insertedRowIndex takes the requested index whether or not
			// the insert succeeded; moveToInsertRow jumps to it.
			insertedRowIndex = rowIndex;
		}
	}

	/**
	 * Inserts an empty map at the cursor row; what an empty map produces in each column is decided
	 * by columnSet.
	 */
	@Override
	public void insertRow() throws RowSetException {
		insertRow(nowRowIndex, new HashMap());
	}

	/**
	 * Moves the cursor past the last row and inserts there, so with 3 rows the new values go to
	 * index 4; the cursor is left at that index.
	 */
	public void appendRow(Object values[]) throws RowSetException {
		afterLast();
		insertRow(values);
	}

	@SuppressWarnings("rawtypes")
	public void appendRow(Map values) throws RowSetException {
		afterLast();
		insertRow(values);
	}

	public void appendRow() throws RowSetException {
		// Appends a row built from an empty map at index getRowCount()+1.
		afterLast();
		insertRow(new HashMap());
	}

	/**
	 * Updates are already applied by the update methods, so there is nothing to commit.
	 */
	@Override
	public void updateRow() throws RowSetException {
	}

	@Override
	public void deleteRow() throws RowSetException {
		// Deletes the cursor row; at cursor 0 or one past the last row that index is passed to
		// removeValue as is.
		deleteRow(nowRowIndex);
	}

	/**
	 * Removes the row through columnSet under the action flag, lowered in finally; nowRowIndex is
	 * not adjusted here.
	 */
	public void deleteRow(int rowIndex) throws RowSetException {
		try {
			columnSet.setColumnSetActionFlag();

			columnSet.removeValue(rowIndex);
		}
		finally {
			columnSet.unSetColumnSetActionFlag();
		}
	}

	@Override
	public void refreshRow() throws RowSetException {
	}

	@Override
	public void cancelRowUpdates() throws RowSetException {
	}

	/**
	 * Saves the cursor, then tries to move to the row of the last insert; absolute only moves when
	 * that index is between 1 and getRowCount(), so with no prior insert (index 0) the cursor
	 * stays put.
	 */
	@Override
	public void moveToInsertRow() throws RowSetException {
		curnetRowIndex = getRow();
		absolute(insertedRowIndex);
	}

	/**
	 * Returns to the saved cursor through absolute, so a saved position of 0 or one past the last
	 * row is not restored and the cursor remains where it is.
	 */
	@Override
	public void moveToCurrentRow() throws RowSetException {
		absolute(curnetRowIndex);
	}

	/**
	 * Column structure changes go straight to columnSet; the cursor and the recorded getter
	 * position are left as they are.
	 */
	public void insertColumn(int columnIndex, Column col) throws RowSetException {
		columnSet.add(columnIndex, col);
	}

	public void insertColumn(String columnName, Column col) throws RowSetException {
		columnSet.add(columnName, col);
	}

	public void insertColumn(Column col) throws RowSetException {
		columnSet.add(col);
	}

	public void deleteColumn(int columnIndex) throws RowSetException {
		columnSet.remove(columnIndex);
	}

	public void deleteColumn(String columnName) throws RowSetException {
		columnSet.remove(columnName);
	}

	/**
	 * This RowSet is not produced by a statement, so there is none to return.
	 */
	@Override
	public Statement getStatement() throws RowSetException {
		return null;
	}

	/**
	 * The type map is ignored and the plain getObject for the same column is used.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Object getObject(int columnIndex, Map map) throws RowSetException {
		return getObject(columnIndex);
	}

	/**
	 * Ref values are not read; the position is still recorded, so a following wasNull checks the
	 * stored object rather than this null result.
	 */
	public Ref getRefI(int columnIndex, int rowIndex) throws RowSetException {
		afterGetter(columnIndex, rowIndex);
		return null;
	}

	@Override
	public Ref getRef(int columnIndex) throws RowSetException {
		afterGetter(columnIndex, nowRowIndex);
		return null;
	}

	/**
	 * Blob and Clob reads go to the column like the other typed getters and record the position
	 * the same way.
	 */
	public Blob getBlobI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getBlob(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public Blob getBlob(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getBlob(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public Clob getClobI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getClob(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public Clob getClob(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getClob(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	/**
	 * Arrays are not read and null is returned; the position is recorded as in getRefI.
	 */
	public Array getArrayI(int columnIndex, int rowIndex) throws RowSetException {
		afterGetter(columnIndex, rowIndex);
		return null;
	}

	@Override
	public Array getArray(int columnIndex) throws RowSetException {
		afterGetter(columnIndex, nowRowIndex);
		return null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getObject(String columnName, Map map) throws RowSetException {
		return getObject(columnName);
	}

	public Ref getRefI(String columnName, int rowIndex) throws RowSetException {
		afterGetter(columnName, rowIndex);
		return null;
	}

	@Override
	public Ref getRef(String columnName) throws RowSetException {
		afterGetter(columnName, nowRowIndex);
		return null;
	}

	@Override
	public Blob getBlob(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getBlob(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public Clob getClobI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getClob(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public Clob getClob(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getClob(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	public Array getArrayI(String columnName, int rowIndex) throws RowSetException {
		afterGetter(columnName, rowIndex);
		return null;
	}

	@Override
	public Array getArray(String columnName) throws RowSetException {
		afterGetter(columnName, nowRowIndex);
		return null;
	}

	/**
	 * The Calendar is ignored; the value comes from the plain getter for the same column.
	 */
	@Override
	public Date getDate(int columnIndex, Calendar cal) throws RowSetException {
		return getDate(columnIndex);
	}

	@Override
	public Date getDate(String columnName, Calendar cal) throws RowSetException {
		return getDate(columnName);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws RowSetException {
		return getTime(columnIndex);
	}

	@Override
	public Time getTime(String columnName, Calendar cal) throws RowSetException {
		return getTime(columnName);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws RowSetException {
		return getTimestamp(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(String columnName, Calendar cal) throws RowSetException {
		return getTimestamp(columnName);
	}

	/**
	 * URL values come from the column's getURL for the given row.
	 */
	public URL getURLI(int columnIndex, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getURL(rowIndex);
		}
		finally {
			afterGetter(columnIndex, rowIndex);
		}
	}

	@Override
	public URL getURL(int columnIndex) throws RowSetException {
		try {
			return columnSet.get(columnIndex).getURL(nowRowIndex);
		}
		finally {
			afterGetter(columnIndex, nowRowIndex);
		}
	}

	public URL getURLI(String columnName, int rowIndex) throws RowSetException {
		try {
			return columnSet.get(columnName).getURL(rowIndex);
		}
		finally {
			afterGetter(columnName, rowIndex);
		}
	}

	@Override
	public URL getURL(String columnName) throws RowSetException {
		try {
			return columnSet.get(columnName).getURL(nowRowIndex);
		}
		finally {
			afterGetter(columnName, nowRowIndex);
		}
	}

	/**
	 * Ref and Array updates do nothing and store no value.
	 */
	public void updateRefI(int columnIndex, int rowIndex, Ref value) throws RowSetException {
	}

	@Override
	public void updateRef(int columnIndex, Ref value) throws RowSetException {
	}

	public void updateRefI(String columnName, int rowIndex, Ref value) throws RowSetException {
	}

	@Override
	public void updateRef(String columnName, Ref value) throws RowSetException {
	}

	public void updateBlobI(int columnIndex, int rowIndex, Blob value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateBlob(int columnIndex, Blob value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateBlobI(String columnName, int rowIndex, Blob value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateBlob(String columnName, Blob value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateClobI(int columnIndex, int rowIndex, Clob value) throws RowSetException {
		columnSet.get(columnIndex).setValue(rowIndex, value);
	}

	@Override
	public void updateClob(int columnIndex, Clob value) throws RowSetException {
		columnSet.get(columnIndex).setValue(nowRowIndex, value);
	}

	public void updateClobI(String columnName, int rowIndex, Clob value) throws RowSetException {
		columnSet.get(columnName).setValue(rowIndex, value);
	}

	@Override
	public void updateClob(String columnName, Clob value) throws RowSetException {
		columnSet.get(columnName).setValue(nowRowIndex, value);
	}

	public void updateArrayI(int columnIndex, int rowIndex, Array value) throws RowSetException {
	}

	@Override
	public void updateArray(int columnIndex, Array value) throws RowSetException {
	}

	public void updateArrayI(String columnName, int rowIndex, Array value) throws RowSetException {
	}

	@Override
	public void updateArray(String columnName, Array value) throws RowSetException {
	}

	/**
	 * Debug form, with object identity, properties and the cursor marker included.
	 */
	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * Builds a fixed-width text table. With forUi false it adds an identity and properties header,
	 * a leading marker column and a ">" on the cursor row; with forUi true only the column
	 * headers, separator and data rows are written.
	 */
	@SuppressWarnings("rawtypes")
	public String toString(boolean forUi) {

		try {
			StringBuffer sb = new StringBuffer();

			if (forUi == false) {
				sb.append("RowSet(").append(System.identityHashCode(this)).append(")\n");
				sb.append("Properties: ").append(properties).append("\n");
			}

			// Per-column widths come from columnSet indexed from 0, so column i uses length[i -
			// 1].
			int[] length = columnSet.getValueDisplayMaxLength();

			// 헤더 부분
			if (forUi == false) {
				sb.append("C");
			}
			for (int i = 1; i <= columnSet.getColumnCount(); i++) {
				Column col = columnSet.get(i);

				sb.append(" ");
				// Each header is the column label, passed to EnUtility.deTrim with the column
				// width, a space fill and the column's number-type flag.
				sb.append(EnUtility.deTrim(col.getLabel(), length[i - 1], ' ', col.isNumberType()));
			}
			sb.append("\n");

			// 헤더 하단 부분
			if (forUi == false) {
				sb.append("-");
			}

			for (int i = 1; i <= columnSet.getColumnCount(); i++) {
				Column col = columnSet.get(i);

				sb.append(" ");
				// The separator uses '-' as both text and fill, at the same width and with the
				// same flag as the header above it.
				sb.append(EnUtility.deTrim("-", length[i - 1], '-', col.isNumberType()));
			}

			sb.append("\n");

			// 데이터 부분
			for (int i = 1; i <= columnSet.getRowCount(); i++) {

				// The marker column is one character: ">" on the row at nowRowIndex, a space on
				// the others, so no row gets the marker when the cursor is before the first or
				// after the last row.
				if (forUi == false) {
					if (nowRowIndex == i)
						sb.append(">");
					else
						sb.append(" ");
				}

				for (int j = 1; j <= columnSet.getColumnCount(); j++) {
					Column col = columnSet.get(j);

					sb.append(" ");
					// Cell text comes from the column's own toString for the row, not from the
					// getters, so printing does not change the cell recorded for wasNull.
					String cellDataStr = col.toString(i);
					sb.append(EnUtility.deTrim(cellDataStr, length[j - 1], ' ', col.isNumberType()));
				}

				sb.append("\n");
			}

			return sb.toString();
		}
		catch (Exception e) {
			// Any exception while building returns the exception's message instead of the table,
			// and that message can be null.
			return e.getMessage();
		}
	}

	/**
	 * The unsupported methods from here on throw an unchecked RuntimeException, not SQLException,
	 * so callers catching SQLException do not catch them.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	/**
	 * isClosed is among the unsupported methods and throws rather than answering, even though
	 * close() itself does nothing.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateNString(int columnIndex, String nString) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateNString(String columnLabel, String nString) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	/**
	 * getObject with a target class is unsupported here and throws, unlike getObject with a type
	 * map, which ignores the map.
	 */
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		throw new RuntimeException(Messages.getString("RowSet.notSupportedMethod"));
	}
}
