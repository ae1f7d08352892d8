/*
 * Evaluates the message expression against the current template data and prints the result to
 * standard output or standard error, chosen by a level value read straight from the tag
 * properties; the text before the tag is written first, and any failure becomes a
 * TemplateException tied to this tag.
 */
package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 로그 메시지를 커맨드 상에 출력하기 위한 로그 태그
 */
public class LogTag extends AbstractTag {
    /** <b>message</b> 속성 정보 */
	protected static TagAttribute ATTR_MESSAGE = new TagAttribute("message", true, 2, null);
    
	/**
	 * LogTag 객체 생성자
	 */
	public LogTag() {
		control = true;
		topLevel = true;
	}

    /** 속성 정보를 가져옴 */
	public TagAttribute[] getAttributeInfomation() {
		return new TagAttribute[] { ATTR_MESSAGE };
	}
	
	/** 메시지 표현식을 평가하여 level에 따라 표준 출력 또는 표준 오류로 출력한다. */
	public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
		out.print(preText);
		Object msg = null;
		try {
            ExpressionResolver er = ATTR_MESSAGE.getExpression(props);
            if(er != null)
                msg = er.evaluate(new TagVariableResolver(dataMap));
            
            // A missing level defaults to DEBUG, and a level outside the five names below prints
            // nothing, e.g. TRACE.
            String level = (String)props.get("level");
            level = level == null ? "DEBUG" : level;
            if(level.equalsIgnoreCase("DEBUG")) {
                System.out.println(msg);
            } else if(level.equalsIgnoreCase("INFO")) {
                System.out.println(msg);
            } else if(level.equalsIgnoreCase("WARN")) {
                System.out.println(msg);
            } else if(level.equalsIgnoreCase("ERROR")) {
                // ERROR and FATAL go to standard error, while DEBUG, INFO and WARN go to standard
                // output.
                System.err.println(msg);
            } else if(level.equalsIgnoreCase("FATAL")) {
                System.err.println(msg);
            }
        } catch (Exception e) {
			throw new TemplateException("Unknown error!", e, this);
		}
	}
}
