/*
 * Cuts a number toward zero at a given count of decimal places, or at tens, hundreds and so on
 * when that count is negative; makeResult checks the arguments and floor does the work, returning
 * a BigDecimal.
 */
package kr.obnetec.expression.opcode.method;

import java.math.BigDecimal;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * <pre>
 * class FloorMethod
 *   floor 함수용 opcode로 몇번째 소수점 이하를 절삭해서 내려버리는 놈이다.
 * </pre>
 */
public class FloorMethod extends MethodOPCode {
	public FloorMethod(final String key, final int tp, final int pri)
	{
		super(key, tp, pri);
	}
	
	/**
	 * floor(number, 5)  처리하는 놈
	 */
	@Override
	public Object makeResult(VariableResolver varResolver, ArrayList params)
		throws ExpressionException
	{
		// One or two arguments; a null first argument yields null, and a missing or null second
		// one means zero places.
		if(params.size() < 1 || params.size() > 2) {
			throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount")); //$NON-NLS-1$
		}
		
		Object paramA = params.get(0);
		Object paramB = null;
		if(params.size() == 2) {
			paramB = params.get(1);
		}
		
		if(paramA == null) return null;
		return floor(paramA, paramB);
	}
	
	/**
	 * 실제 버림을 처리하는 놈 
	 * @param paramA
	 * @param paramB
	 * @return
	 * @throws ExpressionException
	 */
	protected Object floor(Object paramA, Object paramB) throws ExpressionException
	{
		String numberText = null;
		try {
			BigDecimal lNum = null;
			int		rNum = 0;
			if(paramA instanceof BigDecimal) {
				lNum = (BigDecimal)paramA;
			} else {
				// Non-BigDecimal values are parsed from their toString text, which is kept so the
				// error can name the text that failed.
				lNum = new BigDecimal(numberText= paramA.toString());
			}

			if(paramB instanceof BigDecimal) {
				rNum = ((BigDecimal)paramB).intValue();
			} else if(paramB == null) {
				rNum = 0;
			} else {
				// intValue drops any fraction, so a place count of 1.9 acts as 1.
				rNum = (new BigDecimal(numberText = paramB.toString())).intValue();
			}
			// ROUND_DOWN cuts toward zero, not toward minus infinity: 1.29 at scale 1 gives 1.2,
			// and -1.29 gives -1.2.
			if(rNum >= 0) return lNum.setScale(rNum, BigDecimal.ROUND_DOWN);
			
			// rNum가 음수인 경우
			lNum = lNum.movePointRight(rNum);
			// For -2, 1299.9 shifts to 12.999, cuts to 12, then shifts back to 1200.
			lNum = lNum.setScale(0, BigDecimal.ROUND_DOWN);
			return lNum.movePointLeft(rNum);

		} catch(NumberFormatException e) {
			throw new ExpressionException(Messages.getString("PowerMethod.invalidNumberFormat",numberText), e);//$NON-NLS-1$
		}
	}

	@Override
	public String getSignature() {
		return "number, decimalPoint"; //$NON-NLS-1$
	}
	
	@Override
	public String getDescription() {
		return Messages.getString("FloorMethod.1"); //$NON-NLS-1$
	}
}
