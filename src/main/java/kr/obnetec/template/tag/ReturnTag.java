package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.template.TemplateContext;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 템플릿 컨텍스트 상에 태그 진행 도중 return 문장(flag)을 설정하기 위한 태그 
 */
public class ReturnTag extends AbstractTag {
	/**
	 * ReturnTag 객체 생성자
	 */
	public ReturnTag() {
		control = true;
		topLevel = true;
	}
	
	/** return 태그는 정보를 별도로 출력하지 않고 return 플래그를 설정한다. */
	public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
		out.print(preText);
		TemplateContext context = dataMap.getContext();
		// The flag stays set. IterationTag and TableTag check it before each child and return
		// without clearing it.
		context.setReturnFlag();
	}
}
