/*
 * Carries the name of the table that failed the check and whether that table was found. Callers
 * can use it to tell a missing table from a column mismatch.
 */
package kr.obnetec.sql;

public class TableCheckerException extends Exception {
	private String table; //대상 테이블
	private boolean tableExist; //테이블은 존재하나 컬럼이 안맞음..
	/**
	 * @param message
	 */
	public TableCheckerException(String message) {
		this(message, null, false);
	}
	/**
	 * @param message
	 */
	public TableCheckerException(String message, String table, boolean tableExist) {
		super(message);
		this.table = table;
		this.tableExist = tableExist;
	}
	
	public boolean isTableExist() {
		return tableExist;
	}
	
	public String getTable() {
		return table;
	}
}
