package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 템플릿에 전역변수를 설정하기 위한 태그 
 */
public class PropertyTag extends AbstractTag {
    /** <b>value</b> 속성 정보 */
	protected static TagAttribute ATTR_VALUE = new TagAttribute("value", true, 0, null);
	
	/**
	 * PropertyTag 객체 생성자
	 */
	public PropertyTag() {
		control = true;
		topLevel = true;
	}
	
	/** 속성 정보를 가져옴 */
	public TagAttribute[] getAttributeInfomation() {
		return new TagAttribute[] { ATTR_VALUE };
	}
	
	/** 전역변수 정보를 템플릿 속성정보에 설정 */
	public void parsed() throws TemplateException {
        super.parsed();

        // The value is stored under the tag's name during parsing, so it is set once per parse
        // whether or not printTag ever runs.
        tHandler.getTemplateProperties().put(name, ATTR_VALUE.getString(props));
	}
	
	/** property 태그는 정보를 별도로 출력하지는 않는다. */
	public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
		out.print(preText);
	}
}
