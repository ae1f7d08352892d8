package kr.obnetec.execute;

/**
 * 닫기능을 제공하는 객체를 위한 인터페이스  
 */
public interface Closeable {
	/**
	 * 객체 확장정보를 문자로 리턴한다.
	 */
	String getObjectInfo();
	
	/**
	 * 객체를 닫는다.
	 * @param monitor IExecuteMonitor
	 * @exception Exception
	 */
	void close(IExecuteMonitor monitor) throws Exception;
	/**
	 * 객체가 닫혔는지 검사한다.
	 * @return true | false
	 */
	boolean isClosed();	
}
