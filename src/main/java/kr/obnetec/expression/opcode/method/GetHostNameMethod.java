package kr.obnetec.expression.opcode.method;

import java.net.InetAddress;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

public class GetHostNameMethod extends MethodOPCode {
	
	/**
	 * Instantiates a new get host name method.
	 * 
	 * @param key the key
	 * @param tp the tp
	 * @param pri the pri
	 */
	public GetHostNameMethod(String key, int tp, int pri) {
		super(key, tp, pri);
	}
	
	/**
	 * Make result.
	 * 
	 * @param varResolver
	 *            the var resolver
	 * @param params
	 *            the params
	 * @return the object
	 * @throws ExpressionException
	 *             the expression exception
	 * 
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
	 */
	@Override
	public Object makeResult(final VariableResolver varResolver, final ArrayList params)
		throws ExpressionException
	{
	    try {
	        InetAddress address = InetAddress.getLocalHost();
	        // This returns the local host's name, not its address.
	        if(address == null) return null;
	        return address.getHostName();
	    } catch(RuntimeException e) {
	        throw e;
	    } catch(Exception e) {
	        throw new ExpressionException(Messages.getString("GetHostNameMethod.error"),e);
	    }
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
		return "";
	}

	@Override
	public String getDescription() {
		return Messages.getString("GetHostNameMethod.desc");
	}
}
