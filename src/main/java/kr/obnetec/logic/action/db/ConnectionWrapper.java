package kr.obnetec.logic.action.db;

import java.sql.Connection;
import java.sql.SQLException;

import kr.obnetec.logic.Closeable;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.util.EnUtility;

/**
 * DB 커넥션을 저장하는 UserObject 객체 <br>
 * 커넥션의 상태 변경을 담당한다.
 */
public class ConnectionWrapper implements Closeable {
	/**
	 * 커넥션
	 */
	public Connection connection;

	/**
	 * connection.setAutoCommit() 함수나, connection.rollback() / connection.commit() 함수를 수행하는 트렌젝션과 관련된 요청인지 여부
	 */
	private boolean endRequired;

	/**
	 * 새로 생성되는 객체에 상태를 설정함
	 * 
	 * @param con  커넥션
	 * @param autoCommit 자동커밋 설정 여부
	 * @throws SQLException
	 */
	ConnectionWrapper(Connection con, Boolean autoCommit) throws SQLException {
		// The wrapper owns this connection: close() closes it and drops the reference.
		connection = con;
		// endRequired is set only when auto-commit was set here. Otherwise commit() and rollback()
		// do nothing and the connection's own setting applies.
		if (autoCommit != null) {
			con.setAutoCommit(autoCommit);
			endRequired = true;
		}
	}

	/**
	 * 이 변수에 대한 정보를 반환한다 (로그 작성용도)
	 * @return 정보 문자열
	 */
	@Override
	public String getObjectInfo() {
		if (connection == null) {
			return null;
		}
		return connection.getClass().getName() + "[" + EnUtility.getObjectID(connection) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * 변수에 대한 문자열 표현을 반환한다.
	 * <br>반환되는 문자열의 형식은 {@link #getObjectInfo()}의 형식과 동일하다.
	 * @return 문자열
	 */
	public String toString() {
		return getObjectInfo();
	}
	
	/**
	 * 닫혀있느냐 여부
	 * @return 닫혀있으면 true.
	 * @see kr.obnetec.logic.Closeable#isClosed()
	 */
	public boolean isClosed() {
		// Only the field is checked, so a connection closed elsewhere still reports open until
		// close() runs here.
		if (connection == null) {
			return true;
		}
		return false;
	}

	/**
	 * 이 객체를 닫음
	 * @param monitor monitor : 실행 상태 감시자. null일 수 있음.
	 * @throws Exception 닫는 도중의 예외상황
	 * @see kr.obnetec.logic.Closeable#close(kr.obnetec.logic.ExecuteMonitor)
	 */
	public void close(ExecuteMonitor monitor) throws Exception {
		if (connection != null) {
			// The reference is cleared after closing, so a second close() call does nothing.
			connection.close();
			connection = null;
		}
	}

	/**
	 * 커밋 명령
	 * @throws SQLException
	 */
	public void commit() throws SQLException {
		if (connection != null && endRequired) {
			connection.commit();
		}
	}
	
	/**
	 * 롤백 명령
	 * @throws SQLException
	 */
	public void rollback() throws SQLException {
		if (connection != null && endRequired) {
			connection.rollback();
		}
	}
}
