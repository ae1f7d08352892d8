package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 디버깅 로그 출력
 *
 */
public class PrintlnMethod extends MethodOPCode {

    /**
     * 생성자
     * @param key 키워드
     * @param tp 연산자 유형
     * @param pri 우선순위
     */
    public PrintlnMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        // Zero or one argument is allowed. With none, only a line break is printed.
        if (params.size() > 1) {
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));
        }

        Object paramA = params.size() > 0 ? params.get(0) : "";
        // null prints as "null". The expression value is always null.
        System.out.println(paramA);
        return null;
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    public String getSignature() {
        return "message";
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    public String getDescription() {
        //message를 출력한 후 new line으로 줄바꿈을 합니다.
        return Messages.getString("PrintlnMethod.2");
    }
}
