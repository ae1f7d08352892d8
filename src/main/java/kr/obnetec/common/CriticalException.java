package kr.obnetec.common;

/**                                     
 * 이 예외는 특별히 실행에 주의가 필요한 상황에서 사용되며
 * 바로 처리하거나 사용자가 확인하여 처리하게 될 대상 객체가 필요할 때 사용한다.
 */
public class CriticalException extends Exception {
	/**
	 * Checked twin of CriticalRuntimeException.
	 */
	public CriticalException(){
		super();
	}

	public CriticalException(String message, Throwable cause){
		super(message, cause);
	}

	public CriticalException(String message){
		super(message);
	}

	public CriticalException(Throwable cause){
		super(cause);
	}
}
