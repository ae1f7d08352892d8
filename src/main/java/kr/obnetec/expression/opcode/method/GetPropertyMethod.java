package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;
import java.util.Properties;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * <pre>
 *   컨텍스트의 물성을 조사해서 리턴한다.
 * </pre>
 */

public class GetPropertyMethod extends MethodOPCode {
	
	/** The properties. */
	public static Properties properties = System.getProperties();

	/**
	 * Instantiates a new gets the property method.
	 *
	 * @param key the key
	 * @param tp the tp
	 * @param pri the pri
	 */
	public GetPropertyMethod(String key, int tp, int pri) {
		super(key, tp, pri);
	}


	/* (비Javadoc)
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
	 */

	@SuppressWarnings("rawtypes")
	@Override
	public Object makeResult(final VariableResolver varResolver, final ArrayList params)
		throws ExpressionException
	{
		int paramSize = params.size();
		
		if(paramSize < 1 || paramSize > 2) throw new ExpressionException(Messages.getString("GetPropertyMethod.invalidParamCount")); //$NON-NLS-1$
		
		// Concatenation makes a null name the text null rather than an error.
		String name = "" + params.get(0); //$NON-NLS-1$
		String defaultValue = null;
		if(paramSize > 1) defaultValue = "" + params.get(1); //$NON-NLS-1$
		
		String value = null;
		// The public static properties are read first. The field can be reassigned or set to null,
		// and then the lookup falls to System.
		if(properties != null) value = properties.getProperty(name, defaultValue);
		if(value != null) return value;
		
		// This is reached when properties is null or gave no value, and the default is applied
		// again here.
		return System.getProperty(name, defaultValue);
	}

	/**
	 * Gets the signature.
	 * 
	 * @return the signature
	 * 
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#getSignature()
	 */
	@Override
	public String getSignature() {
		return "name, \"default\"";//$NON-NLS-1$
	}  
	
	/**
	 * Gets the description.
	 * 
	 * @return the description
	 * 
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#getDescription()
	 */
	@Override
	public String getDescription() {
		return Messages.getString("GetPropertyMethod.3"); //$NON-NLS-1$
	}
}
