package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;

/**
 * 명시된 클래스를 생성자로 객체 생성할 수 있는 태그
 * <p>class 속성에 지정된 클래스를 parameter 속성의 값(',' 구분)을 생성자 인자로 하여 생성하고,
 * 생성된 객체를 태그 변수에 대입한다.</p>
 * @see AbstractTag
 */
public class NewInstanceTag extends AbstractTag {
	/** <b>class</b> 속성 정보 */
	protected static TagAttribute ATTR_CLASS = new TagAttribute("class", true, 3, null);
	/** <b>parameter</b> 속성 정보 */
	protected static TagAttribute ATTR_PARAMETER = new TagAttribute("parameter", false, 0, null);
	
	/** NewInstanceTag 객체 생성자 */
	public NewInstanceTag() {
		control = true;
		topLevel = true;
	}

	/** 속성 정보를 가져옴 */
	public TagAttribute[] getAttributeInfomation() {
		return new TagAttribute[] { ATTR_CLASS, ATTR_PARAMETER };
	}
	
	/** 생성자의 매개변수 정보를 분리 */
	public void parsed() throws TemplateException {
		super.parsed();
		// At parse time the parameter string is replaced in props by a String[] split on ','.
		props.put(ATTR_PARAMETER.getName(), EnUtility.splitString(ATTR_PARAMETER.getString(props), ','));
	}
	
	/** 지정된 클래스의 객체를 생성하여 태그 변수에 대입한다. */
	public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
		out.print(preText);
		try {
			Class<?> c = ATTR_CLASS.getClass(props);
            String[] params = (String[])ATTR_PARAMETER.getValue(props);
			Object[] paramValues = null;
			
            if(params != null) {
                paramValues = new Object[params.length];
                for (int i = 0; i < paramValues.length; i++) {
                    if(params[i] != null) {
                        params[i] = params[i].trim();
                        // The classification is the same as in InvokeMethodTag: numbers stay
                        // Strings and quotes are removed. Variables, however, are read with get,
                        // not getDeep.
                        if(EnUtility.isNumber(params[i])) paramValues[i] = params[i];
                        else if(EnUtility.isString(params[i])) paramValues[i] = EnUtility.removeQuartMark(params[i]);
                        else paramValues[i] = dataMap.get(params[i]);
                    }
                }
            }
            // paramValues is null when no parameter attribute is given.
            Object obj = EnBeanUtility.newInstance(c, paramValues);
	        
            // The new object is stored as the tag variable. Nothing is printed besides preText.
            setTagValue(dataMap, obj);
		} catch (TemplateException e) {
			throw new TemplateException(e, this);
		} catch (Exception e) {
			throw new TemplateException("Unknown error!", e, this);
		}
	}
}
