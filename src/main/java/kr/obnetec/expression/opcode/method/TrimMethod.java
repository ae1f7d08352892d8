/*
 * Removes leading and trailing whitespace from the string form of the first argument, returning
 * null for a null argument.
 */
package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 문자열의 좌우 공백을 제거한다.
 */
@SuppressWarnings("unchecked")
public class TrimMethod extends MethodOPCode {

    public TrimMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    @Override
    public Object makeResult(final VariableResolver varResolver, final ArrayList params) throws ExpressionException {
        // At least one argument is needed; any arguments after the first are ignored.
        if (params.size() < 1)
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));

        Object paramA = params.get(0);
        if (paramA == null) {
            return null;
        }
        // String.trim strips every leading and trailing character at or below U+0020, so "  ab c "
        // becomes "ab c" and the inner space stays.
        return paramA.toString().trim();
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    @Override
    public String getSignature() { return "str"; }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    @Override
    public String getDescription() { return Messages.getString("TrimMethod.1"); }

}
