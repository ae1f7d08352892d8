package kr.obnetec.template.tag;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;

import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;
import kr.obnetec.util.EnUtility;

/**
 * 겟태그입니다.
 * 이름이 지정한 변수의 값을 출력합니다.
 * <br/><br/><strong>일반태그</strong>로 <strong>출력태그</strong>입니다.
 * <br/><br/>
 * <p><b>[사용법]</b><br><br>
 *<%= templateStartTag %>get:name{default="-", length=10, line=3, formatType="decimal", formatPattern="###,###"}<%= templateEndTag %><br><br>
 * default프로퍼티를 이용하여 변수가 null일때 기본으로 보여줄 값을 설정할 수 있습니다.<br>
 * length프로퍼티를 이용하여 변수의 길이를 제한할 수 있습니다.<br>
 * line프로퍼티를 이용하여 변수의 길이를 줄 단위로 제한할 수 있으며 length프로퍼티로 한줄의 길이를 제한할 수 있습니다.<br>
 * formatType 프로퍼티와 formatPattern 프로퍼티를 이용해 출력될 객체의 형식을 지정할 수 있습니다.<br>
 * message는 MessageFormat을 이용하며, decimal은 DecimalFormat, date는 SimpleDateFormat을 사용합니다.<br>
 *</p>
 *
 */
public class GetTag extends AbstractTag {
	/**
	 * 포맷 문자열 입력시 메시지인 경우입니다.
	 */
	private static final String FORMAT_TYPE_MESSAGE = "message";
	/**
	 * 포맷 문자열 입력시 소수인 경우입니다.
	 */
	private static final String FORMAT_TYPE_DECIMAL = "decimal";
	/**
	 * 포맷 문자열 입력시 날짜인 경우입니다.
	 */
	private static final String FORMAT_TYPE_DATE    = "date";

	/** 기본값 속성 정보입니다.  */
	protected static TagAttribute ATTR_DEFAULT = new TagAttribute("default", false, 2, null);
	/** 출력길이 속성 정보입니다. */
	protected static TagAttribute ATTR_LENGTH = new TagAttribute("length", false, 1, null);
	/** 출력라인 속성 정보입니다. */
	protected static TagAttribute ATTR_LINE = new TagAttribute("line", false, 1, null);
	/** 출력형식 속성 정보입니다. */
	protected static TagAttribute ATTR_FORMAT_TYPE = new TagAttribute("formatType", false, 0, new String[] {FORMAT_TYPE_MESSAGE, FORMAT_TYPE_DECIMAL, FORMAT_TYPE_DATE});
	/** 출력패턴 속성 정보입니다. */ 
	protected static TagAttribute ATTR_FORMAT_PATTERN = new TagAttribute("formatPattern", false, 0, null); 
	
	/**
	 * This is an output tag: it prints the named variable rather than controlling a range.
	 */
	public GetTag() {
    	this.control = false;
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
		// default - expression
		// length - number
		// line - number
		// format_type - string
		// format_patttern - string
		
		return new TagAttribute[] {ATTR_DEFAULT, ATTR_LENGTH, ATTR_LINE, ATTR_FORMAT_TYPE, ATTR_FORMAT_PATTERN};
	}

	/**
	 * @see kr.obnetec.template.tag.AbstractTag#printTag(java.io.PrintWriter, kr.obnetec.template.TemplateData)
	 */
    public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
        out.print(this.preText);
        String valueStr = null;
        try {
            Object value = this.getTagValue(dataMap);
            if (value != null) {
                // Formatting applies only to a non-null value; the default is never formatted.
                value = this.formatString(ATTR_FORMAT_TYPE.getString(this.props),
                						ATTR_FORMAT_PATTERN.getString(this.props),
                						value);
                
            }
            if (value == null) {
	            // default is evaluated only when the variable is null, and only on each print.
	            ExpressionResolver er = ATTR_DEFAULT.getExpression(this.props);

                if (er != null) {
	               value = er.evaluate(new TagVariableResolver(dataMap));
                }
            }
            
            // A null value with no default prints as an empty string.
            valueStr = (value==null? "" : value.toString());
            
            Number line = ATTR_LINE.getNumber(this.props);
            Number length = ATTR_LENGTH.getNumber(this.props);
            // With both set, length limits each line. line alone passes -1 for length, and length
            // alone cuts the whole string.
            if (line != null && length != null) {
	            // intValue drops any fraction, so a length of 10.7 becomes 10.
	            valueStr = EnUtility.cutLine(valueStr, line.intValue(), length.intValue());
            
            } else if(line != null){
            	valueStr = EnUtility.cutLine(valueStr, line.intValue(), -1);
            	
            }else if (length != null) {
	            valueStr = EnUtility.cutString(valueStr, length.intValue());
            }
            
            out.print(valueStr);

        } catch (TemplateException e) {
            throw new TemplateException(e, this);

        } catch (Exception e) {
            // This also covers format errors, such as a pattern that does not match the value's
            // type.
            throw new TemplateException("Unknown error!", e, this);
        }
    }

    /**
     * 문자열 설정정보를 기반으로 출력될 문장을 포매팅해주는 메소드입니다.
     * @param type 출력형태 - message : 메시지, decimal : 십진수, date : 날짜
     * @param pattern 출력패턴
     * @param value 출력될 객체
     * @return 출력문자열
     */
    protected String formatString(String type, String pattern, Object value) {
    	String resultStr = value.toString();
    	
	    // Without a pattern the value is printed through toString, even if formatType is set.
	    if (pattern == null) {
		    return resultStr;
	    }
	    Format format = null;
	    // An unknown or absent type also falls back to toString. A new format is built on each
	    // call, so no java.text instance is shared between calls.
	    if (FORMAT_TYPE_DATE.equals(type)) {
            format = new SimpleDateFormat(pattern);
        } else if (FORMAT_TYPE_DECIMAL.equals(type)) {
            format = new DecimalFormat(pattern);
        } else if (FORMAT_TYPE_MESSAGE.equals(type)) {
            format = new MessageFormat(pattern);
            if (!(value instanceof Object[])) {
                value = new Object[] {value};
            }
        }
        if (format != null) {
            // A value of the wrong type for a date or decimal format throws here, and printTag
            // reports it as an unknown error.
            resultStr = format.format(value);
        }
	    return resultStr;
    }
}
