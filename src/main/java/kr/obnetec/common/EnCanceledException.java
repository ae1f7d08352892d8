package kr.obnetec.common;

/**                                     
 * 이 예외는 실제 필요하지 않으나 특별히 중단하거나 취소해야할 상황에서 사용된다.
 */
public class EnCanceledException extends RuntimeException {
	
	/**
	 * Unchecked; signals an intentional stop rather than a failure.
	 */
	public EnCanceledException(){
		super();
	}

	public EnCanceledException(String message, Throwable cause){
		super(message, cause);
	}

	public EnCanceledException(String message){
		super(message);
	}

	public EnCanceledException(Throwable cause){
		super(cause);
	}
}
