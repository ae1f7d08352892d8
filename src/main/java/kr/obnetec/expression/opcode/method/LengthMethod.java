package kr.obnetec.expression.opcode.method;

import java.io.File;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * <pre>
 * 파라미터의 길이를 돌려준다   
 * </pre>
 */
public class LengthMethod extends MethodOPCode {
	/**
	 * 생성자
	 * 
	 * @param key 코드로 사용될 키값
	 * @param tp MethodOPCode에서 사용되는 타입
	 * @param pri OPCode의 우선순위
	 */
	public LengthMethod(String key, int tp, int pri) {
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
		// A missing or null parameter counts as length 0 instead of raising an error.
		if (params.size() < 1) return 0;
		Object paramA = params.get(0);
		if (paramA == null) return 0;
		if (paramA.getClass().isArray()) return java.lang.reflect.Array.getLength(paramA);
		if (paramA instanceof java.util.Collection<?>) return ((java.util.Collection<?>) paramA).size();
		if (paramA instanceof java.util.Map<?, ?>) return ((java.util.Map<?, ?>) paramA).size();
		if (paramA instanceof kr.obnetec.sql.RowSet) return ((kr.obnetec.sql.RowSet) paramA).getRowCount();
		if (paramA instanceof kr.obnetec.sql.Column) return ((kr.obnetec.sql.Column) paramA).getRowCount();
		// Strings are measured in bytes of the platform default charset, not in characters.
		// Non-ASCII text can therefore report more than its character count.
		if (paramA instanceof String) return ((String) paramA).getBytes().length;
		// A file reports its size in bytes as a long, unlike the int results of the other
		// branches.
		if (paramA instanceof File) return ((File) paramA).length();
		// Any other type reports 0.
		return 0;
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
		return "str";
	}

	/**
	 * <pre>
	 * 이 OPCode에 대한 설명을 돌려준다
	 * </pre>
	 * 
	 * @return 이 OPCode에 대한 설명
	 */
	public String getDescription() {
		return Messages.getString("LengthMethod.1");
	}
}
