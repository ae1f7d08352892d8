package kr.obnetec.management;

/**
 * WorkThread sets the thread field around each run() and clears it afterwards, so interrupt()
 * between runs does nothing.
 */
public abstract class Work implements Runnable {
	
	/** 실행된 스레드 */
	private WorkThread thread;
	
	/** 작업아이디 */
	private String id;

	/**
	 * 생성자
	 * 
	 * @param id 아이디
	 */
	public Work(String id) {
		this.id = id;
	}
	
	/**
	 * 생성자
	 */
	public Work() {
		this(null);
	}

	/**
	 * Thread를 interrupt함
	 */
	public synchronized void interrupt() {
		if (thread != null) {
			thread.interrupt();
		}
	}
	
	/**
	 * 작업이 수행되고 있는 스레드 반환
	 * 
	 * @return 작업이 수행되고 있는 스레드
	 */
	public synchronized WorkThread getThread() {
		return thread;
	}
	
	/**
	 * 현재 작업을 실행하고 있는 WorkThread 설정
	 * 
	 * @param thread WorkThread
	 */
	public synchronized void setThread(WorkThread thread) {
		this.thread = thread;
	}

	/**
	 * ID 반환
	 * 
	 * @return 작업 ID
	 */
	public String getId() {
		return id;
	}
}
