/*
 * Keeps a table's columns twice: in order in a list, and by name in a map. Each row operation
 * (check, insert, remove, sort, move, clear) is forwarded to every column in list order. Column
 * indexes taken and returned are 1-based and converted to 0-based list positions inside. Adding a
 * column rejects a name already present, binds the column to this set and calls its initRowValue.
 * The row count is read from the first column alone.
 */
package kr.obnetec.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ColumnSet implements Serializable {
	/**
	 * Name-to-Column lookup that add and both remove methods keep in step with columnList;
	 * moveColumn only reorders the list, since names don't change.
	 */
	private HashMap columnMap = new HashMap();
	private ArrayList columnList = new ArrayList();

	void add(Column col) throws RowSetException {
		// size()+1 as a 1-based index lands after the last column, e.g. with 2 columns it is 3,
		// list position 2.
		add(columnList.size() + 1, col);
	}

	void add(int columnIndex, Column col) throws RowSetException {
		// columnIndex is 1-based; the column is inserted before the one now at that index,
		// shifting later columns right.
		columnIndex = columnIndex - 1;

		// null 이면 아무것도 하지 않는다.
		if (col == null) {
			return;
		}

		String colName = col.getName();

		// 이름 체크
		if (columnMap.containsKey(colName)) {
			throw new RowSetException(Messages.getString(
					"sql.columnSet.columnNameDup", colName));
		}

		// The column is bound to this set before it becomes reachable through the map or list.
		col.setColumnSet(this);
		col.initRowValue();

		// 추가
		columnMap.put(col.getName(), col);
		columnList.add(columnIndex, col);
	}

	void addAll(int columnIndex, Column[] cols) throws RowSetException {
		if (cols == null) {
			return;
		}

		// Null entries are skipped without using up an index, so [a, null, b] at index 1 puts a at
		// 1 and b at 2. Columns added before a failing name stay added.
		for (int i = 0; i < cols.length; i++) {
			if (cols[i] != null) {
				add(columnIndex++, cols[i]);
			}
		}
	}

	void addAll(Column[] cols) throws RowSetException {
		addAll(columnList.size() + 1, cols);
	}

	void add(String columnName, Column col) throws RowSetException {
		// Inserts col at the current position of the named column, pushing that column one place
		// right; an unknown name throws.
		add(getColumnIndex(columnName), col);
	}

	Column remove(int columnIndex) throws RowSetException {
		if (columnIndex < 1 || columnIndex > columnList.size()) {
			throw new RowSetException(Messages.getString(
					"sql.columnSet.invalidColumnIndex", columnIndex));
		}

		Column col = (Column) columnList.remove(columnIndex - 1);

		columnMap.remove(col.getName());

		return col;
	}

	Column remove(String columnName) throws RowSetException {
		// 컬럼명이 없으면 에러
		if (columnName == null) {
			throw new RowSetException(Messages
					.getString("sql.columnSet.columnNameIsNull"));
		}

		// 컬럼명에 해당하는 컬럼셋이 없으며 에러
		if (!columnMap.containsKey(columnName)) {
			throw new RowSetException(Messages.getString(
					"sql.columnSet.columnNameDup", columnName));
		}

		// The map entry gives the exact Column object, which is then removed from the list by
		// equality, so both structures lose the same column.
		Column col = (Column) columnMap.remove(columnName);

		columnList.remove(col);

		return col;

	}

	/**
	 * 해당 이름의 컬럼이 있는지 여부를 판단한다.
	 */
	boolean existColumn(String columnName) {
		if (columnName == null) {
			return false;
		}

		if (!columnMap.containsKey(columnName)) {
			return false;
		}

		return true;
	}

	/**
	 * 첫번째 Column 의 Row count 가 ColumnSet 의 Row count 다.
	 */
	int getRowCount() {
		// 컬럼이 하나도 없으면 0 리턴
		if (columnList.isEmpty()) {
			return 0;
		}

		Column firstColumn = (Column) columnList.get(0);

		return firstColumn.getRowCount();
	}

	int getColumnCount() {
		return columnList.size();
	}

	Column get(String columnName) throws RowSetException {
		// 컬럼명이 없으면 에러
		if (columnName == null) {
			throw new RowSetException(Messages
					.getString("sql.columnSet.columnNameIsNull"));
		}

		// 컬럼명에 해당하는 컬럼셋이 없으며 에러
		if (!columnMap.containsKey(columnName)) {
			throw new RowSetException(Messages.getString(
					"sql.columnSet.columnNameDup", columnName));
		}

		return (Column) columnMap.get(columnName);
	}

	Column get(int columnIndex) throws RowSetException {
		if (columnIndex < 1 || columnIndex > columnList.size()) {
			throw new RowSetException(Messages.getString(
					"sql.columnSet.invalidColumnIndex", columnIndex));
		}

		return (Column) columnList.get(columnIndex - 1);
	}

	int getColumnIndex(String columnName) throws RowSetException {
		// 컬럼명이 없으면 에러
		if (columnName == null) {
			throw new RowSetException(Messages
					.getString("sql.columnSet.columnNameIsNull"));
		}

		// 컬럼명에 해당하는 컬럼셋이 없으며 에러
		if (!columnMap.containsKey(columnName)) {
			throw new RowSetException(Messages.getString(
					"sql.columnSet.columnNameDup", columnName));
		}

		// Finds the list position of the mapped Column by a linear scan and adds 1, e.g. position
		// 0 gives index 1.
		return columnList.indexOf(columnMap.get(columnName)) + 1;
	}

	/**
	 * ColumnSet 에서 row 가 추가되거나 삭제되는 경우 모든 컬럼이 이벤트 액션을 동시에 처리하는 하기 위해 컬럼에 플래그를 명시한다.
	 */
	void setColumnSetActionFlag() {
		Column col;

		for (int i = 0; i < columnList.size(); i++) {
			col = (Column) columnList.get(i);

			col.setColumnSetAction(true);
		}
	}

	/**
	 * ColumnSet 의 Row 관련 액션이 끝났다는 것을 의미하는 것으로 플래그를 초기화 한다.
	 */
	void unSetColumnSetActionFlag() {
		Column col;

		for (int i = 0; i < columnList.size(); i++) {
			col = (Column) columnList.get(i);

			col.setColumnSetAction(false);
		}
	}

	void chkValue(Map data) throws RowSetException {
		Column col;

		for (int i = 0; i < columnList.size(); i++) {
			col = (Column) columnList.get(i);

			// Values are looked up by column name; a name absent from data passes null to that
			// column, and a null data map throws NullPointerException.
			col.chkValue(data.get(col.getName()));
		}
	}

	void insertValue(int index, Map data) throws RowSetException {
		Column col;

		for (int i = 0; i < columnList.size(); i++) {
			col = (Column) columnList.get(i);

			// Every column receives the same index, so the new row lands at one position across
			// all columns.
			col.insertValue(index, data.get(col.getName()));
		}
	}

	void removeValue(int index) throws RowSetException {
		Column col;

		for (int i = 0; i < columnList.size(); i++) {
			col = (Column) columnList.get(i);

			// index is passed to each column unchanged; its base is decided by Column.
			col.removeValue(index);
		}
	}

	/**
	 * 컬럼 값들상에서의 Max 길이를 구한다.
	 */
	int[] getValueDisplayMaxLength() {
		Column col;
		int[] length = new int[getColumnCount()];

		for (int i = 0; i < columnList.size(); i++) {
			col = (Column) columnList.get(i);

			// Entry i holds the width for the i-th column in current list order, so it follows any
			// moveColumn.
			length[i] = col.toStringDisplayMaxLength();
		}

		return length;
	}

	void applySort(int type, int offset, int[] indexs)
			throws RowSetException {
		Column col;

		for (int i = 0; i < columnList.size(); i++) {
			col = (Column) columnList.get(i);

			// Every column reorders its values with the same type, offset and indexs; an exception
			// from one column stops the loop, leaving earlier columns already sorted.
			col.applySort(type, offset, indexs);
		}
	}

	void applyMoveValue(int index, int offset) throws RowSetException {
		Column col;

		for (int i = 0; i < columnList.size(); i++) {
			col = (Column) columnList.get(i);

			col.applyMoveValue(index, offset);
		}
	}

	void moveColumn(String columnName, int offset) throws RowSetException {
		moveColumn(getColumnIndex(columnName), offset);
	}

	void moveColumn(int columnIndex, int offset) throws RowSetException {

		if (columnIndex < 1 || columnIndex > getColumnCount()) {
			throw new RowSetException(Messages.getString(
					"sql.columnSet.invalidColumnIndexValue", columnIndex));
		}

		// offset is relative to the 1-based index: moving index 2 by -1 gives newIdx 1, and the
		// target must stay within 1..count.
		int newIdx = columnIndex + offset;
		if (newIdx < 1 || newIdx > getColumnCount()) {
			throw new RowSetException(Messages.getString(
					"sql.columnSet.invalidColumnOffsetValue", offset));
		}

		// Removing first shrinks the list, so reinserting at newIdx-1 still lands right: [a,b,c]
		// moving 1 by +2 removes a, giving [b,c], then adds at 2, giving [b,c,a].
		Object value = columnList.remove(columnIndex - 1);
		columnList.add(newIdx - 1, value);
	}

	void clear() throws RowSetException {
		// Empties each column's rows but keeps the columns themselves in both the list and the
		// map.
		for (int i = 0; i < columnList.size(); i++) {
			Column col = (Column) columnList.get(i);
			col.clearRow();
		}
	}
}
