package kr.obnetec.common;

/**
 * 코드 기반의 Runtime예외이나 코드에 대한 별도의 상수를 정의하지 않아도 된다.
 */
public class EnFreeRuntimeException extends EnRuntimeException {
	
	public EnFreeRuntimeException(){
		// The cast selects the constructor taking a cause, with no code and no variables.
		super(null, (Throwable)null);
	}

	public EnFreeRuntimeException(String message){
		super(null, message, (Throwable)null);
	}

	public EnFreeRuntimeException(String message, Throwable cause){
		super(null, message, cause);
	}

	/**
	 * There is no code table, so the message is only what the caller passes.
	 */
	@Override
	protected String makeMessage(String code, Object... params) {
		return null;
	}
}
