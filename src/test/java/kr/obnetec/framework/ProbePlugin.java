package kr.obnetec.framework;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.Reader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import kr.obnetec.framework.plugin.Plugin;

/**
 * A caller's plug-in for the runtime tests. Its run() records what it finds inside the started
 * runtime in the file named by its property "out", then sends a Framework message holding its Action
 * flag every 100 ms until stopped. The static members start the runtime in a JVM of its own through
 * EnJavaagent.main.
 */
public class ProbePlugin extends Plugin {
	public static final String DATASOURCE = "<resource name=\"main\" className=\"kr.obnetec.framework.resource.DataSourceResource\">"
			+ "<property name=\"jndiName\" value=\"jdbc/main\"/><property name=\"driver\" value=\"org.h2.Driver\"/>"
			+ "<property name=\"url\" value=\"jdbc:h2:mem:main\"/><property name=\"user\" value=\"sa\"/></resource>";

	@Override
	public String[] getUsedPropertyNames() {
		return new String[] { "out" };
	}

	@Override
	public void run() {
		Properties found = new Properties();
		try {
			InitialContext context = new InitialContext();
			UserTransaction transaction = (UserTransaction) context.lookup("java:comp/UserTransaction");
			transaction.begin();
			try (Connection connection = ((DataSource) context.lookup("jdbc/main")).getConnection();
					ResultSet rs = connection.createStatement().executeQuery("SELECT 40 + 2")) {
				rs.next();
				found.setProperty("query", rs.getString(1));
			} finally {
				transaction.commit();
			}
		} catch (Exception e) {
			found.setProperty("error", e.toString());
		}
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			found.setProperty("mbeans", server.isRegistered(new ObjectName("kr.obnetec:type=Instance,type1=plugins")) + ","
					+ server.isRegistered(new ObjectName("kr.obnetec:type=Instance,type1=plugins,name=" + getName())));
			found.setProperty("initErrors", String.valueOf(getConfig().getInitExceptionList()));
			Path out = Path.of(getProperty("out")), temp = Path.of(out + ".tmp");
			try (Writer writer = Files.newBufferedWriter(temp)) {
				found.store(writer, null);
			}
			Files.move(temp, out, StandardCopyOption.ATOMIC_MOVE);
			while (!isStoped()) {
				Framework.sendMessage(Framework.MESSAGE_CODE_MESSAGE, String.valueOf(isAction()), getName());
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts EnJavaagent.main in a new JVM on dir/config.xml, which holds the given resources and this
	 * plug-in and logs to dir/logs/test.log; args follow the config file.
	 */
	public static Process start(Path dir, String resources, String... args) throws Exception {
		Path config = dir.resolve("config.xml");
		Files.writeString(config, "<config mode=\"D\"><logging mode=\"3\" path=\"" + dir.resolve("logs/test.log") + "\"/>"
				+ "<resources tranLogRoot=\"" + dir.resolve("tx") + "\">" + resources + "</resources><event/>"
				+ "<plugins><plugin name=\"probe\" className=\"" + ProbePlugin.class.getName() + "\"><property name=\"out\" value=\""
				+ dir.resolve("found.properties") + "\"/></plugin></plugins></config>");
		List<String> command = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-D" + BrandingManager.PROPS_NAME + "=" + System.getProperty(BrandingManager.PROPS_NAME),
				EnJavaagent.class.getName(), config.toString()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
	}

	/**
	 * Waits (60 s at most) for what the plug-in found in the runtime started by start.
	 */
	public static Properties found(Path dir, Process runtime) throws Exception {
		Path out = dir.resolve("found.properties");
		for (long end = System.currentTimeMillis() + 60000; !Files.exists(out); Thread.sleep(100)) {
			if (!runtime.isAlive() || System.currentTimeMillis() > end) {
				fail("the plug-in did not run:\n" + Files.readString(dir.resolve("out.txt")));
			}
		}
		Properties found = new Properties();
		try (Reader reader = Files.newBufferedReader(out)) {
			found.load(reader);
		}
		return found;
	}
}
