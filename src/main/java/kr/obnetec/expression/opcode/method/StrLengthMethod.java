/*
 * Returns the length of a character sequence, counted either in chars or in bytes of the platform
 * default encoding. makeResult takes one or two arguments. The optional second argument is a flag,
 * true for a Boolean true or for any value whose text is exactly "true". A null first argument
 * gives 0, and any other first argument that is not a CharSequence raises ExpressionException.
 */
package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * LENGTH 연산 처리
 *
 */
public class StrLengthMethod extends MethodOPCode {

    /**
     * 생성자
     * @param keyword 키워드
     * @param type 연산자 유형
     * @param priority 우선순위
     */
    public StrLengthMethod(String keyword, int type, int priority) {
        super(keyword, type, priority);
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        if (params.size() < 1 || params.size() > 2) {
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));
        }

        Object paramA = params.get(0);
        // Null returns 0 before the type check, so it counts like an empty string.
        if (paramA == null) return 0;

        boolean binary = false;
        if (params.size() > 1) {
            Object paramB = params.get(1);
            if (paramB != null) {
                // Text such as "TRUE" or "yes" counts as false, because the comparison is exact
                // and case-sensitive.
                if (paramB instanceof Boolean) binary = (Boolean) paramB;
                else binary = "true".equals(paramB.toString());
            }
        }

        if ((paramA instanceof CharSequence) == false) {
            throw new ExpressionException(Messages.getString("StrLengthMethod.paramTypeMisMatch", 1));
        }

        // Char count versus byte count: "한글" has 2 chars but 6 bytes when the default charset is
        // UTF-8; getBytes uses the JVM default charset, so the byte result can differ between
        // environments.
        if (binary == false) return paramA.toString().length();
        else return paramA.toString().getBytes().length;
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    public String getSignature() {
        return "str, isBinaryLength";
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    public String getDescription() {
        //지정한 문자열의 길이를 계산합니다.
        return Messages.getString("StrLengthMethod.1");
    }
}
