/*
 * Handles the 'is' and 'is not' tests. Null operands are replaced by "" so they compare as equal.
 * An ArrayList on the right marks the negated form, which takes its value from index 1 and inverts
 * the outcome.
 */
package kr.obnetec.expression.opcode.comp;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.parse.KeyWord;

/**
 * 동일 비교 연산자<br>
 * 'a is b'에 사용된다.
 */
public class IsOPCode extends CompareOPCode {
    private static final long serialVersionUID = 8239761148605428432L;

    public IsOPCode(String key, int tp, int pri, KeyWord seper, int paramc) {
        super(key, tp, pri, seper, paramc);
    }

    @Override
    public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
        if (lop instanceof Variable) {
            lop = ((Variable) lop).getValue();
        }
        if (rop instanceof Variable) {
            rop = ((Variable) rop).getValue();
        }

        // Coalescing null to "" lets 'null is null' compare "" with "" and give true, unlike
        // EqualOPCode, which depends on nullCheck.
        if (lop == null) {
            lop = "";
        }
        if (rop == null) {
            rop = "";
        }

        // is not null 인 경우 List로 넘오온다....
        boolean notSepa = false;
        if (rop instanceof ArrayList) {
            // Index 1 holds the value being tested; the list must have at least two elements, or
            // get throws.
            rop = ((ArrayList) rop).get(1);
            if (rop == null) {
                rop = "";
            }
            notSepa = true;
        }

        Object re = super.makeResult(varResolver, lop, rop);
        if (re instanceof Boolean) {
            return (notSepa) ? !(((Boolean) re).booleanValue()) : re;
        }
        // In the negated form any non-zero sign means true, so 'a is not b' with a equal to b
        // gives false.
        return (notSepa) ? ((Integer) re).intValue() != 0 : ((Integer) re).intValue() == 0;
    }
}
