/*
 * Tests whether the left value lies within an inclusive range. The right operand supplies the
 * bounds as a List, or as a single value wrapped in one. Its size must equal the configured
 * parameter count. The value is then checked with a shared GreatThenEqualOPCode against the first
 * bound and a LessThenEqualOPCode against the second.
 */
package kr.obnetec.expression.opcode.ext;

import java.util.ArrayList;
import java.util.List;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;
import kr.obnetec.expression.opcode.comp.GreatThenEqualOPCode;
import kr.obnetec.expression.opcode.comp.LessThenEqualOPCode;
import kr.obnetec.util.parse.KeyWord;

/**
 * Between and OPCode<br>
 * field between (A ,B)
 */
public class BetweenOPCode extends OPCode {
    /**
     * Both helpers are static and shared by every BetweenOPCode instance.
     */
    private final static GreatThenEqualOPCode INNER_OPCODE_GH = new GreatThenEqualOPCode();
    private final static LessThenEqualOPCode INNER_OPCODE_LH = new LessThenEqualOPCode();

    public BetweenOPCode(String key, int tp, int pri, KeyWord seper, int paramc) {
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

        List params = null;
        if (rop instanceof List) {
            params = (List) rop;
        } else {
            // Wrapping a lone value gives a list of size 1, which passes only if the parameter
            // count is 1; otherwise it is rejected below.
            params = new ArrayList();
            params.add(rop);
        }

        // A list of the wrong size is rejected before get(0) and get(1) are used.
        if (params.size() != getParamCount()) {
            throw new ExpressionException(Messages.getString("BetweenOPCode.invalidParameter"));
        }

        Object paramA = params.get(0);
        Object paramB = params.get(1);

        boolean re = false;
        // For example, 5 between (1, 5): 5 >= 1 is true and 5 <= 5 is true, so the result is TRUE.
        // A null value gives FALSE from the first helper.
        re = (Boolean) INNER_OPCODE_GH.makeResult(varResolver, lop, paramA);
        if (!re) {
            return Boolean.FALSE;
        }
        // This check runs only after the lower bound has passed.
        re = (Boolean) INNER_OPCODE_LH.makeResult(varResolver, lop, paramB);
        if (!re) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;

    }
}
