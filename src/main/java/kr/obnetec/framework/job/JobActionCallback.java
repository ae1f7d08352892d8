package kr.obnetec.framework.job;

/**
 * <code>Job</code>의 시작/종료와 결과를 callback받기 위한 추상클래스이다.
 */
public abstract class JobActionCallback {

	public abstract void jobStart(Job job);

	/**
	 * error is null both on normal completion and on cancellation.
	 */
	public abstract void jobEnd(Job job, Throwable error);

}
