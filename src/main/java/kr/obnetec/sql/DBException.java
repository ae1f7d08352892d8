package kr.obnetec.sql;

/**
 * Failure of a database task in DBHelper, DBAdapter or a DBInfo: no connection, a bad parameter
 * or an SQLException, which is then kept as the cause.
 */
public class DBException extends Exception {
	public DBException(String message) {
		super(message);
	}

	public DBException(String message, Throwable cause) {
		super(message, cause);
	}
}
