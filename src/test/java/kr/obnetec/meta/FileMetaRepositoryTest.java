package kr.obnetec.meta;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileMetaRepositoryTest {
	@TempDir
	Path dir;

	FileMetaRepository repository() {
		FileMetaRepository repo = new FileMetaRepository("doc");
		repo.setRoot(dir.toFile());
		return repo;
	}

	@Test
	void writesListsAndKeepsOldVersion() throws Exception {
		FileMetaRepository repo = repository();
		repo.setContentString("/docs/a.txt", "v1", "kim", "dev", null, null);
		repo.setContentString("/docs/a.txt", "v2", "kim", "dev", "fix typo".getBytes(StandardCharsets.UTF_8));

		assertArrayEquals(new String[] { "docs" }, repo.getChildren("/"));
		assertArrayEquals(new String[] { "a.txt" }, repo.getChildren("/docs"));
		assertEquals("v2", repo.getContentString("/docs/a.txt", "kim", "dev"));
		VersionFileHeader[] versions = repo.getVersions("/docs/a.txt");
		assertEquals(1, versions.length);
		assertEquals("fix typo", new String(versions[0].reason, StandardCharsets.UTF_8));
		assertEquals("kim", versions[0].user);
		assertEquals("v1", new String(repo.getVersionContent("/docs/a.txt", versions[0].filePath), StandardCharsets.UTF_8));

		repo.setContentEncoding("/docs/a.txt", "euc-kr");
		assertEquals("euc-kr", repo.getContentEncoding("/docs/a.txt"));
		String meta = new String(Files.readAllBytes(dir.resolve("docs/.metadoc")), StandardCharsets.UTF_8);
		assertFalse(meta.contains("path=") || meta.contains("length=") || meta.contains("lastmodified="), meta);
	}

	@Test
	void aclRefusesUsers() throws Exception {
		FileMetaRepository repo = repository();
		repo.setAdminUserId("root");
		repo.setContentString("/b.txt", "secret", "kim", "dev", "OOOOXXXXX", null);

		assertEquals("secret", repo.getContentString("/b.txt", "park", "dev"));
		assertThrows(AccessDeniedException.class, () -> repo.setContentString("/b.txt", "x", "park", "dev", null));
		assertThrows(AccessDeniedException.class, () -> repo.getContent("/b.txt", "lee", "ops"));
		assertArrayEquals(new String[0], repo.getChildren("/", "lee", "ops"));
		repo.setContentString("/b.txt", "by admin", "root", null, null);
		assertEquals("by admin", repo.getContentString("/b.txt"));
	}
}
