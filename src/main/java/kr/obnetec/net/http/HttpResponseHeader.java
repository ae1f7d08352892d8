package kr.obnetec.net.http;

import java.io.IOException;
import java.util.Map;

import kr.obnetec.util.EnUtility;

/**
 * HTTP 프로토콜 응답 Header 처리
 */
public class HttpResponseHeader extends HttpHeader
{
	/**
	 * Hashmap 을 이용해서 객체를 생성 할 경우 code 값을 가진다.
	 */
	public static final String PROPS_NAME_CODE = "code";

	/**
	 * Hashmap 을 이용해서 객체를 생성 할 경우 message 값을 가진다.
	 */
	public static final String PROPS_NAME_MESSAGE = "message";

	/**
	 * 응답 코드 값 (200 정상)
	 */	
	private String resultCode = "200";

	/**
	 * 응답 코드 메세지
	 */
	private String resultMessage = "Ok";

	/**
	 * (생성시) 설정 프로퍼티를 이용해서 객체 초기화
	 * 
	 * @param properties 설정 프로퍼티
	 * @throws Exception 예외
	 */
	@Override
	public void init(Map<String, String> properties) throws Exception
	{
		// The code and message are read from properties; a blank value keeps "200" or "Ok".
		String text = properties.get(PROPS_NAME_CODE);
		if (EnUtility.isBlank(text) == false)
			resultCode = text;
		text = properties.get(PROPS_NAME_MESSAGE);
		if (EnUtility.isBlank(text) == false)
			resultMessage = text;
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
		
		// Only null is rejected here, so an empty code passes.
		if (resultCode == null)
			return Messages.getString("HttpResponseHeader.resultCodeIsNull");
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
		if (resultCode == null)
			throw new IOException(Messages.getString("HttpResponseHeader.resultCodeIsNull"));
		
		// Unlike the request header, version is not checked before writing.
		buffer.append(version).append(" ");
		buffer.append(resultCode).append(" ");
		// A null message still leaves the trailing space, as in "HTTP/1.1 200 ".
		buffer.append(resultMessage == null? "" : resultMessage);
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
		// tokens[0] and tokens[1] are read without a length check. The message is the rest of the
		// line after the code; when it is absent the previous message (default "Ok") stays.
		this.version = tokens[0];
		this.resultCode = tokens[1];
		if (tokens.length > 2)
			this.resultMessage = line.substring(line.indexOf(tokens[1], tokens[0].length()) + tokens[1].length()).trim();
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
		buffer.append(version).append(" ");
		buffer.append(resultCode).append(" ");
		buffer.append(resultMessage == null? "" : resultMessage);
		return buffer.toString();
	}

	/**
	 * 응답 코드 값 (200 정상)
	 * 
	 * @return 응답 코드 값
	 */
	public String getResultCode()
	{
		return resultCode;
	}

	/**
	 * 응답 코드 값 (200 정상)
	 * 
	 * @param resultCode 응답 코드 값 
	 */
	public void setResultCode(String resultCode)
	{
		this.resultCode = resultCode;
	}

	/**
	 * 응답 코드 메세지
	 * 
	 * @return 응답 코드 메세지
	 */
	public String getResultMessage()
	{
		return resultMessage;
	}

	/**
	 * 응답 코드 메세지
	 * 
	 * @param resultMessage 응답 코드 메세지 
	 */
	public void setResultMessage(String resultMessage)
	{
		this.resultMessage = resultMessage;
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
		firstLine.put(PROPS_NAME_CODE, resultCode);
		firstLine.put(PROPS_NAME_MESSAGE, resultMessage);
		return firstLine;
	}
}
