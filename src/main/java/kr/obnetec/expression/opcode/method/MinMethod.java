package kr.obnetec.expression.opcode.method;

import java.math.BigDecimal;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * <pre>
 * 두 숫자값중 작은수를 돌려준다   
 * </pre>
 * 
 */
public class MinMethod extends MethodOPCode {
	/**
	 * 생성자
	 * 
	 * @param key 코드로 사용될 키값
	 * @param tp MethodOPCode에서 사용되는 타입
	 * @param pri OPCode의 우선순위
	 */
	public MinMethod(String key, int tp, int pri) {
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
		// Exactly two parameters are required.
		if (params.size() != 2) throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));
		Object paramA = params.get(0);
		Object paramB = params.get(1);
		// Holds the last text handed to the parser, so the error message names the value that
		// failed.
		String str = null;
		try {
			java.math.BigDecimal lNum = null;
			java.math.BigDecimal rNum = null;
			// BigDecimal values are used as is, and null counts as zero. Anything else is parsed
			// from toString, so "1e3" is accepted and "abc" raises an error.
			if (paramA instanceof BigDecimal)
				lNum = (BigDecimal)paramA;
			else if (paramA == null)
				lNum = new java.math.BigDecimal(0);
			else
				lNum = new java.math.BigDecimal(str = paramA.toString());
			if (paramB instanceof BigDecimal)
				rNum = (BigDecimal)paramB;
			else if (paramB == null)
				rNum = new java.math.BigDecimal(0);
			else
				rNum = new java.math.BigDecimal(str = paramB.toString());
			// The comparison goes through compareTo, and a tie returns the first operand with
			// its own scale. For example, 2 and 2.00 return 2.
			return (lNum.compareTo(rNum) <= 0) ? lNum : rNum;
		} catch (java.lang.NumberFormatException e) {
			throw new ExpressionException(Messages.getString("PowerMethod.invalidNumberFormat", str), e);
		}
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
		return "number1, number2";
	}

	/**
	 * <pre>
	 * 이 OPCode에 대한 설명을 돌려준다
	 * </pre>
	 * 
	 * @return 이 OPCode에 대한 설명
	 */
	public String getDescription() {
		return Messages.getString("MinMethod.1");
	}
}
