package kr.obnetec.framework.job;

/**
 * Job의 진행 상황과 취소 여부를 다루기 위한 간단한 모니터 인터페이스이다.
 */
public interface JobMonitor {

	boolean isCanceled();

	void setCurrentMessage(String message);

	void setMaxWork(long max);

	/**
	 * Adds to the work done so far. setWorked replaces the total instead.
	 */
	void worked(long wloadInit);

	void setWorked(long worked);

}
