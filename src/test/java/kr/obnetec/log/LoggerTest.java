/*
 * Exercises the static Logger setup through its public fields and calls: per-name loggers with
 * their own levels writing to one file, tailing a log file from its first byte, and a fallback to
 * standard error when no writer is open. Each test saves the static fields it changes and restores
 * them in a finally block, because Logger state is shared by every test in the same JVM.
 */
package kr.obnetec.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {
	@TempDir
	Path dir;

	@Test
	void writesFileAtLevelSetPerName() throws Exception {
		Path file = dir.resolve("logs/app.log");
		int oldMode = Logger.logMode;
		Logger.logFilePath = file.toString();
		Logger.rollingType = Logger.ROLLING_TYPE_NONE;
		// The global mode is set to error so that only the per-name levels let lines through:
		// alpha is raised to info by name and beta to debug on the instance, so alpha's debug line
		// must be dropped.
		Logger.logMode = ILogger.MODE_ERROR;
		try {
			Logger.init();
			Logger alpha = Logger.addLogger("alphaTest", "alpha");
			Logger beta = Logger.addLogger("betaTest", "beta");
			Logger.setLoggerMode("alphaTest", ILogger.MODE_INFO);
			beta.setLogMod(ILogger.MODE_DEBUG);
			alpha.info("alpha info line");
			alpha.debug("alpha debug line");
			beta.debug("beta debug line");
			// The file is read back only after flush, so the assertions see the lines written
			// above.
			Logger.flush();

			String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			// Each written line carries a level tag such as "(I)]" or "(D)]" just before its text
			// and ends with a bare newline.
			assertTrue(text.contains("(I)]alpha info line\n"), text);
			assertTrue(text.contains("(D)]beta debug line\n"), text);
			assertFalse(text.contains("alpha debug line"), text);
		} finally {
			Logger.removeLogger("alphaTest");
			Logger.removeLogger("betaTest");
			Logger.logMode = oldMode;
			Logger.setLogFilePath(null);
		}
	}

	@Test
	void tailFromStartKeepsFirstLine() throws Exception {
		Path file = Files.write(dir.resolve("app.log"), "a\nb\n".getBytes(StandardCharsets.UTF_8));
		String oldPath = Logger.logFilePath;
		Logger.logFilePath = file.toString();
		try {
			// Offset 0 with a length of 100, longer than the four-byte file, returns the whole
			// file, its first line included.
			assertEquals("a\nb\n", new String(LoggerMBeanObject.tailLogFileData(file.toString(), 0, 100), StandardCharsets.UTF_8));
		} finally {
			Logger.logFilePath = oldPath;
		}
	}

	@Test
	void aLineWithoutStreamGoesToStandardError() throws Exception {
		PrintStream oldErr = Logger.ste;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		Logger.ste = new PrintStream(err, true);
		try {
			// With the writer closed the logger has no stream, so the line must reach ste, swapped
			// here for a buffer; the timeout makes the test fail rather than hang if the call
			// blocks.
			Logger.closeWriter();
			Logger logger = Logger.addLogger("noStreamTest", "noStream");
			logger.setLogMod(ILogger.MODE_INFO);
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> logger.info("line without stream"));
			assertTrue(err.toString().contains("(I)]line without stream"), err.toString());
		} finally {
			Logger.removeLogger("noStreamTest");
			Logger.ste = oldErr;
			// makeWriter reopens the writer closed above so that later tests log normally.
			Logger.makeWriter();
		}
	}
}
