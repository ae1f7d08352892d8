package kr.obnetec.net.http.auth;

public class InvalidAuthorizationTypeException extends Exception {
	private String authorization;

	public InvalidAuthorizationTypeException(String authorization) {
		super(Messages.getString("InvalidAuthorizationTypeException.message", authorization));
		// Holds the whole header value when it had no space, otherwise only the scheme.
		this.authorization = authorization;
	}

	/**
	 * 잘못된 인증 형태를 반환.
	 * 
	 * @return 인증 형태(Basic, Digest 등)
	 */
	public String getAuthorization() {
		return authorization;
	}
}
