/*
 * Starts a separate runtime process once for the class through ProbePlugin, with a JMX connector
 * on a free port and the user test/secret, then checks the dzl connector against it. The checks
 * cover reads, writes, operations and notifications, errors for missing names, login refusal, and
 * a raw frame sent before login. startRuntime must run first, since it sets the shared url every
 * remote test uses. Two tests need no connection: one converts a bean to CompositeData, the other
 * copies a session's names onto an ACL client. The agent test builds its own in-process server and
 * agent MBeanServer and stops them itself.
 */
package kr.obnetec.management.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.timer.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.obnetec.framework.Framework;
import kr.obnetec.framework.ProbePlugin;
import kr.obnetec.framework.dao.EnThreadInfoCollection;
import kr.obnetec.log.ILogger;
import kr.obnetec.management.LoginException;
import kr.obnetec.management.MBeanUtility;
import kr.obnetec.management.mbean.ExceptionWrapper;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanOperation;
import kr.obnetec.management.remote.client.MBeanConnectorProvider;
import kr.obnetec.management.remote.client.MBeanServerConnectionProxy;
import kr.obnetec.net.BaseSocketChannel;
import kr.obnetec.net.Loopback;

public class RemoteManagementTest {
	@TempDir
	static Path dir;

	/**
	 * The runtime process is created in startRuntime and destroyed in stopRuntime.
	 */
	static Process runtime;

	static JMXServiceURL url;

	static final ObjectName FRAMEWORK = on("kr.obnetec:type=Instance,name=Framework");

	static final ObjectName PROBE = on("kr.obnetec:type=Instance,type1=plugins,name=probe");

	@BeforeAll
	static void startRuntime() throws Exception {
		// The port is only known to be free now; the runtime process binds it after starting.
		int port = Loopback.freePort();
		// The last two arguments are the same user and password that credentials() sends.
		runtime = ProbePlugin.start(dir, ProbePlugin.DATASOURCE, String.valueOf(port), "test", "secret");
		ProbePlugin.found(dir, runtime);
		// Each remote test connects to this URL; theAgentPath test adds the agent's name as its
		// path.
		url = new JMXServiceURL("service:jmx:dzl://127.0.0.1:" + port);
	}

	@AfterAll
	static void stopRuntime() throws Exception {
		// After destroy, the wait is capped at 30 s so a process that is slow to exit cannot hold
		// the test run.
		runtime.destroy();
		runtime.waitFor(30, TimeUnit.SECONDS);
	}

	@Test
	void aClientReadsSetsInvokesAndListens() throws Exception {
		try (JMXConnector connector = new MBeanConnectorProvider().newJMXConnector(url, credentials("secret"))) {
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			assertEquals(Framework.getHome(), connection.getAttribute(FRAMEWORK, "Home"));

			BlockingQueue<String> messages = new LinkedBlockingQueue<>();
			// Each notification's message is queued. The first one expected is "true", the Action
			// flag as the plug-in reports it before any change.
			connection.addNotificationListener(FRAMEWORK, (Notification n, Object handback) -> messages.add(n.getMessage()), null, null);
			assertEquals("true", messages.poll(30, TimeUnit.SECONDS));
			// Setting Action to false is also expected to write log/config.xml.log under the
			// runtime directory.
			connection.setAttribute(PROBE, new Attribute("Action", false));
			assertEquals(false, connection.getAttribute(PROBE, "Action"));
			assertTrue(Files.exists(dir.resolve("log/config.xml.log")), "the change is kept beside the config");
			// the plug-in itself reports the new flag in its next message
			for (long end = System.currentTimeMillis() + 30000; !"false".equals(messages.poll(1, TimeUnit.SECONDS));) {
				// Messages are polled one second at a time for up to 30 s, skipping the earlier
				// "true" reports until one says "false".
				assertTrue(System.currentTimeMillis() < end, "the plug-in never saw Action=false");
			}

			// The stop operation reports TRUE, after which the Started attribute reads false.
			assertEquals(Boolean.TRUE, connection.invoke(PROBE, "stop", null, null));
			assertEquals(false, connection.getAttribute(PROBE, "Started"));

			MBeanInfo info = connection.getMBeanInfo(PROBE);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(info);
			}
			// Java serialization is only used here to size the info: the check needs it over 1024
			// bytes with more than five attributes, so the getMBeanInfo call above went through
			// the path for large replies.
			assertTrue(bytes.size() > 1024 && info.getAttributes().length > 5, "a reply over 1 KB goes compressed");
		}
	}

	/** A missing MBean or attribute reaches the client as the JMX exception that names it. */
	@Test
	void missingMBeansAndAttributesAreNamedAsSuch() throws Exception {
		try (JMXConnector connector = new MBeanConnectorProvider().newJMXConnector(url, credentials("secret"))) {
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			// An unregistered object name gives InstanceNotFoundException, while an unknown
			// attribute on a registered bean gives AttributeNotFoundException.
			assertThrows(InstanceNotFoundException.class, () -> connection.getAttribute(on("kr.obnetec:type=Instance,name=NoSuch"), "X"));
			assertThrows(AttributeNotFoundException.class, () -> connection.getAttribute(PROBE, "NoSuch"));
		}
	}

	/** Before login a frame may hold strings alone: a call that carries other objects is refused unread. */
	@Test
	void beforeLoginAFrameHoldsStringsAlone() throws Exception {
		// This raw channel never logs in. The request's arguments carry an ObjectName, which is
		// not a string.
		try (SocketChannel raw = SocketChannel.open(new InetSocketAddress("127.0.0.1", url.getPort()))) {
			IOUtil.writeRequest(new BaseSocketChannel(raw), IOUtil.JOB_CODE_MBEAN_CALL, "1", new Object[] { "getAttribute",
					new String[] { ObjectName.class.getName(), String.class.getName() }, new Object[] { FRAMEWORK, "Home" } });
			DataInputStream in = new DataInputStream(raw.socket().getInputStream());
			// Each reply frame starts with an int length, so the whole frame is read before it is
			// decoded.
			byte[] frame = new byte[in.readInt()];
			in.readFully(frame);
			// The decoded reply object is an InvalidClassException, showing the server refused the
			// request's objects without reading them.
			assertInstanceOf(InvalidClassException.class, IOUtil.read(frame, null).getObject());
		}
	}

	/** A call runs with the session's user name, not its client name, when both are known. */
	@Test
	void theCallingThreadGetsTheUsersName() {
		// Both names are set, so the assertion shows the user name wins over the client name when
		// copied.
		Client session = new Client();
		session.userName = "Kim";
		session.clientName = "console";
		kr.obnetec.acl.Client caller = new kr.obnetec.acl.Client();
		session.copyTo(caller);
		assertEquals("Kim", caller.getName());
	}

	/** A bean with an array of beans becomes CompositeData without that field. */
	@Test
	void unsupportedArrayFieldsAreLeftOut() throws Exception {
		// Only host and vmArgs are set; the check is that the threadInfoArray field never becomes
		// a key.
		EnThreadInfoCollection dump = new EnThreadInfoCollection();
		dump.host = "h1";
		dump.vmArgs = new String[] { "-Xmx1g" };
		CompositeData data = MBeanUtility.makeCompositeData(dump);

		assertEquals("h1", data.get("host"));
		assertEquals(false, data.containsKey("threadInfoArray"));
	}

	@Test
	void theConnectorFactoryLogsInWithTheRightPasswordOnly() throws Exception {
		// This goes through the standard factory, not the provider class, so the dzl protocol must
		// be found by the factory's own lookup.
		try (JMXConnector connector = JMXConnectorFactory.connect(url, credentials("secret"))) {
			assertEquals(Framework.getHome(), connector.getMBeanServerConnection().getAttribute(FRAMEWORK, "Home"));
		}
		// A wrong password fails as an IOException carrying the same message as a LoginException
		// built for PASSWORD_MISS.
		IOException e = assertThrows(IOException.class, () -> JMXConnectorFactory.connect(url, credentials("wrong")));
		assertEquals(LoginException.makeInstance(LoginException.PASSWORD_MISS).getMessage(), e.getMessage());
	}

	/** The runtime's Logger, Config and server MBeans are there; a logger's mode set remotely changes in the runtime. */
	@Test
	void theRuntimesLoggerIsReadAndSetRemotely() throws Exception {
		ObjectName logger = on("kr.obnetec:type=Instance,name=Logger");
		String[] name = { String.class.getName() };
		try (JMXConnector connector = new MBeanConnectorProvider().newJMXConnector(url, credentials("secret"))) {
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			assertTrue(connection.isRegistered(on("kr.obnetec:type=Instance,name=Config")));
			assertEquals(true, connection.getAttribute(on("kr.obnetec:type=Instance,name=JMXConnectServer"), "Started"));
			assertTrue(Arrays.asList((String[]) connection.getAttribute(logger, "LoggerNames")).contains("framework"));
			// The current mode of the "framework" logger is read first.
			int mode = (Integer) connection.invoke(logger, "getLoggerMode", new Object[] { "framework" }, name);
			// A mode different from the current one is picked, WARN unless it is already WARN, so
			// the following set is visible.
			int other = mode == ILogger.MODE_WARN ? ILogger.MODE_ERROR : ILogger.MODE_WARN;
			// The signature names the primitive "int", matching setLoggerMode's second parameter.
			connection.invoke(logger, "setLoggerMode", new Object[] { "framework", other }, new String[] { name[0], "int" });
			assertEquals(other, connection.invoke(logger, "getLoggerMode", new Object[] { "framework" }, name));
		}
	}

	/** A bean of the test's own, held by the agent's MBeanServer. */
	public static class Counter {
		int count;

		/**
		 * This getter is exposed through the wrapper from Framework.makeMBean as the attribute
		 * Count.
		 */
		@MBeanAttributeMethod
		public int getCount() {
			return count;
		}

		@MBeanOperation
		public int add(int n) {
			// Returns the new total, so a fresh counter given 5 answers 5.
			return count += n;
		}
	}

	/**
	 * An agent offers its MBeanServer to a server with the stand-in relay; a client reaches the
	 * agent's bean through a URL whose path is the agent's name, and hears an agent-side bean's
	 * notifications until it removes its listener. A client type in the environment is the one the
	 * server sees.
	 */
	@Test
	void anAgentIsReachedThroughAPathUrl() throws Exception {
		// The server runs in this JVM on its own free port with the same user and password as the
		// runtime.
		int port = Loopback.freePort();
		MBeanServer central = MBeanServerFactory.newMBeanServer();
		JMXConnectServer server = new JMXConnectServer(central);
		server.setPort(port);
		server.setUserId("test");
		server.setPassword("secret");
		server.start();
		MBeanServer agentSide = MBeanServerFactory.newMBeanServer();
		ObjectName counter = on("test:name=counter");
		// Framework.makeMBean wraps the plain Counter with its annotated getter and operation
		// before registration.
		agentSide.registerMBean(Framework.makeMBean(new Counter(), "counter", "counter"), counter);
		Timer timer = new Timer();
		ObjectName beat = on("test:name=beat");
		agentSide.registerMBean(timer, beat);
		// The timer sends a "beat" notification with message "tick" and user data "payload",
		// starting now and repeating every 100 ms.
		timer.addNotification("beat", "tick", "payload", new Date(), 100);
		timer.start();
		// The proxy links the agent-side MBeanServer to the central server's port.
		MBeanServerConnectionProxy agent = new MBeanServerConnectionProxy(agentSide, "127.0.0.1", port);
		try {
			agent.connect(5000);
			// "agent1" is the name that later appears as the URL path and in error prefixes.
			agent.login("test", "secret", "A", "agent1");
			AgentRelay.registerAgents(server, central);
			// The path /agent1 routes this client's calls to the agent logged in as agent1.
			JMXServiceURL path = new JMXServiceURL("service:jmx:dzl://127.0.0.1:" + port + "/agent1");
			try (JMXConnector connector = new MBeanConnectorProvider().newJMXConnector(path, credentials("secret"))) {
				MBeanServerConnection connection = connector.getMBeanServerConnection();
				assertEquals(5, connection.invoke(counter, "add", new Object[] { 5 }, new String[] { "int" }));
				assertEquals(5, connection.getAttribute(counter, "Count"));
				// getMBeanInfo on a missing bean fails as an ExceptionWrapper whose message starts
				// with the agent's name.
				ExceptionWrapper missing = assertThrows(ExceptionWrapper.class, () -> connection.getMBeanInfo(on("test:name=none")));
				assertTrue(missing.getMessage().startsWith("[agent1]"), missing.getMessage());
				// getAttribute on a missing bean fails as an MBeanException that holds the agent's
				// InstanceNotFoundException.
				MBeanException fromAgent = assertThrows(MBeanException.class, () -> connection.getAttribute(on("test:name=none"), "Count"));
				assertInstanceOf(InstanceNotFoundException.class, fromAgent.getTargetException());

				BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();
				NotificationListener listener = (n, handback) -> heard.add(new Object[] { n.getSource(), n.getUserData(), handback });
				connection.addNotificationListener(beat, listener, null, "hb");
				// The source is the timer's ObjectName, the user data is the timer's "payload",
				// and the handback is the client's own "hb".
				assertArrayEquals(new Object[] { beat, "payload", "hb" }, heard.poll(10, TimeUnit.SECONDS));
				connection.removeNotificationListener(beat, listener);
				// The 300 ms pause lets notifications already in flight arrive before the queue is
				// cleared, so the final 1 s poll, ten timer periods, sees only notifications sent
				// after removal.
				Thread.sleep(300);
				heard.clear();
				assertNull(heard.poll(1, TimeUnit.SECONDS));
			}
			Map<String, Object> typed = credentials("secret");
			// A client type set in the environment is expected to show in the server's session
			// list.
			typed.put(MBeanConnectorProvider.CLIENTTYPE_KEY_NAME, "B");
			try (JMXConnector connector = new MBeanConnectorProvider().newJMXConnector(new JMXServiceURL("service:jmx:dzl://127.0.0.1:" + port), typed)) {
				assertTrue(Arrays.stream(server.getAllSessionInfo()).anyMatch(s -> "B".equals(s.clientType)));
			}
		} finally {
			// The timer is stopped first and the server last, after the agent connection that
			// depends on it.
			timer.stop();
			agent.close();
			server.stop();
		}
	}

	/**
	 * The user is always "test"; only the password varies between calls.
	 */
	private static Map<String, Object> credentials(String password) {
		Map<String, Object> env = new HashMap<>();
		env.put(JMXConnector.CREDENTIALS, new String[] { "test", password });
		return env;
	}

	/**
	 * Wraps the checked exception from ObjectName so the static final fields can be initialised in
	 * place.
	 */
	private static ObjectName on(String name) {
		try {
			return new ObjectName(name);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
