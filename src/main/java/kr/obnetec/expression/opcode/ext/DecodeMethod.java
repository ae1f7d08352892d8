/*
 * Imitates DECODE. The first parameter is the value to test, followed by code/result pairs and an
 * optional trailing default. Each code is compared with EqualOPCode in order, and the result
 * paired with the first equal code is returned. If nothing matches, the default is returned, or
 * null when there is none.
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
 * DECODE 함수 모조
 */
public class DecodeMethod extends OPCode implements SignatureBase {
    private final static EqualOPCode INNER_OPCODE = new EqualOPCode();

    public DecodeMethod(String key, int tp, int pri) {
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
        // A non-list operand becomes a single-element list, which fails the size check below.
        List params = null;
        if (rop instanceof List) {
            params = (List) rop;
        } else {
            params = new ArrayList();
            params.add(rop);
        }

        // At least the value, one code and one result are needed.
        if (params.size() < 3) {
            throw new ExpressionException(Messages.getString("DecodeMethod.invalidParamCount"));
        }

        // Removing from params also modifies the List passed in as rop.
        Object paramA = params.remove(0);
        Object paramZ = null;
        // After the value is removed, an odd count means a trailing default. For (x, "A", 1, "B",
        // 2, 0), five remain, so 0 is the default and the pairs are ("A", 1) and ("B", 2).
        if (params.size() % 2 == 1) {
            paramZ = params.remove(params.size() - 1);
        }
        // The count is even here, so i + 1 is always within bounds.
        for (int i = 0; i < params.size(); i += 2) {
            Object temp1 = params.get(i);
            Object temp2 = params.get(i + 1);
            // Because EqualOPCode is used, a null value matches a null code, and numeric text
            // matches equal numbers, for example "1.0" and 1.
            if (((Boolean) INNER_OPCODE.makeResult(varResolver, paramA, temp1)).booleanValue()) {
                return temp2;
            }
        }
        return paramZ;
    }

    @Override
    public String getSignature() {
        return "var, \"code\", \"value\" ... , \"default\"";
    }

    @Override
    public String getDescription() {
        return Messages.getString("DecodeMethod.1");
    }
}
