/*
 * Implements a JDBC DataSource backed by its own pool of ConnectionWrapper objects, plus helpers
 * that run and log statements, load SQL text from files or class resources, and page through table
 * rows. Settings arrive through setProperties or the management setters; each setter also writes
 * its value back with setProperty. getConnection scans the shared pool for a free wrapper,
 * starting just after the last hit, and grows the pool up to maxSize; when the pool is full it
 * waits on poolVersion. checkConnection claims idle wrappers, runs testQuery on each, drops the
 * ones that fail and releases the rest. Wherever both locks are held, the pool lock is taken
 * before a wrapper's lock.
 */
package kr.obnetec.framework.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import kr.obnetec.acl.Client;
import kr.obnetec.cipher.EnCipher;
import kr.obnetec.framework.Framework;
import kr.obnetec.framework.plugin.Plugin;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.Logger;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanOperation;
import kr.obnetec.sql.DBException;
import kr.obnetec.sql.SQLUtility;
import kr.obnetec.util.EnUtility;

/**
 * Each instance owns its own pool, SQL cache and table map. Every connection it hands out is a
 * ConnectionWrapper created with this plugin as its owner.
 */
public abstract class DataStorePlugin extends Plugin implements DataSource {

	/**
	 * getSql uses these two constants to look for <home>/sql/<name>.sql first, and then for a
	 * class resource with the same name.
	 */
	public static final String SQL_ROOT_NAME	= "sql";
	public static final String SQL_EXT			= ".sql";

	/**
	 * These are the labels that resetDbms can assign to dbms and that getDBMS reports.
	 */
	public static final String DBMS_H2			= "H2";
	public static final String DBMS_ORACLE		= "Oracle";
	public static final String DBMS_MYSQL		= "MySQL";
	public static final String DBMS_SQL_SERVER	= "SQL Server";
	public static final String DBMS_ALTIBASE	= "Altibase";
	public static final String DBMS_SYBASE		= "Sybase";
	public static final String DBMS_CUBRID		= "Cubrid";
	public static final String DBMS_DERBY		= "Derby";
	public static final String DBMS_TIBERO		= "Tibero";

	/**
	 * These keys are read by setProperties, written back by the setters, and listed by
	 * getUsedPropertyNames.
	 */
	private static final String CLASSPATH_PROPS_NAME		= "classPath";
	private static final String DRIVER_PROPS_NAME			= "driver";
	private static final String URL_PROPS_NAME				= "url";
	private static final String USER_PROPS_NAME				= "user";
	private static final String PASSWORD_PROPS_NAME			= "password";
	private static final String TESTSQL_PROPS_NAME			= "testQuery";
	private static final String AUTOCOMMIT_PROPS_NAME		= "autoCommit";
	private static final String QUERYTIMEOUT_PROPS_NAME		= "queryTimeout";
	private static final String FETCHCOUNT_PROPS_NAME		= "fetchCount";
	private static final String MAX_PROPS_NAME				= "maxSize";
	private static final String INIT_PROPS_NAME				= "initSize";
	private static final String CHECKINTERVAL_PROPS_NAME	= "checkIntervalSecond";

	protected String classPath;
	protected String driver;
	protected String url;
	protected String user;
	protected String password;
	protected String testQuery;
	protected boolean autoCommit;
	protected int queryTimeout;
	protected int fetchCount;
	/**
	 * setProperties resets maxSize to 5 when the property is missing or not a number.
	 */
	protected int maxSize = 5;
	protected int initSize;
	/**
	 * setProperties leaves this value and initSize untouched when their properties cannot be
	 * parsed. The 60-second default therefore survives, and initSize stays 0, so initConnection
	 * opens no connections.
	 */
	protected int checkIntervalSecond = 60;
	/**
	 * Holds the index just past the wrapper last handed out, so scans rotate through the pool. The
	 * value -1, or any index now out of range, makes the scan start at 0. It is read and written
	 * only under the pool lock.
	 */
	private int searchStartIndex = -1;
	/**
	 * getConnection waits on this object's monitor only while its value still equals the one read
	 * before the scan. A change made between the scan and the wait therefore skips the wait.
	 */
	protected final AtomicLong poolVersion = new AtomicLong(System.currentTimeMillis());
	/**
	 * The synchronized list guards single calls only. Compound steps such as size-then-get or
	 * iteration are wrapped in synchronized(pool), which locks the same monitor the list uses.
	 */
	protected final List<ConnectionWrapper> pool = Collections.synchronizedList(new LinkedList<ConnectionWrapper>());
	protected String dbms;

	/**
	 * Forwards written characters to the plugin logger at debug level only. flush and close do
	 * nothing, so closing a PrintWriter built on it leaves the logger untouched.
	 */
	protected final Writer logWriter = new Writer() {
		public void write(char[] cbuf, int off, int len) throws IOException {
			if(logger != null && logger.isDebug()) {
				logger.debug(new String(cbuf, off, len));
			}
		}

		public void flush() throws IOException {
			// DO_NOTHING
		}

		public void close() throws IOException {
			// DO_NOTHING
		}
	};
	/**
	 * setLogWriter replaces this writer, and getLogWriter returns whichever writer is current.
	 */
	private PrintWriter logPrintWriter = new PrintWriter(logWriter, true);

	/**
	 * createTable, initTable and dropTable look up tables here by name.
	 */
	protected final Map<String, Table> tableMap = Collections.synchronizedMap(new LinkedHashMap<String, Table>());

	/**
	 * Caches parsed Sql objects by file name. The first getSql call for a name fills the entry,
	 * and later calls return it.
	 */
	protected final Map<String, Sql> sqlTable = Collections.synchronizedMap(new LinkedHashMap<String, Sql>());

	/**
	 * The LinkedHashSet keeps the base keys first, in this order, followed by whatever the
	 * subclass hook adds. Any key a subclass adds twice appears only once in the returned array.
	 */
	public final String[] getUsedPropertyNames() {
		Set<String> set = new LinkedHashSet<String>();
		set.add(CLASSPATH_PROPS_NAME);
		set.add(DRIVER_PROPS_NAME);
		set.add(URL_PROPS_NAME);
		set.add(USER_PROPS_NAME);
		set.add(PASSWORD_PROPS_NAME);
		set.add(TESTSQL_PROPS_NAME);
		set.add(AUTOCOMMIT_PROPS_NAME);
		set.add(QUERYTIMEOUT_PROPS_NAME);
		set.add(FETCHCOUNT_PROPS_NAME);
		set.add(MAX_PROPS_NAME);
		set.add(INIT_PROPS_NAME);
		set.add(CHECKINTERVAL_PROPS_NAME);
		initUsedPropertyNames(set);
		return set.toArray(new String[set.size()]);
	}

	/**
	 * Subclasses override this hook to add their own property keys to the set.
	 */
	protected void initUsedPropertyNames(Set<String> set) {
		// DO_NOTHING
	}

	@Override
	public void setProperties(Properties properties) throws Exception {
		super.setProperties(properties);
		classPath		= properties.getProperty(CLASSPATH_PROPS_NAME);
		driver			= properties.getProperty(DRIVER_PROPS_NAME);
		url				= properties.getProperty(URL_PROPS_NAME);
		user			= properties.getProperty(USER_PROPS_NAME);
		password		= properties.getProperty(PASSWORD_PROPS_NAME);
		testQuery		= properties.getProperty(TESTSQL_PROPS_NAME);
		// autoCommit changes only when the key is present. Any value other than exactly "true"
		// gives false; for example, "TRUE" gives false.
		String autoCommitValue = properties.getProperty(AUTOCOMMIT_PROPS_NAME);
		if(autoCommitValue != null) {
			autoCommit		= "true".equals(autoCommitValue);
		}
		// If decryption throws, password keeps the raw property value.
		try {
			password = EnCipher.decryptPasswd(password);
		} catch(Exception e) {
			// IGNORE
		}
		// resetDbms must run after driver has been read, because it derives the label from the
		// driver class name.
		resetDbms();
		// Integer.parseInt throws on both null and non-numeric text. A missing key therefore falls
		// back to the same default as a bad value: 15 for queryTimeout, 50 for fetchCount and 5
		// for maxSize.
		try {
			queryTimeout	= Integer.parseInt(properties.getProperty(QUERYTIMEOUT_PROPS_NAME));
		} catch(Exception e) {
			queryTimeout	= 15;
		}
		try {
			fetchCount		= Integer.parseInt(properties.getProperty(FETCHCOUNT_PROPS_NAME));
		} catch(Exception e) {
			fetchCount		= 50;
		}
		try {
			maxSize			= Integer.parseInt(properties.getProperty(MAX_PROPS_NAME));
		} catch(Exception e) {
			maxSize			= 5;
		}
		try {
			initSize			= Integer.parseInt(properties.getProperty(INIT_PROPS_NAME));
		} catch(Exception e) {
			// IGNORE
		}
		try {
			checkIntervalSecond	= Integer.parseInt(properties.getProperty(CHECKINTERVAL_PROPS_NAME));
		} catch(Exception e) {
			// IGNORE
		}
	}

	/**
	 * Closes each wrapper's real connection while holding the pool lock and then that wrapper's
	 * lock. Exceptions are ignored, so one failing connection does not stop the others from
	 * closing.
	 */
	public void destroy() {
		synchronized(pool) {
			for(int i = 0; i < pool.size(); i++) {
				ConnectionWrapper wrapper = pool.get(i);
				if(wrapper != null) {
					synchronized(wrapper) {
						try {
							wrapper.closeRealConnection(true);
						} catch(Exception e) {
							// IGNORE
						}
					}
				}
			}
		}
		super.destroy();
	}

	/**
	 * Switches the settings to an H2 file database. For example, dbPath "data/store" gives the url
	 * "jdbc:h2:file:data/store". The method then refreshes dbms.
	 */
	protected void setH2Db(String dbPath) {
		driver		= "org.h2.Driver";
		url			= new StringBuilder("jdbc:h2:file:").append(dbPath).toString();
		user		= "sa";
		password	= "";
		resetDbms();
	}

	/**
	 * Prefix tests run in order and the first match wins; the jTDS driver name may appear anywhere
	 * in the string. Any driver that matches none of the tests is labelled H2. A null driver
	 * leaves dbms as it was. For example, "oracle.jdbc.OracleDriver" gives Oracle.
	 */
	private void resetDbms() {
		if(driver == null) return;
		try {
			if(driver.startsWith("org.h2.Driver")) {
				dbms = DBMS_H2;
			} else if(driver.startsWith("oracle")) {
				dbms = DBMS_ORACLE;
			} else if(driver.startsWith("Altibase")) {
				dbms = DBMS_ALTIBASE;
			} else if(driver.indexOf("net.sourceforge.jtds.jdbc.Driver") > -1) {
				dbms = DBMS_SYBASE;
			} else if(driver.startsWith("com.mysql.") || driver.startsWith("org.gjt.mm.mysql.")) {
				dbms = DBMS_MYSQL;
			} else if(driver.startsWith("com.microsoft.sqlserver")) {
				dbms = DBMS_SQL_SERVER;
			} else if(driver.startsWith("cubrid")) {
				dbms = DBMS_CUBRID;
			} else if(driver.startsWith("org.apache.derby.")) {
				dbms = DBMS_DERBY;
			} else if(driver.startsWith("com.tmax.tibero.")) {
				dbms = DBMS_TIBERO;
			} else {
				dbms = DBMS_H2;
			}
		} catch(Exception e) {
			// IGNORE
		}
	}

	private boolean isValidSetting() {
		return isValidSetting(user);
	}

	/**
	 * Settings count as valid when driver, url and the given user are all non-blank. The password
	 * is not checked. getConnection passes the caller's username here rather than the configured
	 * user.
	 */
	private boolean isValidSetting(String user) {
		if(EnUtility.isBlank(driver) || EnUtility.isBlank(url) || EnUtility.isBlank(user)) return false;
		return true;
	}

	/**
	 * Logs t, then returns a new plain Exception. Its message is t's message, or t.toString() when
	 * the message is blank, so the original exception type is reduced to text.
	 */
	public static Exception processException(Logger logger, Throwable t) {
		if(logger != null) {
			logger.error(t);
		}
		String message = t.getMessage();
		if(EnUtility.isBlank(message)) {
			message = t.toString();
		}
		return EnUtility.isBlank(message) ? new Exception() : new Exception(message);
	}

	/**
	 * Opens initSize connections in a row under the pool lock. The first failure stops the loop
	 * and is logged, and any wrappers created before it stay in the pool.
	 */
	protected void initConnection() {
		if(isValidSetting() && initSize > 0) {
			try {
				synchronized(pool) {
					for(int i = 0; i < initSize; i++) {
						makeConnectionWrapper(user, password);
					}
				}
			} catch(Throwable e) {
				logger.error(Messages.getString("DataStorePlugin.initConnFail"), e);
			}
		}
	}

	/**
	 * A negative interval counts as 0, which makes every idle wrapper due for a check. For
	 * example, 60 becomes 60000 ms, so a wrapper last used 90 s ago is checked. A blank testQuery
	 * means no wrapper is checked.
	 */
	protected void checkConnection() {
		int interval = checkIntervalSecond < 0 ? 0 : checkIntervalSecond * 1000;
		String sql = testQuery;
		List<ConnectionWrapper> chkList = new ArrayList<ConnectionWrapper>();
		try {
			try {
				if(!EnUtility.isBlank(sql)) {
					synchronized(pool) {
						int size = pool.size();
						long now = System.currentTimeMillis();
						// The loop walks backwards so that remove(i) only shifts entries that have
						// already been visited.
						for(int i = size - 1; i >= 0; i--) {
							ConnectionWrapper wrapper = pool.get(i);
							if(wrapper == null) {
								pool.remove(i);
								continue;
							}
							synchronized(wrapper) {
								if(!wrapper.isUsed()) {
									long lu = wrapper.getLastUsed();
									// A lastUsed value of 0 marks a wrapper that has never been
									// used, and such a wrapper is always checked.
									if(lu == 0 || now - lu > interval) {
										// use(true) marks the wrapper busy, so getConnection skips
										// it while the test query runs outside the pool lock.
										wrapper.use(true);
										chkList.add(wrapper);
									}
								}
							}
						}
					}
				}
			} catch(Exception e) {
				if(logger != null && logger.isWarn()) {
					logger.warn(Messages.getString("DataStorePlugin.chkFail"), e);
				}
				// Returning here still runs the outer finally, which releases any wrappers already
				// claimed.
				return;
			}
			// The test queries run outside the pool lock, so a slow query does not block
			// getConnection for other callers.
			if(!chkList.isEmpty()) {
				for(ConnectionWrapper wrapper : chkList) {
					long etime = System.currentTimeMillis();
					Statement stmt = null;
					try {
						stmt = wrapper.createStatement();
						if(stmt.execute(sql)) {
							ResultSet rset = stmt.getResultSet();
							if(rset != null) {
								rset.close();
							}
						}
						stmt.close();
						stmt = null;
						if(logger.isTrace()) {
							logger.trace(
								Messages.getString("DataStorePlugin.chkSql", new Object[] {
									wrapper,
									EnUtility.time2String(System.currentTimeMillis() - etime, true)
								})
							);
						}
					} catch(Exception e) {
						if(logger.isWarn()) {
							logger.warn(
								Messages.getString("DataStorePlugin.chkSqlFail", new Object[] {
									wrapper,
									EnUtility.time2String(System.currentTimeMillis() - etime, true)
								}),
								e
							);
						}
						// A failed test removes the wrapper from the pool and closes its real
						// connection. The outer finally still calls unUse on it.
						removeConnection(wrapper, true);
					} finally {
						if(stmt != null) {
							try {
								stmt.close();
							} catch(Exception e) {
								logger.warn(e);
							}
						}
					}
				}
			}
		} finally {
			// Releases every wrapper claimed above, including those just removed, so none stays
			// marked busy.
			try {
				if(!chkList.isEmpty()) {
					for(ConnectionWrapper wrapper : chkList) {
						if(wrapper != null) {
							wrapper.unUse();
						}
					}
				}
			} finally {
				chkList.clear();
			}
		}
	}

	@MBeanAttributeMethod
	public String getDBMS() {
		return dbms;
	}

	@MBeanAttributeMethod
	public String getClassPath() {
		return classPath;
	}

	@MBeanAttributeMethod
	public void setClassPath(String classPath) {
		this.classPath = classPath;
		setProperty(CLASSPATH_PROPS_NAME, classPath);
	}

	@MBeanAttributeMethod
	public String getDriver() {
		return driver;
	}

	@MBeanAttributeMethod
	public void setDriver(String driver) {
		this.driver = driver;
		setProperty(DRIVER_PROPS_NAME, driver);
	}

	@MBeanAttributeMethod
	public String getUrl() {
		return url;
	}

	@MBeanAttributeMethod
	public void setUrl(String url) {
		this.url = url;
		setProperty(URL_PROPS_NAME, url);
	}

	@MBeanAttributeMethod
	public String getUser() {
		return user;
	}

	@MBeanAttributeMethod
	public void setUser(String user) {
		this.user = user;
		setProperty(USER_PROPS_NAME, user);
	}

	/**
	 * Not an MBean attribute: the password can be set over management but is never read back.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * The field keeps the plain password for opening connections. The stored property gets the
	 * encrypted form, which setProperties decrypts when it reads it back.
	 */
	@MBeanAttributeMethod
	public void setPassword(String password) {
		this.password = password;
		setProperty(PASSWORD_PROPS_NAME, EnCipher.encryptPasswd(password));
	}

	@MBeanAttributeMethod
	public String getTestQuery() {
		return testQuery;
	}

	@MBeanAttributeMethod
	public void setTestQuery(String testQuery) {
		this.testQuery = testQuery;
		setProperty(TESTSQL_PROPS_NAME, testQuery);
	}

	@MBeanAttributeMethod
	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * The new limit is used by the next growth check in getConnection. A value of 0 or less makes
	 * getConnection return null once no idle wrapper is found.
	 */
	@MBeanAttributeMethod
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
		setProperty(MAX_PROPS_NAME, String.valueOf(maxSize));
	}

	@MBeanAttributeMethod
	public int getInitSize() {
		return initSize;
	}

	@MBeanAttributeMethod
	public void setInitSize(int initSize) {
		this.initSize = initSize;
		setProperty(INIT_PROPS_NAME, String.valueOf(initSize));
	}

	@MBeanAttributeMethod
	public boolean isAutoCommit() {
		return autoCommit;
	}

	@MBeanAttributeMethod
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
		setProperty(AUTOCOMMIT_PROPS_NAME, String.valueOf(autoCommit));
	}

	@MBeanAttributeMethod
	public int getQueryTimeout() {
		return queryTimeout;
	}

	@MBeanAttributeMethod
	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
		setProperty(QUERYTIMEOUT_PROPS_NAME, String.valueOf(queryTimeout));
	}

	@MBeanAttributeMethod
	public int getFetchCount() {
		return fetchCount;
	}

	@MBeanAttributeMethod
	public void setFetchCount(int fetchCount) {
		this.fetchCount = fetchCount;
		setProperty(FETCHCOUNT_PROPS_NAME, String.valueOf(fetchCount));
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return logPrintWriter;
	}

	/**
	 * The login timeout is always reported as 0, and setLoginTimeout discards any value it is
	 * given.
	 */
	@Override
	public int getLoginTimeout() throws SQLException {
		return 0;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

	@Override
	public void setLogWriter(PrintWriter writer) throws SQLException {
		this.logPrintWriter = writer;
	}

	@Override
	public void setLoginTimeout(int timeout) throws SQLException {
		// DO_NOTHING
	}

	/**
	 * This DataSource reports that it wraps nothing, and unwrap returns null for any interface.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return getConnection(user, password);
	}

	/**
	 * Loops until it returns. An idle, open pooled wrapper is handed out whatever credentials it
	 * was created with; username and password are used only when a new connection has to be
	 * opened.
	 */
	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		for(;;) {
			long poolVersionLocal = poolVersion.get();

			synchronized(pool) {
				if(pool.size() > 0) {
					// For example, with a pool of size 3 and searchStartIndex 2, the scan order is
					// 2, 0, 1. A hit at index 2 sets searchStartIndex to 3, which is out of range,
					// so the next scan starts at 0.
					int sIdx = searchStartIndex >= 0 && searchStartIndex < pool.size() ? searchStartIndex : 0;
					int i = sIdx;
					SEARCHLOOP : while(!pool.isEmpty()) {
						ConnectionWrapper wrapper = pool.get(i);
						if (wrapper == null) {
							// The index is not advanced after removing a null entry, because the
							// next element shifts down into slot i.
							pool.remove(i);
							continue SEARCHLOOP;
						} else {
							synchronized(wrapper) {
								if (!wrapper.isClosed() && !wrapper.isUsed()) {
									// The wrapper is claimed while both the pool and wrapper locks
									// are held, so no concurrent scan or check can claim it too.
									wrapper.use(false);
									searchStartIndex = i + 1;
									if(logger.isTrace()) {
										logger.trace(
											Messages.getString("DataStorePlugin.connReturnHit",
												new Object[] { EnUtility.getObjectID(wrapper) }
											)
										);
									}
									return wrapper;
								}
							}
						}

						// The index wraps to 0 at the end of the list, and the scan stops after
						// one full round back at sIdx.
						i++;
						if(i >= pool.size()) {
							i = 0;
						}
						if(sIdx == i) {
							break SEARCHLOOP;
						}
					}
				}
			}

			if (maxSize <= 0) {
				return null;
			}

			// The size check outside the lock is only a fast path. It is repeated under the lock;
			// if another thread filled the pool meanwhile, continue restarts the outer loop with a
			// fresh scan.
			if (pool.size() < maxSize) {	// ADD
				ConnectionWrapper wrapper;
				synchronized(pool) {
					if (pool.size() >= maxSize) continue;
					// makeConnectionWrapper has already added the wrapper to the pool. Claiming it
					// before the pool lock is released keeps scanning threads from taking it. The
					// method returns null when the settings are incomplete, and that null goes
					// back to the caller.
					wrapper = makeConnectionWrapper(username, password);
					if(wrapper != null) {
						wrapper.use(false);
					}
				}
				if(wrapper != null) {
					if(logger.isTrace()) {
						logger.trace(
							Messages.getString("DataStorePlugin.connReturnNew",
								new Object[] { EnUtility.getObjectID(wrapper) }
							)
						);
					}
				}
				return wrapper;
			} else {	// WAIT
				// When the pool is full, the thread sleeps for at most one second on poolVersion,
				// unless the version changed since the scan began, and then rescans. An
				// InterruptedException, whose throw clears the interrupt status, ends the request
				// with null.
				synchronized(poolVersion) {
					if(poolVersion.get() == poolVersionLocal) {
						if(logger.isTrace()) {
							logger.trace(Messages.getString("DataStorePlugin.connWait"));
						}
						try {
							poolVersion.wait(1000);
						} catch(InterruptedException e) {
							return null;
						}
					}
				}
			}
		}
	}

	@MBeanOperation
	public String addConnection() throws SQLException {
		// Returns an empty string when the settings are incomplete. Otherwise it opens one extra
		// connection without checking maxSize and returns the wrapper's object id.
		if(!isValidSetting()) return "";
		return EnUtility.getObjectID(makeConnectionWrapper(user, password));
	}

	/**
	 * Resolves classPath, driver and url through Framework.properties on every call, then opens
	 * the connection through ConnectionFactory. The wrapper is added to the pool unclaimed, so
	 * callers that need it exclusively must mark it used. If opening fails, nothing is added.
	 */
	private ConnectionWrapper makeConnectionWrapper(String username, String password) throws SQLException {
		if (!isValidSetting(username)) return null;
		String classPath = EnUtility.getRealString(this.classPath, Framework.properties);
		String driver = EnUtility.getRealString(this.driver, Framework.properties);
		String url = EnUtility.getRealString(this.url, Framework.properties);

		Connection connection = ConnectionFactory.createConnection(new JdbcConfig(classPath, driver, url, username, password));

		ConnectionWrapper wrapper = new ConnectionWrapper(this, connection);
		pool.add(wrapper);

		if(logger.isInfo()) {
			logger.info(
				Messages.getString("DataStorePlugin.connCreated", new Object[] {
					EnUtility.getObjectID(connection),
					EnUtility.getObjectID(wrapper)
				})
			);
		}
		return wrapper;
	}

	@MBeanAttributeMethod
	public int getCheckIntervalSecond() {
		return checkIntervalSecond;
	}

	@MBeanAttributeMethod
	public void setCheckIntervalSecond(int checkIntervalSecond) {
		this.checkIntervalSecond = checkIntervalSecond;
		setProperty(CHECKINTERVAL_PROPS_NAME, String.valueOf(checkIntervalSecond));
		// After the value is stored, notify wakes one thread, if any, that is waiting on this
		// plugin's own monitor.
		synchronized(this) {
			notify();
		}
	}

	/**
	 * Counts under the pool lock so that used and total come from the same moment. Null entries
	 * count toward total but not toward used. For example, two busy wrappers out of four with a
	 * maximum of 5 give [2, 4, 5].
	 */
	@MBeanAttributeMethod
	public int[] getConnectionCount() {
		int used = 0;
		int total;
		synchronized(pool) {
			total = pool.size();
			for (int i = 0; i < total; ++i) {
				ConnectionWrapper wrapper = pool.get(i);
				if(wrapper != null && wrapper.isUsed()) {
					used++;
				}
			}
		}
		return new int[] {
			used,
			total,
			maxSize
		};
	}

	/**
	 * Removes the wrapper from the pool first, then closes its real connection and destroys its
	 * MBean. Any exception is logged as a warning and yields false, even if the wrapper has
	 * already left the pool.
	 */
	private boolean removeConnection(ConnectionWrapper wrapper, boolean logging) {
		if(wrapper != null) {
			try {
				pool.remove(wrapper);
				wrapper.closeRealConnection(logging);
				wrapper.destroyMBean();
				return true;
			} catch (Exception ex) {
				if(logger.isWarn()) {
					logger.warn(
						Messages.getString("DataStorePlugin.chkRemoveFail", new Object[] {
							wrapper
						}),
						ex
					);
				}
			}
		}
		return false;
	}

	/**
	 * Collects matching wrappers under the pool lock, then closes them after releasing it, so slow
	 * closes do not hold up getConnection. Returns how many were removed; a blank id or no match
	 * gives 0.
	 */
	@MBeanOperation
	public int closeConnection(String objId) throws Exception {
		if(EnUtility.isBlank(objId)) return 0;

		//
		// wrapper list
		//
		ArrayList<ConnectionWrapper> list = new ArrayList<ConnectionWrapper>();
		synchronized(pool) {
			for(ConnectionWrapper wrapper : pool) {
				if(objId.equals(EnUtility.getObjectID(wrapper))) {
					list.add(wrapper);
				}
			}
		}
		if(list.isEmpty()) return 0;

		//
		// close
		//
		int cnt = 0;
		for(ConnectionWrapper wrapper : list) {
			if(removeConnection(wrapper, false)) {
				cnt++;
			}
		}

		// log
		if(logger.isInfo()) {
			// The log entry names the client address and user id taken from the thread-local
			// Client of the management call.
			Client clientInfo = Client.getThreadLocalData();
			String client = clientInfo.clientAddress;
			String user = clientInfo.getId();
			logger.info(
				Messages.getString("DataStorePlugin.connectionClosedByUser", new Object[] {
					client,
					user,
					objId,
					cnt
				})
			);
		}

		return cnt;
	}

	/**
	 * Times the update and logs the row count, elapsed time and SQL at debug level. A failing
	 * statement throws without being logged here.
	 */
	public static int executeUpdate(Statement stmt, String sql, Logger logger) throws SQLException {
		long eTime = System.currentTimeMillis();
		int result = stmt.executeUpdate(sql);
		if(logger != null && logger.isDebug()) {
			logger.debug(
				Messages.getString("DataStorePlugin.execute", new Object[] {
					result,
					EnUtility.time2String(System.currentTimeMillis() - eTime, true),
					sql
				})
			);
		}
		return result;
	}

	/**
	 * Delegates with a fixed threshold of 4, which is compared against logger.getMode().
	 */
	public ResultSet executeQuery(PreparedStatement pstmt, Sql sql) throws SQLException {
		return executeQuery(pstmt, sql, 4);
	}

	/**
	 * On success, the debug line is written only when logger.getMode() is at least loggerMode. On
	 * failure, the trimmed message, elapsed time and SQL are logged as a warning, and the same
	 * SQLException is rethrown. The caller owns the returned ResultSet.
	 */
	public ResultSet executeQuery(PreparedStatement pstmt, Sql sql, int loggerMode) throws SQLException {
		long eTime = System.currentTimeMillis();
		try {
			ResultSet rset = pstmt.executeQuery();
			if(logger != null && logger.getMode() >= loggerMode) {
				logger.debug(
					Messages.getString("DataStorePlugin.executeQuery", new Object[] {
						EnUtility.time2String(System.currentTimeMillis() - eTime, true),
						sql != null ? sql.getSql() : "-"
					})
				);
			}
			return rset;
		} catch(SQLException e) {
			if(logger != null && logger.isWarn()) {
				String msg = e.getMessage();
				msg = msg != null ? msg.trim() : "";
				logger.warn(
					Messages.getString("DataStorePlugin.executeQueryError", new Object[] {
						msg,
						EnUtility.time2String(System.currentTimeMillis() - eTime, true),
						sql != null ? sql.getSql() : "-"
					})
				);
			}
			throw e;
		}
	}

	public ResultSet executeQuery(Statement stmt, String sql) throws SQLException {
		return executeQuery(stmt, sql, 4);
	}

	/**
	 * This variant behaves like the prepared-statement version but logs the raw SQL string passed
	 * to it.
	 */
	public ResultSet executeQuery(Statement stmt, String sql, int loggerMode) throws SQLException {
		long eTime = System.currentTimeMillis();
		try {
			ResultSet rset = stmt.executeQuery(sql);
			if(logger != null && logger.getMode() >= loggerMode) {
				logger.debug(
					Messages.getString("DataStorePlugin.executeQuery", new Object[] {
						EnUtility.time2String(System.currentTimeMillis() - eTime, true),
						sql != null ? sql : "-"
					})
				);
			}
			return rset;
		} catch(SQLException e) {
			if(logger != null && logger.isWarn()) {
				String msg = e.getMessage();
				msg = msg != null ? msg.trim() : "";
				logger.warn(
					Messages.getString("DataStorePlugin.executeQueryError", new Object[] {
						msg,
						EnUtility.time2String(System.currentTimeMillis() - eTime, true),
						sql != null ? sql : "-"
					})
				);
			}
			throw e;
		}
	}

	public int executeUpdate(PreparedStatement pstmt, Sql sql) throws SQLException {
		return executeUpdate(pstmt, sql, 4);
	}

	/**
	 * This variant behaves like the query version but returns the update count and uses the
	 * execute message keys.
	 */
	public int executeUpdate(PreparedStatement pstmt, Sql sql, int loggerMode) throws SQLException {
		long eTime = System.currentTimeMillis();
		try {
			int result = pstmt.executeUpdate();
			if(logger != null && logger.getMode() >= loggerMode) {
				logger.debug(
					Messages.getString("DataStorePlugin.execute", new Object[] {
						result,
						EnUtility.time2String(System.currentTimeMillis() - eTime, true),
						sql != null ? sql.getSql() : "-"
					})
				);
			}
			return result;
		} catch(SQLException e) {
			if(logger != null && logger.isWarn()) {
				String msg = e.getMessage();
				msg = msg != null ? msg.trim() : "";
				logger.warn(
					Messages.getString("DataStorePlugin.executeError", new Object[] {
						msg,
						EnUtility.time2String(System.currentTimeMillis() - eTime, true),
						sql != null ? sql.getSql() : "-"
					})
				);
			}
			throw e;
		}
	}

	/**
	 * Closes the result set, then the statement, then the connection, each on its own. A failure
	 * in one step is logged and the later steps still run. Logging a failure needs a non-null
	 * logger.
	 */
	public static void close(Logger logger, Connection conn, Statement stmt, ResultSet rset) {
		if(rset != null) {
			try {
				rset.close();
			} catch(Throwable e) {
				logger.warn(
					BaseLogger.makeErrorMessage(
						Messages.getString("DataStorePlugin.rsetCloseFail", new Object[] {
							EnUtility.getObjectID(rset)
						}),
						e
					),
					e
				);
			}
		}
		if(stmt != null) {
			try {
				stmt.close();
			} catch(Throwable e) {
				logger.warn(
					BaseLogger.makeErrorMessage(
						Messages.getString("DataStorePlugin.stmtCloseFail", new Object[] {
							EnUtility.getObjectID(stmt)
						}),
						e
					),
					e
				);
			}
		}
		if(conn != null) {
			try {
				conn.close();
			} catch(Throwable e) {
				logger.warn(
					BaseLogger.makeErrorMessage(
						Messages.getString("DataStorePlugin.connCloseFail", new Object[] {
							EnUtility.getObjectID(conn)
						}),
						e
					),
					e
				);
			}
		}
	}

	@MBeanOperation
	public boolean createTable(String name) throws Exception {
		try {
			Table table = tableMap.get(name);
			if(table == null) return false;
			if(!table.create(null)) return false;
			if(!table.init(null)) return false;
			return true;
		} catch(Exception e) {
			throw processException(logger, e);
		}
	}

	@MBeanOperation
	public boolean initTable(String name) throws Exception {
		try {
			Table table = tableMap.get(name);
			if(table == null) return false;
			if(!table.init(null)) return false;
			return true;
		} catch(Exception e) {
			throw processException(logger, e);
		}
	}

	@MBeanOperation
	public boolean dropTable(String name) throws Exception {
		try {
			Table table = tableMap.get(name);
			if(table == null) return false;
			if(!table.drop()) return false;
			return true;
		} catch(Exception e) {
			throw processException(logger, e);
		}
	}

	/**
	 * Looks inside <home>/<rootName> for the language-specific name first, then the plain name.
	 * For example, fileName "user", language "en" and ext ".sql" try "user_en.sql" and then
	 * "user.sql". Returns null when the directory or both files are missing.
	 */
	public static File getResourceFile(String fileName, String rootName, String ext) throws IOException {
		File resRoot = new File(Framework.getHomeFile(), rootName);
		if(resRoot.exists() && resRoot.isDirectory()) {
			String nlsFileName = new StringBuilder(String.valueOf(fileName)).append("_").append(Locale.getDefault().getLanguage()).append(ext).toString();
			fileName = new StringBuilder(String.valueOf(fileName)).append(ext).toString();
			File resFile = new File(resRoot, nlsFileName);
			if(resFile.exists() && resFile.isFile()) {
				return resFile;
			}
			resFile = new File(resRoot, fileName);
			if(resFile.exists() && resFile.isFile()) {
				return resFile;
			}
		}
		return null;
	}

	/**
	 * Tries the file system first, then class resources under the same two names.
	 * Class.getResourceAsStream resolves these names relative to clazz's package. The bytes are
	 * decoded with the platform default charset, and the result is null when nothing is found.
	 */
	public static String getResourceText(String fileName, Class<?> clazz, String rootName, String ext) throws IOException {
		InputStream is = null;
		FileInputStream fis = null;
		try {
			File sqlFile = getResourceFile(fileName, rootName, ext);
			if(sqlFile != null) {
				try {
					is = fis = new FileInputStream(sqlFile);
				} catch(FileNotFoundException e) {
					// IGNORE
				}
			}
			if(is == null) {
				String nlsFileName = new StringBuilder(String.valueOf(fileName)).append("_").append(Locale.getDefault().getLanguage()).append(ext).toString();
				fileName = new StringBuilder(String.valueOf(fileName)).append(ext).toString();
				is = clazz.getResourceAsStream(nlsFileName);
				if(is == null) {
					is = clazz.getResourceAsStream(fileName);
				}
			}
			if(is == null) return null;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			EnUtility.moveStreamData(is, os);
			return new String(os.toByteArray());
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(Exception e) {
					// IGNORE
				}
			}
		}
	}

	/**
	 * Always writes the language-specific file name, such as user_en.sql, using the platform
	 * default charset. Blank text deletes that file instead of writing it. The directory is
	 * created when it is missing.
	 */
	public static void setResourceText(String fileName, String text, String rootName, String ext) throws IOException {
		fileName = new StringBuilder(String.valueOf(fileName)).append("_").append(Locale.getDefault().getLanguage()).append(ext).toString();
		File resRoot = new File(Framework.getHomeFile(), rootName);
		File resFile = new File(resRoot, fileName);
		if(EnUtility.isBlank(text)) {
			resFile.delete();
			return;
		}
		if(!resRoot.exists() && !resRoot.mkdirs()) {
			throw new IOException(
				Messages.getString("DataStorePlugin.createDirFail", new Object[] {
					resRoot.getAbsolutePath()
				})
			);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(resFile);
			fos.write(text.getBytes());
		} finally {
			try {
				fos.close();
			} catch(Exception e) {
				// IGNORE
			}
		}
	}

	public Sql getSql(String fileName, Class<?> clazz) throws IOException, DBException {
		return getSql(fileName, clazz, null);
	}

	/**
	 * The whole lookup-and-load runs under the sqlTable lock, so concurrent first calls load the
	 * text only once. The cache key is fileName alone, so a later call with another clazz or desc
	 * gets the first Sql cached for that name. Blank or missing text throws, and nothing is
	 * cached.
	 */
	public Sql getSql(String fileName, Class<?> clazz, String desc) throws IOException, DBException {
		synchronized(sqlTable) {
			// CHECK MEMORY
			Sql sql = sqlTable.get(fileName);
			if(sql != null) {
				return sql;
			}

			String sqlText = getResourceText(fileName, clazz, SQL_ROOT_NAME, SQL_EXT);
			if(EnUtility.isBlank(sqlText)) {
				throw new RuntimeException(
					Messages.getString("DataStorePlugin.sqlIsBlank", new Object[] {
						fileName,
						clazz != null ? clazz.getName() : null
					})
				);
			}
			sql = new Sql(sqlText, clazz, desc);
			sqlTable.put(fileName, sql);
			return sql;
		}
	}

	/**
	 * Pages through table rows by cursor. Returns null when dto is null. Each row becomes a copy
	 * of dto filled from the result set, and the connection, statement and result set are closed
	 * in finally.
	 */
	public ListElementDto[] listElement(
		String tableName,
		String cursorFieldName,
		int limit,
		String before,
		String after,
		String orderByFieldName,
		boolean orderByDesc,
		String whereOp,
		Map<String, String> whereParamMap,
		ListElementDto dto
	) throws Exception {
		if(dto == null) return null;
		List<ListElementDto> list = new ArrayList<ListElementDto>();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			conn = getConnection();
			if(conn == null) throw new SQLException(Messages.getString("DataStorePlugin.connectFail"));

			cursorFieldName = SQLUtility.toDbName(cursorFieldName);
			orderByFieldName = SQLUtility.toDbName(orderByFieldName);

			//
			// SQL
			//
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT *");
			String cursorExp = cursorFieldName;
			if(!EnUtility.isBlank(orderByFieldName)) {
				// With an order field, rows are compared on a combined expression. For example,
				// order field N and cursor field C give (N || '_' || C), which is also selected as
				// CURSOR.
				cursorExp = new StringBuilder("(").append(orderByFieldName).append(" || '_' || ").append(cursorFieldName).append(")").toString();
				sql.append(new StringBuilder(", ").append(cursorExp).append(" AS CURSOR").toString());
			}
			sql.append(" FROM ").append(tableName);
			Set<String> whereColNameSet = null;
			if(whereParamMap != null) {
				whereColNameSet = new LinkedHashSet<String>();
				// Only fields that dto declares and that are keys of whereParamMap become filters.
				// Later, fields with blank values are skipped.
				String[] fieldnames = dto.getFieldNames();
				if(fieldnames != null) {
					for(String fn : fieldnames) {
						if(whereParamMap.containsKey(fn)) {
							whereColNameSet.add(fn);
						}
					}
				}
			}
			// literal values are bound as statement parameters
			List<String> params = new ArrayList<String>();
			if(
				!EnUtility.isBlank(after) || !EnUtility.isBlank(before) ||
				(whereColNameSet != null && !whereColNameSet.isEmpty())
			) {
				sql.append(" WHERE");
				boolean added = false;
				if(whereColNameSet != null) {
					for(String name : whereColNameSet.toArray(new String[whereColNameSet.size()])) {
						String value = whereParamMap.get(name);
						if(!EnUtility.isBlank(value)) {
							if(added) { sql.append(" AND "); }
							sql.append(new StringBuilder(" ").append(SQLUtility.toDbName(name)).append(" ").append(whereOp).append(" ?").toString());
							params.add(value);
							added = true;
						}
					}
				}
				// after selects rows past the cursor and before selects rows ahead of it;
				// descending order flips both comparisons. For example, with cursor column C, no
				// order field, after "10" and limit 20, the SQL is SELECT * FROM t WHERE C > ?
				// ORDER BY C LIMIT 20.
				if(!EnUtility.isBlank(after)) {
					if(added) { sql.append(" AND "); }
					sql.append(new StringBuilder(" ").append(cursorExp).append(" ").append(orderByDesc ? "<" : ">").append(" ?").toString());
					params.add(after);
					added = true;
				}
				if(!EnUtility.isBlank(before)) {
					if(added) { sql.append(" AND "); }
					sql.append(new StringBuilder(" ").append(cursorExp).append(" ").append(orderByDesc ? ">" : "<").append(" ?").toString());
					params.add(before);
					added = true;
				}
			}
			sql.append(" ORDER BY");
			if(!EnUtility.isBlank(orderByFieldName)){
				sql.append(new StringBuilder(" ").append(orderByFieldName).toString());
				if(orderByDesc) { sql.append(" DESC"); }
				sql.append(",");
			}
			sql.append(" ").append(cursorFieldName);
			if(orderByDesc) { sql.append(" DESC"); }
			if(limit > 0) {
				sql.append(new StringBuilder(" LIMIT ").append(limit).toString());
			}

			String sqlText = sql.toString();
			PreparedStatement pstmt = conn.prepareStatement(sqlText);
			stmt = pstmt;
			// Parameters are bound in the order they were appended: the filter values, then after,
			// then before.
			for(int i = 0; i < params.size(); i++) {
				pstmt.setString(i + 1, params.get(i));
			}
			rset = executePreparedQuery(pstmt, sqlText);
			while(rset.next()) {
				list.add((ListElementDto)dto.copy().setData(rset));
			}
		} finally {
			close(logger, conn, stmt, rset);
		}

		return list.toArray(new ListElementDto[list.size()]);
	}

	/**
	 * This private variant behaves like executeQuery, but the debug threshold is
	 * Logger.MODE_DEBUG.
	 */
	private ResultSet executePreparedQuery(PreparedStatement pstmt, String sql) throws SQLException {
		long eTime = System.currentTimeMillis();
		try {
			ResultSet rset = pstmt.executeQuery();
			if(logger != null && logger.getMode() >= Logger.MODE_DEBUG) {
				logger.debug(
					Messages.getString("DataStorePlugin.executeQuery", new Object[] {
						EnUtility.time2String(System.currentTimeMillis() - eTime, true),
						sql != null ? sql : "-"
					})
				);
			}
			return rset;
		} catch(SQLException e) {
			if(logger != null && logger.isWarn()) {
				String msg = e.getMessage();
				msg = msg != null ? msg.trim() : "";
				logger.warn(
					Messages.getString("DataStorePlugin.executeQueryError", new Object[] {
						msg,
						EnUtility.time2String(System.currentTimeMillis() - eTime, true),
						sql != null ? sql : "-"
					})
				);
			}
			throw e;
		}
	}
}
