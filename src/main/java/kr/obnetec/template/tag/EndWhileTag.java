package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 와일엔드태그입니다.
 * 와일태그로 시작한 반복문의 마무리 태그입니다.
 * <br/><br/><strong>범위태그</strong>로 <strong>컨트롤태그</strong>입니다.
 * <br/><br/>
 * <p><b>[사용법]</b><br><br>
 * 조건을 만족하는 동안 내용을 반복해서 출력합니다.<br><br>
 *<%= templateStartTag %>while:name(condition, isBlank($value))<%= templateEndTag %><br>
 *Take a look at this.<br>
 *<%= templateStartTag %>$value + 1<%= templateEndTag %><br>
 *<%= templateStartTag %>end while<%= templateEndTag %>
 *</p>
 *
 */
public class EndWhileTag extends AbstractTag {
    /**
     * This tag ends the range of a WhileTag.
     */
    public EndWhileTag() {
    	this.control = true;
    	this.topLevel = true;
    }

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#isParentTag(kr.obnetec.template.tag.AbstractTag)
	 */
    public boolean isParentTag(AbstractTag tag) {
        // Only valid as the end of a WhileTag range.
        return tag instanceof WhileTag;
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
        // preText is the body text just before end while, so it repeats with each pass.
        out.print(this.preText);
    }
}
