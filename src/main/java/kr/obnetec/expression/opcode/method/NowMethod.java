package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.EnUtility;

/**
 * <pre>
 * 현재 일자를 돌려준다
 * </pre>
 * 
 */
public class NowMethod extends MethodOPCode {
	/**
	 * 생성자
	 * 
	 * @param key 코드로 사용될 키값
	 * @param tp MethodOPCode에서 사용되는 타입
	 * @param pri OPCode의 우선순위
	 */
	public NowMethod(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	/**
	 * 
	 * <pre>
	 * 결과를 만들어서 돌려준다
	 * </pre>
	 * 
	 * 
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
	 * 
	 * @param varResolver 변수처리기
	 * @param params getMethod에서 얻어 온것으로 계산식의 결과에 대한 parameter 값
	 * @return 계산된 결과
	 * @throws ExpressionException 계산중 문제가 생기면 발생
	 */
	public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
		int paramSize = params.size();
		// More than one parameter raises an error.
		if (paramSize > 1) throw new ExpressionException(Messages.getString("GetSeqMethod.invalidParamCount"));
		// With no parameter, the current time is returned as epoch milliseconds (a Long).
		if (paramSize == 0) return System.currentTimeMillis();
		Object param = params.get(0);
		String format = param == null ? null : param.toString();
		// A null or blank pattern returns a Date. Any other pattern returns the current time
		// formatted as a String. An invalid pattern raises IllegalArgumentException from
		// SimpleDateFormat.
		if (EnUtility.isBlank(format))
			return new java.util.Date();
		else
			return new java.text.SimpleDateFormat(format).format(new java.util.Date());
	}

	/**
	 * <pre>
	 * 파라미터에 대한 타입을 문자열로 돌려준다
	 * </pre>
	 * 
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#getSignature()
	 * @return 이 메쏘드의 파라미터 정보
	 */
	public String getSignature() {
		return "\"pattern\"";
	}

	/**
	 * <pre>
	 * 이 OPCode에 대한 설명을 돌려준다
	 * </pre>
	 * 
	 * @return 이 OPCode에 대한 설명
	 */
	public String getDescription() {
		return Messages.getString("NowMethod.2");
	}
}
