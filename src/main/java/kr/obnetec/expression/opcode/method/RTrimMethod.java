/*
 * Removes trailing whitespace from the text of the first argument; extra arguments are ignored and
 * a null argument gives null. makeResult scans the characters from the end, drops whitespace until
 * it meets the first non-whitespace character, and from there keeps every character back to the
 * start.
 */
package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 오른쪽 공백문자 trim
 *
 */
public class RTrimMethod extends MethodOPCode {

    /**
     * 생성자
     * @param key 키워드
     * @param tp 연산자 유형
     * @param pri 우선순위
     */
    public RTrimMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        if (params.size() < 1) {
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));
        }

        Object paramA = params.get(0);
        if (paramA == null) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        char[] chs = paramA.toString().toCharArray();

        boolean append = false;
        // Once append turns true it stays true, so inner and leading whitespace is kept: "  ab c
        // \t" becomes "  ab c", and an all-whitespace input gives an empty string.
        for (int i = chs.length - 1; i >= 0; i--) {
            if (Character.isWhitespace(chs[i]) == false || append == true) {
                append = true;
                buffer.insert(0, chs[i]);
            }
        }
        return buffer.toString();
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    public String getSignature() {
        return "str";
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    public String getDescription() {
        //오른쪽 공백문자를 제거합니다.
        return Messages.getString("RTrimMethod.1");
    }
}
