/*
 * Drives FileMonitorThread and DirectoryMonitorThread against a temporary folder, with hotbit set
 * to 50 on each. Listeners turn every event into a "type:name" string in a BlockingQueue. Each
 * check waits up to five seconds for the next entry, so the test follows the monitor threads'
 * polling rather than fixed sleeps. The threads are interrupted in finally so none outlives its
 * test.
 */
package kr.obnetec.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FileMonitorThread and DirectoryMonitorThread polling a temporary folder.
 */
public class MonitorThreadTest {

	@TempDir
	Path dir;

	private static FileModifiedListener listener(File file, BlockingQueue<String> events) {
		return new FileModifiedListener() {
			public void fileModified(FileModifiedEvent event) {
				events.add(event.getType() + ":" + event.getSourceFile().getName());
			}

			public File getInterestedFile() {
				return file;
			}
		};
	}

	@Test
	void fileMonitorReportsModifiedDeletedCreated() throws Exception {
		File file = Files.writeString(dir.resolve("a.conf"), "1").toFile();
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		FileMonitorThread monitor = new FileMonitorThread();
		monitor.setHotbit(50);
		// Registering a file that does not exist fails with FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> monitor.addConfigModifiedListener(listener(new File(dir.toFile(), "none"), events)));
		monitor.addConfigModifiedListener(listener(file, events));
		monitor.start();
		try {
			// Moving the time back ten seconds changes lastModified without touching the content,
			// and that alone is reported as a modification.
			assertTrue(file.setLastModified(file.lastModified() - 10000));
			assertEquals(FileModifiedEvent.EVENT_TYPE_MODITIED + ":a.conf", events.poll(5, TimeUnit.SECONDS));
			assertTrue(file.delete());
			assertEquals(FileModifiedEvent.EVENT_TYPE_DELETED + ":a.conf", events.poll(5, TimeUnit.SECONDS));
			// The new content is written under another name and moved in, so a.conf reappears
			// whole in one step and is reported as created.
			Files.move(Files.writeString(dir.resolve("a.tmp"), "2"), file.toPath());
			assertEquals(FileModifiedEvent.EVENT_TYPE_CREATED + ":a.conf", events.poll(5, TimeUnit.SECONDS));
			// A further 200 ms of silence shows each change gave exactly one event.
			assertNull(events.poll(200, TimeUnit.MILLISECONDS));
		} finally {
			monitor.interrupt();
		}
	}

	@Test
	void directoryMonitorRegistersNewFiles() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		FileMonitorThread files = new FileMonitorThread();
		files.setHotbit(50);
		DirectoryMonitorThread dirs = new DirectoryMonitorThread();
		dirs.setHotbit(50);
		// The filter hides .tmp names, so the b.tmp written first is never reported. makeListener
		// supplies the listener for each new file found, and that listener is registered with
		// files.
		dirs.addDirectory(new MonitoredDirecrity(dir.toFile(), (d, name) -> !name.endsWith(".tmp"), files) {
			public FileModifiedListener makeListener(File file) {
				return listener(file, events);
			}
		});
		files.start();
		dirs.start();
		try {
			Files.createDirectories(dir.resolve("sub"));
			File found = Files.move(Files.writeString(dir.resolve("sub/b.tmp"), "1"), dir.resolve("sub/b.conf")).toFile();
			// The file sits in a new subfolder, so the directory monitor reaches into subfolders
			// created after it started.
			assertEquals(FileModifiedEvent.EVENT_TYPE_CREATED + ":b.conf", events.poll(5, TimeUnit.SECONDS));
			// Once found, the file is watched by FileMonitorThread, so its later time change
			// reaches the same listener.
			assertTrue(files.isMonitoredFile(found));
			assertTrue(found.setLastModified(found.lastModified() - 10000));
			assertEquals(FileModifiedEvent.EVENT_TYPE_MODITIED + ":b.conf", events.poll(5, TimeUnit.SECONDS));
			assertNull(events.poll(200, TimeUnit.MILLISECONDS));
		} finally {
			dirs.interrupt();
			files.interrupt();
		}
	}
}
