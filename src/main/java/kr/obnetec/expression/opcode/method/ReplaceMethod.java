/*
 * Replaces a region of a string, given by position, with a token. makeResult takes exactly four
 * arguments (str, offset, length, token), checks them, and joins the text before offset, the
 * token's text, and the text from offset + length onward. A null str gives null. A null offset,
 * length or token, an out-of-range offset or length, or offset/length text that is not an integer
 * raises ExpressionException.
 */
package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 문자열에서 특정 부분치환
 *
 */
public class ReplaceMethod extends MethodOPCode {

    /**
     * 생성자
     * @param key 키워드
     * @param tp 연산자 유형
     * @param pri 우선순위
     */
    public ReplaceMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        final int paramSize = params.size();
        if (paramSize != 4) {
            throw new ExpressionException(Messages.getString("GetPropertyMethod.invalidParamCount"));
        }

        Object param1 = params.get(0);
        // A null source string returns null before the other arguments are checked for null.
        if (param1 == null) return null;

        Object param2 = params.get(1);
        Object param3 = params.get(2);
        Object param4 = params.get(3);

        if (param2 == null) throw new ExpressionException(Messages.getString("ReplaceMethod.parpamNull", "offset"));
        if (param3 == null) throw new ExpressionException(Messages.getString("ReplaceMethod.parpamNull", "length"));
        if (param4 == null) throw new ExpressionException(Messages.getString("ReplaceMethod.parpamNull", "token"));

        String str;
        String temp = null;
        try {
            str = param1.toString();

            int offset;
            // temp holds the text being parsed, so the NumberFormatException message can name it.
            temp = param2.toString();
            offset = Integer.parseInt(temp);
            // offset must point inside the string, so an empty str fails here for every offset,
            // even when length is 0.
            if (offset < 0 || offset >= str.length()) throw new ExpressionException(Messages.getString("ReplaceMethod.invalidIndex", offset));

            int length;
            temp = param3.toString();
            length = Integer.parseInt(temp);
            // A zero length returns the string unchanged before the token is used, so nothing is
            // inserted at offset.
            if (length == 0) return str;
            // The region must end at or before the end of the string: for "abcdef" with offset 4,
            // length may be at most 2.
            if (length < 0 || offset + length > str.length()) throw new ExpressionException(Messages.getString("ReplaceMethod.invalidLength", length));

            // Example: ("abcdef", 1, 3, "XY") keeps "a", inserts "XY" and keeps "ef", giving
            // "aXYef"; the token does not need to match the region's length.
            return str.substring(0, offset) + param4 + str.substring(offset + length);
        }
        catch (NumberFormatException e) {
            throw new ExpressionException(Messages.getString("ReplaceMethod.invalidNumberFormat", temp), e);
        }
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    public String getSignature() {
        return "str, offset, length, \"token\"";
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    public String getDescription() {
        //문자열에서 특정 영역만 치환합니다.
        return Messages.getString("ReplaceMethod.7");
    }
}
