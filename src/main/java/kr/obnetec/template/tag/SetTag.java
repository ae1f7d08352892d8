package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 객체 및 변수에 값을 설정하기 위한 태그
 * <p><b>Example</b></p>
 * <pre>
 * [?variable var="value" value="str int char" /?]
 * [?print value="value" /?](
 * [?variable value="value.substring(4, 7)" /?], 
 * [?variable value="value.substring(0, value.indexOf(' '))" /?], 
 * [?variable value="value.toCharArray()[2] == ' ' ? 'yes' : 'no'" /?])
 * </pre>
 * @see GetTag
 */
public class SetTag extends GetTag {
    /** <b>value</b> 속성 정보 */
	protected static TagAttribute ATTR_VALUE = new TagAttribute("value", false, 2, null);
	
	/** SetTag 객체 생성자 */
	public SetTag() {
		control = true;
		topLevel = true;
	}
	
	/** 속성 정보를 가져옴 */
	public TagAttribute[] getAttributeInfomation() {
		// value is appended after the inherited attributes.
		TagAttribute[] attrs = super.getAttributeInfomation();
		TagAttribute[] newAttrs = new TagAttribute[attrs.length + 1];
		System.arraycopy(attrs, 0, newAttrs, 0, attrs.length);
		newAttrs[attrs.length] = ATTR_VALUE;
		return newAttrs; 
	}
	
	/** value에 기입된 표현식의 처리값을 태그 변수에 설정한다. */
	public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
		out.print(preText);
		try {
            // value is optional. Without it nothing is assigned and the tag variable keeps
            // whatever it held. The expression reads current template data through
            // TagVariableResolver.
            ExpressionResolver er = ATTR_VALUE.getExpression(props);
            if(er != null)
                setTagValue(dataMap, er.evaluate(new TagVariableResolver(dataMap)));
        } catch (TemplateException e) {
			throw new TemplateException(e, this);
		} catch (Exception e) {
			throw new TemplateException("Unknown error!", e, this);
		}
	}
}
