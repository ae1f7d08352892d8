package kr.obnetec.template.tag;

import java.io.PrintWriter;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 이프태그입니다.
 * 조건문을 작성하고 조건에 따라 해당하는 범위 안의 문자열을 출력합니다.
 * 조건이 거짓이면 처음으로 조건을 만족하는 elseif 범위 또는 else 범위를 출력합니다.
 * <br/><br/><strong>범위태그</strong>로 <strong>컨트롤태그</strong>입니다.
 * <br/><br/>
 * <p><b>[사용법]</b><br><br>
 * if태그 범위 안에서 조건절 범위를 지정합니다.<br><br>
 * <%= templateStartTag %>if:name(isBlank($value))<%= templateEndTag %><br>
 * Null.<br>
 * <%= templateStartTag %>elseif:name(isEqual($value, 1))<%= templateEndTag %><br>
 * One.<br>
 * <%= templateStartTag %>end if<%= templateEndTag %><br>
 *</p>
 *
 */
public class IfTag extends RangeTag {
	/** 비교 조건식 속성입니다. */
	protected static TagAttribute ATTR_CONDITION = new TagAttribute("condition", true, 2, null);

    public IfTag(  ) {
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
		return new TagAttribute[] {ATTR_CONDITION};
	}

	/**
	 * @see kr.obnetec.template.tag.RangeTag#close()
	 */
    public void close() throws TemplateException {
        // Counts the ranges that end in an else; more than one is a parse error. Null and empty
        // ranges are skipped.
        super.close();

        int elseCount = 0;

        for (int i = 0; i < this.childTags.size(); i++) {
	        ArrayList<?> child = (ArrayList<?>) this.childTags.get(i);
	        if (child == null || child.size() <= 0) {
		        continue;
	        }
	        AbstractTag tag = (AbstractTag) child.get(child.size() - 1);
	        if (tag instanceof ElseTag) {
		        elseCount++;
	        }
        }

        if (elseCount > 1) {
	        throw new TemplateException("Too many else tag!", this);
        }
    }

    /**
	 * @see kr.obnetec.template.tag.AbstractTag#printTag(java.io.PrintWriter, kr.obnetec.template.TemplateData)
	 */
    public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
        out.print(this.preText);

        try {
            ExpressionResolver er = IfTag.ATTR_CONDITION.getExpression(this.props);
            // The if condition is evaluated once per print.
            boolean evalValue = er.evaluateBoolean(new TagVariableResolver(dataMap));

            if (!evalValue) {
                // Range 0 is the if body. Ranges from 1 onward are tried in order, and only the
                // first one whose guard is true is printed. For if/elseif/else/end if, range 1
                // follows elseif and range 2 follows else.
                for (int i = 1; i < this.childTags.size(); i++) {
                    if (getElseEvalValue(dataMap, i)) {
                        printChildTag(out, dataMap, i);
                        break;
                    }
                }

            } else {
                printChildTag(out, dataMap, 0);
            }
        } catch (TemplateException e) {
            throw new TemplateException(e, this);

        } catch (Exception e) {
            throw new TemplateException("Unknown error!", e, this);
        }
    }

    /**
     * 피조건태그를 출력합니다.
     * @param out 출력스트림
     * @param dataMap 맵
     * @param childIdx 피조건태그 인덱스번호
     * @exception TemplateException 템플릿 처리중 에러발생시 발생합니다.
     */
    private void printChildTag(PrintWriter out, TemplateData dataMap, int childIdx) throws TemplateException {
        // An index past the last range prints nothing.
        if (this.childTags.size() <= childIdx) {
	        return;
        }

        ArrayList<?> child = (ArrayList<?>) this.childTags.get(childIdx);
        if (child != null) {
            for (int j = 0; j < child.size(); j++) {
                AbstractTag tag = (AbstractTag) child.get(j);
                tag.printTag(out, dataMap);
            }
        }
    }

    /**
     * 엘스문을 처리합니다.
     * 이전 범위의 마지막 태그가 elseif 이면 그 조건식을, 그 밖의 태그이면 true 를 반환합니다.
     * @param dataMap 맵
     * @param idx 인덱스번호
     * @return 해당 범위의 출력 여부
     * @exception TemplateException 템플릿 처리중 에러발생시 발생합니다.
     */
    private boolean getElseEvalValue(TemplateData dataMap, int idx) throws TemplateException {
        // Range 0 has no guard of its own; it is chosen by the if condition.
        if (idx == 0) {
	        return false;
        }

        // Range idx is guarded by the tag that ends range idx-1.
        idx--;
        
        try {
            ArrayList<?> child = (ArrayList<?>) this.childTags.get(idx);

            if (child.size() == 0) {
	            return false;
            }

            AbstractTag tag = (AbstractTag) child.get(child.size() - 1);

            if (!(tag instanceof ElseIfTag)) {
	            // An else, or any tag other than elseif, selects this range unconditionally.
	            return true;
            }

            // Both tags use the attribute name condition, so IfTag's attribute reads the elseif's
            // parsed expression.
            ExpressionResolver er = IfTag.ATTR_CONDITION.getExpression(tag.props);

            return er.evaluateBoolean(new TagVariableResolver(dataMap));
            
        } catch (Exception e) {
            // Any failure, including an evaluation error, is reported against this if tag.
            throw new TemplateException("Unknown error!", e, this);
        }
    }
}
