package kr.obnetec.logic;

import kr.obnetec.util.EnUtility;

/**
 * 다음 엘리먼트 ID를 가지고 있는 로직 엘리먼트
 */
public abstract class NextableLogicElement extends LogicElement {
	/** 다음 엘리먼트 ID */
	private String nextId;
	/** 다음 엘리먼트 ID를 지정한 변수명 지정 */
	private String nextIdVar;
	/** 다음 실행 엘리먼트 */
	transient LogicElement nextElement;

	/**
	 * NextableLogicElement 기본 생성자
	 * 
	 * @param elementId
	 *            로직 엘리먼트 ID - LogicElement.getId() 참고
	 * @param description
	 *            로직 엘리먼트 설명 - LogicElement.getDescription() 참고
	 * @param nextId
	 *            다음 로직 엘리먼트 ID
	 */
	public NextableLogicElement(String elementId, String description,
			String nextId) {
		super(elementId, description);
		this.nextId = nextId;
	}

	/**
	 * 로직의 핸들러를 초기화
	 * 
	 * @param logicHandler
	 *            로직
	 */
	@Override
	public void init(LogicHandler logicHandler) throws LogicException {
		// A blank nextId leaves nextElement untouched, so a value set through setNextElement
		// survives init.
		if (!EnUtility.isBlank(nextId)) {
			nextElement = logicHandler.getLogicElement(nextId);
		}

		super.init(logicHandler);
	}

	/**
	 * 다음 로직 엘리먼트를 실행 결과로 반환
	 * 
	 * @param context
	 *            LogicExecuteContext 변수 정보와 예외 발생시 엘리먼트 ID 정보를 가지고
	 *            있는 클래스
	 * @return 다음 로직 엘리먼트
	 */
	@Override
	public LogicElement execute(LogicExecuteContext context) throws Exception {
		// Default flow returns the element resolved in init. It is null when none was resolved.
		return nextElement;
	}

	/**
	 * 다음 로직 엘리먼트 ID를 반환
	 * 
	 * @return 다음 로직 엘리먼트 ID
	 */
	public String getNextId() {
		return nextId;
	}

	/**
	 * 다음 로직 엘리먼트 ID를 설정
	 * 
	 * @param nextId
	 *            다음 엘리먼트 ID
	 */
	public void setNextId(String nextId) {
		this.nextId = nextId;
	}

	/**
	 * 다음 로직 엘리먼트 ID를 지정한 변수명 반환
	 * 
	 * @return 다음 로직 엘리먼트 ID를 지정한 변수명
	 */
	public String getNextIdVar() {
		return nextIdVar;
	}

	/**
	 * 다음 로직 엘리먼트 ID를 지정한 변수명 설정
	 * 
	 * @param nextIdVar
	 *            ID를 지정한 변수명
	 */
	public void setNextIdVar(String nextIdVar) {
		this.nextIdVar = nextIdVar;
	}

	/**
	 * 다음 로직 엘리먼트 클래스를 반환
	 * 
	 * @return 다음 로직 엘리먼트 클래스
	 */
	public LogicElement getNextElement() {
		return nextElement;
	}

	/**
	 * 다음 로직 엘리먼트 클래스를 설정
	 * 
	 * @param nextElement
	 *            새로운 다음 로직 엘리먼트 클래스
	 */
	public void setNextElement(LogicElement nextElement) {
		this.nextElement = nextElement;
	}

	@Override
	public String validateError() {
		String message = super.validateError();
		if(message != null) {
			return message;
		}
		// These checks run after the base class errors, and a blank nextId is reported before an
		// unresolved one.
		if (EnUtility.isBlank(nextId))
			return Messages.getString("NexableLogicElement.nextIdBlank");
		if (nextElement == null)
			return Messages.getString("NexableLogicElement.nextHandlerIsNull", nextId);
		return null;
	}
}
