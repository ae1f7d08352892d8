/*
 * Implements the less-or-equal test by mapping the base sign to a boolean; a null operand gives
 * FALSE.
 */
package kr.obnetec.expression.opcode.comp;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 이하 비교 연산자<br>
 * 'a <= b'에 사용된다.
 */
public class LessThenEqualOPCode extends CompareOPCode {
    private static final long serialVersionUID = 3456113437389186494L;

    /**
     * BetweenOPCode uses this no-key instance for its upper-bound check.
     */
    public LessThenEqualOPCode() {
        super(null, 0, 0);
    }

    public LessThenEqualOPCode(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    @Override
    public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
        Object re = super.makeResult(varResolver, lop, rop);
        if (re instanceof Boolean) {
            return re;
        }
        // For example, 5 against 5 gives 0, which is true; 6 against 5 gives a positive sign,
        // which is false.
        return ((Integer) re).intValue() <= 0;
    }

    @Override
    public String getDescription() {
        return Messages.getString("LessThenEqualOPCode.0");
    }

}
