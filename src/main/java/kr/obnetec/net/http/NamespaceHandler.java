package kr.obnetec.net.http;

import kr.obnetec.net.NetData;

/**
 * SOAP Body 에서 대상 요소를 고를 때 쓰이는 네임스페이스 URL을 제공하는 인터페이스
 * soap.nameSpaceHandler 키 값에 구현 객체를 지정하면 됨
 */
public interface NamespaceHandler 
{
	/**
	 * Returning null makes every element child of the SOAP Body a candidate regardless of
	 * namespace.
	 */
	public String getNamespace(NetData netData);
}
