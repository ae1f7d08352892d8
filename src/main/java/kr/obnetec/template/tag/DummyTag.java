/*
 * Prints only the text before the tag and nothing for the tag itself.
 */
package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 사용자정의 부가기능을 위한 더미 태그입니다.
 * 
 */
public class DummyTag extends AbstractTag {
    /**
     * With control false, isControl reports this as a non-control tag.
     */
    public DummyTag() {
    	this.control = false;
    	this.topLevel = true;
    }

    /**
	 * @see kr.obnetec.template.tag.AbstractTag#printTag(java.io.PrintWriter, kr.obnetec.template.TemplateData)
	 */
    public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
        out.print(this.preText);
    }
}
