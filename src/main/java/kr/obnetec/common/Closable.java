package kr.obnetec.common;

/**
 * 종료 가능한 객체의 인터페이스를 정의한다.
 */
public interface Closable {
	/**
	 * 객체에서 사용한 자원을 모두 반납한다.
	 */
	public void close();	
}
