package kr.obnetec.management;

import java.util.Iterator;
import java.util.LinkedList;

import kr.obnetec.management.mbean.MBeanAttributeMethod;

/**
 * Pool of up to maxWorkThreadCount WorkThreads with a bounded job queue; subclasses supply the
 * logging and the thread name prefix.
 */
public abstract class WorkThreadPool {
	
	/**
	 * thread group
	 */
	public static final ThreadGroup THREAD_GROUP = new ThreadGroup("Management thread group");
	
	/** 최대 워커 스레드 개수 */
	private int maxWorkThreadCount = 5;
	
	/** Worker Thread */
	protected final LinkedList workThreadPool = new LinkedList();
	
	/** Job 버퍼 */
	protected LinkedList jobPool = new LinkedList();
	
	/** 쓰레드 인덱스 */
	private int threadIndex = 1;
	
	/** 최대 Job 버퍼 */
	private int maxJobCount = 5000;
	
	public abstract void printLog(String message, Throwable error);
	
	/**
	 * 빈 WorkThread 검색
	 * 
	 * @return WorkThread
	 */
	private WorkThread getIdleWorkThread() {
		for (Iterator iter = workThreadPool.iterator(); iter.hasNext();) {
			WorkThread wt = (WorkThread) iter.next();
			if (!wt.isWorking()) {
				return wt;
			}
		}
		return null;
	}

	/**
	 * 작업수행
	 * 
	 * @param job 작업
	 * @param queue 버퍼에 대기할 수 있는지 체크( 워커스레드의 개수를 초과할경우 수행할 수 있음.)
	 * @return 정상적으로 수행되었을 경우 true, 대기할 수 없는 상태라면 false
	 */
	public boolean executeJob(Work job, boolean queue) {
		synchronized (workThreadPool) {
			WorkThread wt = getIdleWorkThread();
			// An idle thread is reused before any new thread is created.
			if (wt != null) {
				wt.setJob(job);
				return true;
			} else if (workThreadPool.size() < maxWorkThreadCount) {
				// Threads are created only when needed, up to the limit, and are named with the
				// prefix plus "Worker#1", "Worker#2" and so on.
				wt = new WorkThread(THREAD_GROUP, this, threadIndex++);
				wt.setJob(job);
				wt.start();
				workThreadPool.add(wt);
				return true;
			}
		
			// When every thread is busy, the job is queued only if queue is true; busy threads take
			// queued jobs after finishing their current one. Queueing under the pool's lock, which a
			// worker also holds while it goes idle, keeps a job from waiting behind an idle worker.
			if (queue) {
				//Job 큐잉 구현
				synchronized (jobPool) {
					final int maxCount = getMaxJobCount();
					// A maxJobCount of 0 means no limit; with 5000, the 5001st waiting job is
					// rejected.
					if (maxCount == 0 || getJobBufferCount() < maxCount) {
						jobPool.addLast(job);
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 작업 스레드풀 중 최대 스레드 개수
	 * 
	 * @return 최대 스레드 개수
	 */
	@MBeanAttributeMethod
	public int getMaxWorkThreadCount() {
		return maxWorkThreadCount;
	}

	/**
	 * 워커스레드 최대 스레드 개수 설정
	 * 
	 * @param maxWorkThreadCount 최대스레드 개수
	 */
	@MBeanAttributeMethod
	public synchronized void setMaxWorkThreadCount(int maxWorkThreadCount) {
		this.maxWorkThreadCount = maxWorkThreadCount;
		// Surplus threads are removed from the head of the list and end after their current job;
		// for example, 7 threads with a new limit of 5 drops 2.
		synchronized (workThreadPool) {
			final int gap = workThreadPool.size() - maxWorkThreadCount;
			if (gap > 0) {
				for (int i = 0; i < gap; i++) {
					((WorkThread)workThreadPool.removeFirst()).retire();
				}
			}
		}
	}

	/**
	 * 작업중인 스레드의 개수를 반환
	 * 
	 * @return 작업중인 스레드 개수
	 */
	@MBeanAttributeMethod
	public int getWorkingThreadCount() {
		int count = 0;
		WorkThread[] threads = null;
		synchronized (workThreadPool) {
			// The copy is taken under the lock, so isWorking is called without holding the pool
			// lock.
			threads = (WorkThread [])workThreadPool.toArray(new WorkThread[workThreadPool.size()]);
		}
		if (threads != null) {
			for (int i = 0; i < threads.length; i++) {
				if (threads[i].isWorking()) {
					count++;
				}
			}
			return count;
		} else {
			return count;
		}
	}

	/**
	 * Job버퍼에 들어가있는 작업을 반환
	 * 
	 * @return Job버퍼에 있는 작업
	 */
	@MBeanAttributeMethod
	public int getJobBufferCount() {
		synchronized (jobPool) {
			return jobPool.size();
		}
	}
	
	/**
	 * Thread 이름에 사용할 prefix
	 * 
	 * @return prefix
	 */
	public abstract String getThreadNamePrefix();
	
	/**
	 * Worker 쓰레드 풀의 Size를 반환
	 * 
	 * @return WorkThreadPool Size
	 */
	public int getWorkThreadCount() {
		synchronized (workThreadPool) {
			return workThreadPool.size();
		}
	}
	
	/**
	 * WorkThread를 삭제한다.
	 * 
	 * @param thread 삭제할 WorkThread
	 */
	void removeWorkThread(WorkThread thread) {
		synchronized (workThreadPool) {
			workThreadPool.remove(thread);
		}
	}

	/**
	 *  WorkThreadPool에 들어가있는 전체 WorkThread 반환
	 * 
	 * @return WorkThread List
	 */
	public WorkThread[] getAllWorkThread() {
		WorkThread [] threads = null;
		synchronized (workThreadPool) {
			threads = (WorkThread [])workThreadPool.toArray(new WorkThread[workThreadPool.size()]);
		}
		return threads;
	}
	
	/**
	 * WorkThreadPool을 반환
	 * 
	 * @return WorkThreadPool
	 */
	public LinkedList getWorkThreadPool() {
		return workThreadPool;
	}

	
	/**
	 * destroy
	 */
	public void destroy() {
		// The queue is cleared first, so stopping threads find no queued jobs left to take.
		synchronized (jobPool) {
			jobPool.clear();
		}
		WorkThread[] threads = null;
		synchronized (workThreadPool) {
			threads = (WorkThread[])workThreadPool.toArray(new WorkThread[workThreadPool.size()]);
		}
		if (threads != null) {
			for (int i = 0; i < threads.length; i++) {
				threads[i].stopThread();
			}
		}
	}
	
	/**
	 * job 최대 개수 반환
	 * 
	 * @return 잡 최대 개수
	 */
	public int getMaxJobCount() {
		return maxJobCount;
	}

	/**
	 * 최대 Job 개수 설정
	 * 
	 * @param maxJobCount 최대 job 개수
	 */
	public void setMaxJobCount(int maxJobCount) {
		this.maxJobCount = maxJobCount;
	}
}
