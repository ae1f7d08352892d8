package kr.obnetec.logic.action.db;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExceptionInfo;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;

/**
 * DB를 사용하는 객체
 */
public abstract class DBAction extends BaseAction {
	/**
	 * 이미 생성되어 있는 커넥션 명
	 */
	public static final String CONNECTION_NAME_PROPS_NAME   = "connName";
	/**
	 * JNDI 이름
	 */
	public static final String CONNECTION_JNDI_NAME_PROPS_NAME    = "connJndiName";
	/**
	 * JDBC 드라이버 클래스 패스
	 */
	public static final String CONNECTION_DRIVER_PATH_PROPS_NAME  = "connDriverPath";
	/**
	 * JDBC 드라이버 클래스 명
	 */
	public static final String CONNECTION_DRIVER_CLASS_PROPS_NAME = "connDriverClass";
	/**
	 * JDBC 커넥션 URL
	 */
	public static final String CONNECTION_URL_PROPS_NAME    = "connUrl";
	/**
	 * JDBC 커넥션 계정
	 */
	public static final String CONNECTION_USER_PROPS_NAME    = "connUser";
	/**
	 * JDBC 커넥션 비밀번호
	 */
	public static final String CONNECTION_PASSWORD_PROPS_NAME    = "connPassword";

	/**
	 * 드라이버 캐시 
	 */
	private static final HashMap<String, Driver> DRIVER_CACHE = new HashMap<String, Driver>();

	/**
	 * JNDI 이름
	 */
	protected Substitution jndiName;
	
	/**
	 * 드라이버 클래스 패스
	 */
	protected Substitution driverPath;
	
	/**
	 * 드라이버 클래스 명
	 */
	protected Substitution driver;
	
	/**
	 * JDBC 커넥션 URL
	 */
	protected Substitution url;

	/**
	 * JDBC 커넥션 계정
	 */
	protected Substitution user;

	/**
	 * JDBC 커넥션 비밀번호
	 */
	protected Substitution password;

	/* (non-Javadoc)
	 * @see kr.obnetec.logic.BaseAction#init(kr.obnetec.logic.LogicHandler, java.lang.String, java.util.Map)
	 */
	public void init(LogicHandler handler, String id, Map<String, String> properties) throws LogicException {
		// Every property, even an absent one, is wrapped in a Substitution. Callers therefore
		// never see a null field, and resolving a missing value gives getText's result for null.
		super.init(handler, id, properties);

		jndiName     = new Substitution(properties.get(CONNECTION_JNDI_NAME_PROPS_NAME)    );
		driverPath   = new Substitution(properties.get(CONNECTION_DRIVER_PATH_PROPS_NAME)  );
		driver       = new Substitution(properties.get(CONNECTION_DRIVER_CLASS_PROPS_NAME) );
		url          = new Substitution(properties.get(CONNECTION_URL_PROPS_NAME)   );
		user         = new Substitution(properties.get(CONNECTION_USER_PROPS_NAME)   );
		password     = new Substitution(properties.get(CONNECTION_PASSWORD_PROPS_NAME));
	}

	/**
	 * 속성 대입 설정에 따라 정해진 JNDI 명, 드라이버, URL 등을 대입하여 커넥션을 생성한다.
	 * 
	 * @param variables 변수배열
	 * @param monitor 모니터
	 * @throws Exception 예외 상황
	 */
	protected Connection getConnection(Map<String, Object> variables, ExecuteMonitor monitor) throws Exception {
		// All values are resolved against the variables before use, so tags can pick the data
		// source or driver per execution.
		String jndiDNameLocal     = jndiName.getText(variables);
		String driverPathLocal    = driverPath.getText(variables);
		String driverLocal        = driver.getText(variables);
		String urlLocal           = url.getText(variables);
		String userLocal          = user.getText(variables);
		String passwordLocal      = password.getText(variables);

		if (monitor != null && monitor.isLogModDebug()) {
			if (jndiName.existTag()) {
				monitor.debug(Messages.getString("DBAction.connectionDataFixed", CONNECTION_JNDI_NAME_PROPS_NAME   , jndiName    , jndiDNameLocal));
			}
			if (driverPath.existTag()) {
				monitor.debug(Messages.getString("DBAction.connectionDataFixed", CONNECTION_DRIVER_PATH_PROPS_NAME , driverPath  , driverPathLocal));
			}
			if (driver.existTag()) {
				monitor.debug(Messages.getString("DBAction.connectionDataFixed", CONNECTION_DRIVER_CLASS_PROPS_NAME, driver      , driverLocal));
			}
			if (url.existTag()) {
				monitor.debug(Messages.getString("DBAction.connectionDataFixed", CONNECTION_URL_PROPS_NAME          , url         , urlLocal));
			}
			if (user.existTag()) {
				monitor.debug(Messages.getString("DBAction.connectionDataFixed", CONNECTION_USER_PROPS_NAME         , user        , userLocal));
			}
			// The password is only marked as substituted; its resolved value is logged as an empty
			// string.
			if (password.existTag()) {
				monitor.debug(Messages.getString("DBAction.connectionDataFixed", CONNECTION_PASSWORD_PROPS_NAME     , password    , ""));
			}
		}

		return getConnection(jndiDNameLocal, driverPathLocal, driverLocal, urlLocal, userLocal, passwordLocal, monitor);
	}

	/**
	 * 필요하다면, 드라이버를 로딩하고 커넥션을 생성한다.
	 * 드라이버의 로딩은 캐싱되며 한번 로딩된 드라이버는 다시 로딩하지 않는다.
	 * 
	 * @param driverPath 드라이버 클래스 패스
	 * @param driver 드라이버 클래스 명
	 * @param url JDBC URL
	 * @param user JDBC 커넥션 계정
	 * @param password JDBC 커넥션 비밀번호
	 * @return 커넥션
	 * @throws Exception 예외 상황
	 */
	public static final Connection getConnection(String driverPath, String driver, String url, String user, String password) throws Exception {
		Driver driverInstance = null;

		// Drivers are cached by class name only. The first driverPath used for a class wins, and
		// later calls with a different path reuse that driver.
		synchronized (DRIVER_CACHE) {
			driverInstance = DRIVER_CACHE.get(driver);
			if (driverInstance == null) {
				ClassLoader classLoader = DBAction.class.getClassLoader();

				// The path may be an existing file or a URL string; a malformed URL becomes a
				// LogicException. With no path, the driver must be reachable from this class's
				// loader.
				if (!EnUtility.isBlank(driverPath)) {
					try {
						File driverFile = new File(driverPath);
						URL driverPathUrl = null;
						if (driverFile.exists()) {
							driverPathUrl = driverFile.toURI().toURL();
						} else {
							driverPathUrl = new URL(driverPath);
						}
						classLoader = new URLClassLoader(new URL[]{driverPathUrl});
					} catch (MalformedURLException e) {
						throw new LogicException(Messages.getString("DBAction.invalidDriver", driverPath));
					}
				}
				{
					@SuppressWarnings("rawtypes")
					Class driverClass = classLoader.loadClass(driver);
					driverInstance = (Driver) driverClass.newInstance();
				}
				// The instance is called directly rather than registered with DriverManager, so a
				// driver from a separate class loader still works.
				DRIVER_CACHE.put(driver, driverInstance);
			}
		}

		Properties info = new Properties();
		// Keys are added only for non-null values, because Properties rejects a null value.
		if (user != null) {
			info.put("user", user);
		}
		if (password != null) {
			info.put("password", password);
		}

		// A JDBC driver returns null when it does not accept the URL; that case becomes an
		// SQLException.
		Connection conn = driverInstance.connect(url, info);
		if (conn == null) {
			throw new SQLException(Messages.getString("DBAction.cannotCreateConn"));
		}

		return conn;
	}
	
	/**
	 * Looks up the data source with the caller's context and does not close it; the caller owns
	 * the context.
	 */
	public static Connection getConnection(InitialContext context, String jndiName) throws Exception {
		DataSource ds = (DataSource) context.lookup(jndiName);
		return ds.getConnection();
	}

	/**
	 * JNDI 명, 드라이버, URL 등을 통해 커넥션을 생성한다.
	 * JNDI 명으로 얻은 커넥션이 null 일 경우, 드라이버 관련 데이터를 통해 재 시도한다.
	 * 
	 * @param jndiDName JNDI 명
	 * @param driverPath 드라이버 클래스 패스
	 * @param driver 드라이버 클래스 명
	 * @param url JDBC URL
	 * @param user JDBC 커넥션 계정
	 * @param password JDBC 커넥션 비밀번호
	 * @param monitor 모니터
	 * @return 커넥션
	 * @throws Exception 예외 상황
	 */
	public static final Connection getConnection(String jndiDName, String driverPath, String driver, String url, String user, String password, ExecuteMonitor monitor) throws Exception {
		// JNDI is tried first. Falling back to the driver happens only when the data source
		// returns a null connection. A naming failure is rethrown, and the warning is logged only
		// when driver and URL are also set.
		if (!EnUtility.isBlank(jndiDName)) {
			// JNDI 네임으로 커넥션 확보
			InitialContext context = null;
			try {
				context = new InitialContext();
				DataSource ds = (DataSource) context.lookup(jndiDName);
				Connection connection = ds.getConnection();
				if (connection != null) {
					if (monitor != null && monitor.isLogModDebug()) {
						monitor.debug(Messages.getString("DBAction.dbConnLookuped", jndiDName, EnUtility.getObjectID(connection)));
					}
					return connection;
				}
			} catch (NamingException e) {
				if (monitor != null && !EnUtility.isBlank(driver) && !EnUtility.isBlank(url)) {
					monitor.warn(Messages.getString("DBAction.nameNotFound", jndiDName));
				}
				throw e;
			} finally {
				try { context.close(); } catch (Exception e) { }
			}
		}

		// Both driver class and URL are needed; otherwise the call ends in the SQLException below.
		if (!EnUtility.isBlank(driver) && !EnUtility.isBlank(url)) {
			Connection connection = getConnection(driverPath, driver, url, user, password);
			if (connection != null) {
				if (monitor != null && monitor.isLogModDebug()) {
					monitor.debug(Messages.getString("DBAction.dbConnCreated", url, user, EnUtility.getObjectID(connection)));
				}
				return connection;
			}
		}

		throw new SQLException(Messages.getString("DBAction.cannotCreateDbConn"));
	}

	/**
	 * 객체 유효성 에러가 있는지 검사한다.
	 * @return 유효한 객체이면 null, 아니면 에러메시지
	 */
	public String validateError() {
		String message = super.validateError();
		if (message != null) {
			return message;
		}
		
		// Driver and URL are required only when no JNDI name is set. The raw property text is
		// checked, so a substitution tag counts as filled in.
		if (isValidateCheck() && EnUtility.isBlank(properties.get(CONNECTION_JNDI_NAME_PROPS_NAME))) {
			if (EnUtility.isBlank(properties.get(CONNECTION_DRIVER_CLASS_PROPS_NAME))) {
				return Messages.getString("DBAction.driverClassBlank");
			}
			if (EnUtility.isBlank(properties.get(CONNECTION_URL_PROPS_NAME))) {
				return Messages.getString("DBAction.urlBlank");
			}
		}
		
		return null;
	}

	/**
	 * 객체에 설정된 값에 대한 유효성 검사 실시 여부
	 * @return 유효성 검사 실시 하지 않으면 false
	 */
	protected boolean isValidateCheck() {
		return true;
	}

	@Override
	protected void getDefaultExceptionInfos(Set<ExceptionInfo> set) {
		// Adds the exception types a DB action can raise, on top of the base defaults.
		super.getDefaultExceptionInfos(set);
		set.add(new ExceptionInfo(SQLException.class));
		set.add(new ExceptionInfo(NameNotFoundException.class));
		set.add(new ExceptionInfo(ClassNotFoundException.class));
	}
}
