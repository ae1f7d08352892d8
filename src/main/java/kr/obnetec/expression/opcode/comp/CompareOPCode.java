/*
 * Compares two operands and returns either Boolean.FALSE, when either side is null, or the int
 * sign from compareTo, which the subclasses turn into a boolean. Variable operands are unwrapped
 * first, and text that EnUtility.isNumber accepts becomes BigDecimal. Values of the same class are
 * compared directly. Otherwise the right value is converted to the left value's class, and on any
 * exception the two toString forms are compared instead.
 */
package kr.obnetec.expression.opcode.comp;

import java.math.BigDecimal;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.parse.KeyWord;

/**
 * 객체 비교 연산자<br>
 * 'a > b', 'a >= b', 'a = b', 'a < b', 'a <= b' 에 사용된다.
 */
public class CompareOPCode extends OPCode {
    private static final long serialVersionUID = -789546472097378988L;

    public CompareOPCode(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    public CompareOPCode(String key, int tp, int pri, KeyWord seper, int paramc) {
        super(key, tp, pri, seper, paramc);
    }

    /**
     * Null is checked twice: once on the raw operands, and again after unwrapping, because a
     * Variable can hold a null value.
     */
    @Override
    public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
        if (lop == null || rop == null) {
            return Boolean.FALSE;
        }
        if (lop instanceof Variable) {
            lop = ((Variable) lop).getValue();
        }
        if (rop instanceof Variable) {
            rop = ((Variable) rop).getValue();
        }

        if (lop == null || rop == null) {
            return Boolean.FALSE;
        }
        // 숫자 형태의 값은 BigDecimal로 변환하여 비교한다.
        if (EnUtility.isNumber(lop.toString())) {
            // When EnUtility.isNumber accepts both "10" and "9.50", they compare as BigDecimal and
            // give a positive result; as plain strings "10" would sort before "9.50".
            lop = new BigDecimal(lop.toString());
        }
        if (EnUtility.isNumber(rop.toString())) {
            rop = new BigDecimal(rop.toString());
        }
        Comparable lCom = (lop instanceof Comparable) ? (Comparable<?>) lop : lop.toString();
        Comparable rCom = (rop instanceof Comparable) ? (Comparable<?>) rop : rop.toString();
        int re = 0;
        // Two BigDecimals, or two Strings, take this direct path with no conversion.
        if (lCom.getClass().equals(rCom.getClass())) {
            re = lCom.compareTo(rCom);
        } else {
            try {
                // EnUtility.object2Object converts the right value to the left value's class; any
                // failure in the conversion or in compareTo falls back to a lexical comparison of
                // the original values.
                re = lCom.compareTo(EnUtility.object2Object(rCom, lCom.getClass()));
            } catch (Exception e) {
                re = lop.toString().compareTo(rop.toString());
            }
        }
        // The result is boxed as an Integer, which subclasses tell apart from the Boolean.FALSE
        // null result.
        return re;
    }
}
