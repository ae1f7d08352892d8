/*
 * Applies literal find-and-replace pairs in order. The first argument is the text, and the
 * remaining arguments are read as (source, target) pairs; each pair replaces every occurrence
 * through String.replace, working on the result of the previous pair. No arguments give null, and
 * a single argument or a null text is returned unchanged.
 */
package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 문자열에서 특정 부분치환
 *
 */
public class ReplaceStringMethod extends MethodOPCode {

    /**
     * 생성자
     * @param key 키워드
     * @param tp 연산자 유형
     * @param pri 우선순위
     */
    public ReplaceStringMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        final int paramSize = params.size();
        if (paramSize < 1) return null;

        Object str = params.get(0);
        if (paramSize == 1 || str == null) return str;

        String text = (str instanceof String) ? (String) str : str.toString();
        Object s1;
        Object s2;
        // i advances twice per pass, and a trailing source with no target is ignored. Example:
        // ("aab", "a", "b", "b", "c") gives "bbb" after the first pair and "ccc" after the second,
        // because later pairs see earlier output.
        for (int i = 1; i < paramSize - 1; i++) {
            s1 = params.get(i++);
            s2 = params.get(i);
            // A pair with a null member is skipped, and the pairs after it still apply.
            if (s1 == null || s2 == null) continue;
            text = text.replace((s1 instanceof String) ? (String) s1 : s1.toString(), (s2 instanceof String) ? (String) s2 : s2.toString());
        }
        return text;
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    public String getSignature() {
        return "str, \"source1\", \"target1\", \"source2\", \"target2\" ...";
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    public String getDescription() {
        //문자열에서 str만 치환합니다.
        return Messages.getString("ReplaceStringMethod.desc");
    }
}
