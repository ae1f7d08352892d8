/*
 * Polls a list of listeners, each interested in one file, and tells them when that file is
 * created, modified or deleted. Registration stores the file's lastModified time in timeTable.
 * Every hotbit milliseconds, run compares each file's current time with the stored one, fires the
 * matching event type and stores the new time. A stored time of -1 marks a file seen as deleted.
 */
package kr.obnetec.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import kr.obnetec.util.Identifier;

public class FileMonitorThread extends Thread {

	/**
	 * Shared with DirectoryMonitorThread, whose no-group constructors also use this group.
	 */
	public static final ThreadGroup DEFAULT_THREAD_GROUP = new ThreadGroup("File Monitor Thread Group");

	private ArrayList listenerList = new ArrayList();

	private HashMap timeTable = new HashMap();

	private long hotbit = 1*1000;

	private boolean stop;

	public void start() {
		if (hotbit<=0) return;
		super.start();
	}

	public FileMonitorThread() {
		this(DEFAULT_THREAD_GROUP, "FileMonitor");
	}

	public FileMonitorThread(String name) {
		this(DEFAULT_THREAD_GROUP, name);
	}

	public FileMonitorThread(ThreadGroup group, String name) {
		super(group, name);
		setDaemon(true);
		setPriority(Thread.MIN_PRIORITY);
	}

	private class ListenerCheckElement{
		long timestamp;

		ListenerCheckElement(FileModifiedListener listener) {
			timestamp = listener.getInterestedFile().lastModified();
		}
	}

	/**
	 * Registers the listener, then sends it a CREATED event on the caller's thread while holding
	 * this monitor, so a new listener is notified once without waiting for a poll.
	 */
	public synchronized void addConfigModifiedListenerAndFire(FileModifiedListener listener)
	throws FileNotFoundException {
		addConfigModifiedListener(listener);

		if (listener != null) {
			listener.fileModified(new FileModifiedEvent(this,
				listener.getInterestedFile(),
				FileModifiedEvent.EVENT_TYPE_CREATED
			));
		}
	}

	public synchronized void addConfigModifiedListener(FileModifiedListener listener)
	throws FileNotFoundException {
		if (listener == null) return;
			
		// A file that does not exist throws FileNotFoundException with its absolute path, and the
		// listener is not added. The timestamp is recorded now, so the first poll fires only on a
		// later change.
		if (listener.getInterestedFile() == null
		|| !listener.getInterestedFile().exists()) {
			throw new FileNotFoundException(listener.getInterestedFile().getAbsolutePath());
		}

		listenerList.add(listener);
		timeTable.put(listener, new ListenerCheckElement(listener));
	}

	public synchronized void removeConfigModifiedListener(FileModifiedListener listener) {
		if (listener == null) return;

		listenerList.remove(listener);
		timeTable.remove(listener);
	}

	/**
	 * Matches every listener's file by absolute path; DirectoryMonitorThread uses this to avoid
	 * registering a file twice.
	 */
	public synchronized boolean isMonitoredFile(File file) {
		if (file == null) return false;

		for (int i=0; i<listenerList.size(); i++) {
			FileModifiedListener listener = (FileModifiedListener)listenerList.get(i);
			if (listener.getInterestedFile().getAbsoluteFile().equals(file.getAbsoluteFile()))
				return true;
		}
		return false;
	}

	public long getHotbit() {
		return hotbit;
	}

	public void setHotbit(long hotbit) {
		this.hotbit = hotbit;
	}

	public void interrupt() {
		stop = true;
		super.interrupt();
	}

	public void run() {
		log(Messages.getString("common.config.fileMonThread.start", getName(), Identifier.makeID(this), new Long(hotbit)));
		while (!stop) {
			try {
				Thread.sleep(hotbit);
			} catch (InterruptedException e) {
				break;
			}

			for (int i=0; i<listenerList.size() && !stop; i++) {
				FileModifiedListener listener;
				ListenerCheckElement ele;
				// Only the lookup is locked. The size recheck covers listeners removed since the
				// loop test, and callbacks then run outside the lock, so threads adding or
				// removing listeners are not held up by a slow listener.
				synchronized (this) {
					if (i >= listenerList.size()) break;
					listener = (FileModifiedListener)listenerList.get(i);
					ele = (ListenerCheckElement)timeTable.get(listener);
				}

				File file = listener.getInterestedFile();
				long oldTimestamp = ele.timestamp;

				// Example: with 1000 stored and the file gone, DELETED fires and -1 is stored.
				// When the file returns with time 2000, 2000 differs from -1 and CREATED fires.
				if (!file.exists() && oldTimestamp!=-1) {
					listener.fileModified(new FileModifiedEvent(this,
						file,
						FileModifiedEvent.EVENT_TYPE_DELETED
					));
					ele.timestamp = -1;
					continue;
				}

				if (file.exists()) {
					long nowTimestamp = file.lastModified();
					if (oldTimestamp != nowTimestamp) {

						if (oldTimestamp == -1) {
							listener.fileModified(new FileModifiedEvent(this,
								file,
								FileModifiedEvent.EVENT_TYPE_CREATED
							));
						}
						else {
							listener.fileModified(new FileModifiedEvent(this,
								file,
								FileModifiedEvent.EVENT_TYPE_MODITIED
							));
						}

						ele.timestamp = nowTimestamp;
					}
				}
			}
			if (stop) break;
		}
		log(Messages.getString("common.config.fileMonThread.stop", getName(), Identifier.makeID(this)));
	}

	protected void log(String message) {
	}
}
