/*
 * Finds where an element sits inside a string, collection, object array or map, as an expression
 * method taking a container, an element and an optional start index. makeResult checks the
 * argument count and nulls and normalizes the start index. It then picks a search by the
 * container's runtime type and returns the first match position, or -1.
 */
package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * <pre>
 * 문자열 배열내에 문자열의 위치를 찾는다
 * </pre>
 * 
 */
public class IndexOfMethod extends MethodOPCode {
    /**
     * 생성자
     * 
     * @param key 코드로 사용될 키값
     * @param tp MethodOPCode에서 사용되는 타입
     * @param pri OPCode의 우선순위
     */
    public IndexOfMethod(String key, int tp, int pri) {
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
    @SuppressWarnings("unchecked")
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        // Two or three arguments are accepted; any other count falls to the exception at the end.
        if (params.size() >= 2 && params.size() <= 3) {
            Object container = params.get(0);
            if (container == null) throw new ExpressionException(Messages.getString("LengthMethod.paramIsNull", 1));
            Object element = params.get(1);
            if (element == null) throw new ExpressionException(Messages.getString("LengthMethod.paramIsNull", 2));

            // Stays null when there is no third argument or it is null, which means searching from
            // position 0.
            Integer index = null;
            if (params.size() > 2) {
                String str = null;
                try {
                    Object object = params.get(2);
                    // The start index is read through toString, so 3 and "3" both work, while
                    // "2.5" or "abc" fail to parse.
                    if (object != null) index = Integer.valueOf(str = object.toString());
                } catch (NumberFormatException e) {
                    throw new ExpressionException(Messages.getString("PowerMethod.invalidNumberFormat", str), e);
                }
                // A negative start is clamped to 0, so -5 searches from the beginning.
                if (index != null && index.intValue() < 0) index = Integer.valueOf(0);
            }

            // A string container is searched for the element's text; a start past the end, such as
            // 10 on "abc", gives -1 from String.indexOf.
            if (container instanceof String) {
                String str = container.toString();
                String str2 = element.toString();
                try {
                    if (index != null)
                        return str.indexOf(str2, index.intValue());
                    else
                        return str.indexOf(str2);
                } catch (java.lang.StringIndexOutOfBoundsException e) {
                    throw new ExpressionException(Messages.getString("SubStrMethod.invalidIndex", index), e);
                }
            } else if (container instanceof java.util.Collection<?>) {
                // Positions follow the collection's own iteration order, and equals is called on
                // the element, so null entries never match.
                Object[] array = ((java.util.Collection<?>) container).toArray();
                for (int i = (index == null) ? 0 : (index.intValue()); i < array.length; i++) {
                    if (element.equals(array[i])) return i;
                }
            } else if (container instanceof Object[]) {
                // Only object arrays land here; a primitive array such as int[] matches no branch
                // and yields -1.
                Object[] array = (Object[]) container;
                for (int i = (index == null) ? 0 : (index.intValue()); i < array.length; i++) {
                    if (element.equals(array[i])) return i;
                }
            } else if (container instanceof java.util.Map<?, ?>) {
                // Keys are searched first; only without a key match are the values searched, from
                // the same start index.
                Object[] array = ((java.util.Map<Object, Object>) container).keySet().toArray();
                for (int i = (index == null) ? 0 : (index.intValue()); i < array.length; i++) {
                    if (element.equals(array[i])) return i;
                }
                // A value hit returns its position among the values, so the number alone does not
                // tell a key match from a value match.
                array = ((java.util.Map<Object, Object>) container).values().toArray();
                for (int i = (index == null) ? 0 : (index.intValue()); i < array.length; i++) {
                    if (element.equals(array[i])) return i;
                }
            }
            // Reached when nothing matches or the container is of none of the handled types.
            return -1;
        } else {
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));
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
        return "container, element, (fromIndex)";
    }

    /**
     * <pre>
     * 이 OPCode에 대한 설명을 돌려준다
     * </pre>
     * 
     * @return 이 OPCode에 대한 설명
     */
    public String getDescription() {
        return Messages.getString("IndexOfMethod.1");
    }
}
