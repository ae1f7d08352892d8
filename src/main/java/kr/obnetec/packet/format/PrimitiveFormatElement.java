/*
 * Reads and writes one Java primitive value whose kind comes from the "type" attribute. parse
 * interns the type, so later checks compare it with == against the TYPE_ constants. init records
 * markers for a missing or unknown type and for a default value that the matching wrapper cannot
 * parse. With a DataInputStream or DataOutputStream the value moves as fixed-size binary through
 * the stream's typed read and write methods. Otherwise it goes through tag text, where getNumber
 * converts the value and a zero can be written as empty. getTypedData uses the same getNumber so
 * callers get values in the element's own type.
 */
package kr.obnetec.packet.format;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import kr.obnetec.common.ValueMap;
import kr.obnetec.packet.PacketHandler;
import kr.obnetec.packet.ParseException;
import kr.obnetec.packet.Position;
import kr.obnetec.util.EnUtility;

import org.xml.sax.Attributes;

/**
 * 자바의 기본타입(Primitive Type)을 파싱/포맷팅하기 위한 포맷 객체
 */
public class PrimitiveFormatElement extends DataFormatElement {
	/** VERSION */
	static final long serialVersionUID = 8752950520692312500L;
	
	/** byte 타입 */
	public static final String TYPE_BYTE = "byte";
	/** short 타입 */
	public static final String TYPE_SHORT = "short";
	/** int (integer) 타입 */
	public static final String TYPE_INT = "int";
	/** float 타입 */
	public static final String TYPE_FLOAT = "float";
	/** long 타입 */
	public static final String TYPE_LONG = "long";
	/** double 타입 */
	public static final String TYPE_DOUBLE = "double";
	/** boolean 타입 */
	public static final String TYPE_BOOLEAN = "boolean";
	/** char 타입 */
	public static final String TYPE_CHAR = "char";
	
	/** 자바 기본 타입 (int, long, double, float, byte, boolean, short, char) */
	public String type;

	/**
	 * 생성자
	 */
	public PrimitiveFormatElement() {
	}
	
	/**
	 * 생성자
	 * @param type javaType 자바 기본 타입
	 */
	public PrimitiveFormatElement(String type) {
		// The type is stored as given, not interned, so the == checks match only when the caller
		// passes a TYPE_ constant or another interned string.
		this.type = type;
	}
	
	@Override
	public String getTagName() {
		return "primitive";
	}
	
	@Override
	public int getTagType() {
		return 4;
	}
	
	@Override
	public FormatElement newInstance() {
		return new PrimitiveFormatElement();
	}
	
	@Override
	public void parse(Attributes attributes, Position position, PacketHandler handler) {
		// The type is read before super.parse runs; a blank attribute keeps any type set by the
		// constructor.
		String text = attributes.getValue("type");
		
		if(!EnUtility.isBlank(text)) {
			type = text.intern();
		}
		
		super.parse(attributes, position, handler);
	}
	
	@Override
	public void init(Position position, PacketHandler handler) {
		super.init(position, handler);
		
		if(!EnUtility.isBlank(type)) {
			// These == comparisons rely on the type having been interned in parse.
			if(type != TYPE_INT
			&& type != TYPE_LONG
			&& type != TYPE_DOUBLE
			&& type != TYPE_FLOAT
			&& type != TYPE_BYTE
			&& type != TYPE_BOOLEAN
			&& type != TYPE_SHORT
			&& type != TYPE_CHAR) {
				markerList.add(new Marker(1, Messages.getString("PrimitiveFormatElement.invalidType", type), position, "type"));
			}
		} else {
			markerList.add(new Marker(1, Messages.getString("PrimitiveFormatElement.typeIsNull"), position, "type"));
		}
		
		// Boolean.valueOf accepts any text, so every boolean default passes. A char default must
		// be exactly one character, and the thrown Exception turns into the same marker as a parse
		// failure.
		if(!EnUtility.isBlank(defaultValue)) {
			try {
			if(TYPE_INT == type) {
				Integer.valueOf(defaultValue);
			} else if(TYPE_LONG == type) {
				Long.valueOf(defaultValue);
			} else if(TYPE_DOUBLE == type) {
				Double.valueOf(defaultValue);
			} else if(TYPE_FLOAT == type) {
				Float.valueOf(defaultValue);
			} else if(TYPE_BYTE == type) {
				Byte.valueOf(defaultValue);
			} else if(TYPE_SHORT == type) {
				Short.valueOf(defaultValue);
			} else if(TYPE_BOOLEAN == type) {
				Boolean.valueOf(defaultValue);
			} else if(TYPE_CHAR == type) {
				if(defaultValue.length() != 1)
					throw new Exception();
			}
			} catch(Exception e) {
				markerList.add(new Marker(1, Messages.getString("NumberFormatElement.invalidDefaultValue", defaultValue), position, "defaultValue"));
			}
		}
	}
	
	/**
	 * 숫자타입 확인
	 * @return true/false
	 */
	public boolean isNumberFormat() {
		// Any other type, including null or an unknown name, counts as numeric.
		if(type == "boolean" || type == "char") {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 숫자 길이 문자열인지 확인
	 * @return true/false
	 */
	public boolean isLengthFormat() {
		// Only the whole-number types count; float and double do not.
		if(type == "byte" || type == "short" || type == "int" || type == "long") {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object parseValue(Object source, Object map, Object rootMap, String docPath, String encoding)
			throws Exception {
		Object value = null;
		
		// Each read takes the fixed size of its DataInputStream method, four bytes for int and
		// eight for long or double. An unknown type reads nothing and returns null.
		if(source instanceof DataInputStream) {
			DataInputStream dis = (DataInputStream)source;
			if(TYPE_INT == type)
				value = dis.readInt();
			else if(TYPE_LONG == type)
				value = dis.readLong();
			else if(TYPE_DOUBLE == type)
				value = dis.readDouble();
			else if(TYPE_FLOAT == type)
				value = dis.readFloat();
			else if(TYPE_BYTE == type)
				value = dis.readByte();
			else if(TYPE_SHORT == type)
				value = dis.readShort();
			else if(TYPE_BOOLEAN == type)
				value = dis.readBoolean();
			else if(TYPE_CHAR == type)
				value = dis.readChar();
		} else {
			// The text is also stored in a ValueMap under this element's name. Blank text leaves
			// the value null, char takes the first character, and boolean is true only for "true"
			// ignoring case.
			String text = toStringElement(source);
			
			if(text != null && map != null && map instanceof ValueMap) {
				((ValueMap)map).setTextValue(name, text);
			}
			
			if(!EnUtility.isBlank(text)) {
				// Only NumberFormatException is caught; for a masking target it is swallowed and
				// null is returned.
				try {
					if(TYPE_INT == type)
						value = Integer.parseInt(text);
					else if(TYPE_LONG == type)
						value = Long.parseLong(text);
					else if(TYPE_DOUBLE == type)
						value = Double.parseDouble(text);
					else if(TYPE_FLOAT == type)
						value = Float.parseFloat(text);
					else if(TYPE_BYTE == type)
						value = Byte.parseByte(text);
					else if(TYPE_SHORT == type)
						value = Short.parseShort(text);
					else if(TYPE_BOOLEAN == type)
						value = Boolean.parseBoolean(text);
					else if(TYPE_CHAR == type)
						value = text.charAt(0);
				} catch(NumberFormatException e) {
					if(!isMaskingTarget()) {
						throw new ParseException(Messages.getString("NumberFormatElement.invalidNumberFormat", text), docPath, this);
					}
				}
			}
		}
		
		return value;
	}

	@Override
	public void formatValue(Object target, boolean tagForce, Object map,
			Object rootMap, Object value, String encoding, boolean masking) throws Exception {
		
		// Null writes zero, false or char 0. A Number is narrowed by its typed accessor, so 300
		// written as a byte becomes 44. Other values are trimmed and parsed, so the string "300"
		// makes Byte.parseByte throw and blank text writes zero.
		if(target instanceof DataOutputStream) {
			DataOutputStream dos = (DataOutputStream)target;
			
			if(TYPE_INT == type) {
				int num = 0;
				
				if(value == null)
					num = 0;
				else if(value instanceof Number)
					num = ((Number)value).intValue();
				else {
					String str = value.toString().trim();
					num = str.length() > 0 ? Integer.parseInt(str) : 0;
				}
				dos.writeInt(num);
				
		  } else if(TYPE_LONG == type) {
				long num = 0;
				
				if(value == null)
						num = 0;
				else if(value instanceof Number)
						num = ((Number)value).longValue();
				else {
						String str = value.toString().trim();
						num = str.length() > 0 ? Long.parseLong(str) : 0;
				}
				  dos.writeLong(num);
			} else if(TYPE_DOUBLE == type) {
				double num = 0;
				
				if(value == null)
						num = 0;
				else if(value instanceof Number)
						num = ((Number)value).doubleValue();
				else {
						String str = value.toString().trim();
						num = str.length() > 0 ? Double.parseDouble(str) : 0;
				}

				dos.writeDouble(num);
			} else if(TYPE_FLOAT == type) {
				float num = 0;
				
				if(value == null)
						num = 0;
				else if(value instanceof Number)
						num = ((Number)value).floatValue();
				else {
						String str = value.toString().trim();
						num = str.length() > 0 ? Float.parseFloat(str) : 0;
				}
				
				dos.writeFloat(num);
			} else if(TYPE_BYTE == type) {
				byte num = 0;
				
				if(value == null)
					num = 0;
				else if(value instanceof Number)
					num = ((Number)value).byteValue();
				else {
					String str = value.toString().trim();
					num = str.length() > 0 ? Byte.parseByte(str) : 0;
				}
			
				dos.writeByte(num);
			} else if(TYPE_SHORT == type) {
				short num = 0;
				
				if(value == null)
					num = 0;
				else if(value instanceof Number)
					num = ((Number)value).shortValue();
				else {
					String str = value.toString().trim();
					num = str.length() > 0 ? Short.parseShort(str) : 0;
				}
				
				dos.writeShort(num);
			} else if(TYPE_BOOLEAN == type) {
				// Only a Boolean is used directly; any other value goes through its text, so the
				// Number 1 writes false.
				boolean bool = false;
				
				if(value == null)
						bool = false;
				else if(value instanceof Boolean)
						bool = ((Boolean)value).booleanValue();
				else {
						String str = value.toString().trim();
						bool = str.length() > 0 ? Boolean.parseBoolean(str) : false;
				}
				
				dos.writeBoolean(bool);
			} else if(TYPE_CHAR == type) {
				// A non-Character value gives the first character of its untrimmed text, so " x"
				// writes a space.
				char ch = 0;
				
				if(value == null)
					ch = 0;
				else if(value instanceof Character)
					ch = ((Character)value).charValue();
				else {
					String text = value.toString();
					if(text.length() > 0)
						ch = text.charAt(0);
					else
						ch = 0;
				}
				
				dos.writeChar(ch);
			}
		} else {
			String text = null;
			
			// getNumber is null only for boolean, char or an unknown type; such values are written
			// from their text, with tagForce passed as is and isTagging not consulted.
			Number number = getNumber(value);
			
			if(number != null) {
				boolean isZero = number.doubleValue() == 0;
				boolean zeroIsSpace = false;
				
				RootFormatElement rootEle = getRootFormatElement();
				if(rootEle != null) {
					zeroIsSpace = rootEle.zeroIsSpace;
				}
				
				// A zero becomes empty text only when the root element turns zeroIsSpace on;
				// without a root element zero is written as "0".
				text = isZero && zeroIsSpace ? "" : number.toString();
				
				if(masking) text = masking(text);
				
				tagging(target, tagForce || isTagging(text, isZero && zeroIsSpace), text, number);
			} else {
				text = value != null ? value.toString() : "";
				
				if(masking) text = masking(text);
				
				tagging(target, tagForce, text, value);
			}
		}
	}
	
	/**
	 * 태그를 만들지를 설정
	 * @param text 입력 문자열
	 * @param isZero 입력값이 0인지 확인
	 * @return true/false
	 */
	public boolean isTagging(String text, boolean isZero) {
		int xmlTagOption = getXmlTagOption();
		
		if(xmlTagOption == 2) {
			return true;
		} else if(xmlTagOption == 3) {
			return false;
		} else if(!isZero && text != null && text.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 타입명에 따른 Number 객체 return
	 * @param value 값
	 * @return Number 객체
	 */
	private Number getNumber(Object value) {
		// Each numeric type converts as in the binary write: null and blank text give zero,
		// Numbers are narrowed, and other text is trimmed and parsed. The result is boxed, and
		// null comes back only for boolean, char and unknown types.
		if(TYPE_INT == type) {
			int num = 0;
			
			if(value == null)
				num = 0;
			else if(value instanceof Number)
				num = ((Number)value).intValue();
			else {
				String str = value.toString().trim();
				num = str.length() > 0 ? Integer.parseInt(str) : 0;
			}
			
			return num;
	  } else if(TYPE_LONG == type) {
			long num = 0;
			
			if(value == null)
				num = 0;
			else if(value instanceof Number)
				num = ((Number)value).longValue();
			else {
				String str = value.toString().trim();
				num = str.length() > 0 ? Long.parseLong(str) : 0;
			}
			
			return num;
		} else if(TYPE_DOUBLE == type) {
			double num = 0;
			
			if(value == null)
				num = 0;
			else if(value instanceof Number)
				num = ((Number)value).doubleValue();
			else {
				String str = value.toString().trim();
				num = str.length() > 0 ? Double.parseDouble(str) : 0;
			}

			return num;
		} else if(TYPE_FLOAT == type) {
			float num = 0;
			
			if(value == null)
				num = 0;
			else if(value instanceof Number)
				num = ((Number)value).floatValue();
			else {
				String str = value.toString().trim();
				num = str.length() > 0 ? Float.parseFloat(str) : 0;
			}
			
			return num;
		} else if(TYPE_BYTE == type) {
			byte num = 0;
			
			if(value == null)
				num = 0;
			else if(value instanceof Number)
				num = ((Number)value).byteValue();
			else {
				String str = value.toString().trim();
				num = str.length() > 0 ? Byte.parseByte(str) : 0;
			}
			
			return num;
		} else if(TYPE_SHORT == type) {
			short num = 0;
			
			if(value == null)
				num = 0;
			else if(value instanceof Number)
				num = ((Number)value).shortValue();
			else {
				String str = value.toString().trim();
				num = str.length() > 0 ? Short.parseShort(str) : 0;
			}
			
			return num;
		} else {
			return null;
		}
	}

	@Override
	public Object getTypedData(Object value) throws Exception {
		// Boolean turns any non-Boolean value into true only when its text is "true" ignoring
		// case; char and unknown types go to the superclass.
		Number num = getNumber(value);
		
		if(num != null) {
			return num;
		} else if(TYPE_BOOLEAN == type) {
			if(value != null && !(value instanceof Boolean)) {
				return "true".equalsIgnoreCase(value.toString());
			} else {
				return value;
			}
		} else
			return super.getTypedData(value);
	}

}
