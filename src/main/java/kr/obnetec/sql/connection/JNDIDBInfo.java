package kr.obnetec.sql.connection;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import kr.obnetec.sql.DBException;
import kr.obnetec.sql.Messages;

/**
 * <p>
 * lookup 객체..
 * </p>
 */
public class JNDIDBInfo extends DBInfo {
	//data source info
	private Context context; //lookup 할 콘텍스트
	private String jndiName;
	private String user;
	private String passwd;
	
	/**
	 * @param context
	 * @param jndiName
	 */
	public JNDIDBInfo(Context context, String jndiName) {
		this(context, jndiName, null, null);
	}
	
	/**
	 * @param context
	 * @param jndiName
	 * @param user
	 * @param passwd
	 */
	public JNDIDBInfo(Context context, String jndiName, String user, String passwd) {
		super();
		this.context = context;
		this.jndiName = jndiName;
		this.user = user;
		this.passwd = passwd;
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.sql.connection.DBInfo#createConnection()
	 */
	Connection createConnection() throws DBException {
		Connection conn = null;
		try {
			// A missing context fails before any lookup is attempted.
			if (context == null) {
				throw new DBException(Messages.getString("sql.connection.jndiDBInfo.contextIsNull"));
			}
			// The bound object must be a DataSource. Anything else raises ClassCastException,
			// which is not wrapped in DBException.
			DataSource ds = (DataSource) context.lookup(getJndiName());
			if (getLoginTimout() != DEFAULT_LOGINTIMEOUT) {
				// The timeout is set on the looked-up DataSource object itself, not only on this
				// one connection.
				ds.setLoginTimeout(getLoginTimout());
			}
			// A null or whitespace-only user falls back to the DataSource's own configured
			// credentials.
			if (getUser() != null && getUser().trim().length() != 0) {
				conn = ds.getConnection(getUser(), getPasswd());
			} else {
				conn = ds.getConnection();
			}
			return conn;
		} catch (SQLException e) {
			throw new DBException(Messages.getString("sql.connection.dbInfo.sqlException"), e);
		} catch (NamingException e) {
			throw new DBException(Messages.getString("sql.connection.jndiDBInfo.namingException"), e);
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
	 * @return Returns the jndiName.
	 */
	public String getJndiName() {
		return jndiName;
	}
	/**
	 * @return Returns the passwd.
	 */
	public String getPasswd() {
		return passwd;
	}
	/**
	 * @return Returns the user.
	 */
	public String getUser() {
		return user;
	}
	/**
	 * @return Returns the context.
	 */
	public Context getContext() {
		return context;
	}
}
