/*
 * Renders its single child block repeatedly while the condition attribute evaluates to true, and
 * reads the break, continue and return flags on the shared TemplateContext to leave early. The
 * condition is evaluated again before every pass against the current TemplateData, so values
 * changed by the children affect the next test.
 */
package kr.obnetec.template.tag;

import java.io.PrintWriter;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.template.TemplateContext;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 구문 : &lt;#while condition="조건 표현식"&gt;&lt;/#while&gt;
 * 표현식 : 결과가 boolean형이거나 boolean 형으로 자동 캐스팅이 가능한 값을 가진다.
 * 속성 condition에 설정은 표현식의 값이 true일 때와 같다.
 */
public class WhileTag extends RangeTag {
    /** 속성 : condition */
    protected static TagAttribute ATTR_CONDITION = new TagAttribute("condition", true, TagAttribute.TYPE_EXPRESSION, null);

    public WhileTag() {
        this.control = true;
        this.topLevel = true;
    }

    public TagAttribute[] getAttributeInfomation() {
        return new TagAttribute[] { ATTR_CONDITION };
    }

    public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
    	out.print(this.preText);
    	
    	TemplateContext context = dataMap.getContext();

        // Exactly one child list is expected; with any other count only preText is printed.
        if (this.childTags.size() != 1) {
        	return;
        }
        
    	ArrayList<?> child = (ArrayList<?>)this.childTags.get(0);

    	try {
        	ExpressionResolver er;
        	boolean evalValue;
        	AbstractTag at;
        	
            do {
            	er = ATTR_CONDITION.getExpression(this.props);
            	// A missing condition expression counts as true, so the loop then ends only
            	// through the break or return flag.
            	evalValue = er == null ? true : er.evaluateBoolean(new TagVariableResolver(dataMap));
            	
            	if (!evalValue) {
            		return;
            	}

	            for (int i = 0 ; i < child.size() ; i++) {
	            	// The flags are checked before each child. Continue is cleared and ends only
	            	// this pass. Break ends both the pass and the do-while. Return leaves without
	            	// clearing the flag, so enclosing tags can still see it.
	            	if (context.isContinueFlag()) {
	        			context.unsetContinueFlag();
	        			break;
	        		} else if (context.isBreakFlag()) {
	            		break;
	            	} else if (context.isReturnFlag()) {
	            		return;
	            	}
	            	
	            	at = (AbstractTag)child.get(i);
	            	at.printTag(out, dataMap);
	            }
            } while (!context.isBreakFlag());
            
            // Cleared so that an enclosing loop does not also stop.
            context.unsetBreakFlag();
        } catch (TemplateException e) {
        	throw new TemplateException(e, this);
		} catch (Exception e) {
        	throw new TemplateException("Unknown error!", e, this);
		}
    }
}
