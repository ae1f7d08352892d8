/*
 * Runs a for-style loop over one body of child tags. An optional init value is stored under the
 * tag's name; then the optional condition is tested before each pass, the body is printed, and the
 * optional change expression is evaluated after the pass. Nested break, continue and return tags
 * signal through flags on the shared TemplateContext, and the loop checks these before printing
 * each child.
 */
package kr.obnetec.template.tag;

import java.io.PrintWriter;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.template.TemplateContext;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 포태그입니다.
 * <br/><br/><strong>범위태그</strong>로 <strong>컨트롤태그</strong>입니다.
 * <br/><br/>
 * <p><b>[사용법]</b><br><br>
 * init 값이 있으면 이름의 변수에 설정한 후, condition 이 참인 동안 내용을 반복 출력합니다.
 * 매 회차가 끝나면 change 식을 평가합니다.<br><br>
 *<%= templateStartTag %>end for<%= templateEndTag %>
 *</p>
 *
 */
public class ForTag extends RangeTag {
    /**
     * Condition and change have type 2, so parsed() turns them into ExpressionResolvers; init has
     * type 0 and stays a string.
     */
    protected static TagAttribute ATTR_CONDITION = new TagAttribute("condition", false, 2, null); 
    protected static TagAttribute ATTR_CHANGE    = new TagAttribute("change", false, 2, null); 
    protected static TagAttribute ATTR_INIT      = new TagAttribute("init", false, 0, null); 
    
    public ForTag() {
    	this.control = true;
    	this.topLevel = true;
    }

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#getAttributeInfomation()
	 */
	public TagAttribute[] getAttributeInfomation() {
		return new TagAttribute[] {ATTR_CONDITION, ATTR_CHANGE, ATTR_INIT};
	}

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#printTag(java.io.PrintWriter, kr.obnetec.template.TemplateData)
	 */
    public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
        out.print(this.preText);
        TemplateContext context = dataMap.getContext();

        // Anything other than exactly one body prints only preText.
        if (this.childTags.size() != 1) {
	        return;
        }

        ArrayList<?> child = (ArrayList<?>) this.childTags.get(0);

        try {
            Object initValue = ForTag.ATTR_INIT.getValue(this.props);
            if (initValue != null) {
	            // Init is stored with put under the plain name, not with putDeep as setTagValue
	            // does.
	            dataMap.put(this.name, initValue);
            }
            boolean evalValue = true;

            while (true) {
                ExpressionResolver er = ForTag.ATTR_CONDITION.getExpression(this.props);
                
                // No condition counts as true, so the loop then ends only by break or return; a
                // condition that is false at the first test prints no body at all.
                if (er == null) {
	                evalValue = true;
                } else {
	                evalValue = er.evaluateBoolean(new TagVariableResolver(dataMap));
                }
	            
	            if (!evalValue) {
		            break;
	            }
                for (int i = 0; i < child.size(); i++) {
                    // If child 2 of 4 sets the break flag, children 3 and 4 are skipped, the flag
                    // is cleared below and change is not evaluated; continue instead skips the
                    // rest of the pass, is cleared, and still lets change run.
                    if (context.isContinueFlag()) {
                        context.unsetContinueFlag();
                        break;
                    }
                    if (context.isBreakFlag()) {
	                    break;
                    }
                    if (context.isReturnFlag()) {
	                    return;
                    }
                    AbstractTag tag = (AbstractTag) child.get(i);
                    tag.printTag(out, dataMap);
                }
                if (context.isBreakFlag()) {
	                context.unsetBreakFlag();
                    break;
                }

                ExpressionResolver cher = ForTag.ATTR_CHANGE.getExpression(this.props);
                
                if (cher != null) {
                   // The result of change is discarded.
                   cher.evaluate(new TagVariableResolver(dataMap));
                }
                
            } // while

        } catch (TemplateException e) {
            // Template errors are rewrapped with this tag attached; any other exception becomes
            // "Unknown error!".
            throw new TemplateException(e, this);

        } catch (Exception e) {
            throw new TemplateException("Unknown error!", e, this);
        }
    }
}
