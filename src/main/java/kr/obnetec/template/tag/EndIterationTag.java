package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 이터레션엔드태그입니다.
 * 이터레이션태그의 범위를 마무리합니다.
 * <br/><br/><strong>범위태그</strong>로 <strong>컨트롤태그</strong>입니다.
 * <br/><br/>
 * <p><b>[사용법]</b><br><br>
 * 이름으로 지정하는 리스트를 이용하여 반복 출력합니다. 리스트의 요소들은 $문자열내에서 사용가능합니다.<br><br>
 *<%= templateStartTag %>iteration:name(aValues, bValues)<%= templateEndTag %><br>
 *for a in [<%= templateStartTag %>aValues<%= templateEndTag %>] b in [<%= templateStartTag %>bValues<%= templateEndTag %>]<br>
 *&nbsp;&nbsp;&nbsp;&nbsp;(<%= templateStartTag %>a<%= templateEndTag %>, <%= templateStartTag %>b<%= templateEndTag %>)<br>
 *<%= templateStartTag %>end iteration<%= templateEndTag %><br>
 *</p>
 *
 */
public class EndIterationTag extends AbstractTag {
    /**
     * This tag ends the range of an IterationTag.
     */
    public EndIterationTag() {
    	this.control = true;
    	this.topLevel = true;
    }

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#isParentTag(kr.obnetec.template.tag.AbstractTag)
	 */
    public boolean isParentTag(AbstractTag tag) {
        // Only valid as the end of an IterationTag range.
        return tag instanceof IterationTag;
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
        // preText is the body text just before end iteration, so it is printed with each pass that
        // the parent prints.
        out.print(this.preText);
    }
}
