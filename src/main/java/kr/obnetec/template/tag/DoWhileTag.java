/*
 * Runs a do-while loop over one body of child tags. close() copies the condition from the body's
 * closing EndDoWhileTag into this tag's props, and printTag reads it from there. printTag prints
 * the body once, then repeats it while that condition evaluates true. Nested break, continue and
 * return tags signal through flags on the shared TemplateContext, and the loop checks these before
 * printing each child.
 */
package kr.obnetec.template.tag;

import java.io.PrintWriter;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.template.TemplateContext;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 두와일태그입니다.
 * 항상 반복을 최소 1회는 수행하는 반복문입니다.
 * 
 * <p><b>[사용법]</b><br><br>
 * 조건을 만족하는 동안 내용을 반복출력합니다.<br><br>
 *	<%= templateStartTag %>do<%= templateEndTag %><br>
 *	<%= templateStartTag %>$a<%= templateEndTag %><br>
 *	<%= templateStartTag %>$a + 1<%= templateEndTag %><br>
 *	<%= templateStartTag %>while:condition(! isBlank($a))<%= templateEndTag %><br>
 * </p>
 *
 * 
 */
public class DoWhileTag extends RangeTag {
    public DoWhileTag() {
    	this.control = true;
    	this.topLevel = true;
    }
    
    /**
     * @see kr.obnetec.template.tag.RangeTag#close()
     */
    public void close() throws TemplateException {
        super.close();
        try {
            // The body is the first child list, and its last entry must be the EndDoWhileTag; an
            // empty list, a different tag or any other failure becomes the "Cannot found
            // condition!" error.
            ArrayList<?> child = (ArrayList<?>) this.childTags.get(0);
	        EndDoWhileTag endTag = (EndDoWhileTag) child.get(child.size() - 1);
	        this.props.put(EndDoWhileTag.ATTR_CONDITION.getName(), EndDoWhileTag.ATTR_CONDITION.getExpression(endTag.props));

        } catch (Exception e) {
            throw new TemplateException("Cannot found condition!", this);
        }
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
            boolean evalValue = true;

            do {

                for (int i = 0; i < child.size(); i++) {
                    // Flags are checked before each child, so a flag set by child 2 of 5 keeps
                    // children 3 to 5 from printing in that pass.
                    if (context.isContinueFlag()) {
                        context.unsetContinueFlag();
                        break;
                    }
                    if (context.isBreakFlag() ) {
                        break;
                    }
                    // The return flag is left set, so it stays visible to whatever called this
                    // tag.
                    if (context.isReturnFlag()) {
                        return;
                    }
                    AbstractTag tag = (AbstractTag) child.get(i);
                    tag.printTag(out, dataMap);
                }
                
                // Break is cleared here, after the inner loop, so it ends only this loop.
                if (context.isBreakFlag()) {
	                context.unsetBreakFlag();
                    break;
                }

                ExpressionResolver er = EndDoWhileTag.ATTR_CONDITION.getExpression(this.props);

                // With no condition the loop repeats until a break or return.
                if (er == null) {
	                evalValue = true;
                } else {
	                evalValue = er.evaluateBoolean(new TagVariableResolver(dataMap));
                }
            } while (evalValue);
            
        } catch (TemplateException e) {
            throw new TemplateException(e, this);

        } catch (Exception e) {
            throw new TemplateException("Unknown error!", e, this);
        }
    }
}
