/*
 * Raises a number to a power. makeResult requires exactly two arguments and converts each to
 * BigDecimal: null becomes 0, and any other non-BigDecimal value is parsed from its toString text.
 * It then computes the power in double arithmetic and wraps the double result in a new BigDecimal.
 */
package kr.obnetec.expression.opcode.method;

import java.math.BigDecimal;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * power 연산(double) 지원
 *
 */
public class PowerMethod extends MethodOPCode {

    /**
     * 생성자
     * @param key 키워드
     * @param tp 연산자 유형
     * @param pri 우선순위
     */
    public PowerMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        // Any other argument count is rejected before any conversion is attempted.
        if (params.size() != 2) {
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));
        }

        Object paramA = params.get(0);
        Object paramB = params.get(1);

        // str keeps the text last handed to the BigDecimal parser, so the error message can show
        // the value that failed.
        String str = null;
        try {
            BigDecimal lNum = null;
            BigDecimal rNum = null;

            if (paramA instanceof BigDecimal) lNum = (BigDecimal) paramA;
            else if (paramA == null) lNum = new BigDecimal(0);
            else lNum = new BigDecimal(str = paramA.toString());

            if (paramB instanceof BigDecimal) rNum = (BigDecimal) paramB;
            else if (paramB == null) rNum = new BigDecimal(0);
            else rNum = new BigDecimal(str = paramB.toString());

            // The result goes through double, and new BigDecimal(double) keeps the double's full
            // binary expansion, so 2 to the 0.5 carries many digits; two nulls give pow(0, 0) = 1.
            // A NaN result, for example pow(-8, 0.5), makes the constructor throw
            // NumberFormatException, which the catch below reports.
            return new BigDecimal(Math.pow(lNum.doubleValue(), rNum.doubleValue()));
        }
        catch (NumberFormatException e) {
            throw new ExpressionException(Messages.getString("PowerMethod.invalidNumberFormat", str), e);
        }
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    public String getSignature() {
        return "number, multiplier";
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    public String getDescription() {
        //number 제곱수를 계산합니다.
        return Messages.getString("PowerMethod.1");
    }
}
