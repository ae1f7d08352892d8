/*
 * Groups a root directory, a name filter and the FileMonitorThread used when
 * DirectoryMonitorThread walks it. Subclasses build a listener for each newly found file, and a
 * null root is skipped.
 */
package kr.obnetec.config;

import java.io.File;
import java.io.FilenameFilter;

public abstract class MonitoredDirecrity {

	protected File root;

	protected FilenameFilter filter;

	protected FileMonitorThread chkThread;

	public MonitoredDirecrity(File root, FilenameFilter filter, FileMonitorThread thread) {
		this.root = root;
		this.filter = filter;
		chkThread = thread;
	}

	public abstract FileModifiedListener makeListener(File file);

	public FileMonitorThread getChkThread() {
		return chkThread;
	}

	public FilenameFilter getFilter() {
		return filter;
	}

	public File getRoot() {
		return root;
	}
}
