package kr.obnetec.common;

import kr.obnetec.util.EnUtility;

/**
 * Application에서 사용하는 코드 기반의 예외 클래스를 정의한다.
 * 이 클래스의 예외는 다른 소스에서 전체 시스템을 중단시킬 목적으로
 * 상계를 컨트롤하는 씬 클래스에서만 사용되어야 한다. 
 */
public abstract class EnException extends Exception {
	private String code;
	private String message;

	/**
	 * 새 인스턴스를 생성한다.
	 * @param code	코드
	 */
	public EnException(String code){
		// Resolves to the (code, cause, variables) constructor with no cause.
		this(code, null, new Object[0]);
	}

	/**
	 * 새 인스턴스를 생성한다.
	 * @param code		코드
	 * @param variables	메시지 생성시 사용할 변수들.
	 */
	public EnException(String code, Object... variables){
		this(code, null, variables);
	}

	/**
	 * 새 인스턴스를 생성한다.
	 * @param code	코드
	 * @param variables	메시지 생성시 사용할 변수들.
	 */
	public EnException(String code, Throwable cause, Object... variables){
		super(cause);

		this.code = code;
		// makeMessage runs inside the superclass constructor, before subclass fields are
		// initialized, so it must not rely on them.
		this.message = this.makeMessage(code, variables);
	}

	/**
	 * 코드에 해당하는 메시지를 만든다.
	 * @param code	메시지 코드
	 * @param variables	코드 이외의 변수 정보
	 * @return	코드에 해당하는 메시지 객체.
	 */
	protected abstract String makeMessage(String code, Object... variables);

	public EnException(String code, String message, Throwable cause){
		super(message, cause);

		this.code = code;
		// An explicit message wins. Otherwise one is built from the code with no variables, and a
		// null code leaves it null.
		this.message = message != null ? message : code != null ? this.makeMessage(code) : null;
	}

	/**
	 * 코드를 반환한다.
	 */
	public String getCode(){
		return code;
	}

	public String getMessage(){
		// Prefixes "[code] " when a code is set, e.g. code "E01" gives "[E01] text".
		return EnUtility.isBlank(this.getCode()) ? this.message : "[" + this.getCode() + "] " + this.message;
	}
}
