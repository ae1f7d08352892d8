/*
 * Wraps one Connection that is already open: getConnection hands back that same instance each
 * time, and closeConnection does nothing, so whoever supplied the connection must close it.
 */
package kr.obnetec.sql.connection;

import java.sql.Connection;

import kr.obnetec.sql.DBException;

public class ConnectedDBInfo extends DBInfo {
	private Connection conn;
	public ConnectedDBInfo(Connection conn) {
		this.conn = conn;
	}
	/* (non-Javadoc)
	 * @see kr.obnetec.sql.connection.DBInfo#createConnection()
	 */
	Connection createConnection() throws DBException {
		return conn;
	}
	
	/* (non-Javadoc)
	 * @see kr.obnetec.sql.connection.DBInfo#closeConnection(java.sql.Connection)
	 */
	public void closeConnection(Connection connection) {
		
	}
}
