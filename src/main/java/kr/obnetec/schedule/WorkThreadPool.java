package kr.obnetec.schedule;

import java.util.Iterator;
import java.util.LinkedList;

import kr.obnetec.management.mbean.MBeanAttributeMethod;

/**
 * <p>
 * Work thread 리소스 풀을 제공해주는 기능을 구현하고 있는 추상 클래스.
 * </p>
 */
public abstract class WorkThreadPool {
	
	/**
	 * Work thread 들이 속하는 스레드 그룹.
	 */
	static public final ThreadGroup THREAD_GROUP = new ThreadGroup("Management thread group");	
	
	/**
	 * 최대 Work thread pool 개수
	 */
	private int maxWorkThreadCount = 5;
	
	/**
	 * Work thread pool.
	 */
	protected final LinkedList<WorkThread> workThreadPool = new LinkedList<WorkThread>();
	
	/**
	 * 큐잉을 지원하는 경우 사용.
	 */
	protected LinkedList<Work> jobPool = new LinkedList<Work>();		
	
	/**
	 * Thread numbers start at 1 and only grow, under the pool lock, so a number is never reused
	 * even after threads leave the pool.
	 */
	private int threadIndex = 1;
	
	abstract public void printLog(String str, Throwable e);	
	
	/**
	 * WorkThreadPool 에서 작업대기중인 WorkThread 를 찾아서 리턴한다.
	 * @return 작업대기중인 WorkThread.
	 */
	private WorkThread getIdleWorkThread() {
		// Callers must hold the workThreadPool lock. Returns the first idle thread in list order,
		// or null when the pool is empty or every thread is working.
		Iterator<WorkThread> iter = workThreadPool.iterator();
		WorkThread wt;
		
		while (iter.hasNext()) {
			wt = (WorkThread) iter.next();
			if (wt.isWorking()) {
				continue;			
			} else {
				return wt;
			}
		}
		
		return null;
    }	

    
	/**
	 * Work thread 를 실행시킨다.
	 * 
	 * @param job Job (Runnable)
	 * @param queue 최대 스레드풀 사이즈를 초과하는 경우 큐에담을 것인지 여부
	 * @return 스레드 실행 여부.
	 */
	public boolean executeJob(Work job, boolean queue) {
		// The idle lookup, the size check, the add and the queueing share one lock, so two callers
		// cannot both pass the size check and grow the pool past the maximum, and a worker, which
		// holds it while it goes idle, takes a job queued meanwhile.
		synchronized (workThreadPool) {
			WorkThread wt = getIdleWorkThread();
			if (wt != null) {
				wt.setJob(job);
				return true;
			} else {
				if (workThreadPool.size() < maxWorkThreadCount) {
					wt = new WorkThread(THREAD_GROUP, this, threadIndex++);
					wt.setJob(job);
					wt.start();
					workThreadPool.add(wt);
					return true;
				}
			}
		
			// Reached only when no thread is idle and the pool is at its maximum. A queued job counts
			// as accepted and returns true even though nothing runs it yet.
			if (queue) {
				synchronized (jobPool) {
					jobPool.addLast(job);
				}
				
				return true;
			}
		}

		// false means the job was neither started nor queued.
		return false;
	}
	
	/**
	 * 최대 쓰레드 풀 사이즈를 리턴한다.
	 */
	@MBeanAttributeMethod
	public int getMaxWorkThreadCount() {
		return maxWorkThreadCount;
	}
	/**
	 * 최대 쓰레드 풀 사이즈를 설정한다.
	 */
	@MBeanAttributeMethod
	public synchronized void setMaxWorkThreadCount(int maxWorkThreadCount) {
		this.maxWorkThreadCount = maxWorkThreadCount;
		
		// Shrinking drops list entries from the front, which holds the earliest added threads. For
		// example, size 7 with a new maximum of 5 drops the first 2.
		synchronized (workThreadPool) {
			int gap = workThreadPool.size() - maxWorkThreadCount;
			if (gap > 0) {
				int i = 0;
				for (i = 0; i < gap; i++) {
					workThreadPool.removeFirst().retire();
				}
			} else {
				return;
			}
		}
	}
	
	/**
	 * 현재 동작중인 스레드 수를 구한다.
	 */
	@MBeanAttributeMethod
	public int getWorkingThreadCount() {
		WorkThread wt;
		int count = 0;
		
		synchronized(workThreadPool) {
			Iterator<WorkThread> iter = workThreadPool.iterator();
			while (iter.hasNext()) {
				wt = (WorkThread) iter.next();
				if (wt.isWorking()) {
					count++;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * job pool 에 쌓인 잡 개수를 구한다.
	 */
	@MBeanAttributeMethod
	public int getJobBufferCount() {
		synchronized(jobPool) {
			return jobPool.size();
		}
	}
	
	public abstract String getThreadNamePrefix();
	
	/**
	 * 현재 쓰레드 풀 사이즈를 구한다.
	 */
	public int getWorkThreadCount() {
		synchronized (workThreadPool) {
			return workThreadPool.size();
		}
	}
	
	/**
	 * Removes by equality under the pool lock. A thread not in the list leaves it unchanged.
	 */
	void removeWorkThread(WorkThread thread) {
		synchronized (workThreadPool) {
			workThreadPool.remove(thread);
		}		
	}
	
	/**
	 * 현재 스레드 풀을 리턴한다.
	 */
	public LinkedList<WorkThread> getWorkThreadPool() {
		// Returns the live list, not a copy, so callers that iterate it should synchronize on it
		// as this class does.
		return workThreadPool;
	}

	/**
	 * Queued jobs are discarded before the threads are told to stop. The threads stay in the list.
	 */
	public void destroy() {
		synchronized (jobPool) {
			jobPool.clear();
		}
		
		synchronized (workThreadPool) {
			Iterator<WorkThread> iter = workThreadPool.iterator();
			WorkThread wt = null;
			
			while (iter.hasNext()) {
				wt = iter.next();
				
				wt.stopThread();
			}
		}
	}
}
