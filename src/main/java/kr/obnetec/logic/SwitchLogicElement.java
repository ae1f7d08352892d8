package kr.obnetec.logic;

import java.util.HashMap;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.util.EnUtility;

/**
 * switch case 문 형태의 로직 엘리먼트
 * 
 */
public class SwitchLogicElement extends NextableLogicElement {
	/** match 해서 실행할 case 변수 표현 */
	private String exp;
	/** case : 로직 엘리먼트 연결 ID 매핑 테이블 */
	private HashMap<String, String> caseMap;
	/** case 설명 테이블 */
	private HashMap<String, String> caseDescMap;
	/** 표현 처리 클래스 */
	private ExpressionResolver expressionResolver;
	/** case : 로직 엘리먼트 매핑 테이블 */
	private HashMap<String, LogicElement> caseValueMap;

	/**
	 * SwitchLogicElement 기본 생성자
	 */
	public SwitchLogicElement() {
		super(null, null, null);
	}

	/**
	 * SwitchLogicElement 생성자
	 * 
	 * @param elementId
	 *            로직 엘리먼트 ID - LogicElement.getId() 참고
	 * @param description
	 *            로직 엘리먼트 설명 - LogicElement.getDescription() 참고
	 * @param nextId
	 *            다음 로직 엘리먼트 ID - NextableLogicElement.getNextId() 참고
	 * @param exp
	 *            match 해서 실행할 case 변수
	 */
	public SwitchLogicElement(String elementId, String description,
			String nextId, String exp) {
		super(elementId, description, nextId);
		this.exp = exp;
		// Only this constructor creates the maps. After the default constructor they must be set
		// through the setters before putCase or init.
		caseMap = new HashMap<String, String>();
		caseDescMap = new HashMap<String, String>();
		caseValueMap = new HashMap<String, LogicElement>();
	}

	/**
	 * 실제 로직 엘리먼트들과 연결을 위한 초기화 작업
	 * 
	 * @param logicHandler
	 *            로직
	 */
	@Override
	public void init(LogicHandler logicHandler) throws LogicException {
		// Case targets are rebuilt from caseMap on every init, into whatever map setCaseValueMap
		// installed. A case with a blank nextId maps to null, which validateError reports.
		caseValueMap.clear();
		for (String code : caseMap.keySet().toArray(new String[caseMap.size()])) {
			if (!EnUtility.isBlank(code)) {
				String nextId = caseMap.get(code);
				LogicElement nextElement = null;
				if (!EnUtility.isBlank(nextId)) {
					nextElement = logicHandler.getLogicElement(nextId);
				}
				caseValueMap.put(code, nextElement);
			}
		}

		super.init(logicHandler);

		// With a blank expression no resolver is built, and execute always takes the default next
		// element.
		if (!EnUtility.isBlank(exp)) {
			try {
				expressionResolver = new ExpressionResolver(exp, logicHandler
						.getKeyWordTable());
			} catch (ExpressionException e) {
				throw new LogicException(Messages.getString(
						"ConditionLogicElement.expressionError", exp), e);
			}
		}
	}

	/**
	 * switch case 문 형식에 맞는 다음 로직 엘리먼트 반환
	 * 
	 * @param context
	 *            LogicExecuteContext 변수 정보와 예외 발생시 엘리먼트 ID 정보를 가지고
	 *            있는 클래스
	 * @return 다음 로직 엘리먼트
	 */
	@Override
	public LogicElement execute(LogicExecuteContext context) throws Exception {
		if (expressionResolver != null) {
			Object val = expressionResolver.evaluate(context.variableMap);
			if (val != null) {
				// Cases match on the string form of the result, e.g. an Integer 3 selects case
				// "3". A null result or an unmatched code falls back to the default next element.
				LogicElement element = caseValueMap.get(val.toString());
				if (element != null) {
					return element;
				}
			}
		}
		return super.execute(context);
	}

	/**
	 * match 해서 실행할 case 변수를 반환
	 * 
	 * @return match 해서 실행할 case 변수
	 */
	public String getExp() {
		return exp;
	}

	/**
	 * match case 정보를 추가
	 * 
	 * @param code
	 *            case 코드
	 * @param nextId
	 *            매핑될 로직 엘리먼트 ID
	 * @param desc
	 *            case 설명
	 */
	public void putCase(String code, String nextId, String desc) {
		// Blank codes are ignored. A repeated code replaces the earlier target and description.
		if (!EnUtility.isBlank(code)) {
			caseMap.put(code, nextId);
			caseDescMap.put(code, desc);
		}
	}

	/**
	 * match case 테이블을 반환
	 * 
	 * @return match case 테이블
	 */
	public HashMap<String, String> getCaseMap() {
		return caseMap;
	}
	
	/**
	 * match case 설명 테이블을 반환
	 * 
	 * @return match case 설명 테이블
	 */
	public HashMap<String, String> getCaseDescriptionMap() {
		return caseDescMap;
	}
	
	@Override
	public String validateError() {
		String message = super.validateError();
		if(message != null) {
			return message;
		}
		// Reports the first case whose target did not resolve, checked after the base class
		// errors.
		if(caseValueMap != null) {
			for (String code : caseValueMap.keySet().toArray(new String[0])) {
				if (!EnUtility.isBlank(code)) {
					LogicElement nextElement = caseValueMap.get(code);
					if (nextElement == null) {
						return Messages.getString("SwitchLogicElement.nextHandlerIsNull", code);
					}
				}
			}
			return null;
		}
		
		return null;
	}
	
	@Override
	public String validateWarning() {
		String message = super.validateWarning();
		if(message != null) {
			return message;
		}
		// A blank expression is only a warning, because execute then falls back to the default
		// next element.
		if(EnUtility.isBlank(exp)) {
			return Messages.getString("SwitchLogicElement.expressionBlank");
		}
		return null;
	}

	public HashMap<String, LogicElement> getCaseValueMap() {
		return caseValueMap;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public void setCaseMap(HashMap<String, String> caseMap) {
		this.caseMap = caseMap;
	}

	public void setCaseDescriptionMap(HashMap<String, String> caseDescMap) {
		this.caseDescMap = caseDescMap;
	}

	public void setCaseValueMap(HashMap<String, LogicElement> caseValueMap) {
		this.caseValueMap = caseValueMap;
	}
}
