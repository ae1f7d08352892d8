package kr.obnetec.template.tag;

import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;

/**
 * 메소드를 호출하기 위한 태그
 * <p><b>Example : invoke.method</b></p>
 * <pre>
 * - 기본 유형 : 기본 기본 타입을 반환하는 메소드 실행에 대하여 출력하는 방법
 * [?invoke.method var="value" method="toString" /?]
 * [<?invoke.method var="value" method="toString" />?](secondValue)
 * 
 * - Date 기본 유형 : 객체를 생성한 뒤 그 객체에 대하여 메소드 실행으로 값을 반환받아 출력하는 방법
 * [?today var="chdate" /?]
 * - 1 : 명령 이용 [?invoke.method var="value" method="getHours" /?]
 * - 2 : 태그 이용 [<?invoke.method var="value2" method="getHours" />?](Two Style:<?invoke.method var="value2" method="getHours"></?>)
 * - 3 : 순서 변경 [<?invoke.method method="getHours"></?](change tag order)
 * </pre>
 * <p><b>Example : invoke.set</b></p>
 * <pre>
 * [?pushwriter /?]
 * [<?invoke.set var="value" method="substring">[?variable value="str" /?],[?variable value="4" /?],[?variable value="7" /?]</?]
 * [?popwriter var="data" /?]
 * [?log message="data" /?]
 * </pre>
 * <p><b>참고:</b> parameter 속성의 각 값은 ','로 구분되며, 숫자 형식은 문자열 그대로, 따옴표로 감싼 값은
 * 따옴표를 제거한 문자열로, 그 외에는 템플릿 변수 이름으로 간주하여 해당 변수의 값을 사용한다.</p>
 * @see AbstractTag
 * @see VariableTag
 * @see EnBeanUtility
 */
public class InvokeMethodTag extends GetTag {
	/** <b>method</b> 속성 정보 */
	protected static TagAttribute ATTR_METHOD = new TagAttribute("method", true, 0, null);
	/** <b>parameter</b> 속성 정보 */
	protected static TagAttribute ATTR_PARAMETER = new TagAttribute("parameter", false, 0, null);
	
	/**
	 * InvokeMethodTag 객체 생성자
	 */
	public InvokeMethodTag() {
		control = false;
		topLevel = true;
	}
	
	/** 속성 정보를 가져옴 */
	public TagAttribute[] getAttributeInfomation() {
		// The inherited attributes are kept first, then method and parameter are appended in that
		// order.
		TagAttribute[] attrs = super.getAttributeInfomation();
		TagAttribute[] newAttrs = new TagAttribute[attrs.length + 2];
		System.arraycopy(attrs, 0, newAttrs, 0, attrs.length);
		newAttrs[attrs.length] = ATTR_METHOD;
		newAttrs[attrs.length + 1] = ATTR_PARAMETER;
		return newAttrs; 
	}
	/**
	 * {@inheritDoc}
	 * <pre>
	 * parameter 속성의 값을 ','로 분리하여 배열로 저장한다.
	 * </pre> 
	 * @see AbstractTag#parsed()
	 */
	public void parsed() throws TemplateException {
		// The raw parameter string in props is replaced once, at parse time, by a String[] split
		// on ','. getTagValue casts it back to String[].
		super.parsed();

		//메소드의 매개변수 정보를 분리(',')
		props.put(ATTR_PARAMETER.getName(), EnUtility.splitString(ATTR_PARAMETER.getString(props), ','));
	}
	
	/** 속성정보에 명시된 클래스의 메소드를 호출한다. */
	protected Object getTagValue(TemplateData dataMap) throws TemplateException {
		try {
			String methodName = ATTR_METHOD.getString(props);
			String[] params = (String[]) ATTR_PARAMETER.getValue(props);
			Object[] paramValues = null;
			
			// Without a parameter attribute, paramValues stays null and is passed as null to
			// invokeMethod.
			if (params != null) {
				paramValues = new Object[params.length];
				for(int i = 0; i < paramValues.length; i++) {
					if(params[i] != null) {
						// The trimmed text is written back into the shared array. Numeric text is
						// passed on as a String and not converted, quoted text loses its quotes,
						// and anything else is read with getDeep. For example, parameter="4, 'a',
						// str" gives {"4", "a", the value of str}. Null elements stay null.
						params[i] = params[i].trim();
						if(EnUtility.isNumber(params[i])) paramValues[i] = params[i];
						else if(EnUtility.isString(params[i])) paramValues[i] = EnUtility.removeQuartMark(params[i]);
						else paramValues[i] = dataMap.getDeep(params[i]);
					}							
				}
			}
			
			// Parameters are resolved before the target, so a failing parameter lookup still
			// throws even when the target is null.
			Object variableObj = super.getTagValue(dataMap);
			
			//메소드를 실행할 대상 객체가 없으면 null을 반환
			if(variableObj == null) return null;
			
			//해당 메소드를 실행하면서 결과를 반환
			return EnBeanUtility.invokeMethod(variableObj, methodName, paramValues);
		} catch (TemplateException e) {
			throw new TemplateException(e, this);
		} catch (Exception e) {
			throw new TemplateException("Unknown error!", e, this);
		}
	}
}
