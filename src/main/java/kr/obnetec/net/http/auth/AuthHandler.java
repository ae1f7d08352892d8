/*
 * Holds the Basic and Digest authentication scheme names as shared constants.
 */
package kr.obnetec.net.http.auth;

public class AuthHandler {
	/**
	 * Literals are interned, so AuthUtility's == match on intern()ed scheme tokens works.
	 */
	public static final String TYPE_BASIC = "Basic";
	public static final String TYPE_DIGEST = "Digest";
}
