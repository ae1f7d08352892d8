/*
 * Exposes an expression function that asks the JVM to run garbage collection through System.gc and
 * returns null; any arguments are ignored, and the request may be deferred or skipped by the JVM.
 */
package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

public class GCMethod extends MethodOPCode {

	
	public GCMethod(String key, int tp, int pri) {
		super(key, tp, pri);

	}

	
	/* (비Javadoc)
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
	 */
	@Override
	public Object makeResult(final VariableResolver varResolver, final ArrayList params)
		throws ExpressionException
	{
		System.gc();
		return null;
	}
	
	/* (비Javadoc)
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#getSignature()
	 */
	@Override
	public String getSignature() { return ""; } //$NON-NLS-1$
	/* (비Javadoc)
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#getDescription()
	 */
	@Override
	public String getDescription()
	{
		return Messages.getString("GCMethod.1"); //$NON-NLS-1$
	}
}
