package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * <pre>
 * 문자열의 앞 공백을 삭제한다
 * </pre>
 * 
 */
public class LTrimMethod extends MethodOPCode {
    /**
     * 생성자
     * 
     * @param key 코드로 사용될 키값
     * @param tp MethodOPCode에서 사용되는 타입
     * @param pri OPCode의 우선순위
     */
    public LTrimMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /**
     * 
     * <pre>
     * 결과를 만들어서 돌려준다
     * </pre>
     * 
     * 
     * @see kr.obnetec.expression.opcode.method.MethodOPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     * 
     * @param varResolver 변수처리기
     * @param params getMethod에서 얻어 온것으로 계산식의 결과에 대한 parameter 값
     * @return 계산된 결과
     * @throws ExpressionException 계산중 문제가 생기면 발생
     */
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        // An empty parameter list is an error. Parameters after the first are ignored.
        if (params.size() < 1) throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));
        Object paramA = params.get(0);
        // Null input yields null, not an empty string.
        if (paramA == null) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        char[] chs = paramA.toString().toCharArray();
        // This flag turns true at the first non-whitespace character and stays true, so only the
        // leading run is dropped. Inner and trailing whitespace, including tabs and line breaks,
        // are kept. For example, "  a b " becomes "a b ".
        boolean append = false;
        for (int i = 0; i < chs.length; i++) {
            if (!Character.isWhitespace(chs[i]) || append) {
                append = true;
                buffer.append(chs[i]);
            }
        }
        return buffer.toString();
    }

    /**
     * <pre>
     * 파라미터에 대한 타입을 문자열로 돌려준다
     * </pre>
     * 
     * @see kr.obnetec.expression.opcode.method.MethodOPCode#getSignature()
     * @return 이 메쏘드의 파라미터 정보
     */
    public String getSignature() {
        return "str";
    }

    /**
     * <pre>
     * 이 OPCode에 대한 설명을 돌려준다
     * </pre>
     * 
     * @return 이 OPCode에 대한 설명
     */
    public String getDescription() {
        return Messages.getString("LTrimMethod.1");
    }
}
