/*
 * Builds a JDBC connection from a JdbcConfig by loading the configured driver class, instantiating
 * it and calling Driver.connect directly, without going through DriverManager. The driver class
 * comes from a class loader built over the configured driver path, or from this class's own loader
 * when there is no path. Class loaders are cached per driver path in a static map, which only the
 * synchronized createConnection reads or writes. The user name and password are passed as the
 * standard "user" and "password" properties. Every failure reaches the caller as an SQLException
 * carrying a localized message.
 */
package kr.obnetec.framework.jdbc;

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

import kr.obnetec.cipher.EnCipher;
import kr.obnetec.framework.Framework;
import kr.obnetec.util.EnUtility;

/**
 * DB에 접속하기 위한 connection 객체를 생성한다.
 * 
 */
public class ConnectionFactory {
    
    /**
     * Keyed by the driver path string exactly as configured, so each distinct path gets one
     * URLClassLoader that is reused by later connections.
     */
    private static final Map<String, ClassLoader> CLASSLOADER_POOL = new HashMap<String, ClassLoader>();

    /**
     * Returns null for a blank path; createConnection then falls back to the loader that loaded
     * this class.
     */
    public static ClassLoader createClassLoader(String jdbcDriverPath) throws MalformedURLException {
        if (EnUtility.isBlank(jdbcDriverPath)) {
            return null;
        }
        
        jdbcDriverPath = EnUtility.getRealString(jdbcDriverPath);
        
        File file = new File(jdbcDriverPath);
        
        // The path is tried as a file first and then as a file resolved through
        // Framework.getRealPath; if neither exists, it is parsed as a URL, which throws
        // MalformedURLException for a plain missing path.
        if (!file.exists()) {
            file = new File(Framework.getRealPath(jdbcDriverPath));
        }
        
        URL url = null;
        
        if (file.exists()) {
            url = file.toURI().toURL();
        } else {
            url = new URL(jdbcDriverPath);
        }
                            
        return new URLClassLoader(new URL[] {url});

    }
    
    /**
     * DB에 접속하기 위한 connection 객체를 생성한다.
     */
    public static synchronized Connection createConnection(JdbcConfig config) throws SQLException {
        
        try {
            ClassLoader classLoader = null;
            
            // A path for which createClassLoader returns null is not cached, so it is resolved
            // again on every call.
            if (config.getDriverPath() != null) {
                classLoader = CLASSLOADER_POOL.get(config.getDriverPath());
                
                if (classLoader == null) {
                    try {
                        classLoader = createClassLoader(config.getDriverPath());
                        
                        if (classLoader != null) {
                            CLASSLOADER_POOL.put(config.getDriverPath(), classLoader);
                        }
                    } catch (MalformedURLException e) {
                        throw new SQLException(Messages.getString("ConnectionFactory.invalidPath",
                                new Object[] {config.getDriverPath()}));
                    }
                    
                }
            }
            
            if (classLoader == null) {
                classLoader = ConnectionFactory.class.getClassLoader();
            }
                                
            String className = config.getDriverClass();
            
            // ClassLoader.loadClass throws ClassNotFoundException instead of returning null; the
            // catch below turns it into the cannotLoadClass message.
            Class<?> driverClass = classLoader.loadClass(className); 
            
            if (driverClass == null) {
                throw new ClassNotFoundException(className);
            }
            
            // Needs an accessible no-argument constructor; any reflection failure falls into the
            // generic catch and becomes cannotMakeInstance.
            Driver driverInstance = (Driver)driverClass.newInstance();
                        
            Properties info = new Properties();
            
            String userId = config.getUser();
            String passwd = config.getPassword();
            
            if (userId != null) {
                info.put("user", userId);
            }
            
            // If decryption throws, passwd keeps the configured value, and that value is sent to
            // the driver unchanged.
            try {
                passwd = EnCipher.decryptPasswd(passwd); 
            } catch (Exception ignored) {
                // just ignored
            }
            
            if (passwd != null) {
                info.put("password", passwd);
            }
        
            // connecting.
            Connection connection = driverInstance.connect(config.getUrl(), info);
            
            // Driver.connect returns null when the driver does not accept the URL, so that case is
            // reported as cannotConnect rather than returned.
            if (connection == null) {
                throw new SQLException(Messages.getString("ConnectionFactory.cannotConnect",
                        new Object[] {config.getUrl()}));
            }
            
            return connection;
            
        } catch (SQLException e) {
            throw e;
        } catch (ClassNotFoundException e) {
            throw new SQLException(Messages.getString("ConnectionFactory.cannotLoadClass",
                    new Object[] {config.getDriverClass()}));
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(Messages.getString("ConnectionFactory.cannotMakeInstance",
                    new Object[] {config.getDriverClass(), e}));
        }
    }
}
