/*
 * Pauses the calling thread for the number of milliseconds in the first argument, then returns
 * null. No argument, or a null argument, returns at once. A Number is used through longValue,
 * other values are parsed from their text, and text that is not a whole number raises
 * ExpressionException. Only positive times sleep, through EnUtility.sleepForce.
 */
package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.EnUtility;

/**
 * Thread Sleep
 *
 */
public class SleepMethod extends MethodOPCode {

    /**
     * 생성자
     * @param key 키워드
     * @param tp 연산자 유형
     * @param pri 우선순위
     */
    public SleepMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        if (params.size() < 1) {
            return null;
        }

        Object paramA = params.get(0);
        if (paramA == null) return null;

        long time = -1;
        // Number values are truncated, so 1.9 sleeps for 1 ms; zero or negative values skip the
        // sleep.
        if (paramA instanceof Number) time = ((Number) paramA).longValue();
        else {
            try {
                time = Long.parseLong(paramA.toString());
            }
            catch (NumberFormatException e) {
                throw new ExpressionException(Messages.getString("TrimMethod.invalidSleepTime", paramA));
            }
        }

        if (time > 0) {
            EnUtility.sleepForce(time);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    public String getSignature() {
        return "milis";
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    public String getDescription() {
        //주어진 시간만큼 대기합니다.
        return Messages.getString("SleepMethod.1");
    }
}
