/*
 * Implements the strict greater-than test by turning the base comparison sign into a boolean; a
 * null operand gives FALSE.
 */
package kr.obnetec.expression.opcode.comp;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 보다 큼 비교 연산자<br>
 * 'a > b'에 사용된다.
 */
public class GreatThenOPCode extends CompareOPCode {
    private static final long serialVersionUID = -8395929321828428777L;

    public GreatThenOPCode(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    @Override
    public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
        Object re = super.makeResult(varResolver, lop, rop);
        if (re instanceof Boolean) {
            return re;
        }
        // Only a strictly positive sign counts, so equal values such as "3" and 3 give false.
        return ((Integer) re).intValue() > 0;
    }

    @Override
    public String getDescription() {
        return Messages.getString("GreatThenOPCode.0");
    }

}
