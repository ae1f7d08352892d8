package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * <pre>
 * class ExistMethod
 *   특정 변수에 특정 요소가 존재하는지 확인해 준다.
 *   long num = get("1298143");
 *   boolean exist = exist(String.format("%09d",num), "888880");
 * </pre>
 */

public class ExistMethod extends MethodOPCode {

	public ExistMethod(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	/* (비Javadoc)
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
	 */
	@Override
	public Object makeResult(final VariableResolver varResolver, final ArrayList params) throws ExpressionException
	{
		if(params.size() != 2) throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount")); //$NON-NLS-1$
		
		// 0번째가 일단 조사대상이다. 그리고 두번째가 찾는 놈이다.
		Object container = params.get(0);
		// Both parameters must be non-null. The message argument is the parameter's 1-based
		// position.
		if(container == null) throw new ExpressionException(Messages.getString("LengthMethod.paramIsNull",Integer.valueOf(1))); //$NON-NLS-1$
		
		Object element = params.get(1);
		if(element == null) throw new ExpressionException(Messages.getString("LengthMethod.paramIsNull",Integer.valueOf(2))); //$NON-NLS-1$
		
		// Collection인가? 
		if(container instanceof Collection) {
			// Membership follows the collection's own contains method.
			return ((Collection) container).contains(element);
		}
		
		// Map인가?
		if(container instanceof Map) {
			// A map matches when the element is either a key or a value.
			if(((Map)container).containsKey(element) || ((Map)container).containsValue(element)) {
				return Boolean.valueOf(true);
			} else {
				return Boolean.valueOf(false);
			}
		}
		
		// Array 인가?
		if(container instanceof Object[]) {
			// Only object arrays are searched. A primitive array such as int[] falls through to
			// false.
			Object[] array = (Object[]) container;
			for (int i = 0; i < array.length; i++) {
				if(element.equals(array[i])) return Boolean.valueOf(true);
			}
		}
		
		// 그외의 경우라면 String이고 문자열의 첨부좌 놈이 찾을 로놈인가? 라고 쫓아갑시다. 
		else if(container instanceof CharSequence) {
			// Text containers match on substring, with the element converted by toString. For
			// example, 12 is found in a123.
			String str1 = container.toString();
			String str2 = element.toString();
			
			return Boolean.valueOf(str1.contains(str2));
		}
		
		// 거시기인 경우
		return Boolean.valueOf(false);
	}
	
	
	/**
	 * 사용법...
	 * container, element
	 */
	@Override
	public String getSignature()
	{
		return "container, element";//$NON-NLS-1$
	}  
	
	@Override
	public String getDescription()
	{
		return Messages.getString("ExistMethod.desc"); //$NON-NLS-1$
	}
}
