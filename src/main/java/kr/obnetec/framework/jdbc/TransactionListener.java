/*
 * Declares callbacks that receive the connection before and after a commit or a rollback; each
 * callback may throw SQLException.
 */
package kr.obnetec.framework.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 트랜잭션 이벤트 수신을 위한 리스너이다.
 */
public interface TransactionListener {

	public void beforeCommit(Connection conn) throws SQLException;

	public void afterCommit(Connection conn) throws SQLException;

	public void beforeRollback(Connection conn) throws SQLException;

	public void afterRollback(Connection conn) throws SQLException;
}
