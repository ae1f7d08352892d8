package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 두와일엔드태그입니다.
 * 항상 한회 이상 반복을 수행하는 반복문입니다.
 * 조건식을 기재합니다.
 * 조건식이 true 인 경우, 두와일과 두와일엔드 태그 사이의 내용을 즉시 반복 출력합니다.
 * <br/><br/><strong>범위태그</strong>로 <strong>컨트롤태그</strong>입니다.
 * <br/><br/>
 * <p><b>[사용법]</b><br><br>
 * 조건을 만족하는 동안 내용을 반복출력합니다.<br><br>
 *	<%= templateStartTag %>do<%= templateEndTag %><br>
 *	<%= templateStartTag %>$a<%= templateEndTag %><br>
 *	<%= templateStartTag %>$a + 1<%= templateEndTag %><br>
 *	<%= templateStartTag %>while:condition(! isBlank($a))<%= templateEndTag %><br>
 * </p>
 *
 */
public class EndDoWhileTag extends AbstractTag {
	/** While조건부 속성 정보입니다. */
	protected static TagAttribute ATTR_CONDITION = new TagAttribute("condition", true, 2, null);
	
	/**
	 * The loop condition is written here, at the end of the loop. DoWhileTag.close copies it into
	 * its own props.
	 */
	public EndDoWhileTag() {
		this.control = true;
    	this.topLevel = true;
    }

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#getAttributeInfomation()
	 */
	public TagAttribute[] getAttributeInfomation() {
		return new TagAttribute[] {ATTR_CONDITION};
	}

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#isParentTag(kr.obnetec.template.tag.AbstractTag)
	 */
    public boolean isParentTag(AbstractTag tag) {
        // Only valid as the end of a DoWhileTag range.
        return tag instanceof DoWhileTag;
    }

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#isChildTag()
	 */
    public boolean isChildTag() {
        return true;
    }

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#printTag(java.io.PrintWriter, kr.obnetec.template.TemplateData)
	 */
    public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
        // Only preText is printed. DoWhileTag evaluates the condition after each pass.
        out.print(this.preText);
    }
}
