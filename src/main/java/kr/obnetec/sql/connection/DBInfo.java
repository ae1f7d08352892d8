/*
 * Base class for connection sources: subclasses open a connection in createConnection and release
 * it in closeConnection. getConnection wraps creation, records the driver name and version and
 * turns SQLException into DBException. tooLongTime and loginTimout are settings kept for
 * subclasses and callers, where -1 means no login timeout is set.
 */
package kr.obnetec.sql.connection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import kr.obnetec.sql.DBException;
import kr.obnetec.sql.Messages;

public abstract class DBInfo {
	/** 로그인 타임아웃 미설정 값 */
	static final int DEFAULT_LOGINTIMEOUT = -1;

	protected long tooLongTime = 1000; //1초
	protected int loginTimout = DEFAULT_LOGINTIMEOUT;
	private String driverName; //드라이버명.. 처음 Connection 생성후 설정된다.
	private String driverVersion; //드라이버 버전..
	
	abstract Connection createConnection() throws DBException;
	
	public abstract void closeConnection(Connection connection);
	
	/**
	 * Connection 생성
	 * 
	 * @throws DBException
	 * 	SQLException 발생시
	 * 
	 * @return
	 */
	public Connection getConnection() throws DBException {
		try {
			Connection conn = createConnection();
			// driverName stays null until the first successful call, so the metadata is read only
			// once, and driverVersion is set together with it.
			if (driverName == null) { //한번만 처리..
				DatabaseMetaData meta = conn.getMetaData();
				driverName = meta.getDriverName();
				driverVersion = meta.getDriverVersion();
			}
			return conn;
		} catch (SQLException e) {
			throw new DBException(Messages.getString("sql.connection.dbInfo.sqlException"), e);
		} 
	}
	
	
	public long getTooLongTime() {
		return tooLongTime;
	}

	
	public void setTooLongTime(long tooLongTime) {
		this.tooLongTime = tooLongTime;
	}

	
	public int getLoginTimout() {
		return loginTimout;
	}

	
	public void setLoginTimout(int loginTimout) {
		this.loginTimout = loginTimout;
	}


	public String getDriverName() {
		return driverName;
	}


	public String getDriverVersion() {
		return driverVersion;
	}
}
