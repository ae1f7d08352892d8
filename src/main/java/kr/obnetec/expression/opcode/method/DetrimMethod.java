package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.EnUtility;

public class DetrimMethod extends MethodOPCode {

	/**
	 * 정의한 길이 만큼 잘라서 isLeft 여부에 따라 정렬 방향을 결정한다.
	 * 짧은 문자는 기본적으로 붙인다. 그리고 위치 지정에 따라서 돌아간다...
	 * 
	 */
	public DetrimMethod(String key, int tp, int pri) {
		super(key, tp, pri);
	}
	
	/* (비Javadoc)
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
	 */
	@Override
	public Object makeResult(final VariableResolver varResolver, final ArrayList params)
		throws ExpressionException
	{
		if(params.size()<2) throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount")); //$NON-NLS-1$
		
		String text = "";
		// A null text fails in toString, the failure is swallowed, and the text stays empty.
		try { text = params.get(0).toString(); } catch(Exception e) {}
			
		int length = 0;
		try {
			// The length must be plain integer text, so 3.0 or null throws here.
			length = Integer.parseInt(params.get(1).toString());
		} catch (Exception e) {
			throw new ExpressionException(Messages.getString("DetrimMethod.1") +params.get(1)); //$NON-NLS-1$
		}
		
		char ch = ' ';
		if(params.size() > 2) {
			// Padding defaults to a space, and a null or empty third parameter keeps that default.
			try{ ch = params.get(2).toString().charAt(0);} catch(Exception e){}
		}
		
		boolean leftAlign = true;
		if(params.size() > 3) {
			// With a fourth parameter, only the exact text true keeps left alignment. Any other
			// text turns it off, while null keeps the default.
			try { leftAlign = "true".equals(params.get(3).toString()); } catch(Exception e) {} //$NON-NLS-1$
		}
		return EnUtility.fixLength(text, length, ch, leftAlign);
	}

	/**
	 * 사용법...
	 * str, length, "padding", isLeft
	 */
	@Override
	public String getSignature()
	{
		return "str, length, \"padding\", isLeft";//$NON-NLS-1$
	}  
	
	@Override
	public String getDescription()
	{
		return Messages.getString("DetrimMethod.4"); //$NON-NLS-1$
	}
}
