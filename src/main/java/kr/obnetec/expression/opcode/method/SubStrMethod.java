/*
 * Extracts a substring, counting the start index from 0 or from 1 depending on the startFrom0 flag
 * fixed at construction. makeResult takes (str, offset) or (str, offset, length), rejects nulls by
 * position, and parses offset and length from their text. An out-of-range index becomes an
 * ExpressionException naming the adjusted offset, and an unparsable number becomes one naming its
 * text.
 */
package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 문자열 잘라내기
 *
 */
public class SubStrMethod extends MethodOPCode {
    /**
     * When false, offsets supplied by users are 1-based and are reduced by one before use.
     */
    private boolean startFrom0 = true;

    /**
     * 생성자
     * @param keyword 키워드
     * @param type 연산자 유형
     * @param priority 우선순위
     */
    public SubStrMethod(String keyword, int type, int priority, boolean startFrom0) {
        super(keyword, type, priority);
        this.startFrom0 = startFrom0;
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        final int paramCount = params.size();
        Object paramA = null;
        Object paramB = null;
        Object paramC = null;

        if (paramCount != 2 && paramCount != 3) {
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));
        }

        if (paramCount == 3) {
            paramA = params.get(0);
            paramB = params.get(1);
            paramC = params.get(2);
        }
        else {
            paramA = params.get(0);
            paramB = params.get(1);
        }

        // Null arguments are reported by their 1-based position in the argument list.
        if (paramA == null) {
            throw new ExpressionException(Messages.getString("LengthMethod.paramIsNull", Integer.valueOf(1)));
        }
        if (paramB == null) {
            throw new ExpressionException(Messages.getString("LengthMethod.paramIsNull", Integer.valueOf(2)));
        }
        if (paramCount == 3 && paramC == null) {
            throw new ExpressionException(Messages.getString("LengthMethod.paramIsNull", Integer.valueOf(3)));
        }

        int idx = 0;
        String strT = null;
        try {
            final String str = paramA.toString();
            // strT holds the text being parsed, so the NumberFormatException message can name the
            // failing offset or length.
            idx = Integer.parseInt(strT = paramB.toString());
            // With startFrom0 false, ("abcdef", 2, 3) becomes index 1 and returns "bcd", while an
            // offset of 0 becomes -1 and fails with the invalid index error.
            if (!startFrom0) idx--;
            if (paramCount == 3) {
                final int len = Integer.parseInt(strT = paramC.toString());
                // The range ends at idx + len, so a negative len or an end past the string throws
                // StringIndexOutOfBoundsException: with 0-based offsets, ("abcdef", 4, 5) fails
                // because 9 > 6.
                return str.substring(idx, idx + len);
            }
            // An offset equal to the string length returns an empty string rather than failing.
            return str.substring(idx);
        }
        catch (StringIndexOutOfBoundsException e) {
            // The message reports idx after the 1-based adjustment, so in that mode a user-given 0
            // shows as -1.
            throw new ExpressionException(Messages.getString("SubStrMethod.invalidIndex", idx), e);
        }
        catch (NumberFormatException e) {
            throw new ExpressionException(Messages.getString("PowerMethod.invalidNumberFormat", strT), e);
        }
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    public String getSignature() {
        return "str, offset, length";
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    public String getDescription() {
        //문자열에서 offset부터 length만큼의 문자열을 잘라냅니다.
        return Messages.getString("SubStrMethod.1");
    }
}
