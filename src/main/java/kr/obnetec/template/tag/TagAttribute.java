package kr.obnetec.template.tag;

import java.io.Serializable;
import java.util.Map;

import kr.obnetec.expression.ExpressionResolver;

/**
 * 태그의 속성을 정의한다.
 */
public class TagAttribute implements Serializable {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -6160546917320303562L;

    /**
     * 속성 타입 : 문자열일 경우.
     */
    public static final int TYPE_STRING = 0;

    /**
     * 속성 타입 : 숫자 일 경우.
     */
    public static final int TYPE_NUMBER = 1;

    /**
     * 속성 타입 : 속성 값이 표현식 형태로 되어 있는 경우. 표현식 타입으로 정의된 속성값은
     * {@link #getExpression} 메소드를 통하여 {@link ExpressionResolver} 타입으로 리턴된다.
     */
    public static final int TYPE_EXPRESSION = 2;

    /**
     * 속성 타입 : 속성 값이 특정 클래스를 가르킬 경우. {@link #getClass} 메소드를 통하여 {@link Class} 객체가
     * 리턴된다.
     */
    public static final int TYPE_CLASS = 3;

    /**
     * 태그 속성 이름.
     *
     * @see #getName()
     */
    private String name;

    /**
     * 태그 속성 필수 여부.
     * @see #isMandatory()
     */
    private boolean mandatory;

    /**
     * 태그 속성 타입.
     */
    private int type;

    /**
     * 사용 가능한 값들.
     */
    private String[] availableValues;

    /**
     * 사용 가능한 값을 제외한 태그 속성에 대한 설명.
     */
    private String desc;

    /**
     * @param name String
     * @param mandatory boolean
     * @param type int
     * @param availableValues String[]
     * @param desc String
     */
    public TagAttribute(String name,
            boolean mandatory,
            int type,
            String[] availableValues,
            String desc) {
        // The array is stored without copying, so later changes by the caller show through
        // getAvailableValues.
        this.name = name;
        this.mandatory = mandatory;
        this.type = type;
        this.availableValues = availableValues;
        this.desc = desc;
    }

    /**
     * @param name
     * @param mandatory
     * @param type
     * @param availableValues
     */
    public TagAttribute(String name,
            boolean mandatory,
            int type,
            String[] availableValues) {
        // With no description, toString leaves out the "Desc" part.
        this(name, mandatory, type, availableValues, null);
    }

    /**
     * 태그 속성 정보를 문자열 형태로 만들어 리턴한다.
     *
     * @return 태그 속성 정보를 나타내는 문자열 정보.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("Name: ").append(this.name);
        buffer.append(", ").append("Mandatory: ").append(this.mandatory);
        buffer.append(", ").append("Type: ");
        
        // A type outside the four constants prints nothing after "Type: ".
        if (this.type == TYPE_STRING) {
            buffer.append("STRING");
        } else if (this.type == TYPE_NUMBER) {
            buffer.append("NUMBER");
        } else if (this.type == TYPE_EXPRESSION) {
            buffer.append("EXPRESSION");
        } else if (this.type == TYPE_CLASS) {
            buffer.append("CLASS");
        }
        
        // A null array leaves out the whole part, while an empty array prints the label with no
        // brackets. For {"a","b"} this appends "[a][b]".
        if (this.availableValues != null) {
            buffer.append(", ").append("Available values: ");
            
            for (int i = 0; i < this.availableValues.length; i++) {
                buffer.append("[").append(this.availableValues[i]).append("]");
            }
        }
        
        if (this.desc != null) {
            buffer.append(", ").append("Desc: ").append(this.desc).append(
                    ", ");
        }

        return buffer.toString();
    }

    /**
     * Returns the raw stored value with no type check. A null props map throws
     * NullPointerException here and in every getter below.
     */
    public Object getValue(Map<?,?> props) {
        return props.get(this.name);
    }

    /**
     * 템플릿 태그의 속성 값을 {@link String} 형식으로 구하여 리턴한다.<br>
     * 속성 값이 없을 경우 null을, 그 외에는 <code>toString()</code>
     * 메소드를 호출한 결과 값을 리턴한다.
     *
     * @param props 태그 속성 정보.
     *
     * @return 태그 속성의 {@link String} 값.
     */
    public String getString(Map<?,?> props) {
        Object obj = props.get(this.name);
        
        // A missing key and a key mapped to null both give null.
        return obj == null ? null : obj.toString();
    }

    /**
     * 템플릿 태그의 속성 값을 {@link Number}로 구하여 리턴한다.<br> 속성 값이 문자열로 지정되어 있거나 잘못 지정되어
     * 있을 경우 null을 리턴한다.
     *
     * @param props 태그 속성 정보.
     *
     * @return 태그 속성의 {@link Number} 값.
     */
    public Number getNumber(Map<?,?> props) {
    	Object obj = props.get(this.name);
    	
    	// Nothing is parsed, so a String "12" gives null rather than 12.
    	if (obj instanceof Number) {
    		return (Number)obj;
    	} else {
    		return null;
    	}
    }

    /**
     * 템플릿 태그의 속성 값을 {@link ExpressionResolver}로 구하여 리턴한다.<br> 속성 값이 문자열로
     * 지정되어 있거나 잘못 지정되어 있을 경우 null을 리턴한다.
     *
     * @param props 태그 속성 정보.
     *
     * @return 태그 속성의 {@link ExpressionResolver} 값.
     */
    public ExpressionResolver getExpression(Map<?,?> props) {
    	Object obj = props.get(this.name);
    	
    	// Only a value that is already an ExpressionResolver is returned. Plain text is not
    	// compiled here.
    	if (obj instanceof ExpressionResolver) {
    		return (ExpressionResolver)obj;
    	} else {
    		return null;
    	}
    }

    /**
     * 템플릿 태그의 속성 값을 {@link Class}로 구하여 리턴한다.<br> 속성 값이 문자열로 지정되어 있거나 잘못
     * 지정되어 있을 경우 null을 리턴한다.
     *
     * @param props 태그 속성 정보.
     *
     * @return 태그 속성의 {@link Class} 값.
     */
    public Class<?> getClass(Map<?,?> props) {
    	// This overloads Object.getClass() and does not override it, because the parameter list
    	// differs.
    	Object obj = props.get(this.name);
    	
    	if (obj instanceof Class<?>) {
    		return (Class<?>)obj;
    	} else {
    		return null;
    	}
    }

    /**
     * 사용 가능한 값들을 조사하여 리턴한다.
     *
     * @return 사용 가능한 값들.
     */
    public String[] getAvailableValues() {
        return this.availableValues;
    }

    /**
     * 태그의 설명을 리턴한다.
     *
     * @return 태그 설명.
     */
    public String getDesc() {
        return this.desc;
    }

    /**
     * 태그 속성이 필수 여부를 구하여 리턴한다.
     *
     * @return 속성이 필수 여부.
     */
    public boolean isMandatory() {
        return this.mandatory;
    }

    /**
     * 속성 이름을 리턴한다.
     *
     * @return 속성 이름.
     *
     */
    public String getName() {
        return this.name;
    }

    /**
     * 속성 타입을 구하여 리턴한다.
     *
     * @return 속성 타입.
     *
     * @see #TYPE_STRING
     * @see #TYPE_NUMBER
     * @see #TYPE_EXPRESSION
     */
    public int getType() {
        // The constructor does not check this value, so it may lie outside the TYPE_ constants.
        return this.type;
    }
}
