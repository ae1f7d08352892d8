package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.template.TemplateContext;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 컨티뉴태그입니다.
 * <p>
 * 현재의 반복문 회차를 즉시 종료하고 다음회차의 반복을 시작합니다.
 * </p>
 * <p><b>[사용법]</b><br><br>
 *<%= templateStartTag %>continue<%= templateEndTag %><br>
 *</p>
 * 
 */
public class ContinueTag extends AbstractTag {
    /**
     * topLevel is false, so this tag is only accepted inside a range.
     */
    public ContinueTag() {
    	this.control = true;
    	this.topLevel = false;
    }

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#printTag(java.io.PrintWriter, kr.obnetec.template.TemplateData)
	 */
    public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
        out.print(this.preText);
        TemplateContext context = dataMap.getContext();
        // Loops check this flag before each child. The first check after it is set clears it and
        // ends the current pass, skipping the remaining children.
        context.setContinueFlag();
    }
}
