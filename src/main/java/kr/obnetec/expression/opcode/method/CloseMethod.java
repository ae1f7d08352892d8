package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.common.Closable;
import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 주어진 객체를 닫는다 (AutoCloseable, Closable)
 *
 */
public class CloseMethod extends MethodOPCode {

	/**
	 * 생성자
	 * @param key 키워드
	 * @param tp 연산자 유형
	 * @param pri 우선순위
	 */
	public CloseMethod(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
	 */
	public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
		// No argument, or a null one, does nothing. The expression value is always null.
		if (params.size() < 1) {
			return null;
		}

		Object paramA = params.get(0);
		if (paramA == null) return null;

		try {
			if (paramA instanceof AutoCloseable) ((AutoCloseable) paramA).close();
			else if (paramA instanceof Closable) ((Closable) paramA).close();
		}
		catch (Exception e) {
			throw new ExpressionException(Messages.getString("CloseMethod.error", paramA), e); //$NON-NLS-1$
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.expression.opcode.OPCode#getSignature()
	 */
	public String getSignature() {
		return "object"; //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.expression.opcode.OPCode#getDescription()
	 */
	public String getDescription() {
		//주어진 객체를 닫습니다.
		return Messages.getString("CloseMethod.1"); //$NON-NLS-1$
	}
}
