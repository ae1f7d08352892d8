package kr.obnetec.expression.opcode.logical;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;

/**
 * <pre>
 *   로직 연산을 처리할 베이스 클래스
 * </pre>
 */
public abstract class LogicalOPCode extends OPCode {
	/**
	 * 논리마다 생성자가 같다. 당연하지 않은가.
	 */
	public LogicalOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	/**
	  * 좌우측 연산 결과를 가지고 이제 각자의 일을 하게 된다.
	  * 좌측, 우측이 각각 var나 표현식의 결과일 수 가 있으므로 변환하는 이유가 있다.
	  * 그 결과를 이제 proc를 통해서 처리한다.
	  * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.lang.Object, java.lang.Object)
	  */
	@Override
	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException
	{
		// An operand may arrive as a Variable rather than a value, so it is unwrapped before the
		// type check.
		if(lop instanceof Variable)
			lop = ((Variable)lop).getValue();
		if(rop instanceof Variable) 
			rop = ((Variable)rop).getValue();

		// Anything that is not a Boolean after unwrapping, null included, throws rather than
		// counting as false.
		if (!(lop instanceof Boolean))
			throw new ExpressionException(Messages.getString("LogicalOPCode.isNotBoolean",lop)); //$NON-NLS-1$

		if (!(rop instanceof Boolean))
			throw new ExpressionException(Messages.getString("LogicalOPCode.isNotBoolean",rop)); //$NON-NLS-1$

		// The subclass decides the truth value, and the result is always a Boolean object.
		return proc(varResolver, ((Boolean)lop).booleanValue(), ((Boolean)rop).booleanValue()) 
		? Boolean.valueOf(true) : Boolean.valueOf(false);

	}

	/**
	 * 처리하는 놈은 사실 여기서 조건에 따라 처리하면 된다.
	 * 이미 자신의 로직 결과 자리인 사정하면서 무엇을 해야할지를 결정하자
	 */
	protected abstract boolean proc(VariableResolver varResolver, boolean lop, boolean rop);

}
