package kr.obnetec.framework.resource.dto;

/**
 * Serializable settings of a DataSourceResource: the connection settings and the pool settings.
 */
public class DataSourceElement extends ResourceElement {
	private static final long serialVersionUID = 1L;

	public boolean twoPcSupport;

	public String classPath;

	public String driver;

	public String url;

	public String user;

	public String password;

	public String properties;

	public String testQuery;

	public int maxPoolSize;

	public int minPoolSize;

	public int maxIdleTime;

	public int acquireIncrement;

	public int acquisitionTimeout;

	public int stmtCacheSize;
}
