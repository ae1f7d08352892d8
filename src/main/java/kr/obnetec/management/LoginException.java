package kr.obnetec.management;

import kr.obnetec.util.EnUtility;

public class LoginException extends Exception {

	/** userID 미존재 */
	public static final String USERID_MISS = "USERID_MISS";

	/** 접근거부 */
	public static final String DENIED = "DENIED";

	/** password 미일치 */
	public static final String PASSWORD_MISS = "PASSWORD_MISS";

	/** 서버에 admin이 너무 많음 */
	public static final String TOOMANY_CLIENT_MISS = "TOO_MANY_CLIENT";

	/** 메시지 코드 */
	private String code;

	/**
	 * 생성자
	 * 
	 * @param message 메시지
	 */
	private LoginException(String message) {
		this(message, (Object[]) null);
	}

	/**
	 * 생성자
	 * 
	 * @param message 메시지
	 * @param values 값
	 */
	private LoginException(String message, Object[] values) {
		super(Messages.getString(message, values));
	}

	/**
	 * 생성자
	 * 
	 * @param message 메시지
	 */
	public LoginException(String message, Throwable cause) {
		super(message, cause);
	}
	/**
	 * 인스턴스 생성
	 * 
	 * @param code 메시지코드
	 * @return 생성된 Excepion
	 */
	public static LoginException makeInstance(String code) {
		// A blank code yields null instead of an exception, so callers must check before throwing.
		if (EnUtility.isBlank(code)) {
			return null;
		}
		LoginException ex = null;
		if (USERID_MISS.equals(code)) {
			ex = new LoginException("JMX-000005");
		} else if (DENIED.equals(code)) {
			ex = new LoginException("JMX-000010");
		} else if (PASSWORD_MISS.equals(code)) {
			ex = new LoginException("JMX-000006");
		} else if (TOOMANY_CLIENT_MISS.equals(code)) {
			ex = new LoginException("JMX-000004");
		} else {
			// Any other code gets the generic message, with the code passed as its argument.
			ex = new LoginException("JMX-000007", new Object []{code});
		}
		// code is set only here, so it stays null for exceptions built with the public
		// constructor.
		ex.code = code;

		return ex;
	}

	/**
	 * 메세지 코드 반환
	 * 
	 * @return 메세지 코드
	 */
	public String getCode() {
		return code;
	}
}
