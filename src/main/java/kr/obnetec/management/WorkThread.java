package kr.obnetec.management;

public class WorkThread extends Thread {

	/** worker thread pool 참조 */
	private WorkThreadPool workThreadPool;
	
	/** stop flag */
	private boolean stop;
	
	/** job */
	private Work job;
	
	/**
	 * 생성자
	 * 
	 * @param threadGroup thread group
	 */
	public WorkThread(ThreadGroup threadGroup) {
		// A thread built this way has no pool, so run() performs one job and then returns.
		super(threadGroup, "JMXWorker#temp");
	}
	
	/**
	 * 생성자
	 * 
	 * @param threadGroup ThreadGroup
	 * @param workThreadPool WorkThreadPool
	 * @param idx idx
	 */
	public WorkThread(ThreadGroup threadGroup, WorkThreadPool workThreadPool, int idx) {
		super(threadGroup, workThreadPool.getThreadNamePrefix() + "Worker#" + idx);
		this.workThreadPool = workThreadPool;
	}
	
	/**
	 * 스레드를 멈추게함
	 */
	public synchronized void stopThread() {
		stop = true;
		notifyAll();
		interrupt();
	}
	
	/**
	 * Sets the flag and wakes the thread if it is waiting. A running job is not interrupted; the
	 * thread ends after it.
	 */
	synchronized void retire() {
		stop = true;
		notifyAll();
	}
	
	/**
	 * set job
	 * 
	 * @param job Job
	 */
	public synchronized void setJob(Work job) {
		this.job = job;
		notify();
	}

	/**
	 * run method
	 */
	public void run() {
		try {
			for (;;) {
				// stopThread sets stop, then notifyAll and interrupt wake a waiting thread so the
				// loop comes back to this check.
				if (stop) {
					return;
				}
				synchronized (this) {
					if (job == null) {
						try {
							this.wait();
							// A wakeup with no job, such as one from stopThread, goes back to the
							// stop check.
							if (job == null) {
								continue;
							}
						} catch (InterruptedException e) {
							continue;
						}
					}
				}
				try {
					action();
					if (workThreadPool != null) {
						// After its own job, a pooled thread works through the queued jobs before
						// it becomes idle again.
						while (workThreadPool.getJobBufferCount() > 0) {
							synchronized (workThreadPool.jobPool) {
								if (! workThreadPool.jobPool.isEmpty()) {
									job = (Work)workThreadPool.jobPool.removeFirst();
								} else {
									break;
								}
							}
							if (job != null) {
								action();
							}
						}
					} else {
						// 풀에 속하지 않은 스레드는 작업 하나만 수행하고 종료
						return;
					}
				} catch (Throwable e) {
					if (workThreadPool != null) {
						workThreadPool.printLog(Messages.getString("WorkThread.error"), e);
					} else {
						// 풀에 속하지 않은 스레드는 작업 하나만 수행하고 종료
						throw e;
					}
				} finally {
					// Going idle under the pool's lock, which executeJob holds while it looks for an
					// idle thread and queues, takes a job queued meanwhile instead of leaving it.
					synchronized (workThreadPool != null ? workThreadPool.workThreadPool : this) {
						synchronized (this) {
							job = null;
							if (workThreadPool != null && !stop) {
								synchronized (workThreadPool.jobPool) {
									job = (Work) workThreadPool.jobPool.poll();
								}
							}
						}
					}
				}
			}				
		} finally {
			// Every exit from the loop takes this thread out of its pool.
			if (workThreadPool != null) {
				workThreadPool.removeWorkThread(this);
			}
		}
	}

	/**
	 * 실제 작업 수행
	 */
	private void action() {
		try {
			job.setThread(WorkThread.this);
			job.run();
		} finally {
			job.setThread(null);
		}
	}
	/**
	 * job 이 작업중인지 확인
	 * 
	 * @return job 작업중인지 여부, 작업중이면 true
	 */
	public synchronized boolean isWorking() {
		if (job != null) {
			return true;
		}
		return false;
	}

	/**
	 * Job 을 반환
	 * 
	 * @return Job
	 */
	public Work getJob() {
		return job;
	}
}
