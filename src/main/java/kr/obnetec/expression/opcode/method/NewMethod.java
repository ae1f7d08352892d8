package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * <pre>
 * 해당 클래스의 새로운 Instance를 돌려준다
 * Map : map 로 정의하면 된다 
 * List : list 로 정의하면 된다
 * set : set 로 정의하면 된다
 * 예외적으로 대소문자 구분없이 map, List, Set을 지정할 수 있다
 * </pre>
 * 
 */
public class NewMethod extends MethodOPCode {
    /**
     * 생성자
     * 
     * @param key 코드로 사용될 키값
     * @param tp MethodOPCode에서 사용되는 타입
     * @param pri OPCode의 우선순위
     */
    public NewMethod(String key, int tp, int pri) {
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
        // One or two parameters are accepted. The second is ignored.
        if (params.size() < 1 || params.size() > 2) {
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));
        }
        Object paramA = params.get(0);
        // A null class name produces a map.
        String className = paramA == null ? "map" : paramA.toString();
        try {
            Object object = null;
            // "map", "list" and "set" are matched ignoring case. They give a HashMap, an ArrayList
            // and a HashSet.
            if ("map".equalsIgnoreCase(className)) {
                object = new java.util.HashMap<Object, Object>();
            } else if ("list".equalsIgnoreCase(className)) {
                object = new java.util.ArrayList<Object>();
            } else if ("set".equalsIgnoreCase(className)) {
                object = new java.util.HashSet<Object>();
            } else {
                // The class loader falls back from the thread context loader to this class's
                // loader, then to Class's loader. If all of these are null, no class is loaded and
                // null is returned.
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl == null) cl = NewMethod.class.getClassLoader();
                if (cl == null) cl = Class.class.getClassLoader();
                if (cl != null) {
                    Class c = cl.loadClass(className);
                    // The class needs an accessible no-argument constructor.
                    object = c.newInstance();
                }
            }
            return object;
        } catch (Exception e) {
            // Every failure is reported with the class name only.
            throw new ExpressionException(Messages.getString("NewMethod.cannotMakeInstance", className));
        }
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
        return "className";
    }

    /**
     * <pre>
     * 이 OPCode에 대한 설명을 돌려준다
     * </pre>
     * 
     * @return 이 OPCode에 대한 설명
     */
    public String getDescription() {
        return Messages.getString("NewMethod.1");
    }
}
