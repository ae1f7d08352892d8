/*
 * Starts the agent in a separate JVM with ProbePlugin.start and reads back, through
 * ProbePlugin.found, what the probe plug-in saw inside the running runtime. It checks the query on
 * the configured data source, the MBean registration and the initialisation errors. Each test
 * destroys the process in finally, so a failed assertion does not leave the JVM running.
 */
package kr.obnetec.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnJavaagentTest {

	@Test
	void startsTheConfiguredRuntimeAndStopsItOnSignal(@TempDir Path dir) throws Exception {
		Process runtime = ProbePlugin.start(dir, ProbePlugin.DATASOURCE);
		try {
			Properties found = ProbePlugin.found(dir, runtime);
			assertEquals("42", found.getProperty("query"), found.toString());
			// Both parts must be true: the plugins group MBean and the probe's own MBean are
			// registered.
			assertEquals("true,true", found.getProperty("mbeans"));
			assertEquals("[]", found.getProperty("initErrors"));
		} finally {
			runtime.destroy(); // SIGTERM runs the shutdown hook
			assertTrue(runtime.waitFor(30, TimeUnit.SECONDS));
		}
		// The log is read only after waitFor returns, so lines written while the runtime shut down
		// are already in the file.
		String log = Files.readString(dir.resolve("logs/test.log"));
		assertTrue(log.contains("[resources") && log.contains("Runtime stopped"), log);
	}

	@Test
	void aMissingResourceClassIsReportedAndTheRuntimeStaysUp(@TempDir Path dir) throws Exception {
		// A resource whose class cannot be loaded comes before the data source; its error must be
		// listed while the data source still answers the query.
		Process runtime = ProbePlugin.start(dir, "<resource name=\"bad\" className=\"kr.obnetec.NoSuchResource\"/>" + ProbePlugin.DATASOURCE);
		try {
			Properties found = ProbePlugin.found(dir, runtime);
			assertTrue(found.getProperty("initErrors").contains("kr.obnetec.NoSuchResource"), found.toString());
			assertEquals("42", found.getProperty("query"));
		} finally {
			runtime.destroy();
			runtime.waitFor(30, TimeUnit.SECONDS);
		}
	}

	@Test
	void aResourcePropertyWithoutValueStillStarts(@TempDir Path dir) throws Exception {
		// Adds a password property that has no value attribute to the data source.
		Process runtime = ProbePlugin.start(dir, ProbePlugin.DATASOURCE.replace("</resource>", "<property name=\"password\"/></resource>"));
		try {
			Properties found = ProbePlugin.found(dir, runtime);
			assertEquals("42", found.getProperty("query"), found.toString());
		} finally {
			runtime.destroy();
			runtime.waitFor(30, TimeUnit.SECONDS);
		}
	}
}
