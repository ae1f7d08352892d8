/*
 * Manages a list of Resource components, brings up a Bitronix transaction manager and exposes
 * management operations for them. init() writes the transaction-log paths and optional server id
 * into the Bitronix configuration before obtaining the manager, then binds the manager in JNDI
 * under java:comp/UserTransaction. setResoures reconciles the live components with a
 * caller-supplied list. Other operations probe JNDI-bound data sources and keys, store library
 * jars under the home directory, and list the classes inside a jar. A static pool of class loaders
 * keyed by jar path is shared by newInstance and cleared per file by uploadLibJar.
 */
package kr.obnetec.framework.resource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Key;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import kr.obnetec.acl.Client;
import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.Configuration;
import bitronix.tm.TransactionManagerServices;
import kr.obnetec.framework.BaseConfig;
import kr.obnetec.framework.Container;
import kr.obnetec.framework.Framework;
import kr.obnetec.framework.resource.dto.ResourceElement;
import kr.obnetec.log.Logger;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanOperation;
import kr.obnetec.naming.MemoryBasedInitialContextFactory;
import kr.obnetec.util.EnUtility;

public class ResourceManager extends Container {
	
	public static final String MBEAN_TYPE_NAME = "resources";
	
	public static final String USER_TRAN_JNDI_NAME = "java:comp/UserTransaction";
	
	private String tranLogRoot;
	private String serverId;
	
	private BitronixTransactionManager transactionManager;
	
	static {
		// Runs once at class load, so every InitialContext created here uses the in-memory factory
		// unless a system property already names another one.
		String factory = System.getProperty("java.naming.factory.initial");
		if (factory == null)	System.setProperty("java.naming.factory.initial", MemoryBasedInitialContextFactory.class.getName());
	}
	
	
	public ResourceManager(BaseConfig config) {
		super(MBEAN_TYPE_NAME, config);
	}
	
	public void init() throws Exception {
		Logger logger = Logger.addLogger(MBEAN_TYPE_NAME, Messages.getString("ResourceManager.loggerDesc"));
		init(logger, true);
		
		// Any failure from here on is logged and swallowed, so init() still returns normally;
		// transactionManager then stays null if the manager was never obtained.
		try {
			Configuration conf = TransactionManagerServices.getConfiguration();
			File tranLogRootDir;
			// A blank root falls back to the home directory's tx folder, and a non-blank module
			// name adds one more level, e.g. home /opt/app with module m1 gives
			// /opt/app/tx/m1/TranLog1.tlog.
			if (EnUtility.isBlank(tranLogRoot))
				tranLogRootDir = new File(Framework.getHomeFile(), "/tx");
			else
				tranLogRootDir = new File(tranLogRoot);
			String moduleName = Framework.branding.getModuleName();
			if (!EnUtility.isBlank(moduleName))	tranLogRootDir = new File(tranLogRootDir, moduleName);
			conf.setLogPart1Filename(new File(tranLogRootDir, "/TranLog1.tlog").getAbsolutePath());
			conf.setLogPart2Filename(new File(tranLogRootDir, "/TranLog2.tlog").getAbsolutePath());
			if (!EnUtility.isBlank(serverId))	conf.setServerId(serverId);
			transactionManager = TransactionManagerServices.getTransactionManager();
			logger.info(Messages.getString("ResourceManager.initTransactionManager", new Object[]{ EnUtility.getObjectID(transactionManager), tranLogRootDir.getAbsolutePath() }));
			
			InitialContext initialContext = new InitialContext();
			try {
				initialContext.createSubcontext(USER_TRAN_JNDI_NAME);
				// rebind replaces whatever is already bound under the name, so a repeated init
				// leaves the newest manager bound.
				initialContext.rebind(USER_TRAN_JNDI_NAME, transactionManager);
			} finally {
				try {
					initialContext.close();
				} catch (Exception e) {
					logger.warn(e);
				}
			}
			
			printJndiTree();
		} catch (Throwable e) {
			logger.error(Logger.makeErrorMessage(Messages.getString("ResourceManager.initFailTransactionManager"), e), e);
		}
	}
	
	@Override
	public void destroy() {
		// Null when init() was never called or the manager could not be obtained, in which case
		// only the container is torn down.
		if (transactionManager != null) {
			try {
				transactionManager.shutdown();
			} catch (Exception e) {
				logger.error(Logger.makeErrorMessage(Messages.getString("ResourceManager.shutdownFailTransactionManager"), e), e);
			}
		}
		
		super.destroy();
	}
	
	public void printJndiTree() {
		String factory = System.getProperty("java.naming.factory.initial");
		// The tree shown is always the in-memory context's, even when another factory is
		// configured and the debug check is what let this through.
		if (factory == null || MemoryBasedInitialContextFactory.class.getName().equals(factory) || logger.isDebug()) {
			logger.debug(new StringBuilder(String.valueOf(Messages.getString("ResourceManager.jndiTree"))).append("\n").append(MemoryBasedInitialContextFactory.CONTEXT.getTree().getRoot()).toString());
		}
	}
	
	
	@MBeanAttributeMethod
	public String getTranLogRoot() {
		return tranLogRoot;
	}

	@MBeanAttributeMethod
	public void setTranLogRoot(String tranLogRoot) {
		this.tranLogRoot = tranLogRoot;
	}

	@MBeanAttributeMethod
	public String getServerId() {
		return serverId;
	}

	@MBeanAttributeMethod
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	
	
	
	@MBeanOperation
	public ResourceElement[] getResoures() {
		ArrayList<ResourceElement> list = new ArrayList<ResourceElement>();
		int cc = getComponentCount();
		for (int i = 0; i < cc; i++) {
			// Every child is cast to Resource, so any other component type would fail with
			// ClassCastException; entries come back in component order.
			Resource res = (Resource) getComponent(i);
			list.add(res.getDao());
		}
		return list.toArray(new ResourceElement[list.size()]);
	}
	
	@MBeanOperation
	public void setResoures(ResourceElement[] resources) throws Exception {
		ArrayList<String> eleNamesList = new ArrayList<String>();
		LinkedHashMap<String, ResourceElement> infosMap = new LinkedHashMap<String, ResourceElement>();
		if (resources != null) {
			for (int i = 0; i < resources.length; i++) {
				ResourceElement info = resources[i];
				// Keyed by oldName when present so a renamed entry still matches its existing
				// child; with duplicate keys the later element wins, while eleNamesList keeps both
				// names.
				infosMap.put(info.oldName != null ? info.oldName : info.name, info);
				eleNamesList.add(info.name);
			}
		}
		
		synchronized (componentList) {
			// Loops over a copy, so changes that remove() or other calls make to componentList do
			// not disturb iteration.
			Resource[] children = componentList.toArray(new Resource[componentList.size()]);
			
			for (int i = 0; i < children.length; i++) {
				Resource child = children[i];
				String name = child.getName();
				String className = child.getClass().getName();
				ResourceElement element = infosMap.get(name);
				// A child survives only if an element matches its name and has the same class;
				// otherwise it is removed, and a class change leaves the key in infosMap so a
				// fresh component is built below.
				if (element != null && className.equals(element.className)) {
					infosMap.remove(name);
					child.setName(element.name); 
					child.setDao(element);
					// Re-initialises only when the new settings changed the resource.
					if (child.isDirty()) {
						child.initResource();
					}
				} else {
					child.remove();
				}
			}
			
			String[] names = infosMap.keySet().toArray(new String[infosMap.size()]);
			for (int i = 0; i < names.length; i++) {
				String name = names[i];
				ResourceElement element = infosMap.get(name);
				// Entries still in the map had no matching child, so each becomes a new component
				// created under its map key.
				Resource resource = (Resource) makeComponent(name, element.className);
				resource.setDao(element);
				try {
					// A failure for one resource is logged and the loop goes on with the rest.
					addComponent(resource);
					resource.init(logger);
				} catch (Exception e) {
					logger.error(Logger.makeErrorMessage(Messages.getString("ResourceManager.addComponentFail"), e), e);
				}
			}
			
			// restore the order given by the caller
			Map<String, Resource> tempMap = new HashMap<String, Resource>();
			children = componentList.toArray(new Resource[componentList.size()]);
			// Components are re-added in the caller's name order; any whose name is not in
			// eleNamesList drops out of the list, so a null or empty argument leaves it empty.
			for (int i = 0; i < children.length; i++) tempMap.put(children[i].getName(), children[i]);
			componentList.clear();
			for (int i = 0; i < eleNamesList.size(); i++) {
				String name = eleNamesList.get(i);
				Resource resource = tempMap.get(name);
				if (resource != null)	componentList.add(resource);
			}
		}
		
		if (logger.isInfo()) {
			// Uses the caller data held for the current thread.
			Client clientInfo = Client.getThreadLocalData();
			String client = clientInfo.clientAddress;
			String user = clientInfo.getId();
			logger.info(Messages.getString("ResourceManager.changedSetting", new Object[] { client, user }));
			if (logger.isDebug())
				printJndiTree();
		}
	}
	
	
	@MBeanOperation
	public String testDatasource(String jndiName) {
		try {
			InitialContext context = new InitialContext();
			DataSource ds;
			try {
				// The context is closed right after the lookup; the returned data source is used
				// afterwards.
				ds = (DataSource) context.lookup(jndiName);
			} finally {
				context.close();
			}
			Connection connection = ds.getConnection();
			try {
				DatabaseMetaData metaData = connection.getMetaData();
				StringBuffer message = new StringBuffer();
				message.append(metaData.getDatabaseProductVersion());
				// Success yields "[OK]" plus the product version on the next line; the connection
				// is closed in both outcomes.
				return new StringBuilder("[OK]\n").append(message.toString()).toString();
			} finally {
				connection.close();
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			e.printStackTrace(pw);
			// Failures, including a bound object that is not a DataSource, are returned as
			// "[Error]" and the stack trace rather than thrown.
			return new StringBuilder("[Error]\n").append(sw.toString()).toString();
		}
	}

	@MBeanOperation
	public String testKeyResource(String jndiName) {
		try {
			InitialContext context = new InitialContext();
			
			Key key;
			try {
				key = (Key) context.lookup(jndiName);
			} finally {
				context.close();
			}
			// A non-Key binding fails the cast and is reported through the error text below.
			return key.toString();
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			e.printStackTrace(pw);
			return new StringBuilder("[Error]\n").append(sw.toString()).toString();
		}
	}
	
	
	/**
	 * Caches one loader per exact path string, with the Resource class's loader as parent, until
	 * uploadLibJar removes that key.
	 */
	private synchronized static ClassLoader makeClassLoader(String path) throws Exception {
		ClassLoader classLoader = CLASSLOADER_POOL.get(path);
		if (classLoader == null) {
			URL[] urls = new URL[] { new File(path).toURI().toURL() };
			synchronized (CLASSLOADER_POOL) {
				CLASSLOADER_POOL.put(path, classLoader = new URLClassLoader(urls, Resource.class.getClassLoader()));
			}
		}
		return classLoader;
	}
	
	private static Class<?> loadClass(String className, String jarPath) throws Exception {
		ClassLoader classLoader = makeClassLoader(jarPath);
		return classLoader.loadClass(className);
	}
	
	public static Object newInstance(String className, String jarPath) throws Exception {
		Class<?> c = loadClass(className, jarPath);
		if (c != null)
			return c.newInstance();
		return null;
	}
	
	
	@MBeanOperation
	public String uploadLibJar(String name, byte[] data) throws Exception {
		return uploadLibJar(name, data, "userLib");
	}
	public String uploadLibJar(String name, byte[] data, String dir) throws Exception {
		// Each null return means nothing was written: blank name, missing home, or a target
		// directory that cannot be created or is not a directory.
		if (EnUtility.isBlank(name))	return null;
		File home = Framework.getHomeFile();
		if (!home.exists())	return null;
		File exportLibRoot = new File(home, dir);
		if (!exportLibRoot.exists()) {
			if (!exportLibRoot.mkdirs())	return null;
		}
		if (!exportLibRoot.isDirectory())	return null;
		File file = new File(exportLibRoot, name);
		String rootPath = exportLibRoot.getCanonicalPath();
		// The trailing separator keeps a sibling such as userLib2 from passing the prefix test for
		// userLib; a name like ../x.jar resolves outside the directory and is refused.
		if (!rootPath.endsWith(File.separator))	rootPath += File.separator;
		if (!file.getCanonicalPath().startsWith(rootPath))	return null;
		// null data means the library is to be deleted
		if (data == null) {
			// If deletion fails now, it is scheduled for JVM exit.
			if (!file.delete())	file.deleteOnExit();
			return null;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(data);
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {
				}
		}
		if (logger != null && logger.isOn())	logger.info(Messages.getString("ResourceManager.libFileUploaded", new Object[] { file.getAbsolutePath(), data.length }));
		String path = file.getAbsolutePath();
		// drop the cached loader so the new jar is picked up
		synchronized (CLASSLOADER_POOL) {
			// Only a pool entry keyed by exactly this absolute path is dropped; the next load
			// through that key builds a new loader.
			CLASSLOADER_POOL.remove(path);
		}
		return path;
	}
	
	
	@MBeanOperation
	public String[] getLibraryClassNames(String driverPath, String className) throws Exception {
		// The base type is resolved with Class.forName, so it must be visible to this class's
		// loader.
		return getClassNames(driverPath, Class.forName(className));
	}
	
	
	public String[] getClassNames(String path, Class<?> clazz) throws Exception {
		if (path == null)	return null;
		File pathFile = new File(path);
		// Returns null for a missing path or a directory; an unreadable zip throws.
		if (!pathFile.exists() || !pathFile.isFile())	return null;
		LinkedHashSet<String> classNameSet = new LinkedHashSet<String>();
		
		ZipFile zipFile = null;
		URLClassLoader classLoader = null;
		try {
			zipFile = new ZipFile(pathFile);
			classLoader = new URLClassLoader(new URL[] { pathFile.toURI().toURL() });
			for (Enumeration<?> enumeration = zipFile.entries(); enumeration.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) enumeration.nextElement();
				String className = entry.getName();
				if (entry.isDirectory() || !className.toLowerCase().endsWith(".class"))
					continue;
				// Cuts at the first dot, so a/B.class becomes a.B and a/B$C.class becomes a.B$C.
				className = className.substring(0, className.indexOf('.'));
				className = className.replace('/', '.');
				try {
					Class<?> c = classLoader.loadClass(className);
					// Keeps public concrete or abstract subtypes, clazz itself included; classes
					// that fail to load or link are skipped silently.
					if (clazz.isAssignableFrom(c) && !c.isInterface() && Modifier.isPublic(c.getModifiers()))
						classNameSet.add(className);
				} catch (Throwable e) {
				}
			}
		} finally {
			if (classLoader != null)
				EnUtility.closeClassLoader(classLoader);
			if (zipFile != null)
				try {
					zipFile.close();
				} catch (Exception e) {
				}
		}
		
		// The set keeps zip entry order and drops duplicate names.
		return classNameSet.toArray(new String[0]);
	}
	
	
	/**
	 * Shared by all instances; makeClassLoader and uploadLibJar both also lock on the map while
	 * changing it.
	 */
	private final static Map<String, ClassLoader> CLASSLOADER_POOL = Collections.synchronizedMap(new HashMap<String, ClassLoader>());
	
}
