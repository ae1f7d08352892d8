/*
 * Turns its first argument into a number, returning existing Numbers unchanged and parsing
 * anything else into a BigDecimal from its string form.
 */
package kr.obnetec.expression.opcode.method;

import java.math.BigDecimal;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 문자열을 숫자형으로 변경 한다. <br/>
 * 예) "1234" -> 1234
 *     "1234.5679" -> 1234.5679
 */
@SuppressWarnings("unchecked")
public class ToNumberMethod extends MethodOPCode {

    public ToNumberMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    @Override
    public Object makeResult(final VariableResolver varResolver, final ArrayList params) throws ExpressionException {
        // No count check: an empty list is treated like a null argument, and arguments after the
        // first are ignored.
        Object paramA = params.size() > 0 ? params.get(0) : null;
        // Numbers keep their original type, so an Integer stays an Integer and is not widened to
        // BigDecimal.
        if( paramA == null || paramA instanceof Number)
            return paramA;
        
        // "1234.5679" becomes 1234.5679 with scale 4. Text that is not a plain decimal, including
        // " 12" with a leading space, throws NumberFormatException, which is not caught here.
        return new BigDecimal(paramA.toString());
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    @Override
    public String getSignature() { return "text"; }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    @Override
    public String getDescription() { return Messages.getString("ToCharMethod.1"); }

}
