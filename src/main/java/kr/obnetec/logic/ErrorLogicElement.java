package kr.obnetec.logic;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.util.EnUtility;

/**
 * 로직 에러 및 종료시 상태 및 에러 메시지를 설정하는 로직 요소.
 * 
 * 
 */
public class ErrorLogicElement extends LogicElement {
	/**
	 * 예외 처리 코드 요소
	 * 
	 */
	public static class Code {

		/**
		 * This is the fallback used when messageMap has no entry for the default locale's
		 * language.
		 */
		private String message;

		private final HashMap<String, String> messageMap = new HashMap<String, String>();

		/**
		 * @return the messageMap
		 */
		public HashMap<String, String> getMessageMap() {
			return messageMap;
		}

		/**
		 * @return the message
		 */
		public String getMessage() {
			// Keys are language codes from Locale.getLanguage, so a default locale of ko_KR looks
			// up "ko".
			String msg = messageMap.get(Locale.getDefault().getLanguage());
			if (msg == null) {
				return message;
			}
			return msg;
		}

		/**
		 * @param message
		 *            the message to set
		 */
		public void setMessage(String message) {
			this.message = message;
		}

	}

	// 예외 처리 변수
	private String code;

	private final HashMap<String, Code> codeMap = new HashMap<String, Code>();

	// code관련 속성을 색인 변수로 변환 시켜준다
	private transient ExpressionResolver expressionResolver;

	public ErrorLogicElement() {
		super(null, null);
	}

	public ErrorLogicElement(String id, String desc, String codeVariable) {
		super(id, desc);
		this.code = codeVariable;
	}

	@Override
	public void init(LogicHandler handler) throws LogicException {
		super.init(handler);
		// A blank code leaves the resolver null, so getCodeVariable then returns null.
		if (!EnUtility.isBlank(code)) {
			try {
				expressionResolver = new ExpressionResolver(code, handler
						.getKeyWordTable());
			} catch (ExpressionException e) {
				throw new LogicException(Messages.getString(
						"ErrorLogicElement.expressionError", code), e);
			}
		}
	}

	/**
	 * 현재 code를 설정된 정보에 의해서 가져온다.
	 * 
	 * @param variables
	 * @return
	 * @throws ExpressionException
	 */
	public String getCodeVariable(Map<String, Object> variables)
			throws ExpressionException {
		if (expressionResolver != null) {
			// This returns null when there is no resolver or the value is null. Other values go
			// through toString, so an Integer 404 becomes "404".
			Object val = expressionResolver.evaluate(variables);
			if (val != null) {
				return val.toString();
			}
		}
		return null;
	}

	/**
	 * 예외 코드에 대한 메시지를 가져온다.
	 * 
	 * @param code
	 * @return
	 */
	public String getMessage(String code, Map<String, Object> variables) {
		if (EnUtility.isBlank(code)) {
			// 없으면 단 하나고 있을 경우만 return함
			if (codeMap.size() != 1) {
				return null;
			}
			code = (String) codeMap.keySet().toArray()[0];
		}
		Code errorCode = codeMap.get(code);
		if (errorCode != null) {
			// The locale message is passed through getFixedString with the variables. An unknown
			// code gives null.
			return EnUtility.getFixedString(errorCode.getMessage(), variables);
		}
		return null;
	}

	/**
	 * @return the codeMap
	 */
	public HashMap<String, Code> getCodeMap() {
		return codeMap;
	}

	@Override
	public String validateError() {
		String message = super.validateError();
		if (message != null) {
			return message;
		}
		// At least one error code must be defined.
		if (codeMap.isEmpty()) {
			return Messages.getString("ErrorLogicElement.errorCodeIsNull");
		}
		return null;
	}

	@Override
	public String validateWarning() {
		String message = super.validateWarning();
		if (message != null) {
			return message;
		}
		// 에러 코드가 1개보다 크면 무조건 code 변수가 설정되있어야 함
		if (codeMap.size() > 1 && EnUtility.isBlank(code)) {
			// With more than one code, the code variable is needed to choose between them.
			return Messages.getString("ErrorLogicElement.codeVarBlank");
		}
		return null;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
