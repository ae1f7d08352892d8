package kr.obnetec.logic;

/**
 * 로직 종료를 나타내는 요소
 * 
 */
public class EndLogicElement extends LogicElement {
	/**
	 * This matches the "end" id used in the sendMail.dff example.
	 */
	public static final String DEFAULT_ID = "end";

	// 종료시 return할 변수 명
	private String returnVar;

	public EndLogicElement() {
		super(null, null);
	}

	/**
	 * returnVar names the variable to return at the end, and it may be null.
	 */
	public EndLogicElement(String id, String desc, String returnVar) {
		super(id, desc);
		this.returnVar = returnVar;
	}

	/**
	 * @return the returnVar
	 */
	public String getReturnVar() {
		return returnVar;
	}

	/**
	 * @param returnVar
	 *            the returnVar to set
	 */
	public void setReturnVar(String returnVar) {
		this.returnVar = returnVar;
	}
}
