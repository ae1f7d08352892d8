/*
 * Polls registered directory trees every hotbit milliseconds and hands each newly found file to
 * that directory's FileMonitorThread. For a regular file that is not yet watched, chkDir asks the
 * directory for a listener and registers it, which fires a CREATED event at once. Later changes to
 * that file are reported by the FileMonitorThread, not by this thread.
 */
package kr.obnetec.config;

import java.io.File;
import java.util.ArrayList;

import kr.obnetec.util.Identifier;

public class DirectoryMonitorThread extends Thread {

	ArrayList directoris = new ArrayList();

	/**
	 * Poll period in milliseconds, passed to Thread.sleep; zero or less makes start return without
	 * starting the thread.
	 */
	private long hotbit = 1*1000;

	private boolean stop;

	public void start() {
		if (hotbit<=0) return;
		super.start();
	}

	public DirectoryMonitorThread() {
		this(FileMonitorThread.DEFAULT_THREAD_GROUP, "Directory Monitor Thread");
	}

	public DirectoryMonitorThread(String name) {
		this(FileMonitorThread.DEFAULT_THREAD_GROUP, name);
	}

	public DirectoryMonitorThread(ThreadGroup group, String name) {
		super(group, name);
		setDaemon(true);
		setPriority(Thread.MIN_PRIORITY);
	}

	public void addDirectory(MonitoredDirecrity dir) {
		if (dir == null) return;
		directoris.add(dir);
	}

	public void removeDirectory(MonitoredDirecrity dir) {
		if (dir == null) return;
		directoris.remove(dir);
	}

	public long getHotbit() {
		return hotbit;
	}

	public void setHotbit(long hotbit) {
		this.hotbit = hotbit;
	}

	/**
	 * The flag is set before interrupting, so a loop that is between sleeps also exits at its next
	 * stop check.
	 */
	public void interrupt() {
		stop = true;
		super.interrupt();
	}

	public void run() {
		log(Messages.getString("common.config.dirMonThread.start", getName(), Identifier.makeID(this), new Long(hotbit)));
		while (!stop) {
			try {
				Thread.sleep(hotbit);
			} catch (InterruptedException e) {
				break;
			}

			// A failure anywhere in one pass goes to warn, and the next pass still runs after the
			// next sleep.
			try {
				for (int i=0; i<directoris.size(); i++) {
					MonitoredDirecrity monitoredDir = (MonitoredDirecrity)directoris.get(i);
					chkDir(monitoredDir, "");
				}
			} catch (Exception e) {
				warn(Messages.getString("common.config.dirMonThread.checkFail"), e);
			}
			if (stop) break;
		}
		log(Messages.getString("common.config.dirMonThread.stop", getName(), Identifier.makeID(this)));
	}

	private void chkDir(MonitoredDirecrity monitoredDir, String subPath)
	throws Exception {

		if (stop) return;

		if (monitoredDir.getRoot() == null) return;

		File path = null;
		if (subPath != null) {
			path = new File(monitoredDir.getRoot(), subPath);
		} else {
			path = monitoredDir.getRoot();
		}

		if (path.isDirectory()) {

			// The filter is applied to subdirectory names too, so a subdirectory is walked only if
			// its name passes; each child path appends '/' and the name to subPath.
			String[] names = path.list(monitoredDir.getFilter());
			for (int i=0; i<names.length; i++) {
				chkDir(monitoredDir, (subPath==null? "" : subPath) + '/' + names[i]);
			}
			return;
		}

		// Files the thread already watches are skipped, so each file is registered only once
		// across passes.
		if (monitoredDir.getChkThread() == null
		|| monitoredDir.getChkThread().isMonitoredFile(path))
			return;

		try {
			debug(Messages.getString("common.config.dirMonThread.createFile", path));

			monitoredDir.getChkThread().addConfigModifiedListenerAndFire(monitoredDir.makeListener(path));

		} catch (Exception e) {
			warn(Messages.getString("common.config.dirMonThread.checkFail"), e);
		}
	}

	/**
	 * Empty hooks; subclasses override log, debug and warn to receive these messages.
	 */
	protected void log(String message) {
	}

	protected void debug(String message) {
	}

	protected void warn(String message, Throwable e) {
	}
}
