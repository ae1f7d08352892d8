package kr.obnetec.logic;

/**
 * 닫기가 가능한 객체에 대해서 닫는 방법을 정의한다.
 * 
 */
public interface Closeable {

	/**
	 * 현재 객체에 대한 정보를 반환한다.
	 * 
	 * @return
	 */
	public String getObjectInfo();

	/**
	 * 로직 종료시 객체를 닫는다.
	 * 
	 * @param monitor
	 * @throws Exception
	 */
	public void close(ExecuteMonitor monitor) throws Exception;

	/**
	 * 닫혀졌으면 true
	 * 
	 * @return
	 */
	public boolean isClosed();

}
