package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 엘스태그입니다.
 * if태그의 마지막 범위를 지정합니다.
 * <br/><br/><strong>범위태그</strong>로 <strong>컨트롤태그</strong>입니다.
 * <br/><br/>
 * <p><b>[사용법]</b><br><br>
 * if태그 범위 안에서 조건절 범위를 지정합니다.<br><br>
 * <%= templateStartTag %>if:name(isBlank($value))<%= templateEndTag %><br>
 * Null.<br>
 * <%= templateStartTag %>elseif:name(isEqual($value, 1))<%= templateEndTag %><br>
 * One.<br>
 * <%= templateStartTag %>else<%= templateEndTag %><br>
 * Nothing.<br>
 * <%= templateStartTag %>end if<%= templateEndTag %><br>
 *</p>
 *
 */
public class ElseTag extends AbstractTag {
    /**
     * IfTag.close rejects more than one else in a single if.
     */
    public ElseTag() {
    	this.control = true;
    	this.topLevel = true;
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
        // Returns false so the if range stays open until end if.
        return false;
    }

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#printTag(java.io.PrintWriter, kr.obnetec.template.TemplateData)
	 */
    public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
        // Only preText is printed, as the tail of the preceding branch.
        out.print(this.preText);
    }
}
