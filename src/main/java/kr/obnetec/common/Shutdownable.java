package kr.obnetec.common;

/**
 * 재시작과 종료 이벤트를 처리하기 위한 인터페이스를 정의한다.
 */
public interface Shutdownable {
	/**
	 * 재시작하기 위한 조치를 수행한다.
	 */
	public void restart();

	/**
	 * 예외가 재시작용 예외인지 확인한다.
	 */
	public boolean isRestartException(Throwable t);
}
