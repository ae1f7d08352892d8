/*
 * Converts a byte array argument to hexadecimal text via EnUtility.toHexString. A null argument
 * returns null. Any other type is rejected, and the error message includes the runtime class name.
 */
package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.EnUtility;

/**
 * 이진 배열(ByteArray)을 16진화 문자열(Hexa)로 변경
 */
@SuppressWarnings("unchecked")
public class ToHexaMethod extends MethodOPCode {

    public ToHexaMethod(final String key, final int tp, final int pri) {
        super(key, tp, pri);
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    @Override
    public Object makeResult(final VariableResolver varResolver, final ArrayList params) throws ExpressionException {
        // Exactly one argument is accepted, otherwise ExpressionException.
        if (params.size() != 1)
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));
        Object param = params.get(0);
        if (param == null)
            return null;
        
        // Non-byte[] values raise IllegalArgumentException rather than ExpressionException; a
        // String argument fails here with java.lang.String in the message.
        if(!(param instanceof byte[]))
            throw new IllegalArgumentException(Messages.getString("ToHexaMethod.invalidParam", param.getClass().getName()));
        
        byte[] binary = (byte[]) param;
        return EnUtility.toHexString(binary);
    }
    
    /**
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    @Override
    public String getSignature() { return "binary"; }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    @Override
    public String getDescription() { return Messages.getString("ToHexaMethod.1"); }

}
