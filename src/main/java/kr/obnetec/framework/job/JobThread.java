/*
 * Runs one Job on a daemon thread named after its job id, handing Job.action an internal monitor
 * that stores progress, a status message and a cancel flag, which the getters here read back. run
 * records start and end times, notifies the job's callback and sorts the outcome into a normal
 * end, a cancellation or an error. It then logs the result, sends a framework message and finally
 * reports to the ProcJobManager through doneJob. cancel sets the flag and interrupts the thread so
 * blocking work can stop.
 */
package kr.obnetec.framework.job;

import java.nio.channels.ClosedByInterruptException;

import kr.obnetec.acl.Client;
import kr.obnetec.common.EnCanceledException;
import kr.obnetec.framework.Framework;
import kr.obnetec.log.Logger;

/**
 * 실제 Job이 실행되는 스레드
 */
class JobThread extends Thread {

	/**
	 * Prefix of the sender name in the framework message, for example job id "42" gives
	 * "JobNoti:42".
	 */
	public static final String	JOB_NOTI_FROM_NAME	= "JobNoti";
	private Job					job;
	private _JobMonitor			monitor;
	private ProcJobManager		jobManager;
	private Logger				logger;

	JobThread(ProcJobManager jobManager, Job job, Logger logger) {
		super("JobThread#" + job.getJobId());
		setDaemon(true);
		this.jobManager = jobManager;
		this.job = job;
		this.monitor = new _JobMonitor();
		this.logger = logger;
	}

	class _JobMonitor implements JobMonitor {
		private String	currentMessage;
		/**
		 * Volatile because the thread calling cancel writes it while the job thread reads it
		 * through isCanceled.
		 */
		private volatile boolean	canceled;
		private long	maxWork;
		private long	worked;

		public void setCanceled(boolean canceled) {
			this.canceled = canceled;
		}

		public boolean isCanceled() {
			return this.canceled;
		}

		public long getMaxWork() {
			return this.maxWork;
		}

		public void setMaxWork(long maxWork) {
			this.maxWork = maxWork;
		}

		public long getWorked() {
			return this.worked;
		}

		/**
		 * Adds to the total, whereas setWorked replaces it, for example setWorked(0) followed by
		 * worked(3) twice gives 6.
		 */
		public void worked(long worked) {
			this.worked += worked;
		}

		public String getCurrentMessage() {
			return this.currentMessage;
		}

		public void setCurrentMessage(String currentMessage) {
			this.currentMessage = currentMessage;
		}

		public void setWorked(long value) {
			this.worked = value;
		}

		public String toString() {
			// Progress as worked over max, for example "6/10".
			return this.worked + "/" + this.maxWork;
		}
	}

	public void run() {
		try {
			//
			// do job
			//
			this.job.startTime = System.currentTimeMillis();
			String id = this.job.getJobId();
			String title = this.job.getTitle();
			if ((this.logger != null) && this.logger.isInfo()) {
				this.logger.info(Messages.getString("JobManager.jobStart", new Object[] { id, title, this.job.getUser(),
						this.job.getClient(), this.job.getStartLogMessage() }));
			}
			String message = null;
			Throwable error = null;
			JobActionCallback actionMonitor = null;
			try {
				actionMonitor = this.job.getJobActionCallback();
				if (actionMonitor != null) {
					actionMonitor.jobStart(this.job);
				}
				this.job.action(this.monitor);
				message = Messages.getString("JobManager.jobEnd", new Object[] { id, title, });
				// normal end
				this.monitor.setCurrentMessage(this.job.getEndLogMessage());
			} catch (Throwable t) {
				// Treats EnCanceledException, ClosedByInterruptException or an exception caused
				// directly by ClosedByInterruptException as cancellation; error stays null, so it
				// is logged at info level and the callback receives no error.
				if ((t instanceof EnCanceledException) || //
						(t instanceof ClosedByInterruptException) || //
						((t.getCause() != null) && (t.getCause() instanceof ClosedByInterruptException))) {
					message = Messages.getString("JobManager.jobCanceled", new Object[] { id, title });
				} else {
					// exception
					this.monitor.setCurrentMessage(t.toString());
					message = Messages.getString("JobManager.jobError", new Object[] { id, title, t });
					error = t;
				}
			} finally {
				// Runs for every outcome, so the callback, the log and the framework message
				// always receive the message chosen above.
				this.job.endTime = System.currentTimeMillis();
				if (actionMonitor != null) {
					actionMonitor.jobEnd(this.job, error);
				}
				if (this.logger != null) {
					if (error == null) {
						this.logger.info(message);
					} else {
						this.logger.error(message, error);
					}
				}
				Framework.sendMessage("M", message, JOB_NOTI_FROM_NAME + ":" + id);
			}
		} finally {
			// The outer finally calls doneJob even if the callback, logging or messaging throws.
			if (this.jobManager != null) {
				this.jobManager.doneJob(this);
			}
		}
	}

	public long getMaxWork() {
		return this.monitor.getMaxWork();
	}

	public String getCurrentMessage() {
		return this.monitor.getCurrentMessage();
	}

	public long getWorked() {
		return this.monitor.getWorked();
	}

	public void cancel() {
		// The canceller's client address and id come from Client.getThreadLocalData() on the
		// calling thread, not the job thread.
		Client clientInfo = Client.getThreadLocalData();
		String client = clientInfo.clientAddress;
		String user = clientInfo.getId();
		this.monitor.setCurrentMessage(Messages.getString("JobManager.jobStatusCanceled", new Object[] { client, user }));
		this.monitor.setCanceled(true);
		// The interrupt wakes blocking waits, and interruptible NIO channels close with
		// ClosedByInterruptException, which run counts as a cancellation.
		interrupt(); // 대기 중인 작업을 중단시킨다.
	}

	public Job getJob() {
		return this.job;
	}
}
