package kr.obnetec.logic;

import kr.obnetec.util.EnUtility;

/**
 * 
 * <b>로직 구성요소</b>
 */
public abstract class LogicElement {
	private String id;
	private String desc;
	/** init 된 후 설정된다. */
	protected transient LogicHandler handler;

	public LogicElement(String id, String desc) {
		this.id = id;
		this.desc = desc;
	}

	/**
	 * 요소를 초기화 한다.
	 * 
	 * @param handler
	 * @throws LogicException
	 */
	public void init(LogicHandler handler) throws LogicException {
		this.handler = handler;
	}

	/**
	 * Subclasses return the element to run next; this base returns null.
	 */
	public LogicElement execute(LogicExecuteContext context) throws Exception {
		return null;
	}

	public void destroy() {

	}

	public String getDesc() {
		return this.desc;
	}

	/**
	 * getter
	 * 
	 * @return id
	 */
	public String getId() {
		return this.id;
	}

	public Object getResourceLocator() {
		// Null before init.
		return this.handler != null ? this.handler.getResourceLocator() : null;
	}

	public LogicHandler getLogicHandler() {
		return this.handler;
	}

	/**
	 * 설계적인 측면에서 오류가 있으면 리턴한다.
	 * 
	 * @return 오류메시지
	 */
	public String validateError() {
		// Every element must have a non-blank id.
		if (EnUtility.isBlank(this.id)) {
			return Messages.getString("LogicElement.idBlank");
		}
		return null;
	}

	/**
	 * 설계적인 측면에서 조금 이상하면 경고를 리턴한다.
	 * 
	 * @return 경고메시지
	 */
	public String validateWarning() {
		return null;
	}

	/**
	 * @param desc
	 *            the desc to set
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	public LogicHandler getHandler() {
		return handler;
	}

	public void setHandler(LogicHandler handler) {
		this.handler = handler;
	}
}
