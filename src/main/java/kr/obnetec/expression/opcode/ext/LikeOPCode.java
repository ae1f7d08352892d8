package kr.obnetec.expression.opcode.ext;

import java.util.regex.Pattern;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;

/**
 * SQL Like 연산자<br>
 * LIKE 문자열에서 '_' 대신에 '?' 를 사용한다.
 * 만약 '?', '%' 자체를 문자열로 사용하고자 한다면 '\'를 사용한다.
 * 기타 정규식 문자열 메타는 사용할 수 없다.
 * 몇몇 메타는 자동 처리된다.
 */
public class LikeOPCode extends MatchOPCode {

    private final static char SINGLE_MATCH_CH = '?';

    private final static char ALL_MATCH_CH = '%';

    private final static char ESCAPE_CH = '\\';

    public LikeOPCode(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /**
     * Only the pattern is translated to a regex; the left side is matched by MatchOPCode as a
     * whole string.
     */
    @Override
    public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
        if (rop instanceof Variable) {
            rop = ((Variable) rop).getValue();
        }
        if (rop != null) {
            rop = makeLikeString(rop.toString());
        }
        return super.makeResult(varResolver, lop, rop);
    }

    /**
     * '?' becomes '.', '%' becomes ".*", '\' makes the next character literal, and '.' and '*' are
     * escaped. Other regex metacharacters pass through unchanged. Example: "a?c%" becomes "a.c.*".
     */
    private String makeLikeString(String str) {
        StringBuffer buffer = new StringBuffer();
        char[] chs = str.toCharArray();
        for (int i = 0; i < chs.length; i++) {
            if (chs[i] == SINGLE_MATCH_CH) {
                buffer.append('.');
            } else if (chs[i] == ALL_MATCH_CH) {
                buffer.append(".*");
            } else if (chs[i] == ESCAPE_CH) {
                // A trailing backslash with nothing after it is dropped.
                if (i + 1 < chs.length) {
                    // 이스케이프된 문자는 정규식에서도 문자 그대로 취급한다.
                    buffer.append(Pattern.quote(String.valueOf(chs[i + 1])));
                    i++;
                }
            } else if (chs[i] == '.') { // 정규식 메타 이므로...
                buffer.append("\\.");
            } else if (chs[i] == '*') { // 정규식 메타 이므로...
                buffer.append("\\*");
            } else {
                buffer.append(chs[i]);
            }

        }

        return buffer.toString();
    }
}
