/*
 * Scans the main source text with regular expressions: CALL finds each literal key, and IMPORT or
 * PACKAGE decide whose messages.properties it belongs to. Keys are grouped by package, each bundle
 * is loaded from the classpath, and every missing key is gathered so that a single failure lists
 * them all. The count check keeps a broken pattern from passing by finding nothing. The second
 * test checks that EnResourceBundle keeps two bundles with the same key apart.
 */
package kr.obnetec.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every literal key passed to a package's Messages.getString must have a text in that package's
 * messages.properties, and each bundle formats a key with its own text.
 */
class MessagesBundleTest {

	/** Source folders that are not part of the build. */
	private static final String[] SKIPPED = { "bci/javassist/", "/exec/", "io/jsonwebtoken/", "net/http/websocket/" };

	/**
	 * Group 1 is the declared package name.
	 */
	private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
	/**
	 * Group 1 is the package of an explicitly imported Messages class.
	 */
	private static final Pattern IMPORT = Pattern.compile("^\\s*import\\s+([\\w.]+)\\.Messages\\s*;", Pattern.MULTILINE);
	/**
	 * Group 1 is the literal's raw text with escapes kept as written, so "a\"b" is captured as
	 * a\"b.
	 */
	private static final Pattern CALL = Pattern.compile("Messages\\s*\\.\\s*getString\\s*\\(\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	@Test
	void everyLiteralKeyResolvesInItsPackageBundle() throws IOException {
		Map<String, Set<String>> keysByPackage = new TreeMap<>();
		List<Path> sources;
		try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
			// Collected into a list first, so the directory stream is closed before any file is
			// read.
			sources = walk.filter(p -> p.toString().endsWith(".java")).collect(ArrayList::new, List::add, List::addAll);
		}
		for (Path source : sources) {
			// Backslashes become slashes so the SKIPPED fragments also match Windows paths.
			String path = source.toString().replace('\\', '/');
			if (Stream.of(SKIPPED).anyMatch(path::contains)) continue;
			String text = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
			Matcher call = CALL.matcher(text);
			// find also leaves the matcher on the first key, which the do-while below takes before
			// looking for more.
			if (!call.find()) continue;
			// A file reads the Messages of its own package unless it imports another one
			// (sql.connection uses kr.obnetec.sql.Messages).
			Matcher imported = IMPORT.matcher(text);
			Matcher declared = PACKAGE.matcher(text);
			String pkg = imported.find() ? imported.group(1) : (declared.find() ? declared.group(1) : "");
			Set<String> keys = keysByPackage.computeIfAbsent(pkg, k -> new TreeSet<>());
			do {
				keys.add(call.group(1));
			} while (call.find());
		}

		List<String> missing = new ArrayList<>();
		int count = 0;
		for (Map.Entry<String, Set<String>> entry : keysByPackage.entrySet()) {
			// For example, kr.obnetec.sql maps to kr/obnetec/sql/messages.properties.
			String resource = entry.getKey().replace('.', '/') + "/messages.properties";
			Properties bundle = new Properties();
			try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
				assertNotNull(in, "no bundle " + resource);
				bundle.load(in);
			}
			for (String key : entry.getValue()) {
				count++;
				if (bundle.getProperty(key) == null) missing.add(entry.getKey() + ": " + key);
			}
		}
		assertTrue(count > 1000, "only " + count + " keys found in the sources");
		assertTrue(missing.isEmpty(), "keys without text: " + missing);
	}

	@Test
	void twoBundlesFormatTheSameKeyEachWithItsOwnText(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("bundletest"));
		Files.writeString(dir.resolve("bundletest/first.properties"), "greet=Hello {0}\n");
		Files.writeString(dir.resolve("bundletest/second.properties"), "greet=Bye {0}\n");
		// The null parent makes the loader search only the temporary folder; each base name must
		// format greet with its own text, not a cached one.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, null)) {
			assertEquals("Hello kim", EnResourceBundle.getEnBundle("bundletest.first", Locale.ENGLISH, loader).formatString("greet", "kim"));
			assertEquals("Bye kim", EnResourceBundle.getEnBundle("bundletest.second", Locale.ENGLISH, loader).formatString("greet", "kim"));
		}
	}
}
