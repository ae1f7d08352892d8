package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 포엔드태그입니다.
 * 포태그 범위를 종료합니다.
 * <br/><br/><strong>범위태그</strong>로 <strong>컨트롤태그</strong>입니다.
 * <br/><br/>
 * <p><b>[사용법]</b><br><br>
 * 포태그와 포엔드태그 사이의 내용은 포태그의 조건식이 참인 동안 반복 출력됩니다.<br><br>
 *<%= templateStartTag %>end for<%= templateEndTag %>
 *</p>
 *
 */
public class EndForTag extends AbstractTag {
    /**
     * This tag ends the last range of a ForTag, so it is printed on every pass.
     */
    public EndForTag() {
    	this.control = true;
    	this.topLevel = true;
    }

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#isParentTag(kr.obnetec.template.tag.AbstractTag)
	 */
    public boolean isParentTag(AbstractTag tag) {
        // Only valid as the end of a ForTag range.
        return tag instanceof ForTag;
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
        // preText is the body text just before end for, so it repeats with each pass.
        out.print(this.preText);
    }
}
