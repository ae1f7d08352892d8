package kr.obnetec.net.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import kr.obnetec.acl.Client;
import kr.obnetec.util.Base64Coder;
import kr.obnetec.util.EnUtility;

/**
 * HTTP 프로토콜 요청 Header 처리
 */
public class HttpRequestHeader extends HttpHeader
{
	/**
	 * Hashmap 을 이용해서 객체를 생성 할 경우 protocol 값을 가진다.
	 */
	public static final String PROPS_NAME_PROTOCOL = "protocol";
	
	/**
	 * Hashmap 을 이용해서 객체를 생성 할 경우 url 값을 가진다.
	 */
	public static final String PROPS_NAME_URL = "url";
	
	/**
	 * Hashmap 을 이용해서 객체를 생성 할 경우 querystring 값을 가진다.
	 */
	public static final String PROPS_NAME_QUERYSTRING = "querystring";
	
	/**
	 * protocol 정보
	 */
	private String protocol;

	/**
	 * url 정보
	 */
	private String url;
	
	/**
	 * (생성시) 설정 프로퍼티를 이용해서 객체 초기화
	 * 
	 * @param properties 설정 프로퍼티
	 * @throws Exception 예외
	 */
	@Override
	public void init(Map<String, String> properties) throws Exception
	{
		protocol = properties.get(PROPS_NAME_PROTOCOL);
		url = properties.get(PROPS_NAME_URL);
		String query = properties.get(PROPS_NAME_QUERYSTRING);
		if (url != null && query != null)
			url = url + "?" + query;
	}

	/**
	 * 유호성 검사를 해서 에러 메세지 리턴
	 * 
	 * @return 유호하지 않을 경우 에러 메세지 리턴
	 */
	@Override
	public String validateError()
	{
		String message = super.validateError();
		if (message != null)
			return message;
		
		if (EnUtility.isBlank(protocol))
			return Messages.getString("HttpRequestHeader.protocolIsNull");
		if (EnUtility.isBlank(url))
			return Messages.getString("HttpRequestHeader.urlIsNull");
		return null;
	}
	
	/**
	 * 첫 라인 정보 리턴
	 * 
	 * @param buffer 리턴할 buffer 
	 * @throws IOException Exception
	 */
	@Override
	public void getFirstLine(StringBuffer buffer) throws IOException
	{
		if (EnUtility.isBlank(version))
			throw new IOException(Messages.getString("HttpRequestHeader.versionIsNull"));
		if (EnUtility.isBlank(protocol))
			throw new IOException(Messages.getString("HttpRequestHeader.protocolIsNull"));
		if (EnUtility.isBlank(url))
			throw new IOException(Messages.getString("HttpRequestHeader.urlIsNull"));

		buffer.append(protocol).append(" ");
		buffer.append(url).append(" ");
		buffer.append(version);
	}
	
	/**
	 * 문자열 표현으로 리턴
	 * 
	 * @return 문자열 반환
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() 
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(protocol).append(" ");
		buffer.append(url).append(" ");
		buffer.append(version);
		return buffer.toString();
	}

	/**
	 * 첫 라인 정보 파싱
	 * 
	 * @param line 첫 라인 정보
	 * @param tokens 공백 과 탭 으로 분리된 문자열 항목 배열
	 * @throws IOException Exception
	 */
	@Override
	public void parseFirstLine(final String line, String tokens[]) throws IOException
	{
		// The first line must split into exactly three parts: method, target and version, as in
		// "GET /a?x=1 HTTP/1.1". Any other count is rejected.
		if (tokens.length != 3)
			throw new IOException(Messages.getString("HttpHeader.invalidFirstLine", line));
		
		this.protocol = tokens[0];
		this.url = tokens[1];
		this.version = tokens[2];
	}
	
	/**
	 * protocol 값 리턴
	 * 
	 * @return protocol 값  
	 */
	public String getProtocol()
	{
		return protocol;
	}

	/**
	 * protocol 값을 설정
	 * 
	 * @param protocol 설정시할 protocol 값 
	 */
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	/**
	 * URL 전체 정보를 포함한 데이터 리턴
	 * 
	 * @return URL 전체 정보
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * URL 전체 정보를 설정
	 * 
	 * @param url URL 전체 정보 
	 */
	public void setUrl(String url)
	{
		// url 정보에서 호스트 명이 포함된 경우 호스트명 제거
		if (EnUtility.isBlank(url) == false)
		{
			String temp = url.toLowerCase();
			if (temp.startsWith("http://") || temp.startsWith("https://"))
			{
				// If parsing fails, the value is stored exactly as given.
				try
				{
					URL urlObj = new URL(url);
					String path = urlObj.getPath();
					if (EnUtility.isBlank(path))
						path = "/";
					String query = urlObj.getQuery();
					url = path + (EnUtility.isBlank(query)? "" : "?" + query);
				}
				catch (MalformedURLException e)
				{
				}
			}
		}
		
		this.url = url;
	}
	
	/**
	 * URL 정보에서 querystring 제외 정보를 리턴
	 * 
	 * @return URL 정보 
	 */
	public String getUrlOnly()
	{
		if (url == null)
			return null;
		// The split is at the first '?': "/a?x=1?y" gives "/a" here and "x=1?y" from
		// getQueryString.
		int idx = url.indexOf('?');
		if (idx == -1)
			return url;
		return url.substring(0, idx);
	}
	
	/**
	 * URL 정보에서 querystring 정보 리턴
	 * 
	 * @return URL 정보 
	 */
	public String getQueryString()
	{
		if (url == null)
			return null;
		int idx = url.indexOf('?');
		if (idx == -1)
			return null;
		// A trailing '?' as in "/a?" returns an empty string, not null.
		return url.substring(idx + 1);
	}
	
	/**
	 * 현재 객체 정보를 map 형태로 생성 (프로퍼티XML 형태 정보)
	 * 
	 * @param map map을 이용해서 정보가 더 필요한 경우 더 많은 정보 객체
	 * @return 현재 객체 정보를 map 형태 리턴
	 * @see kr.obnetec.net.http.HttpHeader#getHeaderValue(java.util.Map)
	 */
	@Override
	public Map getHeaderValue(Map<String, Object> map)
	{
		Map firstLine = super.getHeaderValue(map);
		firstLine.put(PROPS_NAME_PROTOCOL, protocol);
		
		String urlString = url;
		int idx = (urlString == null) ? -1 : urlString.indexOf('?');
		if (idx == -1)
			firstLine.put(PROPS_NAME_URL, urlString);
		else
		{
			firstLine.put(PROPS_NAME_URL, urlString.substring(0, idx));
			firstLine.put(PROPS_NAME_QUERYSTRING, urlString.substring(idx + 1));
		}
		
		return firstLine;
	}
	
	/**
	 * Authorization Header 세팅 (Basic 인증방식)
	 * 
	 * @param id 아이디
	 * @param secret 비밀번호
	 */
	public void setAuthorizationHeader(String id, String secret)
	{
		setAuthorizationHeader("Basic", id, secret);
	}
	
	/**
	 * Authorization Header 세팅
	 * 
	 * @param type 인증방식 (Basic, Digest)
	 * @param id 아이디
	 * @param secret 비밀번호
	 */
	public void setAuthorizationHeader(String type, String id, String secret)
	{
		Client client = new Client(id, secret);
		setAuthorizationHeader(type, client);
	}
	
	/**
	 * Authorization Header 세팅
	 * 
	 * @param client 아이디 & 비밀번호 객체
	 */
	public void setAuthorizationHeader(Client client)
	{
		setAuthorizationHeader("Basic", client);
	}
	
	/**
	 * Authorization Header 세팅
	 * 
	 * @param type 인증방식 (Basic, Digest)
	 * @param client 아이디 & 비밀번호 객체
	 */
	public void setAuthorizationHeader(String type, Client client)
	{
		// A null client returns before removal, leaving any existing Authorization header in
		// place.
		if (client == null)
			return;
		
		// Any earlier Authorization header is removed first so at most one remains. For types
		// other than Basic it is removed and nothing replaces it.
		removeHeader("Authorization");

		if ("Basic".equals(type))
		{
			String credentials = client.toString(":");
			byte[] binary = null;
			try 
			{
				// UTF-8 must be supported by every Java platform, so the default-charset fallback
				// is not expected to run.
				binary = credentials.getBytes("UTF-8");
			} 
			catch (UnsupportedEncodingException e) 
			{
				binary = credentials.getBytes();
			}
			
			addHeader("Authorization", "Basic " + Base64Coder.encodeString(binary));	
		}
		else if ("Digest".equals(type))
		{
			// Digest 는 아직 지원하지 않음
		}
		else
		{
			// 아직은 기본 Basic 지원
		}
	}
}
