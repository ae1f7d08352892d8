/*
 * Tests whether the left value's string form fully matches the right value, used as a regular
 * expression. Variables are unwrapped, and either side being null, before or after unwrapping,
 * gives false.
 */
package kr.obnetec.expression.opcode.ext;

import java.util.regex.Pattern;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;

/**
 * 정규식 일치 비교 연산자<br>
 * 'a => b' 와 'a as b'에 사용된다.
 */
public class MatchOPCode extends OPCode {

    public MatchOPCode(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    @Override
    public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
        if (lop == null || rop == null) {
            return false;
        }
        if (lop instanceof Variable) {
            lop = ((Variable) lop).getValue();
        }
        if (rop instanceof Variable) {
            rop = ((Variable) rop).getValue();
        }

        if (lop == null || rop == null) {
            return false;
        }

        String lStr = lop.toString();
        String rStr = rop.toString();

        // matches() requires the whole string to match, and DOTALL lets '.' match line breaks too.
        // For example "abc" against "a.*" is true, but against "b" is false. An invalid pattern
        // throws PatternSyntaxException.
        return Pattern.compile(rStr, Pattern.DOTALL).matcher(lStr).matches();
    }
}
