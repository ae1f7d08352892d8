/*
 * Calls a public method on an object reached through a dotted code such as abc.toString, or
 * returns a plain variable's value when the code has no dot. makeResult splits the code at its
 * last dot and resolves the left part through the variable resolver. It then picks a public method
 * by name and argument count, converts the arguments and invokes it reflectively, reporting any
 * failure as one ExpressionException.
 */
package kr.obnetec.expression.opcode.method;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;

/**
 * <pre>
 * 멤버 메소드를 직접호출할때 사용된다
 * 코드 포멧 : "abc.toString()" --> abc.toString 가 호출됨
 * 파라미터는 Object[] 로 처리된다
 * </pre>
 * 
 */
public class MemberCallMethod extends MethodOPCode {
    /**
     * 생성자
     * 
     * @param key 코드로 사용될 키값
     */
    public MemberCallMethod(String key) {
        // Type and priority are fixed at 5 and 50 for every member call, so only the key varies.
        super(key, 5, 50);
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
    @SuppressWarnings("deprecation")
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        String code = getCode();
        if (EnUtility.isBlank(code)) return null;
        // Splitting at the last dot keeps dotted paths on the left: a.b.c gives variable part a.b
        // and method c.
        int idx = code.lastIndexOf('.');
        // Without a dot the code is a plain variable name; its value, or null when the resolver
        // has none, is returned and the arguments are ignored.
        if (idx == -1) {
            Variable v = varResolver.getVariable(code);
            if (v != null) {
                return v.getValue();
            } else
                return null;
        }
        int mpc = (params == null) ? 0 : (params.size());
        // Builds the call text used in error messages, e.g. abc.substring(a1, a2) for two
        // arguments.
        StringBuffer buffer = new StringBuffer(code + "(");
        for (int i = 0; i < mpc; i++) {
            if (i > 0) buffer.append(", ");
            buffer.append("a").append(i + 1);
        }
        buffer.append(")");
        String fullName = buffer.toString();

        String varName = code.substring(0, idx);
        if (EnUtility.isBlank(varName)) throw new ExpressionException(Messages.getString("MemberCallMethod.cannotFindVariableName", fullName));
        String methodName = code.substring(idx + 1);
        if (EnUtility.isBlank(methodName)) throw new ExpressionException(Messages.getString("MemberCallMethod.cannotFindMethodName", fullName));

        try {
            Object object = EnBeanUtility.getFieldValueDrillDown(varResolver, varName);
            // A null target raises NullPointerException, which the catch below wraps like any
            // other failure.
            if (object == null) {
                throw new java.lang.NullPointerException(Messages.getString("MemberCallMethod.valueIsNull", varName));
            }
            Method method = null;
            Class[] paramType = null;
            Class clazz = object.getClass();
            Method[] methods = clazz.getMethods();
            if (methods != null) {
                // Only name and argument count are compared, not parameter types, so among
                // same-count overloads the first one getMethods returns is taken.
                for (int i = 0; i < methods.length; i++) {
                    if (methodName.equals(methods[i].getName())) {
                        int modifiers = methods[i].getModifiers();
                        if (Modifier.isPublic(modifiers)) {
                            Class[] pt = methods[i].getParameterTypes();
                            int pc = (pt == null) ? 0 : (pt.length);
                            if (mpc == pc) {
                                method = methods[i];
                                paramType = pt;
                                break;
                            }
                        }
                    }
                }
            }
            if (method == null) throw new ExpressionException(Messages.getString("MemberCallMethod.methodNotFound", fullName));
            // If EnBeanUtility.findPublicMethod finds a method with the same name and parameter
            // types, it replaces the one matched above.
            Method publicMethod = EnBeanUtility.findPublicMethod(clazz, method.getName(), paramType);
            if (publicMethod != null) method = publicMethod;
            Object[] args = (paramType == null) ? null : (new Object[paramType.length]);
            for (int i = 0; i < args.length; i++) {
                // Each argument is converted to the declared parameter type before the call.
                args[i] = EnUtility.object2Object(params.get(i), paramType[i]);
            }
            return method.invoke(object, args);
        } catch (Exception e) {
            // Also catches the not-found case and exceptions thrown by the invoked method, keeping
            // the original as the cause.
            throw new ExpressionException(Messages.getString("MemberCallMethod.methodCallFail", fullName), e);
        }
    }
}
