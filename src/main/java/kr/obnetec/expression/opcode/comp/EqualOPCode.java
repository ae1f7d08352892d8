/*
 * Tests equality on top of the base comparison. With nullCheck on, two null values count as equal.
 * One null still gives FALSE from the base, and any other compare result of 0 means true.
 */
package kr.obnetec.expression.opcode.comp;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;

/**
 * 동일 비교 연산자<br>
 * 'a = b'에 사용된다.
 */
public class EqualOPCode extends CompareOPCode {
    private static final long serialVersionUID = -9094660933884443504L;
    /**
     * When false, the both-null shortcut is skipped, so two nulls reach the base and give FALSE.
     */
    protected boolean nullCheck = true;

    /**
     * BetweenOPCode-style helpers such as DecodeMethod and InOPCode build this no-key instance;
     * nullCheck stays true, so null matches null there.
     */
    public EqualOPCode() {
        super(null, 0, 0);
    }

    public EqualOPCode(String key, int tp, int pri, boolean nc) {
        super(key, tp, pri);
        this.nullCheck = nc;
    }

    @Override
    public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
        if (nullCheck) {
            Object lopValue = null;
            Object ropValue = null;
            if (lop instanceof Variable) {
                lopValue = ((Variable) lop).getValue();
            } else {
                lopValue = lop;
            }
            if (rop instanceof Variable) {
                ropValue = ((Variable) rop).getValue();
            } else {
                ropValue = rop;
            }
            // 둘이 모두 NULL 이면 true
            if (lopValue == null && ropValue == null) {
                return Boolean.TRUE;
            }
        }

        Object re = super.makeResult(varResolver, lop, rop);
        if (re instanceof Boolean) {
            return re;
        }
        // The base returns an Integer here only when both sides were non-null, so 0 means equal.
        return ((Integer) re).intValue() == 0;
    }

    @Override
    public String getDescription() {
        return Messages.getString("EqualOPCode.0");
    }
}
