package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.template.TemplateContext;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 브레이크태그입니다.
 * <p>
 * 반복문 내에서 현재 반복을 멈추고 반복문을 벗어납니다.
 * </p>
 * <p><b>[사용법]</b><br><br>
 *<%= templateStartTag %>break<%= templateEndTag %><br>
 *</p>
 * 
 */
public class BreakTag extends AbstractTag {
    /**
     * topLevel is false: this tag is only accepted nested inside a range.
     */
    public BreakTag() {
    	this.control = true;
    	this.topLevel = false;
    }

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#printTag(java.io.PrintWriter, kr.obnetec.template.TemplateData)
	 */
    public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
        // preText is still printed. The enclosing loop sees the flag before its next child, stops,
        // and clears it.
        out.print(this.preText);
        TemplateContext context = dataMap.getContext();
        context.setBreakFlag();
    }
}
