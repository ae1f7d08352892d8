/*
 * Checked SQLException subtype for failures in RowSet and QueryRowSet operations, with
 * constructors taking a message, SQL state, vendor code or cause.
 */
package kr.obnetec.sql;

import java.sql.SQLException;

/**
 * <p><code>SQLException</code>을 상속받는 <code>RowSetException</code> Class.<br>
 * <code>RowSet</code>의 Activity 에서 발생할 수 있는 예외사항을 정의한다.</p>
 */
public class RowSetException extends SQLException {
	public RowSetException(String reason, String SQLState, int vendorCode) {
		super(reason, SQLState, vendorCode);
	}

	public RowSetException(String reason, String SQLState) {
		super(reason, SQLState);
	}

	public RowSetException(String reason) {
		super(reason);
	}

	public RowSetException(String reason, Throwable cause) {
		super(reason);
		// initCause works here because super(reason) leaves the cause unset; a cause can be set
		// only once.
		initCause(cause);
	}

	public RowSetException(Throwable cause) {
		initCause(cause);
	}

	public RowSetException() {}
}
