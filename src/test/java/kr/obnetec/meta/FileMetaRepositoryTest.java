/*
 * Exercises FileMetaRepository rooted in a temporary directory: writes with kept versions, child
 * listing, content encoding and what the per-directory .metadoc file holds. It also covers
 * per-file access strings with an admin user, removing one file among similar names, and refusing
 * a rename onto an existing file. Each test builds a fresh repository through repository(), so no
 * state passes between tests.
 */
package kr.obnetec.meta;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileMetaRepositoryTest {
	@TempDir
	Path dir;

	FileMetaRepository repository() {
		// The metadata file this repository writes in each directory is named ".metadoc", as read
		// back below.
		FileMetaRepository repo = new FileMetaRepository("doc");
		repo.setRoot(dir.toFile());
		return repo;
	}

	@Test
	void writesListsAndKeepsOldVersion() throws Exception {
		FileMetaRepository repo = repository();
		// The first write creates the file, so only the second write keeps an old version.
		repo.setContentString("/docs/a.txt", "v1", "kim", "dev", null, null);
		repo.setContentString("/docs/a.txt", "v2", "kim", "dev", "fix typo".getBytes(StandardCharsets.UTF_8));

		assertArrayEquals(new String[] { "docs" }, repo.getChildren("/"));
		assertArrayEquals(new String[] { "a.txt" }, repo.getChildren("/docs"));
		assertEquals("v2", repo.getContentString("/docs/a.txt", "kim", "dev"));
		// That one version holds the earlier content "v1", with the second write's reason and
		// user.
		VersionFileHeader[] versions = repo.getVersions("/docs/a.txt");
		assertEquals(1, versions.length);
		assertEquals("fix typo", new String(versions[0].reason, StandardCharsets.UTF_8));
		assertEquals("kim", versions[0].user);
		assertEquals("v1", new String(repo.getVersionContent("/docs/a.txt", versions[0].filePath), StandardCharsets.UTF_8));

		repo.setContentEncoding("/docs/a.txt", "euc-kr");
		assertEquals("euc-kr", repo.getContentEncoding("/docs/a.txt"));
		String meta = new String(Files.readAllBytes(dir.resolve("docs/.metadoc")), StandardCharsets.UTF_8);
		// The metadata file must hold none of the path, length or lastmodified entries.
		assertFalse(meta.contains("path=") || meta.contains("length=") || meta.contains("lastmodified="), meta);
	}

	@Test
	void aclRefusesUsers() throws Exception {
		FileMetaRepository repo = repository();
		repo.setAdminUserId("root");
		// With this access string on kim's file, park of dev may read but not write, lee of ops
		// may neither read nor list, and root as admin may write.
		repo.setContentString("/b.txt", "secret", "kim", "dev", "OOOOXXXXX", null);

		assertEquals("secret", repo.getContentString("/b.txt", "park", "dev"));
		assertThrows(AccessDeniedException.class, () -> repo.setContentString("/b.txt", "x", "park", "dev", null));
		assertThrows(AccessDeniedException.class, () -> repo.getContent("/b.txt", "lee", "ops"));
		// A user refused read access gets an empty listing instead of an exception.
		assertArrayEquals(new String[0], repo.getChildren("/", "lee", "ops"));
		repo.setContentString("/b.txt", "by admin", "root", null, null);
		assertEquals("by admin", repo.getContentString("/b.txt"));
		repo.setContentString("/b.txt", "again", "root", null, "by admin".getBytes(StandardCharsets.UTF_8));
		String version = repo.getVersions("/b.txt")[0].filePath;
		// Removing the version is refused for park but allowed for kim, the user who created the
		// file.
		assertFalse(repo.removeVersion("/b.txt", version, "park"));
		assertTrue(repo.removeVersion("/b.txt", version, "kim"));
	}

	/** Removing "/a" leaves the versions of "/a_b"; renaming onto an existing name is refused. */
	@Test
	void removeAndRenameLeaveOtherFilesAlone() throws Exception {
		FileMetaRepository repo = repository();
		// "/a" and "/a_b" share a prefix; each gets two writes and so one kept version.
		for (String path : new String[] { "/a", "/a_b" }) {
			repo.setContentString(path, "v1", "kim", "dev", "first".getBytes(StandardCharsets.UTF_8));
			repo.setContentString(path, "v2", "kim", "dev", "second".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(1, repo.getVersions("/a_b").length);
		repo.remove("/a");
		assertEquals(1, repo.getVersions("/a_b").length);

		repo.setContentString("/x", "from x", "kim", "dev", null);
		repo.setContentString("/y", "from y", "kim", "dev", null);
		// The new name "y" is given without a slash; since /y already exists the rename fails and
		// /y keeps its content.
		assertFalse(repo.rename("/x", "y"));
		assertEquals("from y", repo.getContentString("/y"));
	}
}
