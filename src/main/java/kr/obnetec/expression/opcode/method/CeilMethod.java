/*
 * Rounds a number away from zero to a given count of decimal places, or to tens, hundreds and so
 * on when that count is negative, returning a BigDecimal.
 */
package kr.obnetec.expression.opcode.method;

import java.math.BigDecimal;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

public class CeilMethod extends MethodOPCode {

		
	public CeilMethod(final String key, final int tp, final int pri)
	{
		super(key, tp, pri);
	}
	
	@Override
	public Object makeResult(VariableResolver varResolver, ArrayList params)
		throws ExpressionException
	{	
		// Accepts one or two arguments; a missing second argument means zero places, so ceil(1.21)
		// gives 2.
		if(params.size() < 1 || params.size() > 2) {
			throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount")); //$NON-NLS-1$
		}
		
		Object paramA = params.get(0);
		Object paramB = null;
		if(params.size() == 2) {
			paramB = params.get(1);
		}
		
		if(paramA == null) return null;
		
		String numberText = null;
		try {
			BigDecimal lNum = null;
			int		rNum = 0;
			if(paramA instanceof BigDecimal) {
				lNum = (BigDecimal)paramA;
			} else {
				// numberText remembers which argument text was being parsed, so the error message
				// names the value that failed.
				lNum = new BigDecimal(numberText= paramA.toString());
			}

			if(paramB instanceof BigDecimal) {
				rNum = ((BigDecimal)paramB).intValue();
			} else if(paramB == null) {
				rNum = 0;
			} else {
				// intValue drops any fraction, so a place count of 2.7 acts as 2.
				rNum = (new BigDecimal(numberText = paramB.toString())).intValue();
			}
			// ROUND_UP moves away from zero: 1.21 at scale 1 gives 1.3, and -1.21 gives -1.3.
			if(rNum >= 0) return lNum.setScale(rNum, BigDecimal.ROUND_UP);
			
			// rNum가 음수인 경우
			lNum = lNum.movePointRight(rNum);
			// For -2, 1234.5 shifts to 12.345, rounds up to 13, then shifts back to 1300.
			lNum = lNum.setScale(0, BigDecimal.ROUND_UP);
			return lNum.movePointLeft(rNum);

		} catch(NumberFormatException e) {
			throw new ExpressionException(Messages.getString("PowerMethod.invalidNumberFormat",numberText), e);//$NON-NLS-1$
		}
	}

	@Override
	public String getSignature()
	{
		return "number, decimalPoint"; //$NON-NLS-1$
	}
	
	@Override
	public String getDescription()
	{
		return Messages.getString("CeilMethod.1"); //$NON-NLS-1$
	}
}
