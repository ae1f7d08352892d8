package kr.obnetec.expression.opcode.method;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * <pre>
 *   FormatMethod.java
 *    	Format을 해주는 메소드 처리기
 *    	숫자와 날짜를 처리한다.
 * </pre>
 */


public class FormatMethod extends MethodOPCode {
	/**
	 * Instantiates a new format method.
	 *
	 * @param key the key
	 * @param tp the tp
	 * @param pri the pri
	 */
	public FormatMethod(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	/**
	* Make result.
	*  
	* @param varResolver the var resolver
	* @param params the params
	* @return the object
	* @throws ExpressionException the expression exception
	*  
	* @see kr.obnetec.expression.opcode.method.MethodOPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
	*/
  	@Override
  	public Object	makeResult(final VariableResolver varResolver, final ArrayList params) throws ExpressionException {
		int paramSize = params.size();
		if(paramSize != 2)
			throw new ExpressionException(Messages.getString("FormatMethod.invalidParamCount")); //$NON-NLS-1$

		Object object = params.get(0);
		// Concatenation turns a null pattern into the text null instead of failing here.
		String format = "" +params.get(1); //$NON-NLS-1$
		// A null value gives null even for an invalid pattern, since the pattern is only parsed
		// below.
		if(object == null) return null;

		if(object instanceof Number) {
			// Numbers take a DecimalFormat pattern. For example, #,##0.00 gives 1,234.50 for
			// 1234.5 with the default locale's symbols.
			return new DecimalFormat(format).format(object);
		}

		if(object instanceof Date) {
			// A new SimpleDateFormat is built per call, so no formatter instance is shared between
			// calls.
			return new SimpleDateFormat(format).format(object);
		}

		// Other types ignore the pattern and come back as their text.
		if(object instanceof String) 
			return object;
		
		else
			return object.toString();
	}
  	
  	/**
  	* Gets the signature.
  	*  
  	* @return the signature
  	*  
  	* @see kr.obnetec.expression.opcode.method.MethodOPCode#getSignature()
  	*/
  	@Override
  	public String getSignature()
  	{
  		return "var, \"pattern\"";//$NON-NLS-1$ //$NON-NLS-2$
  	}
  	
  	/**
  	* Gets the description.
  	*  
  	* @return the description
  	*  
  	* @see kr.obnetec.expression.opcode.method.MethodOPCode#getDescription()
  	*/
  	@Override
  	public String getDescription()
  	{
  		return Messages.getString("FormatMethod.2");//$NON-NLS-1$
  	}
}
