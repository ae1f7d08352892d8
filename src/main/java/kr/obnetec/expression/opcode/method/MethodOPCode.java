package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.Group;
import kr.obnetec.expression.opcode.OPCode;
import kr.obnetec.expression.opcode.ext.SignatureBase;

/**
 * <pre>
 * 메쏘드 계산에 대한 추상 클래스
 * </pre>
 * 
 */
abstract public class MethodOPCode extends OPCode implements SignatureBase {
    /**
     * 생성자
     * 
     * @param key 코드로 사용될 키값
     * @param tp MethodOPCode에서 사용되는 타입
     * @param pri OPCode의 우선순위
     */
    public MethodOPCode(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /**
     * 
     * <pre>
     * 결과를 만들어서 돌려준다
     * </pre>
     * 
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.lang.Object, java.lang.Object)
     * 
     * @param varResolver 변수처리기
     * @param lop 좌측 파라미터(미사용)
     * @param rop getMethod에서 얻어 온것으로 계산식의 결과에 대한 parameter 값
     * @return 계산된 결과
     * @throws ExpressionException 계산중 문제가 생기면 발생
     */
    public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
        // lop is ignored. A Variable operand is unwrapped first, so a variable that holds a Group
        // is used as the parameter list.
        if (rop instanceof Variable) rop = ((Variable) rop).getValue();
        Group params = null;
        if (rop instanceof Group)
            params = (Group) rop;
        else {
            // Any other operand becomes a one-element list. A null operand gives an empty list, so
            // a single null argument arrives as no parameters.
            params = new Group();
            if (rop != null) params.add(rop);
        }
        // Variables inside the list are replaced in place with their values, so subclasses see
        // only plain values. The passed Group itself is modified.
        for (int i = 0; i < params.size(); i++) {
            Object obj = params.get(i);
            if (obj instanceof Variable) {
                params.set(i, ((Variable) obj).getValue());
            }
        }
        return makeResult(varResolver, params);
    }

    /**
     * 
     * <pre>
     * 파라미터 목록으로 결과를 만들어서 돌려준다
     * </pre>
     * 
     * 
     * @param varResolver 변수처리기
     * @param params getMethod에서 얻어 온것으로 계산식의 결과에 대한 parameter 값
     * @return 계산된 결과
     * @throws ExpressionException 계산중 문제가 생기면 발생
     */
    abstract public Object makeResult(VariableResolver varResolver, ArrayList<Object> params) throws ExpressionException;

    /**
     * <pre>
     * 파라미터에 대한 타입을 문자열로 돌려준다
     * 예 : text, number
     * </pre>
     * 
     * @see kr.obnetec.expression.opcode.ext.SignatureBase#getSignature()
     * @return 이 메쏘드의 파라미터 정보
     */
    public String getSignature() {
        return "...";
    }
}
