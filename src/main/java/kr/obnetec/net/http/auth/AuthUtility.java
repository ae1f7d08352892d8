package kr.obnetec.net.http.auth;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import kr.obnetec.acl.Client;
import kr.obnetec.net.http.HttpRequestHeader;
import kr.obnetec.net.http.HttpResponseHeader;
import kr.obnetec.util.Base64Coder;
import kr.obnetec.util.EnUtility;

public class AuthUtility {
	private AuthUtility() {
	}

	/**
	 * 응답 헤더 생성
	 * 
	 * @param scheme
	 *            Basic, Digest...
	 * @return 401 Unauthorized (WWW-Authenticate: [scheme])
	 */
	public static HttpResponseHeader makeResponseHeader401(String scheme) {
		return makeResponseHeader401(scheme, null, null, null);
	}

	/**
	 * 응답 헤더 생성
	 * 
	 * @param scheme
	 *            Basic, Digest...
	 * @param realm
	 *            보호된 영역
	 * @return 401 Unauthorized (WWW-Authenticate: [scheme] realm="[realm]")
	 */
	public static HttpResponseHeader makeResponseHeader401(String scheme, String realm) {
		return makeResponseHeader401(scheme, realm, null, null);
	}

	/**
	 * 응답 헤더 생성
	 * 
	 * @param scheme
	 *            Basic, Digest...
	 * @param realm
	 *            보호된 영역
	 * @param properties
	 *            추가 옵션 / null 가능
	 * @return 401 Unauthorized (WWW-Authenticate: [scheme] realm="[realm]" options)
	 */
	public static HttpResponseHeader makeResponseHeader401(String scheme, String realm,
			Map<String, String> properties) {
		return makeResponseHeader401(scheme, realm, properties, null);
	}

	/**
	 * 응답 헤더 생성
	 * 
	 * @param scheme
	 *            Basic, Digest...
	 * @param realm
	 *            보호된 영역
	 * @param opts
	 *            추가 옵션 / null 가능
	 * @param version
	 *            HTTP 버전 / null 가능
	 * @return
	 */
	public static HttpResponseHeader makeResponseHeader401(String scheme, String realm, Map<String, String> opts,
			String version) {
		HttpResponseHeader header = new HttpResponseHeader();
		if (!EnUtility.isBlank(version))
			header.setVersion(version);
		header.setResultCode("401");
		header.setResultMessage("Unauthorized");
		StringBuffer authHeaderValue = new StringBuffer();
		// The scheme is always followed by a space. With a realm and options the result looks
		// like: Basic realm="r", k="v".
		authHeaderValue.append(scheme).append(" ");
		int paramStart = authHeaderValue.length();
		if (!EnUtility.isBlank(realm))
			authHeaderValue.append("realm=\"").append(realm).append("\"");
		if (opts != null && !opts.isEmpty()) {
			String[] keys = opts.keySet().toArray(new String[opts.size()]);
			for (String key : keys) {
				String value = opts.get(key);
				if (value == null)
					value = "";
				if (authHeaderValue.length() > paramStart)
					authHeaderValue.append(", ");
				authHeaderValue.append(key).append("=\"").append(value).append("\"");
			}
		}
		header.addHeader("WWW-Authenticate", authHeaderValue.toString());
		// A 401 built here carries no body.
		header.setContentLength(0L);

		return header;
	}

	/**
	 * Authorization 헤더 파싱하여 인증 정보 얻기
	 * 
	 * @param header
	 * @return
	 */
	public static Client parseAuthorization(HttpRequestHeader header) throws InvalidAuthorizationTypeException {
		// Returns null when the header is missing, and also for Digest credentials.
		String authorization = header.getHeaderValue("Authorization");
		if (EnUtility.isBlank(authorization))
			return null;
		// Authorization Value 파싱
		authorization = authorization.trim();
		// The scheme ends at the first space after trimming; a header holding only a scheme is
		// rejected.
		int idx = authorization.indexOf(' ');
		if (idx == -1) {
			throw new InvalidAuthorizationTypeException(authorization);
		}
		// Interning lets == match the constants. The match is case-sensitive, so "basic" is
		// rejected.
		String type = authorization.substring(0, idx).intern();
		String credentials = authorization.substring(idx + 1);

		Client client = null;
		if (AuthHandler.TYPE_BASIC == type) {
			String painText = credentials;
			// Credentials are read as UTF-8, falling back to the platform default encoding.
			byte[] binary = Base64Coder.decode(credentials);
			try {
				painText = new String(binary, "UTF8");
			} catch (UnsupportedEncodingException e) {
				// 기본 인코딩으로 처리
				painText = new String(binary);
			}
			// Splits at the first colon only, so the password may contain colons. With no colon,
			// only a name is passed.
			idx = painText.indexOf(':');
			if (idx == -1) {
				client = new Client(painText);
			} else {
				client = new Client(painText.substring(0, idx), painText.substring(idx + 1));
			}
		} else if (AuthHandler.TYPE_DIGEST == type) {
			// Digest 인증은 처리하지 않고 null 반환
		} else {
			throw new InvalidAuthorizationTypeException(type);
		}
		return client;
	}
}
