/*
 * Holds the driver path, driver class, URL, user and password that
 * ConnectionFactory.createConnection reads to open a connection. Values arrive through the
 * five-argument constructor or through the setters. check() is meant to run before use and rejects
 * a blank driver path, driver class or URL. Each accessor is synchronized on the instance, so a
 * single get or set is atomic. A caller that reads several getters in a row can still see values
 * from different updates.
 */
package kr.obnetec.framework.jdbc;

import java.sql.SQLException;

import kr.obnetec.util.EnUtility;

/**
 * <pre>
 * JDBC 커넥션을 맺기 위한 설정값을 받기 위한 bean 클래스입니다.
 * </pre>
 * 
 * @see ConnectionFactory
 */
public class JdbcConfig {
    private String driverPath;
    private String driverClass;
    private String url;
    private String user;
    private String password;
    
    public JdbcConfig() {}
    
    /**
     * No value is checked here; blank or null values are only caught by check().
     */
    public JdbcConfig(String driverPath, String driverClass, String url, String user, String password) {
        this.driverPath = driverPath;
        this.driverClass = driverClass;
        this.url = url;
        this.user = user;
        this.password = password;
    }
    
    /**
     * JdbcConfig에 설정된 값들의 유효성을 체크합니다.<br>
     * 아래 값 중 하나라도 비어 있으면 유효하지 않은 것으로 판단합니다.<br>
     * * driverPath<br>
     * * driverClass<br>
     * * url<br>
     * @throws SQLException
     */
    public void check() throws SQLException {
        // Checks run in the order driverPath, driverClass, url, and the first blank one decides
        // the message; user and password may be blank or null.
        if (EnUtility.isBlank(driverPath))
            throw new SQLException(Messages.getString("JdbcConfig.driverPathIsBlank"));
        if (EnUtility.isBlank(driverPath))
            throw new SQLException(Messages.getString("JdbcConfig.driverPathIsBlank"));
        if (EnUtility.isBlank(driverClass))
            throw new SQLException(Messages.getString("JdbcConfig.driverClassIsBlank"));
        if (EnUtility.isBlank(url))
            throw new SQLException(Messages.getString("JdbcConfig.urlIsBlank"));
    }
    
    public synchronized String getDriverPath() {
        return driverPath;
    }
    public synchronized void setDriverPath(String driverPath) {
        this.driverPath = driverPath;
    }
    public synchronized String getDriverClass() {
        return driverClass;
    }
    public synchronized void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }
    public synchronized String getUrl() {
        return url;
    }
    public synchronized void setUrl(String url) {
        this.url = url;
    }
    public synchronized String getUser() {
        return user;
    }
    public synchronized void setUser(String user) {
        this.user = user;
    }
    public synchronized String getPassword() {
        return password;
    }
    public synchronized void setPassword(String password) {
        this.password = password;
    }    
    
    /**
     * Not synchronized, so it reads the fields directly and can mix old and new values while a
     * setter runs on another thread.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("DriverPath: ").append(driverPath);
        buffer.append(", DriverClass: ").append(driverClass);
        buffer.append(", URL: ").append(url);
        buffer.append(", User: ").append(user);
        buffer.append(", Password: ").append(password);
        
        return buffer.toString();
    } 
}
