/*
 * Implements the greater-or-equal test by mapping the base sign to a boolean; a null operand
 * yields FALSE.
 */
package kr.obnetec.expression.opcode.comp;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 보다 크거나 같음 비교 연산자<br>
 * 'a >= b'에 사용된다.
 */
public class GreatThenEqualOPCode extends CompareOPCode {
    private static final long serialVersionUID = -8881988793905346L;

    /**
     * BetweenOPCode uses this no-key instance for its lower-bound check.
     */
    public GreatThenEqualOPCode() {
        super(null, 0, 0);
    }

    public GreatThenEqualOPCode(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    @Override
    public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
        Object re = super.makeResult(varResolver, lop, rop);
        if (re instanceof Boolean) {
            return re;
        }
        // For example, 5 against 5 gives 0, which is true; 4 against 5 gives a negative sign,
        // which is false.
        return ((Integer) re).intValue() >= 0;
    }

    @Override
    public String getDescription() {
        return Messages.getString("GreatThenEqualOPCode.0");
    }

}
