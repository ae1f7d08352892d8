package kr.obnetec.common;

/**
 * Map과 List 두개를 혼합하여 사용할 수 있는 객체 인터페이스를 정의한다.
 * 이 인터페이스를 상속만 받으면 List와 Map이 동일한 입장이 된다.
 */
public interface Value {
	
	/**
	 * 이 객체을 보유한 Map 또는 List의 객체를 반환한다.
	 */
	public Value getParent();
	
	/**
	 * Parent객체를 설정한다. Map|List의 add|put에 의해 객체가 추가되면서 자동으로 설정된다.
	 */
	public void setParent(Value parent);

	/**
	 * 이 Map|List 객체에 마지막으로 추가된 객체를 반환한다.
	 * Map.put|List.add 호출시 내부적으로 마지막 Element 정보가 기억된다.
	 */
	public Object getLastElement();

	/**
	 * The matching methods of ArrayList and HashMap satisfy these without extra code.
	 */
	public boolean isEmpty();
	public int size();	
}
