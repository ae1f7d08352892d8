package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 주석태그입니다.
 * 태그 이전의 텍스트만 출력하며, 태그 자체는 출력되지 않습니다.
 *
 */
public class CommentTag extends AbstractTag {
	/**
	 * 속성정보입니다.
	 */
	protected static TagAttribute ATTR_MESSAGE = new TagAttribute("message", true, 0, null);
	
	/**
	 * parsed() is overridden with an empty body, so message is left as raw text and is not
	 * validated.
	 */
	public CommentTag() {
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
		return new TagAttribute[] {ATTR_MESSAGE};
	}

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#parsed()
	 */
    public void parsed() throws TemplateException {
    }
    
	/**
	 * @see kr.obnetec.template.tag.AbstractTag#printTag(java.io.PrintWriter, kr.obnetec.template.TemplateData)
	 */
    public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
        // Only the text before the tag is written; the tag's own content never reaches the output.
        out.print(this.preText);
    }
}
