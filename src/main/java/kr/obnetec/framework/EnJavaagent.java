package kr.obnetec.framework;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

import kr.obnetec.framework.event.EventProcessorManager;
import kr.obnetec.framework.plugin.PluginManager;
import kr.obnetec.framework.resource.ResourceManager;
import kr.obnetec.log.Logger;
import kr.obnetec.log.LoggerMBeanObject;
import kr.obnetec.management.mbean.EnMBean;
import kr.obnetec.management.mbean.EnMBeanFactory;
import kr.obnetec.management.remote.JMXConnectServer;
import kr.obnetec.util.EnUtility;

/**
 * The program's start: reads the config file, starts the logger and the MBeans (Framework, Logger,
 * Config and, when it runs, JMXConnectServer, all of type Instance), then the
 * remote management server when a port is given, the resources, the event processor and the
 * plug-ins. A shutdown hook stops them. Arguments: the config file, then the management port, user
 * id and password.
 */
public class EnJavaagent {
	static BaseConfig config;

	static int port;

	static String userId;

	static String password;

	static JMXConnectServer server;

	static EnMBean serverMBean;

	/**
	 * Entry for -javaagent:jar=config,port,userId,password; returns once the runtime is started.
	 */
	public static void premain(String args, Instrumentation inst) throws Exception {
		start(EnUtility.isBlank(args) ? new String[0] : EnUtility.splitString(args, ','));
	}

	/**
	 * Starts the runtime and stays up until the JVM is stopped.
	 */
	public static void main(String[] args) throws Exception {
		start(args);
		Thread.currentThread().join();
	}

	static synchronized void start(String[] args) throws Exception {
		if (args == null || args.length < 1 || EnUtility.isBlank(args[0])) {
			throw new IllegalArgumentException(Messages.getString("EnJavaagent.usage"));
		}
		// A local file is read as a file: URL so the config stays writable; anything else is a
		// URL or a class path resource.
		String url = args[0].trim();
		File file = new File(url);
		if (file.isFile()) {
			url = "file://" + file.getAbsolutePath();
		}
		if (args.length > 1) port = Integer.parseInt(args[1].trim());
		if (args.length > 2) userId = args[2].trim();
		if (args.length > 3) password = args[3].trim();

		// the logging section sets the Logger statics, so the logger starts after the read
		config = new BaseConfig(url);
		if (!config.readConfig()) {
			throw new FileNotFoundException(args[0]);
		}
		Logger.init();
		Framework.logger = Logger.addLogger("framework", "Framework");
		Framework.mbeanLogger = Logger.addLogger("mbean", "MBean");
		config.setLogger(Framework.logger);
		Framework.logger.info(Messages.getString("Config.configFileRead", new Object[] { "-", "-" }));
		for (Exception e : config.getInitExceptionList()) {
			Framework.logger.error(e.getMessage(), e);
		}

		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		Framework.mbeanFactory = new EnMBeanFactory(mbeanServer, null);
		Framework.mBean = Framework.registerMBean(Framework.makeMBean(Framework.class, "Framework", "Framework"));
		final LoggerMBeanObject loggerObject = new LoggerMBeanObject();
		loggerObject.setmBean(Framework.registerMBean(Framework.makeMBean(loggerObject, "Logger", "Logger")));
		final EnMBean configMBean = Framework.registerMBean(Framework.makeMBean(config, "Config", "Config"));
		if (port > 0) {
			server = new JMXConnectServer(mbeanServer) {
				public void printLog(String message, Throwable t) {
					Framework.mbeanLogger.info(message, t);
				}
			};
			server.setPort(port);
			server.setUserId(userId);
			server.setPassword(password);
			server.start();
			serverMBean = Framework.registerMBean(Framework.makeMBean(server, "JMXConnectServer", "JMXConnectServer"));
		}

		final ResourceManager resourceManager = config.getResourceManager();
		final EventProcessorManager eventProcessorManager = config.getEventProcessorManager();
		final PluginManager pluginManager = config.getPluginManager();
		if (resourceManager != null) resourceManager.init();
		if (eventProcessorManager != null) eventProcessorManager.init();
		if (pluginManager != null) {
			pluginManager.init();
			pluginManager.start();
		}

		Runtime.getRuntime().addShutdownHook(new Thread("EnJavaagentShutdown") {
			public void run() {
				if (server != null) server.stop();
				if (pluginManager != null) {
					pluginManager.stop();
					pluginManager.destroy();
				}
				if (eventProcessorManager != null) eventProcessorManager.destroy();
				if (resourceManager != null) resourceManager.destroy();
				Framework.deRegisterMBean(serverMBean);
				Framework.deRegisterMBean(configMBean);
				Framework.deRegisterMBean(loggerObject.getmBean());
				Framework.logger.info(Messages.getString("EnJavaagent.stopped"));
				Logger.flush();
			}
		});
		Framework.logger.info(Messages.getString("EnJavaagent.started", config.getConfigFileUrl()));
	}
}
