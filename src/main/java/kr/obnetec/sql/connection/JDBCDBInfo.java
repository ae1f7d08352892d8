package kr.obnetec.sql.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kr.obnetec.sql.DBException;
import kr.obnetec.sql.Messages;

/**
 * <p>
 *	jdbc 처리를 위한 객체..
 *	
 * </p>
 */
public class JDBCDBInfo extends DBInfo {
	//data source info
	private String driver;
	private String url;
	private String user;
	private String passwd;
	
	/**
	 * @param url
	 */
	public JDBCDBInfo(String url) {
		this(null, url, null, null);
	}
	
	/**
	 * @param driver
	 * @param url
	 */
	public JDBCDBInfo(String driver, String url) {
		this(driver, url, null, null);
	}
	
	/**
	 * @param driver
	 * @param url
	 * @param user
	 * @param passwd
	 */
	public JDBCDBInfo(String driver, String url, String user, String passwd) {
		super();
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.passwd = passwd;
	}
	
	/* Connection 생성
	 * @see kr.obnetec.sql.connection.DBInfo#createConnection()
	 */
	Connection createConnection() throws DBException {
		// A null url fails immediately, before any driver is loaded.
		Connection conn = null;
		if (url == null) {
			throw new DBException(Messages.getString("sql.connection.jdbcDBInfo.urlIsNull"));
		}
		try {
			if (driver != null) {
				// Loading the class lets the driver register itself with DriverManager. With no
				// driver name, a driver that is already registered must accept the URL.
				Class.forName(getDriver());
			}
			
			if (getLoginTimout() != DEFAULT_LOGINTIMEOUT) {
				// DriverManager's login timeout is static, so this changes it for every driver in
				// the JVM.
				DriverManager.setLoginTimeout(getLoginTimout());
			}
			// A null or whitespace-only user uses the URL-only overload, so any credentials must
			// then be inside the URL.
			if (getUser() != null && getUser().trim().length() != 0) {
				conn = DriverManager.getConnection(getUrl(), getUser(), getPasswd());
			} else {
				conn = DriverManager.getConnection(getUrl());
			}
			return conn;
		} catch (SQLException e) {
			throw new DBException(Messages.getString("sql.connection.dbInfo.sqlException"),e);
		} catch (ClassNotFoundException e) {
			throw new DBException(Messages.getString("sql.connection.jdbcDBInfo.classNotFound"),e);
		} 
	}
	
	public void closeConnection(Connection connection) {
		if (connection == null) {
			return;
		}
		// Errors while closing are swallowed, so releasing a connection never throws.
		try {
			connection.close();
		} catch (Exception e) {
			//skip
		}
	}

	/**
	 * @return Returns the driverClass.
	 */
	public String getDriver() {
		return driver;
	}
	/**
	 * @return Returns the passwd.
	 */
	public String getPasswd() {
		return passwd;
	}
	/**
	 * @return Returns the url.
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @return Returns the user.
	 */
	public String getUser() {
		return user;
	}
}
