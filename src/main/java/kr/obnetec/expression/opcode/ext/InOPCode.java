/*
 * Returns TRUE when the left value equals any element of the right operand. The right operand is a
 * List, or a single value treated as a one-element list. Elements are compared in order with a
 * shared EqualOPCode, and the method returns on the first match.
 */
package kr.obnetec.expression.opcode.ext;

import java.util.ArrayList;
import java.util.List;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;
import kr.obnetec.expression.opcode.comp.EqualOPCode;

/**
 * IN OPCode
 */
public class InOPCode extends OPCode {
    private final static EqualOPCode INNER_OPCODE = new EqualOPCode();

    public InOPCode(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    @Override
    public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
        if (lop instanceof Variable) {
            lop = ((Variable) lop).getValue();
        }
        if (rop instanceof Variable) {
            rop = ((Variable) rop).getValue();
        }

        List params = null;
        if (rop instanceof List) {
            params = (List) rop;
        } else {
            params = new ArrayList();
            params.add(rop);
        }

        for (int i = 0; i < params.size(); i++) {
            Object obj = params.get(i);
            // A null element becomes "", so a null left value never matches it; EqualOPCode gets
            // null against "" and gives FALSE.
            obj = (obj == null) ? "" : obj;

            if (((Boolean) INNER_OPCODE.makeResult(varResolver, lop, obj)).booleanValue()) {
                return Boolean.TRUE;
            }
        }
        // An empty list, or no equal element, gives FALSE.
        return Boolean.FALSE;
    }
}
