package kr.obnetec.template.tag;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.HashMap;

import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;
import kr.obnetec.template.TemplateHandler;
import kr.obnetec.util.EnUtility;

/**
 * 태그의 기저 클래스입니다.
 * 각 태그는 이 클래스를 상속받아 구현합니다.
 *
 */
public abstract class AbstractTag {

	/** 속성 구분자 */
    public static final char TAG_PROPS_DELIMITER = ',';

	/** 태그 유형 구분자 */
    public static final char TAG_TYPE_DELIMITER = ':';

	/** 이름 구분자 */
    public static final char TAG_NAME_DELIMITER = '.';
    
	/** 속성 값 구분자 */
    public static final char PROPS_DELIMITER = '=';

	/** 상위 태그 지정자 */
    public static final String KEYWORD_PARENT = "parent";
    
    /**
     * 제어문 여부입니다.
     */
    protected boolean control;
    
    /**
     * 최상위 태그 여부입니다.
     */
    protected boolean topLevel;

    /**
     * 태그 문자열입니다.
     * 예) {&lt;% tag %&gt;} 의 경우, "tag"가 태그문자열입니다.
     */
    public String tagStr;

    /**
     * 태그의 이름입니다.
     * 태그 문자열에서 taken:name 라면,
     * 이 필드에는 "name"이 세팅됩니다.
     */
    public String name;

    /**
     * 태그의 속성 목록입니다. 속성은 key=value 쌍으로 이루어집니다.
     */
    public HashMap<String, Object> props = new HashMap<String, Object>();

    /**
     * 태그 이전의 텍스트입니다.
     */
    public StringBuffer preText = new StringBuffer();

    /**
     * 해당 태그를 구성하는 토큰입니다.
     */
    public TemplateToken token;

    /**
     * 핸들러 정보
     */
    public TemplateHandler tHandler;
    
    /**
     * 태그 문자열을 반환합니다.
     * @return 태그 문자열
     */
    public String getTagStr() {
    	return this.tagStr;
    }
    
    /**
     * 파라미터로 넘어온 태그가 상위 태그가 될 수 있는지 여부를 판단합니다.
     * @param tag 태그객체
     * @return 상위태그 여부
     */
    public boolean isParentTag(AbstractTag tag) {
        return false;
    }

    /**
     * 하위 태그인지 여부를 판단합니다.
     * @return 하위태그 여부
     */
    public boolean isChildTag() {
        return false;
    }

    /**
     * 종료 태그 여부를 판단합니다.
     * @return 종료태그 여부
     */
    public boolean isEndTag() {
        return true;
    }

    /**
     * Checks and converts each declared attribute in props, replacing the raw string with its
     * typed value. Type 1 is a number, 2 an expression and 3 a class name; any other type stays a
     * string. It throws when a mandatory attribute is missing, when a value is not among the
     * allowed values, or when a conversion fails.
     */
    public void parsed() throws TemplateException {
        TagAttribute[] tagAttr = this.getAttributeInfomation();

        // A null list means the tag declares no attributes, so props stay exactly as parsed.
        if (tagAttr == null) {
            return;
        }

        for (int i = 0; i < tagAttr.length; i++) {
	        // 1. 해당 속성이 없는 경우
        	String str = (String) this.props.get(tagAttr[i].getName());
            if (str != null) {
				// This runs before every check below, so all of them see the value after
				// removeQuartMark.
				str = EnUtility.removeQuartMark(str);
            }
            
            Object value = str;

            // The mandatory check runs before any conversion. An absent optional attribute stays
            // null and is written back as null.
            if (tagAttr[i].isMandatory() && str == null) {
                throw new TemplateException("[" + tagAttr[i].getName() + "] is mandatory attribute!");
            }

            // value 가 존재하는 경우
            // 2. 프로퍼티 값이 available value 에 포함되어야 하는 경우
            String[] aValues = tagAttr[i].getAvailableValues();
            // The match is exact and case-sensitive (String.equals).
            if (aValues != null && str != null) {
                boolean match = false;
                for (int k = 0; k < aValues.length; k++) {
	                if (aValues[k].equals(str)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    throw new TemplateException("Invalid tag value! - Tag: " + tagAttr[i].getName() + ", Value: " + str, this);
                }
            }

            // 3. 프로퍼티 값이 Expression 파서에 의해 파싱 되어야 하는 경우
            if (tagAttr[i].getType() == 2 && str != null) {
				 try {
	                    // The expression is parsed once here at parse time and reused on every
	                    // print.
	                    value = new ExpressionResolver(str);

	                } catch (Exception e) {
	                    throw new TemplateException("Cannot parse tag value! - Tag: " + tagAttr[i].getName() + ", Value: " + str, e, this);
	                }
            }
            // 4. 숫자인 경우
            if (tagAttr[i].getType() == 1 && value != null) {
                try {
                    // This parses from str, not value, so the number comes from the raw text: "10"
                    // becomes BigDecimal 10.
                    value = new BigDecimal(str);

                } catch (Exception e) {
                    throw new TemplateException("[" + str + "] is not number! - Tag: " + tagAttr[i].getName(), e, this);
                }
            }
            // 5. 클래스 이름인 경우
            if (tagAttr[i].getType() == 3 && str != null) {
                try {
                    // An unknown class fails here at parse time, not at print time.
                    value = Class.forName(str);

                } catch (Exception e) {
                    throw new TemplateException("Cannot load [" + str + "] class! " + "Tag: " + tagAttr[i].getName(), e, this);
                }
            }
            // value is null only when str is null, so an absent attribute is stored as an explicit
            // null key.
            this.props.put(tagAttr[i].getName(), (value == null ? str : value));
        } // for
    }

    public abstract void printTag(PrintWriter out, TemplateData dataMap)
            throws TemplateException;

    public String toString() {
    	// Used in error messages. Line and column are added only when both are known (not -1), and
    	// the file only when it is not blank. tHandler and token must be set.
    	return String.valueOf(this.tHandler.getStartTag()) + this.token.text + this.tHandler.getEndTag() +
    	    (this.token.line != -1 && this.token.column != -1? ", Line: " + this.token.line + ", Column: " + this.token.column : "") +
    	    (EnUtility.isNotBlank(this.token.fileName) ? ", File: " + this.token.fileName : "");
    }

    /**
     * 변수의 값을 얻어옵니다.
     * 이름에 구분자(.)가 포함되어 있는 경우,
     * 구분자로 분리된 각각의 이름에 해당하는 맵을 탐색하여 값을 얻어옵니다.
     */
    protected Object getTagValue(TemplateData dataMap) throws TemplateException {
    	return dataMap.getDeep(this.name);
    }

    /**
     * 변수의 값을 설정합니다.
     * putDeep 메소드로 이름에 해당하는 값을 설정합니다.
     */
    protected void setTagValue(TemplateData dataMap, Object value) throws TemplateException {
        dataMap.putDeep(this.name, value);
    }
    
    /**
     * 제어문 여부를 가져옵니다.
     * @return 제어문 여부
     */
    public boolean isControl() {
        return this.control;
    }
    
    /**
     * 최상위 태그 여부를 가져옵니다.
     * @return 최상위 태그 여부
     */
    public boolean isTopLevel() {
        return this.topLevel;
    }

    /**
     * 태그의 속성 정보를 가져옵니다.
     * 이 메소드가 null을 반환한다면,
     * 태그는 어떠한 속성정보도 가지지 않는 것으로 판단합니다.
     */
    public TagAttribute[] getAttributeInfomation() {
        return null;
    }
}
