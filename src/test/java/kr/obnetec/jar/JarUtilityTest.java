/*
 * Builds small jars in memory with JarFileMaker and edits them in place with JarUtility, checking
 * each result by reading entries back or extracting them. One test replaces, adds, renames,
 * removes and extracts entries in sequence, so each step works on the jar the previous one left.
 * The other tests check that a folder rename touches only the leading segment and that a jar
 * stored inside a jar is extracted unchanged.
 */
package kr.obnetec.jar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarUtilityTest {
	@TempDir
	Path dir;

	@Test
	void replacesAddsRenamesAndExtractsEntries() throws Exception {
		// 300000 seeded random bytes are the same on every run and much larger than the three-byte
		// text they replace.
		byte[] big = new byte[300000];
		new Random(7).nextBytes(big);
		File jar = dir.resolve("t.jar").toFile();
		JarFileMaker maker = new JarFileMaker();
		maker.addEntry("a/one.txt", "one".getBytes(StandardCharsets.UTF_8));
		// The extra false argument is given only to this entry, which must read back unchanged
		// after its neighbour is replaced.
		maker.addEntry("a/stored.txt", "plain".getBytes(StandardCharsets.UTF_8), false);
		Files.write(jar.toPath(), maker.toByteArray());

		JarUtility.replaceEntryData(jar, "a/one.txt", big);
		assertArrayEquals(big, JarUtility.getEntryData(jar, "a/one.txt"));
		assertArrayEquals("plain".getBytes(StandardCharsets.UTF_8), JarUtility.getEntryData(jar, "a/stored.txt"));

		JarUtility.addEntryData(jar, "b/two.txt", "two".getBytes(StandardCharsets.UTF_8));
		// Adding a name that already exists throws rather than overwriting the entry.
		assertThrows(IOException.class, () -> JarUtility.addEntryData(jar, "b/two.txt", new byte[1]));
		// The new name stays in the entry's folder, so b/two.txt becomes b/2.txt, as the listing
		// below shows.
		JarUtility.renameEntry(jar, "b/two.txt", "2.txt");
		assertNull(JarUtility.getEntryData(jar, "b/two.txt"));
		JarUtility.removeEntryData(jar, "a/stored.txt");
		String[] names = JarUtility.getFilesInJar(jar.getPath());
		Arrays.sort(names);
		assertEquals(Arrays.asList("a/one.txt", "b/2.txt"), Arrays.asList(names));

		File out = dir.resolve("out").toFile();
		assertTrue(JarUtility.extractJar(jar, out));
		assertArrayEquals(big, Files.readAllBytes(new File(out, "a/one.txt").toPath()));
		assertEquals("two", new String(Files.readAllBytes(new File(out, "b/2.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void folderRenameChangesOnlyThePrefix() throws Exception {
		File jar = dir.resolve("f.jar").toFile();
		JarFileMaker maker = new JarFileMaker();
		maker.addEntry("a/x/a/y.txt", "y".getBytes(StandardCharsets.UTF_8));
		Files.write(jar.toPath(), maker.toByteArray());

		// Only the leading "a/" becomes "b/"; the inner a/ folder keeps its name.
		JarUtility.renameEntry(jar, "a/", "b");
		assertArrayEquals("y".getBytes(StandardCharsets.UTF_8), JarUtility.getEntryData(jar, "b/x/a/y.txt"));
	}

	@Test
	void extractsJarsInJarUnderTheirFolder() throws Exception {
		JarFileMaker inner = new JarFileMaker();
		inner.addEntry("one.txt", "one".getBytes(StandardCharsets.UTF_8));
		byte[] innerData = inner.toByteArray();
		JarFileMaker outer = new JarFileMaker();
		outer.addEntry("lib/inner.jar", innerData);
		File jar = dir.resolve("outer.jar").toFile();
		Files.write(jar.toPath(), outer.toByteArray());

		File work = dir.resolve("work").toFile();
		// The inner jar is written under its own path in the work folder, byte for byte as stored.
		JarUtility.extractJarsInJar(jar.getPath(), work.getPath());
		assertArrayEquals(innerData, Files.readAllBytes(new File(work, "lib/inner.jar").toPath()));
	}
}
