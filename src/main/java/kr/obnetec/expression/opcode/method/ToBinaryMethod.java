/*
 * Converts one expression argument to a binary array by passing its string form to
 * EnUtility.toBinary. A null argument returns null instead of raising an error. The constructor
 * only forwards key, tp and pri to MethodOPCode, and makeResult, getSignature and getDescription
 * override the OPCode hooks.
 */
package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.EnUtility;

/**
 * 16진화 문자열을 이진 배열(ByteArray)로 변경
 */
@SuppressWarnings("unchecked")
public class ToBinaryMethod extends MethodOPCode {

    public ToBinaryMethod(final String key, final int tp, final int pri) {
        super(key, tp, pri);
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    @Override
    public Object makeResult(final VariableResolver varResolver, final ArrayList params) throws ExpressionException {
        // Exactly one argument is accepted; none or two or more raise ExpressionException with the
        // parameter-count message.
        if (params.size() != 1)
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));
        Object param = params.get(0);
        if (param == null)
            return null;
        
        // Any non-null value goes through toString first, so a number such as 255 reaches
        // EnUtility.toBinary as the text "255".
        String strVal = param.toString();
        return EnUtility.toBinary(strVal);
    }
    
    /**
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    @Override
    public String getSignature() { return "\"haxa\""; }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    @Override
    public String getDescription() { return Messages.getString("ToBinaryMethod.1"); }

}
