/*
 * URL-decodes the first argument, using the second argument as the charset name when it is given
 * and not blank. Every failure inside the decode step is wrapped in ExpressionException.
 */
package kr.obnetec.expression.opcode.method;

import java.net.URLDecoder;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.EnUtility;

/**
 * URL문자열을 디코딩 한다.
 */
@SuppressWarnings("unchecked")
public class URLDecodeMethod extends MethodOPCode {

    public URLDecodeMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    @Override
    public Object makeResult(final VariableResolver varResolver, final ArrayList params) throws ExpressionException {
        int paramSize = params.size();
        // Called with no arguments, the method returns null rather than raising a parameter-count
        // error.
        if (paramSize == 0)
            return null;
        if (paramSize > 2)
            throw new ExpressionException(Messages.getString("Method.invalidParamCount"));
        
        try {
            // The value is cast to String, so a non-String argument throws ClassCastException,
            // which the catch below wraps.
            final String value = (String) params.get(0);
            final String encoding = paramSize > 1 ? (String)params.get(1) : null;
            // A blank or absent encoding uses the single-argument URLDecoder.decode with the
            // platform default charset; "a+b%21" decodes to "a b!".
            return EnUtility.isBlank(encoding) ? URLDecoder.decode(value) : URLDecoder.decode(value, encoding);
        } catch (Exception e) {
            throw new ExpressionException(Messages.getString("Unknown.error"), e);
        }
    }
    
    /**
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    @Override
    public String getSignature() { return "value, \"encoding\""; }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    @Override
    public String getDescription() { return Messages.getString("URLDecodingMethod.desc"); }

}
