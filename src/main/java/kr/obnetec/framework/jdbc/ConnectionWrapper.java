package kr.obnetec.framework.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import kr.obnetec.framework.Framework;
import kr.obnetec.log.Logger;
import kr.obnetec.management.mbean.EnMBean;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanOperation;
import kr.obnetec.util.EnUtility;

/**
 * jdbc.{@link Connection}을 wrapping한 wrapper class.
 * <pre>
 * {@link Connection}을 wrapping 하여 <code>close()</code>시
 * 사용 중인 connection은 실제 {@link Connection#close()}를 수행하는 것이 아니라 반납하도록 한다.
 * </pre>
 * 
 * @see Connection
 */
public class ConnectionWrapper implements Connection {
    
    /**
     * {@link DataStorePlugin} bean
     * @see DataStorePlugin
     */
    private DataStorePlugin plugin;
    
    /**
     * 실제 {@link Connection}
     */
    private Connection connection;
    /**
     * Set by initMBean and cleared by destroyMBean. Null means this wrapper is no longer
     * registered.
     */
    protected EnMBean mBean;
    /**
     * Filled on the first call to getConnectionTitle and never reset. It keeps its value after the
     * real connection is closed.
     */
    private String connectionTitle;
    
    /**
     * 해당 {@link Connection}을 사용한 객체 id.<br>
     * <p>
     * 해당 {@link Connection}을 사용하는 스레드.
     * </p>
     */
    private String user;
    
    /**
     * 해당 {@link Connection}을 생성한 시간.<br>
     */
    private long created;

    /**
     * 해당 {@link Connection}을 종료한 시간.<br>
     */
    private long closed;
    
    /**
     * 마지막으로 해당 {@link Connection}을 사용한 시간.<br>
     */
    private long lastUsed;
    
    /**
     * 해당 Connection이 사용된 횟수.
     */
    private long usedCount;

    /**
     * Created on the first addTransactionListener and null until then. close empties the list but
     * keeps it.
     */
    private List<TransactionListener> tranListenerList;
    
    /**
     * {@link ConnectionWrapper}가 생성한 {@link Statement}객체들.
     */
    private final List<Statement> statementList = 
        Collections.synchronizedList(new ArrayList<Statement>());
    
    /**
     * {@link Connection}을 생성자로 하는 객체 생성. {@link Connection}을 wrapping.
     * 
     * @param plugin
     * @param connection
     */
    ConnectionWrapper(DataStorePlugin plugin, Connection connection) throws SQLException {
        // plugin must be assigned before initMBean, because both the MBean name and the error log
        // read it. If registration fails, the constructor throws and created is never set.
        this.plugin = plugin;
        this.connection = connection;
                                
        initMBean();

        created = System.currentTimeMillis();
    }

    /**
     * {@link EnMBean} 등록.
     */
    public void initMBean() throws SQLException {        
        try {
            // The object ID becomes the "object" key, so every wrapper gets its own MBean name
            // under the plugin's name. LinkedHashMap keeps the key order type1, name, object.
            String objId = EnUtility.getObjectID(this); 
        
            LinkedHashMap<String, String> nameKeyMap = new LinkedHashMap<String, String>();

            nameKeyMap.put("type1", "plugins");
            nameKeyMap.put("name", plugin.getName());
            nameKeyMap.put("object", objId);

            mBean = Framework.registerMBean(
                    Framework.makeMBean(
                            this,
                            null,
                            nameKeyMap,
                            new StringBuilder("[").append(objId).append("] ").append(Messages.getString("ConnectionWrapper.mbeanDesc")).toString()));
            
        } catch (Exception e) {            
            plugin.getLogger().error(Messages.getString("ConnectionWrapper.registFail"), e);
            // Any registration failure is logged and rethrown as SQLException, which makes the
            // constructor fail as well.
            throw new SQLException(e);
        }
    }
    
    protected void finalize() throws Throwable {
        try {
            // Passing false keeps garbage collection from writing close messages. Errors are
            // swallowed so super.finalize still runs.
            closeRealConnection(false);
        } catch (Throwable t) {
            // just ignored.
        }
        super.finalize();
    }
    
    /**
     * MBean제거.<br>
     */
    public void destroyMBean() {
        // Setting mBean to null makes later calls do nothing, so closeRealConnection can run more
        // than once.
        if (mBean != null) {
            Framework.deRegisterMBean(mBean);
            mBean = null;
        }
    }

    /**
     * 이 {@link ConnectionWrapper}를 {@link DataStorePlugin}에서 사용가능하도록 관리를 하기 위한 메소드.<br>
     * thread를 user로 등록. ({@link #user})
     * @param internal 엔진 내부 사용목적인지. 외부 사용목적인 경우 사용횟수를 계산한다.
     */
    void use(boolean internal) {
        // user holds the current thread's object ID. Internal use marks the wrapper as taken
        // without touching usedCount or lastUsed. For example, two external calls and one internal
        // call leave usedCount at 2.
        synchronized (this) {
            user = EnUtility.getObjectID(Thread.currentThread());
            
            if (!internal) {
            	usedCount++;
            	lastUsed = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * 이 {@link ConnectionWrapper}가 그 사용이 완료되었음을 {@link DataStorePlugin}가 인식 하도록 하기 위한 메소드.<br>
     * user에 null을 set. ({@link #user})
     */
    void unUse() {
        
        // The logger is read outside the lock, and tracing is skipped when it is null.
        Logger logger = plugin.getLogger();
        
        synchronized (this) {    
            if (logger != null && logger.isTrace())
                logger.trace(Messages.getString("DataStorePlugin.connUnused", new Object[] {EnUtility.getObjectID(this)}));

            user = null;
        }
        
        // Every release, including the one inside closeRealConnection, stamps poolVersion with the
        // current time and wakes all threads waiting on it.
        synchronized (plugin.poolVersion) {
            plugin.poolVersion.set(System.currentTimeMillis());
            
            plugin.poolVersion.notifyAll();
        }
    }
    
    /**
     * DataStorePlugin이 이 Connection을 사용하고 있는지 확인하는 flag.<br>
     * @return user가 설정되어 있으면 true, 설정되어 있지 않으면 false.
     * @see #unUse()
     */
    @MBeanAttributeMethod
    public boolean isUsed() {
        // Read under the same lock that use and unUse take, so the answer matches the latest
        // change to user.
        synchronized (this) {
            return (user != null);
        }
    }
    
    /**
     * 실제 jdbc {@link Connection}.
     * @return {@link #connection}
     */
    Connection getConnection() {
        return connection;
    }
    
    /**
     * 이 {@link ConnectionWrapper}가 생성된 시간.
     * @return {@link #created}
     */
    @MBeanAttributeMethod
    public long getCreated() {
        return created;
    }

    /**
     * 이 {@link ConnectionWrapper}가 종료된 시간.
     * @return {@link #closed}
     */
    @MBeanAttributeMethod
    public long getClosed() {
        return closed;
    }
    
    /**
     * 이 {@link ConnectionWrapper}가 마지막으로 사용된 시간.
     * @return {@link #lastUsed}
     */
    @MBeanAttributeMethod
    public long getLastUsed() {
        return lastUsed;
    }

    /**
     * {@link #connection}이 null이 아닌지 chk하고 실제 jdbc Connection 리턴.
     * @return {@link #connection}
     * @throws SQLException if {@link #connection} is null
     */
    private synchronized Connection chkConnection() throws SQLException {
        // The field is read under the lock, so a closeRealConnection on another thread is seen
        // here. Once the real connection is gone, every delegating method below throws the closed
        // message.
        Connection conn = connection;
        
        if (conn == null) {
            throw new SQLException(Messages.getString("ConnectionWrapper.closed"));
        }
        
        return conn;
    }
            
    
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return chkConnection().isWrapperFor(iface);
    }
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return chkConnection().unwrap(iface);
    }
    public void abort(Executor executor) throws SQLException {
        chkConnection().abort(executor);
    }
    @MBeanOperation
    /**
     * {@link Connection#clearWarnings()}
     */
    public void clearWarnings() throws SQLException {
        chkConnection().clearWarnings();
    }
    
    /**
     * 실제 {@link Connection#close()}를 호출.
     * @throws SQLException
     */
    @MBeanOperation
    public void closeRealConnection() throws SQLException {
    	closeRealConnection(true);
    }
    /**
     * The order is: release the wrapper, close the real connection, then always remove the MBean,
     * even when close throws. connection becomes null and closed is stamped only after a
     * successful close. If connection is already null, only the release and the MBean removal
     * happen.
     */
    synchronized void closeRealConnection(boolean logging) throws SQLException {
    	
    	try {
    		unUse();
    		
    		if (connection != null) {
                if(logging && plugin.getLogger().isInfo()) {
                    plugin.getLogger().info(Messages.getString("ConnectionWrapper.close",
                            new Object[] {EnUtility.getObjectID(connection), EnUtility.getObjectID(this)}));
                }
                
    			connection.close();
        		connection = null;
        		
        		closed = System.currentTimeMillis();
    		}
    		
    	} finally {
    		try {
    			destroyMBean();
    		} catch (Throwable t) {
    			// just ignored
    		}
    	}
    }

    
    @MBeanOperation
    /**
     * {@link #connection} 반납. 사용 중이 아니면 실제 connection을 닫는다.
     */
    public void close() throws SQLException {
        SQLException tranError = null;
        synchronized (this) {
            // An open transaction is committed when the plugin is in autocommit mode and rolled
            // back otherwise. Autocommit is then switched back on, so the next borrower starts
            // clean. getAutoCommit throws when the real connection is already gone, so close on
            // such a wrapper is closed and dropped from the pool, and then throws that error.
            try {
                if (!getAutoCommit()) {
                    if (plugin.isAutoCommit()) {
                        commit();
                    } else {
                        rollback();
                    }
                    
                    setAutoCommit(true);
                }
            } catch (SQLException e) {
                tranError = e;
            }
            
            if (connection != null && tranError == null) {
                // Cleared so the next borrower does not see this borrower's warnings.
                connection.clearWarnings();
            }
            
            if (tranListenerList != null) {
                // Listeners are dropped so they do not fire for the next borrower's transactions.
                tranListenerList.clear();
            }
            
            try {
            	
            	/**
            	 * 이 Connection을 통해 생성된 Statement도 모두 닫아준다.
            	 */
                Statement[] stmts = statementList.toArray(new Statement[0]); 
                
                for (Statement stmt : stmts) {
                    try {
                        if (!stmt.isClosed()) {
                            stmt.close();
                        }
                    } catch (Throwable t) {
                        Logger logger = plugin != null ? plugin.getLogger() : null;
                        
                        if (logger != null && logger.isWarn()) {
                            logger.warn(t);
                        }
                    }
                }
                
            } finally {
            	// Emptied even if the loop fails, so the same statements are not closed again on
            	// the next close.
            	statementList.clear();
            }
            
            /**
             * 사용 중인 connection은 접속을 종료하지 않고 다시 사용가능한 connection으로 되돌리기 위해
             * flag만 꺼둔다.
             */
            if (isUsed() && tranError == null) {
                unUse();
            } else {
            	// A wrapper that is not in use, or whose transaction could not be ended, has its
            	// real connection closed and its MBean removed. For example, a second close after
            	// the wrapper was already released ends up here.
            	closeRealConnection(true);
            }
        }
        if (tranError != null) {
            plugin.pool.remove(this);
            throw tranError;
        }
    }

    /**
     * {@link Connection#commit()} 호출.<br>
     * 실제 {@link Connection#commit()}을 호출하기 전에 commit event 발생시킴.<br>
     * {@link TransactionListener#beforeCommit(ConnectionWrapper)}.<br>
     * {@link Connection#commit()} 후 commit event 발생.<br>
     * {@link TransactionListener#afterCommit(ConnectionWrapper)}.
     */
    public void commit() throws SQLException {
    	// If a before listener throws, the real commit does not happen. After listeners run only
    	// when the commit succeeds.
    	procTransactionEvent(1);
    	chkConnection().commit();
    	procTransactionEvent(3);
    }
    
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return chkConnection().createArrayOf(typeName, elements);
    }
    public Blob createBlob() throws SQLException {
        return chkConnection().createBlob();
    }
    public Clob createClob() throws SQLException {
        return chkConnection().createClob();
    }
    public NClob createNClob() throws SQLException {
        return chkConnection().createNClob();
    }
    public SQLXML createSQLXML() throws SQLException {
        return chkConnection().createSQLXML();
    }
    public Statement createStatement() throws SQLException {
        Statement stmt = chkConnection().createStatement();
        
        // Statements are tracked so close can close them. A null from the driver is not tracked.
        // The other create and prepare methods below follow the same rule.
        if (stmt != null) {
            statementList.add(stmt);
        }
        
        return stmt;
    }
    public Statement createStatement(final int resultSetType, final int resultSetConcurrency) throws SQLException {
        Statement stmt = chkConnection().createStatement(resultSetType, resultSetConcurrency);
        
        if (stmt != null) {
            statementList.add(stmt);
        }
        
        return stmt;
    }
    public Statement createStatement(final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
        Statement stmt = chkConnection().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        
        if (stmt != null) {
            statementList.add(stmt);
        }
        
        return stmt;
    }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return chkConnection().createStruct(typeName, attributes);
    }
    public boolean getAutoCommit() throws SQLException {
        return chkConnection().getAutoCommit();
    }
    public String getCatalog() throws SQLException {
        return chkConnection().getCatalog();
    }
    public Properties getClientInfo() throws SQLException {
        return chkConnection().getClientInfo();
    }
    public String getClientInfo(String name) throws SQLException {
        return chkConnection().getClientInfo(name);
    }
    public int getHoldability() throws SQLException {
        return chkConnection().getHoldability();
    }
    public DatabaseMetaData getMetaData() throws SQLException {
        return chkConnection().getMetaData();
    }
    public int getNetworkTimeout() throws SQLException {
        return chkConnection().getNetworkTimeout();
    }
    public String getSchema() throws SQLException {
        return chkConnection().getSchema();
    }
    public int getTransactionIsolation() throws SQLException {
        return chkConnection().getTransactionIsolation();
    }
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return chkConnection().getTypeMap();
    }
    /**
     * {@linkplain Connection#getWarnings()}.
     */ 
    public SQLWarning getWarnings() throws SQLException {
        return chkConnection().getWarnings();
    }
    /**
     * {@linkplain Connection#isClosed()}. 주의, {@link #connection}이 null이면 true. 
     */
    public boolean isClosed() throws SQLException {
        // The field is checked first so a closed wrapper reports true instead of throwing from
        // chkConnection.
        if (connection == null || chkConnection().isClosed())
            return true;
        return false;
    }
    /**
     * {@linkplain Connection#isReadOnly()}
     */
    public boolean isReadOnly() throws SQLException {
        return chkConnection().isReadOnly();
    }
    /**
     * {@linkplain Connection#isValid(int)}
     */
    public boolean isValid(int timeout) throws SQLException {
        return chkConnection().isValid(timeout);
    }
    /**
     * {@linkplain Connection#nativeSQL(String)}
     */
    public String nativeSQL(String sql) throws SQLException {
        return chkConnection().nativeSQL(sql);
    }
    /**
     * {@linkplain Connection#prepareCall(String)}
     */
    public CallableStatement prepareCall(String sql) throws SQLException {
        CallableStatement stmt = chkConnection().prepareCall(sql);
        
        if (stmt != null) {
            statementList.add(stmt);
        }
        
        return stmt;
    }
    /**
     * {@linkplain Connection#prepareCall(String, int, int)}
     */
    public CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency) throws SQLException {
        CallableStatement stmt = chkConnection().prepareCall(sql, resultSetType, resultSetConcurrency);
        
        if (stmt != null) {
            statementList.add(stmt);
        }
        
        return stmt;
    }
    /**
     * {@linkplain Connection#prepareCall(String, int, int, int)}
     */
    public CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
        CallableStatement stmt = chkConnection().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        
        if (stmt != null) {
            statementList.add(stmt);
        }
        
        return stmt;
    }
    /**
     * {@linkplain Connection#prepareStatement(String)}
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        PreparedStatement stmt = chkConnection().prepareStatement(sql);
        
        if (stmt != null) {
            statementList.add(stmt);
        }
        
        return stmt;
    }
    /**
     * {@linkplain Connection#prepareStatement(String, int)}
     */
    public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys) throws SQLException {
        PreparedStatement stmt = chkConnection().prepareStatement(sql, autoGeneratedKeys);
        
        if (stmt != null) {
            statementList.add(stmt);
        }
        
        return stmt;
    }
    /**
     * {@linkplain Connection#prepareStatement(String, int[])}
     */
    public PreparedStatement prepareStatement(final String sql, final int[] columnIndexes) throws SQLException {
        PreparedStatement stmt = chkConnection().prepareStatement(sql, columnIndexes);
        
        if (stmt != null) {
            statementList.add(stmt);
        }
        
        return stmt;
    }
    /**
     * {@linkplain Connection#prepareStatement(String, String[])}
     */
    public PreparedStatement prepareStatement(final String sql, final String[] columnNames) throws SQLException {
        PreparedStatement stmt = chkConnection().prepareStatement(sql, columnNames);
        
        if (stmt != null) {
            statementList.add(stmt);
        }
        
        return stmt;
    }
    /**
     * {@linkplain Connection#prepareStatement(String, int, int)}
     */
    public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency) throws SQLException {
        PreparedStatement stmt = chkConnection().prepareStatement(sql, resultSetType, resultSetConcurrency);
        
        if (stmt != null) {
            statementList.add(stmt);
        }
        
        return stmt;
    }
    /**
     * {@linkplain Connection#prepareStatement(String, int, int, int)}
     */
    public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
        PreparedStatement stmt = chkConnection().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        
        if (stmt != null) {
            statementList.add(stmt);
        }
        
        return stmt;
    }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        chkConnection().releaseSavepoint(savepoint);
    }
    /**
     * {@link Connection#rollback()} 호출.<br>
     * 실제 {@link Connection#rollback()}을 호출하기 전에 rollback event 발생시킴.<br> 
     * {@link TransactionListener#beforeRollback(ConnectionWrapper)}.<br>
     * {@link Connection#rollback()} 후 rollback event 발생.<br>
     * {@link TransactionListener#afterRollback(ConnectionWrapper)}.
     */
    public void rollback() throws SQLException {
    	// Same order as commit: a throwing before listener stops the rollback, and after listeners
    	// run only when the rollback succeeds.
    	procTransactionEvent(2);
    	chkConnection().rollback();
    	procTransactionEvent(4);
    }
    /**
     * {@link Connection#rollback(Savepoint)} 호출.<br>
     * 실제 {@link Connection#rollback(Savepoint)}을 호출하기 전에 rollback event 발생시킴.<br> 
     * {@link TransactionListener#beforeRollback(ConnectionWrapper)}.<br>
     * {@link Connection#rollback(Savepoint)} 후 rollback event 발생.<br>
     * {@link TransactionListener#afterRollback(ConnectionWrapper)}.
     */
    public void rollback(Savepoint savepoint) throws SQLException {
    	procTransactionEvent(2);
    	chkConnection().rollback(savepoint);
    	procTransactionEvent(4);
    }
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        chkConnection().setAutoCommit(autoCommit);
    }
    public void setCatalog(String catalog) throws SQLException {
        chkConnection().setCatalog(catalog);
    }
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // This method may throw only SQLClientInfoException, so a missing connection is skipped
        // silently instead of going through chkConnection.
        if (connection != null)
            connection.setClientInfo(properties);
    }
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        if (connection != null)
            connection.setClientInfo(name, value);
    }
    public void setHoldability(int holdability) throws SQLException {
        chkConnection().setHoldability(holdability);
    }
    /**
     * {@linkplain Connection#setNetworkTimeout(Executor, int)}.
     */
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        chkConnection().setNetworkTimeout(executor, milliseconds);
    }
    /**
     * {@linkplain Connection#setReadOnly(boolean)}.
     */
    public void setReadOnly(boolean readOnly) throws SQLException {
        chkConnection().setReadOnly(readOnly);
    }
    /**
     * {@linkplain Connection#setSavepoint()}.
     */
    public Savepoint setSavepoint() throws SQLException {
        return chkConnection().setSavepoint();
    }
    /**
     * {@linkplain Connection#setSavepoint(String)}.
     */
    public Savepoint setSavepoint(String name) throws SQLException {
        return chkConnection().setSavepoint(name);
    }
    /**
     * {@linkplain Connection#setSchema(String)}.
     */
    public void setSchema(String schema) throws SQLException {
        chkConnection().setSchema(schema);
    }
    /**
     * {@linkplain Connection#setTransactionIsolation(int)}.
     */
    public void setTransactionIsolation(int level) throws SQLException {
        chkConnection().setTransactionIsolation(level);
    }
    /**
     * {@linkplain Connection#setTypeMap(java.util.Map)}.
     */
    public void setTypeMap(Map<String, Class<?>> typeMap) throws SQLException {
        chkConnection().setTypeMap(typeMap);
    }
    
    /**
     * 이 {@link ConnectionWrapper}가 사용된 횟수.
     * @return {@link #usedCount}
     */
    @MBeanAttributeMethod
    public long getUsedCount() {
        // Counts only external uses. Internal use does not change it.
        return usedCount;
    }
    
    public String toString() {
        // For example, this prints as wrapperId(connectionId), or as wrapperId(-) once the real
        // connection is closed.
        return new StringBuilder(String.valueOf(EnUtility.getObjectID(this))).append("(")
            .append(connection != null ? EnUtility.getObjectID(connection) : "-")
            .append(")").toString();
    }
    
    /**
     * DB connection title.
     * DB 제품 버전({@link DatabaseMetaData#getDatabaseProductVersion()})을 사용하며,
     * 조회에 실패하면 "Unknown".
     */
    @MBeanAttributeMethod
    public String getConnectionTitle() {
        // The "Unknown" fallback is cached too, so a failing lookup is not retried. The value
        // stays null if the real connection is already gone.
        if (connectionTitle == null && connection != null) {
            try {
                connectionTitle = connection.getMetaData().getDatabaseProductVersion();
            } catch (Exception e) {
                connectionTitle = "Unknown";
            }
        }
        
        return connectionTitle;
    }
    /**
     * 등록된 {@link EnMBean}.
     */
    public EnMBean getMBean() {
        return mBean;
    }
    /**
     * 현재 사용중인 스레드의 객체 id.
     */
    public String getUser() {
        return user;
    }
    
    
    /**
     * 등록된 리스너들에 대해 트랜잭션 종류에 맞는 메소드를 호출한다.
     * 1: commit 전, 2: rollback 전, 3: commit 후, 4: rollback 후.
     *   
     * @param tranKind 트랜잭션 이벤트 종류
     * @throws SQLException
     * @see TransactionListener
     */
    private void procTransactionEvent(int tranKind) throws SQLException {
        if (tranListenerList == null) {
            return;
        }
        
        // The array is a snapshot, so listeners added or removed during a callback do not affect
        // this pass. An exception from one listener skips the rest and reaches the caller.
        TransactionListener[] listeners = tranListenerList.toArray(new TransactionListener[tranListenerList.size()]);
        
        for (TransactionListener listener : listeners) {
        	// A tranKind outside 1 to 4 calls nothing.
        	switch(tranKind) {
        		case 1:
        			listener.beforeCommit(this);
        			break;
        		case 2:
        			listener.beforeRollback(this);
        			break;
        		case 3:
        			listener.afterCommit(this);
        			break;
        		case 4:
        			listener.afterRollback(this);
        			break;
        	}
        }
    }
    
    public void addTransactionListener(TransactionListener listener) {
    	// Null is ignored. The same listener may be added twice and is then called twice per
    	// event.
    	if(listener == null) return;
    	
    	if(tranListenerList == null) {
    		tranListenerList = Collections.synchronizedList(new ArrayList<TransactionListener>());
    	}
    	
    	tranListenerList.add(listener);
    }
    
    public void removeTransactionListener(TransactionListener listener) {
    	if(listener == null || tranListenerList == null) return;
    	
    	// Removes a single occurrence, so a listener added twice stays registered once.
    	tranListenerList.remove(listener);
    }
}
