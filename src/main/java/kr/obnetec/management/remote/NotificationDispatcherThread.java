/*
 * Daemon thread that runs queued Work items for the connect server one at a time, in arrival
 * order, and logs its start and end. put appends an item and wakes the thread. stopThread sets a
 * flag and wakes it, and the loop exits at its next check.
 */
package kr.obnetec.management.remote;

import java.util.LinkedList;

import kr.obnetec.log.BaseLogger;
import kr.obnetec.management.Work;
import kr.obnetec.management.WorkThreadPool;

class NotificationDispatcherThread extends Thread {
	private JMXConnectServer server;
	private boolean stop;
	private final LinkedList queue = new LinkedList();

	public NotificationDispatcherThread(JMXConnectServer server) {
		super(WorkThreadPool.THREAD_GROUP, "NotificationDispatcher");
		setDaemon(true);
		this.server = server;
	}

	void stopThread() {
		stop = true;
		synchronized (queue) {
			queue.notify();
		}
	}

	public void put(Work work) {
		if (work == null) {
			return;
		}
		synchronized (queue) {
			queue.addLast(work);
			// 너무 큐가 커지면 처음 것을 버리도록 한다.
			if (queue.size() > 10000) {
				queue.removeFirst();
			}
			queue.notify();
		}
	}

	@Override
	public void run() {
		server.printLog(Messages.getString("NotificationDispatcherThread.threadStart")); //$NON-NLS-1$
		for (;;) {
			try {
				if (stop) {
					break;
				}
				Work work = null;
				synchronized (queue) {
					if (queue.isEmpty()) {
						try {
							// The timed wait rechecks the stop flag at least once a second even
							// with no wake-up; an interrupt is ignored.
							queue.wait(1000);
						} catch (InterruptedException e) {
						}
						continue;
					}
					work = (Work) queue.removeFirst();
				}
				if (work != null) {
					work.run();
				}
			} catch (Throwable e) {
				// Work에서 예외처리가 되어야 하지만 구현에 실수가 있을 경우에 대처하기 위한 예외처리용.
				server.printLog(BaseLogger.makeErrorMessage(Messages.getString("NotificationDispatcherThread.unknwnError"), e), e); //$NON-NLS-1$
			}
		}
		server.printLog(Messages.getString("NotificationDispatcherThread.threadEnd")); //$NON-NLS-1$
	}
}
