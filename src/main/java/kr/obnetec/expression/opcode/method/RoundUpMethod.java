/*
 * Rounds a number away from zero to a given number of decimal places. makeResult accepts one or
 * two arguments and returns null for a null number. It hands the pair to round, which converts
 * both values to BigDecimal. Non-negative places use scale-based rounding, and negative places
 * shift the decimal point, round and shift back. Text that cannot be parsed raises
 * ExpressionException.
 */
package kr.obnetec.expression.opcode.method;

import java.math.BigDecimal;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 절상 지원
 *
 */
public class RoundUpMethod extends MethodOPCode {

    /**
     * 생성자
     * @param key 키워드
     * @param tp 연산자 유형
     * @param pri 우선순위
     */
    public RoundUpMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        if (params.size() < 1 || params.size() > 2) {
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));
        }

        Object paramA = params.get(0);
        Object paramB = null;
        if (params.size() == 2) {
            paramB = params.get(1);
        }

        // A missing or null places argument means 0 places, so any fraction pushes the integer
        // part away from zero.
        if (paramA == null) return null;
        return round(paramA, paramB);
    }

    /**
     * Non-BigDecimal values are parsed from their toString text, and the places value is truncated
     * to int, so 2.7 places counts as 2.
     */
    protected Object round(Object paramA, Object paramB) throws ExpressionException
    {
        String str = null;
        try {
            BigDecimal lNum = null;
            int rNum = 0;

            if (paramA instanceof BigDecimal) lNum = (BigDecimal) paramA;
            else lNum = new BigDecimal(str = paramA.toString());

            if (paramB instanceof BigDecimal) rNum = ((BigDecimal) paramB).intValue();
            else if (paramB == null) rNum = 0;
            else rNum = new BigDecimal(str = paramB.toString()).intValue();

            // ROUND_UP moves away from zero whenever a discarded digit is non-zero: 2.341 with 2
            // gives 2.35, -2.341 gives -2.35, and 2.340 stays 2.34.
            if (rNum >= 0) return lNum.setScale(rNum, BigDecimal.ROUND_UP);
            // Negative places work on digits left of the point: with -2, 1201 moves to 12.01,
            // rounds up to 13, then moves back to 1300.
            lNum = lNum.movePointRight(rNum);
            lNum = lNum.setScale(0, BigDecimal.ROUND_UP);
            return lNum.movePointLeft(rNum);
        }
        catch (NumberFormatException e) {
            throw new ExpressionException(Messages.getString("PowerMethod.invalidNumberFormat", str), e);
        }
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    public String getSignature() {
        return "number, decimalPoint";
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    public String getDescription() {
        //number를 decimalPonit까지 절상합니다.
        return Messages.getString("RoundUpMethod.1");
    }
}
