/*
 * Configures a pooled JDBC data source from string properties, builds it in initResource and binds
 * it into JNDI under the resource's jndiName. Settings arrive through setProperties or setDao and
 * go back out through getProperties or getDao; the password is decrypted on read and encrypted on
 * write. The field pds is the shared live state: null means closed, and isClosed, initDataSource
 * and the pool-tuning setters all check it. Pool-tuning setters push their value straight into a
 * live pool. Connection setters only raise the inherited dirty flag, because those values take
 * effect at the next initResource.
 */
package kr.obnetec.framework.resource;

import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import kr.obnetec.bitronix.tm.resource.jdbc.PoolingDataSource;
import kr.obnetec.bitronix.tm.resource.jdbc.lrc.LrcXADataSource;
import kr.obnetec.cipher.EnCipher;
import kr.obnetec.framework.jdbc.ConnectionFactory;
import kr.obnetec.framework.resource.dto.DataSourceElement;
import kr.obnetec.framework.resource.dto.ResourceElement;
import kr.obnetec.log.Logger;
import kr.obnetec.management.mbean.MBeanOperation;
import kr.obnetec.util.EnUtility;

public class DataSourceResource extends Resource {
	private static final String CLASSPATH_PROPS_NAME = "classpath";
	private static final String DRIVER_PROPS_NAME = "driver";
	private static final String URL_PROPS_NAME = "url";
	private static final String USER_PROPS_NAME = "user";
	/**
	 * The key text comes from the message bundle, and the same key is used both to read and to
	 * write the password.
	 */
	private static final String PASSWORD_PROPS_NAME = Messages.getString("DataSourceResource.4");
	private static final String PROPS_PROPS_NAME = "properties";
	private static final String TEST_QUERY_PROPS_NAME = "testQuery";
	private static final String MAX_POOL_PROPS_NAME = "maxPoolSize";
	private static final String MIN_POOL_PROPS_NAME = "minPoolSize";
	private static final String MAX_IDLE_PROPS_NAME = "maxIdleTime";
	private static final String ACQ_INC_PROPS_NAME = "acquireIncrement";
	private static final String ACQ_TIMEOUT_PROPS_NAME = "acquisitionTimeout";
	private static final String STMT_CACHE_PROPS_NAME = "stmtCacheSize";
	private static final String TPC_PROPS_NAME = "twoPcSupport";
	private String classPath;
	private String driver;
	private String url;
	private String user;
	private String password;
	private String properties;
	private String testQuery;
	/**
	 * When false, the configured driver is wrapped in LrcXADataSource at init.
	 */
	private boolean twoPcSupport;
	private int maxPoolSize;
	private int minPoolSize;
	private int maxIdleTime;
	private int acquireIncrement;
	private int acquisitionTimeout;
	private int stmtCacheSize;
	/**
	 * Live pool, null until initResource succeeds and null again after closeInternal; isClosed
	 * relies on this.
	 */
	private PoolingDataSource pds;

	public DataSourceResource() {
	}

	@Override
	public String[] getUsedComponentPropertyNames() {
		// Lists only this class's keys; Resource.getUsedPropertyNames puts jndiName and
		// description in front of them.
		return new String[] { CLASSPATH_PROPS_NAME, DRIVER_PROPS_NAME, URL_PROPS_NAME, USER_PROPS_NAME,
				PASSWORD_PROPS_NAME, PROPS_PROPS_NAME, TEST_QUERY_PROPS_NAME, MAX_POOL_PROPS_NAME, MIN_POOL_PROPS_NAME,
				MAX_IDLE_PROPS_NAME, ACQ_INC_PROPS_NAME, ACQ_TIMEOUT_PROPS_NAME, STMT_CACHE_PROPS_NAME,
				TPC_PROPS_NAME };
	}

	@Override
	public void setProperties(Properties p) throws Exception {
		super.setProperties(p);
		classPath = p.getProperty(CLASSPATH_PROPS_NAME);
		driver = p.getProperty(DRIVER_PROPS_NAME);
		url = p.getProperty(URL_PROPS_NAME);
		user = p.getProperty(USER_PROPS_NAME);
		String passwd = p.getProperty(PASSWORD_PROPS_NAME);
		// A non-blank password is read as encrypted text; if decryption throws, the text is kept
		// as given, so a plain password still loads.
		if (!EnUtility.isBlank(passwd)) {
			try {
				passwd = EnCipher.decryptPasswd(passwd);
			} catch (Exception e) {
				// ignore
			}
		}
		password = passwd;
		properties = p.getProperty(PROPS_PROPS_NAME);
		testQuery = p.getProperty(TEST_QUERY_PROPS_NAME);
		// A missing or non-numeric value falls back through toNumber, e.g. maxPoolSize "abc" gives
		// 5.
		maxPoolSize = toNumber(p.getProperty(MAX_POOL_PROPS_NAME), 5);
		minPoolSize = toNumber(p.getProperty(MIN_POOL_PROPS_NAME), 0);
		maxIdleTime = toNumber(p.getProperty(MAX_IDLE_PROPS_NAME), 60);
		acquireIncrement = toNumber(p.getProperty(ACQ_INC_PROPS_NAME), 1);
		acquisitionTimeout = toNumber(p.getProperty(ACQ_TIMEOUT_PROPS_NAME), 30);
		stmtCacheSize = toNumber(p.getProperty(STMT_CACHE_PROPS_NAME), 0);
		String twoPcText = p.getProperty(TPC_PROPS_NAME);
		// A blank value leaves twoPcSupport unchanged; any text other than exactly "true",
		// including "TRUE", sets it false.
		if (!EnUtility.isBlank(twoPcText)) {
			twoPcSupport = "true".equals(twoPcText);
		}
	}

	@Override
	public Properties getProperties() {
		Properties p = super.getProperties();

		if (p == null) {
			p = new Properties();
		}

		putProperty(p, CLASSPATH_PROPS_NAME, classPath);
		putProperty(p, DRIVER_PROPS_NAME, driver);
		putProperty(p, URL_PROPS_NAME, url);
		putProperty(p, USER_PROPS_NAME, user);
		// Mirror of setProperties: the password is written encrypted, and if encryption throws,
		// the plain text is written instead.
		String passwd = password;
		if (!EnUtility.isBlank(passwd)) {
			try {
				passwd = EnCipher.encryptPasswd(passwd);
			} catch (Exception e) {
				// ignore
			}
		}
		putProperty(p, PASSWORD_PROPS_NAME, passwd);
		putProperty(p, PROPS_PROPS_NAME, properties);
		putProperty(p, TEST_QUERY_PROPS_NAME, testQuery);
		putProperty(p, MAX_POOL_PROPS_NAME, String.valueOf(maxPoolSize));
		putProperty(p, MIN_POOL_PROPS_NAME, String.valueOf(minPoolSize));
		putProperty(p, MAX_IDLE_PROPS_NAME, String.valueOf(maxIdleTime));
		putProperty(p, ACQ_INC_PROPS_NAME, String.valueOf(acquireIncrement));
		putProperty(p, ACQ_TIMEOUT_PROPS_NAME, String.valueOf(acquisitionTimeout));
		putProperty(p, STMT_CACHE_PROPS_NAME, String.valueOf(stmtCacheSize));
		// Unlike reading, writing always emits twoPcSupport, as "true" or "false".
		putProperty(p, TPC_PROPS_NAME, String.valueOf(twoPcSupport));
		return p;

	}

	@Override
	public synchronized void initResource() {
		// Re-init replaces the old pool: close unbinds the JNDI name and closes the pool before a
		// new one is built.
		if (pds != null)
			close();
		try {
			// Local copies, so the non-2PC rewrite below leaves the configured driver and
			// properties fields untouched.
			String driver = this.driver;
			String properties = this.properties;
			// Without two-phase commit, the real driver goes to LrcXADataSource as a
			// driverClassName line placed first. For example, driver org.x.Driver with properties
			// "a=1" becomes "driverClassName=org.x.Driver\na=1". Lines are applied in order, so a
			// later driverClassName line in properties would override the first one.
			if (!twoPcSupport) {
				String newProps = "driverClassName=" + driver;
				if (properties == null)
					properties = newProps;
				else
					properties = newProps + '\n' + properties;
				driver = LrcXADataSource.class.getName();
			}
			ClassLoader classLoader = null;
			// With a classpath, driver classes load from a dedicated class loader; otherwise
			// getResourceClassLoader returns null.
			if (!EnUtility.isBlank(classPath)) {
				classLoader = ConnectionFactory.createClassLoader(classPath);
			}
			final ClassLoader classLoaderFinal = classLoader;
			// Anonymous subclass, so the pool resolves driver classes through the loader chosen
			// above.
			final PoolingDataSource pds = new PoolingDataSource() {
				private static final long serialVersionUID = 252099137220194045L;

				@Override
				public ClassLoader getResourceClassLoader() {
					return classLoaderFinal;
				}
			};
			pds.setUniqueName(jndiName);
			pds.setClassName(driver);
			Properties driverProps = pds.getDriverProperties();
			if (!EnUtility.isBlank(url)) {
				// These two data source classes take the address under the lowercase key url;
				// every other class gets URL.
				if ("Altibase.jdbc.driver.ABXADataSource".equals(driver)
						|| "kr.obnetec.bitronix.tm.resource.jdbc.lrc.LrcXADataSource".equals(driver)) {
					driverProps.setProperty("url", url);
				} else {
					driverProps.setProperty("URL", url);
				}
			}
			if (!EnUtility.isBlank(user)) {
				driverProps.setProperty("user", user);
			}
			if (!EnUtility.isBlank(password))
				driverProps.setProperty("password", password);
			// Each non-blank line of the properties text is a name=value pair. Only lines that
			// split on '=' into exactly two parts are applied, so "a=1" sets a while "a" is
			// skipped.
			String[] nameValues = EnUtility.splitString3(properties, '\n');
			if (nameValues != null)
				for (int i = 0; i < nameValues.length; i++) {
					String nameValue = nameValues[i].trim();
					if (EnUtility.isBlank(nameValue))
						continue;
					String[] nameValueStrs = EnUtility.splitString3(nameValue, '=');
					if (nameValueStrs.length == 2) {
						driverProps.setProperty(nameValueStrs[0], nameValueStrs[1]);
					}

				}
			// A blank test query is passed as null.
			pds.setTestQuery(EnUtility.isBlank(testQuery) ? null : testQuery);
			pds.setMaxPoolSize(maxPoolSize);
			pds.setMinPoolSize(minPoolSize);
			pds.setMaxIdleTime(maxIdleTime);
			pds.setAcquireIncrement(acquireIncrement);
			pds.setAcquisitionTimeout(acquisitionTimeout);
			pds.setPreparedStatementCacheSize(stmtCacheSize);
			pds.setAllowLocalTransactions(true);
			// The pool is started before binding, so a failing start never leaves a name bound.
			pds.init();
			String path = jndiName;
			InitialContext initialContext = new InitialContext();
			try {
				// The name is made absolute, e.g. jdbc/ds becomes /jdbc/ds, the same way
				// closeInternal does it.
				if (!path.startsWith("/"))
					path = "/" + path;
				// A subcontext is created at the path and then replaced by the pool through
				// rebind. Any failure closes the new pool and rethrows to the outer catch.
				initialContext.createSubcontext(path);
				initialContext.rebind(path, pds);
			} catch (Exception e) {
				pds.close();
				throw e;
			} finally {
				try {
					initialContext.close();
				} catch (Exception e) {
					logger.warn(e);
				}
			}
			// Assigned only after a successful bind, so a failed init leaves pds null and isClosed
			// true.
			this.pds = pds;
			logger.info(Messages.getString("Resource.init",
					new Object[] { getName(), EnUtility.getObjectID(pds), path }));
		} catch (Exception e) {
			// Failures are logged, not thrown; callers detect them by pds staying null, as
			// initDataSource does.
			logger.error(Logger.makeErrorMessage(Messages.getString("Resource.initFail", new Object[] { getName() }),
					e), e);
		}
	}

	@Override
	public void _setAction(boolean action) {
		super._setAction(action);
		// Toggling action disables or re-enables the live pool without closing it.
		if (pds != null)
			pds.setDisabled(!action);
	}

	@Override
	protected void closeInternal() {
		InitialContext initialContext = null;
		// The path is normalized as in initResource, so the same bound name is removed.
		String path = jndiName;
		try {
			initialContext = new InitialContext();
			if (!path.startsWith("/"))
				path = "/" + path;
			// A name that is already absent is not treated as an error.
			initialContext.destroySubcontext(path);
		} catch (NameNotFoundException nnfe) {
			// ignore
		} catch (Exception e) {
			logger.error(Logger.makeErrorMessage(Messages.getString("Resource.objectRemoveFail",
					new Object[] { getName(), EnUtility.getObjectID(pds), path }), e), e);
		} finally {
			if (initialContext != null)
				try {
					initialContext.close();
				} catch (Exception e) {
					logger.warn(e);
				}
		}
		// The field is cleared before the pool closes, so isClosed reports true even if pds.close
		// fails.
		PoolingDataSource pds = this.pds;
		this.pds = null;
		if (pds != null) {
			logger.info(Messages.getString("Resource.close", new Object[] { getName(), EnUtility.getObjectID(pds) }));
			pds.close();
		}
	}

	@Override
	public synchronized boolean isClosed() {
		if (pds == null)
			return true;
		else
			return false;
	}

	@MBeanOperation
	public boolean initDataSource() {
		initResource();
		if (pds != null)
			return true;
		else
			return false;
	}

	@Override
	protected ResourceElement makeDao() {
		return new DataSourceElement();
	}

	@Override
	protected void getDao(ResourceElement dao) {
		// Base fields are copied first, then the data source settings; getDao and setDao must
		// cover the same fields.
		super.getDao(dao);
		DataSourceElement dsDao = (DataSourceElement) dao;
		dsDao.twoPcSupport = isTwoPcSupport();
		dsDao.classPath = getClassPath();
		dsDao.driver = getDriver();
		dsDao.url = getUrl();
		dsDao.user = getUser();
		dsDao.password = getPassword();
		dsDao.properties = getPropertiesText();
		dsDao.testQuery = getTestQuery();
		dsDao.maxPoolSize = getMaxPoolSize();
		dsDao.minPoolSize = getMinPoolSize();
		dsDao.maxIdleTime = getMaxIdleTime();
		dsDao.acquireIncrement = getAcquireIncrement();
		dsDao.acquisitionTimeout = getAcquisitionTimeout();
		dsDao.stmtCacheSize = getStmtCacheSize();
	}

	@Override
	protected void setDao(ResourceElement dao) {
		super.setDao(dao);
		DataSourceElement dsDao = (DataSourceElement) dao;
		// Going through the setters marks the resource dirty when a connection setting changes,
		// while pool-tuning values also reach a live pool.
		setTwoPcSupport(dsDao.twoPcSupport);
		setClassPath(dsDao.classPath);
		setDriver(dsDao.driver);
		setUrl(dsDao.url);
		setUser(dsDao.user);
		setPassword(dsDao.password);
		setProperties(dsDao.properties);
		setTestQuery(dsDao.testQuery);
		setMaxPoolSize(dsDao.maxPoolSize);
		setMinPoolSize(dsDao.minPoolSize);
		setMaxIdleTime(dsDao.maxIdleTime);
		setAcquireIncrement(dsDao.acquireIncrement);
		setAcquisitionTimeout(dsDao.acquisitionTimeout);
		setStmtCacheSize(dsDao.stmtCacheSize);
	}

	public int getStmtCacheSize() {
		return stmtCacheSize;
	}

	public void setStmtCacheSize(int stmtCacheSize) {
		// Pool-tuning setters like this one apply to a live pool at once and don't mark the
		// resource dirty.
		this.stmtCacheSize = stmtCacheSize;
		if (pds != null)
			pds.setPreparedStatementCacheSize(stmtCacheSize);
	}

	public int getAcquisitionTimeout() {
		return acquisitionTimeout;
	}

	public void setAcquisitionTimeout(int acquisitionTimeout) {
		this.acquisitionTimeout = acquisitionTimeout;
		if (pds != null)
			pds.setAcquisitionTimeout(acquisitionTimeout);
	}

	public int getAcquireIncrement() {
		return acquireIncrement;
	}

	public void setAcquireIncrement(int acquireIncrement) {
		this.acquireIncrement = acquireIncrement;
		if (pds != null)
			pds.setAcquireIncrement(acquireIncrement);
	}

	public int getMaxIdleTime() {
		return maxIdleTime;
	}

	public void setMaxIdleTime(int maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
		if (pds != null)
			pds.setMaxIdleTime(maxIdleTime);
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
		if (pds != null)
			pds.setMaxPoolSize(maxPoolSize);
	}

	public int getMinPoolSize() {
		return minPoolSize;
	}

	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
		if (pds != null)
			pds.setMinPoolSize(minPoolSize);
	}

	public String getTestQuery() {
		return testQuery;
	}

	public void setTestQuery(String testQuery) {
		this.testQuery = testQuery;
		if (pds != null)
			pds.setTestQuery(EnUtility.isBlank(testQuery) ? null : testQuery);
	}

	public String getClassPath() {
		return classPath;
	}

	public void setClassPath(String classPath) {
		String old = this.classPath;
		this.classPath = classPath;
		// Connection settings only raise dirty, with old and new compared through isDifferent, and
		// the new value is used at the next initResource. Once set, dirty stays true until
		// setDirty clears it.
		if (!dirty && isDifferent(old, classPath))
			dirty = true;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		String old = this.driver;
		this.driver = driver;
		if (!dirty && isDifferent(old, driver))
			dirty = true;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		String old = this.url;
		this.url = url;
		if (!dirty && isDifferent(old, url))
			dirty = true;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		String old = this.user;
		this.user = user;
		if (!dirty && isDifferent(old, user))
			dirty = true;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		String old = this.password;
		this.password = password;
		if (!dirty && isDifferent(old, password))
			dirty = true;
	}

	public boolean isTwoPcSupport() {
		return twoPcSupport;
	}

	public void setTwoPcSupport(boolean twoPcSupport) {
		// Booleans are compared as text so that isDifferent can be reused.
		String old = "" + this.twoPcSupport;
		this.twoPcSupport = twoPcSupport;
		if (!dirty && isDifferent(old, "" + twoPcSupport))
			dirty = true;
	}

	public String getPropertiesText() {
		return properties;
	}

	/**
	 * Overload of the Properties-taking setProperties; this one sets the driver properties text.
	 */
	public void setProperties(String properties) {
		String old = this.properties;
		this.properties = properties;
		if (!dirty && isDifferent(old, properties))
			dirty = true;
	}

	@Override
	public void setJndiName(String jndiName) {
		// The old name is captured before the base setter overwrites it.
		String old = this.jndiName;
		super.setJndiName(jndiName);
		if (!dirty && isDifferent(old, jndiName))
			dirty = true;
	}
}
