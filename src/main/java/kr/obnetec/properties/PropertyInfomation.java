package kr.obnetec.properties;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.obnetec.util.EnUtility;

/**
 * 프라퍼티 정보
 * 
 */
public class PropertyInfomation 
implements Serializable {

	/**
	 * Keep this unchanged so that previously serialized instances still deserialize.
	 */
	static final long serialVersionUID = 7745676143744672641L;
	
	public static final String EDITOR_TYPE_TEXT = "text";
	public static final String EDITOR_TYPE_NUMBER = "number";
	public static final String EDITOR_TYPE_BOOLEAN = "boolean";
	public static final String EDITOR_TYPE_COMBO = "combo";
	public static final String EDITOR_TYPE_DATE = "date";
	public static final String EDITOR_TYPE_BINARY = "binary";
	public static final String EDITOR_TYPE_PASSWORD = "password";
	public static final String EDITOR_TYPE_OBJECT = "object";
	
	/**
	 * Display titles per editor type. getTypeTitle falls back to message PropertyInfomation.6 for
	 * any key missing here, including null.
	 */
	public static final Map<String, String> TYPE_NAME_MAP
		= new HashMap<String, String>();
	
	static {
		TYPE_NAME_MAP.put(EDITOR_TYPE_TEXT, Messages.getString("PropertyInfomation.0")); //$NON-NLS-1$
		TYPE_NAME_MAP.put(EDITOR_TYPE_NUMBER, Messages.getString("PropertyInfomation.1")); //$NON-NLS-1$
		TYPE_NAME_MAP.put(EDITOR_TYPE_BOOLEAN, Messages.getString("PropertyInfomation.2")); //$NON-NLS-1$
		TYPE_NAME_MAP.put(EDITOR_TYPE_COMBO, Messages.getString("PropertyInfomation.3")); //$NON-NLS-1$
		TYPE_NAME_MAP.put(EDITOR_TYPE_DATE, Messages.getString("PropertyInfomation.4")); //$NON-NLS-1$
		TYPE_NAME_MAP.put(EDITOR_TYPE_PASSWORD, Messages.getString("PropertyInfomation.5")); //$NON-NLS-1$
		TYPE_NAME_MAP.put(EDITOR_TYPE_BINARY, Messages.getString("PropertyInfomation.7")); //$NON-NLS-1$
		TYPE_NAME_MAP.put(EDITOR_TYPE_OBJECT, Messages.getString("PropertyInfomation.8")); //$NON-NLS-1$
		
	}
	
	
	
	/** 부모 프라퍼티 명 */
	private String parentName;
	/** 프라퍼티 명 */
	private String name;
	/** 프라퍼티 타입 */
	private Class type;
	/** 프라퍼티 편집 형식, text, number, boolean, combo, date, password */
	private String editorType;
	/** 프라퍼티 subType, 콤보일 경우 표시할 항목 Name List, 텍스트일 경우 min,max, 날자일 경우 그레고리 포멧 */
	private String editorSubType;
	/**
	 * Selection data for combo editors; the array is stored as passed, not copied.
	 */
	private String[] editorValues;
	/** 프라퍼티 제목(속성 명) */
	private String title;
	/** 프라퍼티 설명 */
	private String desc;
	/** 프라퍼티 null 허용 여부 */
	private boolean nullable;
	/** 프라퍼티 기본값 */
	private String defaultValue;
	/** 프라퍼티 값 수정 가능 여부, 기본 true */
	private boolean editable = true;
	/** 포멧 인식을 위한 정규식 데이터 */
	private String format;
	
	
	/** ARRAY 타입의 경우 자식의 구성*/
	public PropertyInfomation[] getChildren() {
		// Always null in this class, so callers must handle null.
		return null;
	}
	
	
	/**
	 * 기본 Constructor
	 * @param name 프라퍼티 명
	 * @param type 속성 타입
	 * @param desc 설명
	 * @param nullable null 허용 여부
	 */
	public PropertyInfomation(
			String name, 
			Class type, 
			String desc,
			boolean nullable) {
		// A property typed Object.class starts non-editable; every other type, including null,
		// starts editable.
		this(name, type, null, null, null, null, desc, nullable, null, Object.class.equals(type) == false, null);
	}

	
	/**
	 * 기본 Constructor
	 * @param name 프라퍼티 명
	 * @param typeName 속성 타입 명, 편집 형식으로도 사용 됨
	 * @param desc 설명
	 * @param nullable null 허용 여부
	 * @param defalutValue 기본 값
	 */
	public PropertyInfomation(
			String name, 
			String typeName, 
			String desc,
			boolean nullable,
			String defalutValue) {
		// typeName doubles as the editor type, so type-based detection below runs only when
		// typeName is null. Unknown or null names resolve to String.class.
		this(name, getType(typeName) , typeName, null, null, null, desc, nullable, defalutValue, Object.class.equals(getType(typeName)) == false, null);
	}
	

	/**
	 * 기본 Constructor
	 * @param name 프라퍼티 명
	 * @param type 속성 타입
	 * @param desc 프라퍼티 설명
	 * @param nullable null 허용 여부
	 * @param defalutValue 기본 값
	 */
	public PropertyInfomation(
			String name, 
			Class type, 
			String desc,
			boolean nullable,
			String defalutValue) {
		this(name, type, null, null, null, null, desc, nullable, defalutValue, Object.class.equals(type) == false, null);
	}
	
	/**
	 * 기본 Constructor
	 * @param name 프라퍼티 명
	 * @param type 속성 타입
	 * @param editorType 프라퍼티 편집 형식, 제공하지 않을 경우 자동으로 지정 됨, text, number, boolean, combo, date, password
	 * @param editorSubType 프라퍼티 subType, 콤보일 경우 표시할 항목 Name List, 텍스트일 경우 min,max, 날자일 경우 그레고리 포멧
	 * @param editorValues 콤보인 경우 선택 데이터
	 * @param title 프라퍼티 제목(속성 명)
	 * @param desc 프라퍼티 설명
	 * @param nullable null 허용 여부
	 * @param defalutValue 기본 값
	 */
	public PropertyInfomation(
			String name, 
			Class type, 
			String editorType, 
			String editorSubType, 
			String[] editorValues,
			String title, 
			String desc,
			boolean nullable,
			String defalutValue) {
		this(name, type, editorType, editorSubType, editorValues, title, desc, nullable, defalutValue, Object.class.equals(type) == false, null);
	}

	/**
	 * Constructor
	 * @param name 프라퍼티 명
	 * @param type 속성 타입
	 * @param editorType 프라퍼티 편집 형식, 제공하지 않을 경우 자동으로 지정 됨, text, number, boolean, combo, date, password
	 * @param editorSubType 프라퍼티 subType, 콤보일 경우 표시할 항목 Name List, 텍스트일 경우 min,max, 날자일 경우 그레고리 포멧
	 * @param editorValues 콤보인 경우 선택 데이터
	 * @param title 프라퍼티 제목(속성 명)
	 * @param desc 프라퍼티 설명
	 * @param nullable null 허용 여부
	 * @param defalutValue 기본 값
	 */
	public PropertyInfomation(
			String name, 
			Class type, 
			String editorType, 
			String editorSubType, 
			String[] editorValues,
			String title, 
			String desc,
			boolean nullable,
			String defalutValue,
			boolean editable,
			String format) {
		// No parent name; the full constructor applies the editor defaults.
		this(null, name, type, editorType, editorSubType, editorValues, title, desc, nullable, defalutValue, editable, format);
	}
	
	
	/**
	 * Constructor
	 * @param parentPropertyName 부모 프라퍼티
	 * @param name 프라퍼티 명
	 * @param type 속성 타입
	 * @param editorType 프라퍼티 편집 형식, 제공하지 않을 경우 자동으로 지정 됨, text, number, boolean, combo, date, password, object
	 * @param editorSubType 프라퍼티 subType, 콤보일 경우 표시할 항목 Name List, 텍스트일 경우 min,max, 날자일 경우 그레고리 포멧
	 * @param editorValues 콤보인 경우 선택 데이터
	 * @param title 프라퍼티 제목(속성 명)
	 * @param desc 프라퍼티 설명
	 * @param nullable null 허용 여부
	 * @param defalutValue 기본 값
	 */
	public PropertyInfomation(
			String parentPropertyName, 
			String name, 
			Class type, 
			String editorType, 
			String editorSubType, 
			String[] editorValues,
			String title, 
			String desc,
			boolean nullable,
			String defalutValue,
			boolean editable,
			String format) {
		super();

		this.parentName = parentPropertyName;
		this.name = name;
		this.type = type;
		this.editorType = editorType;
		this.editorSubType = editorSubType;
		this.editorValues = editorValues;
		this.title = title;
		this.desc = desc;
		this.nullable = nullable;
		this.defaultValue = defalutValue;
		this.editable = editable;
		this.format = format;

		// The editor type is auto-chosen only when none is given. A number type chosen here
		// overwrites any editorSubType passed in. Unmatched types such as String leave editorType
		// null.
		if ( editorType == null && type != null) {
			if ( Boolean.class.equals(type) || Boolean.TYPE.equals(type)) {
				this.editorType = PropertyInfomation.EDITOR_TYPE_BOOLEAN;
			} else if (Integer.class.equals(type) || Integer.TYPE.equals(type)
					|| Long.class.equals(type) || Long.TYPE.equals(type)
					|| Byte.class.equals(type) || Byte.TYPE.equals(type)
					|| Short.class.equals(type) || Short.TYPE.equals(type)) {
				// Primitive TYPE classes are not subclasses of Number, so each one is listed
				// explicitly. Integral types are tested first so that they get this subtype.
				this.editorType = PropertyInfomation.EDITOR_TYPE_NUMBER;
				this.editorSubType = "0,-1,true"; //$NON-NLS-1$
			} else if (Float.class.equals(type) || Float.TYPE.equals(type)
					|| Double.class.equals(type) || Double.TYPE.equals(type)
					|| Number.class.isAssignableFrom(type)) {
				// Any other Number subclass, such as BigDecimal, lands here with the
				// floating-point subtype.
				this.editorType = PropertyInfomation.EDITOR_TYPE_NUMBER;
				this.editorSubType = "0,0,true"; //$NON-NLS-1$
			} else if (Date.class.isAssignableFrom(type)) {
				// Subclasses of Date such as java.sql.Timestamp also get the date editor.
				this.editorType = PropertyInfomation.EDITOR_TYPE_DATE;
			} 
		}
	}
	
	
	
	/**
	 * 클래스에서 property 정보 파악
	 * @param clazz
	 * @return
	 */
	public static final PropertyInfomation[] getPropertyInfomation(Class clazz) {
		// clazz must not be null. getDeclaredField searches only clazz itself, not its
		// superclasses.
		if ( PropertyContainer.class.isAssignableFrom( clazz ) ){
			try {
				Field field = clazz.getDeclaredField(PropertyContainer.PROPERTY_INFO_FIELD_NAME);
				// Yields null when the field is missing, not static, not accessible or not a
				// PropertyInfomation array, because every exception is swallowed.
				return (PropertyInfomation[])field.get(null);
			} catch (Exception e) {
				return null;
			} 
		}
		return null;
	}
	
	/**
	 * PropertyInfomation 타입
	 * @param typeName
	 * @return
	 */
	public static Class getType(String typeName) {
		// Combo, password, null and unknown names all fall through to String.class.
		if (EDITOR_TYPE_TEXT.equals(typeName)) {
			return String.class;
		} else if (EDITOR_TYPE_NUMBER.equals(typeName)) {
			return Number.class;
		} else if (EDITOR_TYPE_BOOLEAN.equals(typeName)) {
			return Boolean.class;
		}else if (EDITOR_TYPE_DATE.equals(typeName)) {
			return Date.class;
		}else if (EDITOR_TYPE_BINARY.equals(typeName)) {
			return byte[].class;
		}else if (EDITOR_TYPE_OBJECT.equals(typeName)) {
			return Object.class;
		} else {
			return String.class;
		} 
	}
	
	/**
	 * 클래스의 타입을 기준으로 PropertyInfomation 타입 파악 함
	 * @param clazz
	 * @return
	 */
	public static String getTypeName(Class clazz) {
		// clazz must not be null. Primitive classes such as int.class or boolean.class are neither
		// Number nor Boolean, so they map to "object".
		if (CharSequence.class.isAssignableFrom(clazz)) {
			return EDITOR_TYPE_TEXT;
		} else if (Number.class.isAssignableFrom(clazz)) {
			return EDITOR_TYPE_NUMBER;
		} else if (Boolean.class.isAssignableFrom(clazz)) {
			return EDITOR_TYPE_BOOLEAN;
		}else if (Date.class.isAssignableFrom(clazz)) {
			return EDITOR_TYPE_DATE;
		}else if (byte[].class.isAssignableFrom(clazz)) {
			return EDITOR_TYPE_BINARY;
		} else {
			return EDITOR_TYPE_OBJECT;
		} 
	}
	
	/**
	 * Unknown or null types get the generic fallback title.
	 */
	public static String getTypeTitle(String type) {
		String msg = TYPE_NAME_MAP.get(type);
		if ( msg != null) {
			return msg;
		}
		return Messages.getString("PropertyInfomation.6"); //$NON-NLS-1$
	}
	
	public static String getTypeTitle(Class clazz) {
		String type = getTypeName(clazz);
		return getTypeTitle(type);
	}
	
	
		
		/**
		 * 프라퍼티 명
		 * @return
		 */
		public String getName() {
			return this.name;
		}
		
		/**
		 * 프라퍼티 편집 형식, text, number, boolean, combo, date, password, binary
		 * @return
		 */
		public String getEditorType() {
			return this.editorType;
		}
		
		/**
		 * 프라퍼티 제목(속성 명)
		 * @return
		 */
		public String getTitle() {
			// A blank title falls back to the property name.
			if(EnUtility.isBlank(this.title) == false) {
				return this.title;
			}
			return this.name;
		}

		/**
		 * 프라퍼티 설명
		 * @return
		 */
		public String getDesc() {
			return this.desc;
		}
		
		/**
		 * 프라퍼티 null 허용 여부
		 * @return
		 */
		public boolean isNullable() {
			return nullable;
		}
		
		/**
		 * 프라퍼티 기본값
		 * @return
		 */
		public String getDefaultValue() {
			return defaultValue;
		}
		

		
		/**
		 * 프라퍼티 값 수정 가능 여부
		 * @return
		 */
		public boolean isEditable() {
			return editable;
		}
		
		/**
		 * 프라퍼티 subType, 콤보일 경우 표시할 항목 Name List, 텍스트일 경우 min,max, 날자일 경우 그레고리 포멧
		 * @return
		 */
		public String getEditorSubType() {
			return editorSubType;
		}

		/**
		 * 콤보인 경우 선택 데이터
		 * @return
		 */
		public String[] getEditorValues() {
			return editorValues;
		}

		/**
		 * 프라퍼티 타입
		 * @return
		 */
		public Class getType() {
			return type;
		}

		public String getFormat() {
			return this.format;
		}
		
		
		/**
		 * 부모 프라퍼티
		 * @return
		 */
		public String getParentName() {
			return parentName;
		}

		/**
		 * 값 수정 여부, 기본 true
		 * @param editable
		 */
		public void setEditable(boolean editable) {
			this.editable = editable;
		}

		/**
		 * 부모 프라퍼티 명
		 * @param parentName
		 */
		public void setParentName(String parentName) {
			this.parentName = parentName;
		}
		
		/**
		 * 프라퍼티 명
		 * @param name
		 */
		public void setName(String name) {
			this.name = name;
		}
	
		/**
		 * 프라퍼티 type
		 * @param type
		 */
		public void setType(Class type) {
			this.type = type;
		}
		
		/**
		 * 프라퍼티 편집 형식, text, number, boolean, combo, date, password
		 * @param editorType
		 */
		public void setEditorType(String editorType) {
			this.editorType = editorType;
		}
		
		/**
		 * 프라퍼티 subType, 콤보일 경우 표시할 항목 Name List, 텍스트일 경우 min,max, 날자일 경우 그레고리 포멧
		 * @param editorSubType
		 */
		public void setEditorSubType(String editorSubType) {
			this.editorSubType = editorSubType;
		}

		/**
		 * 콤보인 경우 선택 데이터
		 * @param editorValues
		 */
		public void setEditorValues(String[] editorValues) {
			this.editorValues = editorValues;
		}
	
		/**
		 * 프라퍼티 제목(속성 명)
		 * @param title
		 */
		public void setTitle(String title) {
			this.title = title;
		}
		
		/**
		 * 프라퍼티 설명
		 * @param desc
		 */
		public void setDesc(String desc) {
			this.desc = desc;
		}
		
		
		/**
		 * 프라퍼티 null 허용 여부
		 * @param nullable
		 */
		public void setNullable(boolean nullable) {
			this.nullable = nullable;
		}
		
		/**
		 * 프라퍼티 기본값
		 * @param defaultValue
		 */
		public void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}
		

		
		/**
		 * 포멧이 있을 경우 포멧을 위한 정규식 입력
		 * @param format
		 */
		public void setFormat(String format) {
			this.format = format;
		}
		

	

}
