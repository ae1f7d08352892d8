package kr.obnetec.framework.job;

/**
 * 시간이 오래 걸리는 사용자 요청 등을 실행하기 위한 객체이다.<br>
 * <code>JobManager</code>에게 넘겨주면 이 객체를 스레드로 실행해주고 동일 아이디의 객체가 혼동되지 않도록
 * 처리해준다.<br>
 * 중복되었을 경우에는 <code>DuplicateJobException</code>이 발생한다.<br>
 */
public abstract class Job {

	protected String				jobId;
	JobActionCallback				actionCallback;

	/**
	 * JobThread sets these in epoch milliseconds, just before and just after action runs.
	 */
	public long						startTime;
	public long						endTime;

	public abstract String getTitle();

	protected String getStartLogMessage() {
		return null;
	}

	protected String getEndLogMessage() {
		return Messages.getString("JobManager.jobStatusDone");
	}

	/**
	 * The client and user of the caller that added the job, taken by ProcJobManager on that
	 * caller's thread.
	 */
	String							client;
	String							user;

	protected String getClient() {
		return this.client;
	}

	protected String getUser() {
		return this.user;
	}

	/**
	 * Job안에서는 사용자에게 작업의 진행 상황을 전달하기 위해 모니터를 사용할 수 있다.
	 */
	protected abstract void action(JobMonitor monitor) throws Exception;

	public String getJobId() {
		return this.jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public JobActionCallback getJobActionCallback() {
		return this.actionCallback;
	}

	public void setJobActionCallback(JobActionCallback actionMonitor) {
		this.actionCallback = actionMonitor;
	}
}
