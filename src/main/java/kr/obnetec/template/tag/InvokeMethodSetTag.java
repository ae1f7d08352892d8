package kr.obnetec.template.tag;

import java.io.PrintWriter;

import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 메소드를 호출한 뒤 결과값을 출력하지 않고 템플릿 내부변수에 대입하기 위한 태그
 * <p><b>Example : invoke.set</b></p>
 * <pre>
 * [?pushwriter /?]
 * [<?invoke.set var="value" method="substring">[?variable value="str" /?],[?variable value="4" /?],[?variable value="7" /?]</?]
 * [?popwriter var="data" /?]
 * [?log message="data" /?]
 * </pre>
 * @see InvokeMethodTag
 */
public class InvokeMethodSetTag extends InvokeMethodTag {
    /** <b>var</b> 속성 정보 */
    protected static TagAttribute ATTR_VAR = new TagAttribute("var", true, 0, null);
    
    /**
     * InvokeMethodSetTag 객체 생성자
     */
    public InvokeMethodSetTag() {
        control = true;
        topLevel = true;
    }

    /** 속성 정보를 가져옴 */
    public TagAttribute[] getAttributeInfomation() {
        // The inherited attributes come first and var is appended last, so the parent's method and
        // parameter attributes still apply.
        TagAttribute[] attrs = super.getAttributeInfomation();
        TagAttribute[] newAttrs = new TagAttribute[attrs.length + 1];
        System.arraycopy(attrs, 0, newAttrs, 0, attrs.length);
        newAttrs[attrs.length] = ATTR_VAR;
        return newAttrs; 
    }
    
    /** 메소드 호출 결과값을 출력하지 않고 var 속성에 지정된 변수에 대입한다. 
     * @throws TemplateException */
    public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
        out.print(preText);
        
        try {
            Object value = getTagValue(dataMap);

            //값에 대하여 기본값이 설정되어 있다면 해당 값을 사용
            if(value == null) {
                // The default expression is evaluated only when the result is null, which includes
                // a missing target object. When there is no default, null is stored.
                ExpressionResolver er = ATTR_DEFAULT.getExpression(props); 
                if(er != null) value = er.evaluate(new TagVariableResolver(dataMap));
            }
            
            String varName = ATTR_VAR.getString(props);
            // The value is always assigned, even when it is null, and nothing is printed besides
            // preText.
            dataMap.putDeep(varName, value);

        } catch (TemplateException e) {
            // The cause is rewrapped with this tag attached.
            throw new TemplateException(e, this);
        } catch (Exception e) {
            throw new TemplateException("Unknown error!", e, this);
        }
    }
}
