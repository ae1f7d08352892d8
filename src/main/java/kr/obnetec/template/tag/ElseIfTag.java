package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 엘스이프태그입니다.
 * 만일 if태그의 조건식이 false 일 경우,  가장 먼저 나오는 조건을 충족하는 엘스이프태그의 내용을 출력합니다.
 * <br/><br/><strong>범위태그</strong>로 <strong>컨트롤태그</strong>입니다.
 * <br/><br/>
 * <p><b>[사용법]</b><br><br>
 * if태그 범위 안에서 조건절 범위를 지정합니다.<br><br>
 * <%= templateStartTag %>if:name(isBlank($value))<%= templateEndTag %><br>
 * Null.<br>
 * <%= templateStartTag %>elseif:name(isEqual($value, 1))<%= templateEndTag %><br>
 * One.<br>
 * <%= templateStartTag %>end if<%= templateEndTag %><br>
 *</p>
 *
 */
public class ElseIfTag extends AbstractTag {
	/** 
	 * If태그 조건식 기재용 TagAttribute 정보 입니다.
	 * @see kr.obnetec.template.tag.TagAttribute
	 * */
	protected static TagAttribute ATTR_CONDITION = new TagAttribute("condition", true, 2, null);
	
	/**
	 * condition is mandatory and parsed into an expression at parse time. IfTag evaluates it when
	 * this tag ends the range before the branch.
	 */
	public ElseIfTag() {
		this.control = true;
    	this.topLevel = true;
    }

	/**
	 * 속성정보를 가져옵니다.
	 * TagAttribute 배열로 받습니다.
	 * 하나의 태그는 여러개의 속성을 가질 수 있기 때문입니다.
	 * @see kr.obnetec.template.tag.TagAttribute
	 * @return TagAttribute 배열
	 */
	public TagAttribute[] getAttributeInfomation() {
		return new TagAttribute[] {ATTR_CONDITION};
	}

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#isParentTag(kr.obnetec.template.tag.AbstractTag)
	 */
    public boolean isParentTag(AbstractTag tag) {
        // Only valid inside an IfTag range.
        return tag instanceof IfTag;
    }

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#isChildTag()
	 */
    public boolean isChildTag() {
        return true;
    }

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#isEndTag()
	 */
    public boolean isEndTag() {
        // Returns false so the if range is not closed here; a further branch follows.
        return false;
    }

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#printTag(java.io.PrintWriter, kr.obnetec.template.TemplateData)
	 */
    public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
        // Only preText is printed, as the last text of the previous branch. IfTag prints the
        // branch bodies.
        out.print(this.preText);
    }
}
