/*
 * Reads and writes decimal number fields of a packet format, set up from the attributes of a
 * "number" tag. parse reads the padding, align and format attributes, and setLengthText splits a
 * "length.scale" text into length and scale. init records markers for a '0' pad with left
 * alignment and for a default value that BigDecimal cannot read. parseValue turns source text into
 * a DecimalFormat string, or into an InternalBigDecimal that keeps the raw text, and gives zero
 * for blank text. formatValue rounds the value to scale, then writes it as fixed-length padded
 * bytes to a DataOutputStream or as tag text shaped by the root element's padding, zero and
 * self-closing flags.
 */
package kr.obnetec.packet.format;

import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import kr.obnetec.common.ValueMap;
import kr.obnetec.packet.PacketHandler;
import kr.obnetec.packet.ParseException;
import kr.obnetec.packet.Position;
import kr.obnetec.util.EnUtility;

import org.xml.sax.Attributes;

/**
 * 숫자타입을 파싱/포맷팅하기 위한 포맷 객체
 */
public class NumberFormatElement extends DataFormatElement implements LengthSupport {
	
	static final long serialVersionUID = -8473473341499308906L;
	
	/** 오른쪽 정렬 */
	public static final int ALIGN_RIGHT = 0;
	/** 왼쪽 정렬 */
	public static final int ALIGN_LEFT = 1;
	
	/** 출력전 공백을 채울 문자 */
	public char paddingChar = '0';
	/** 출력시 정렬방향 */
	public int align = ALIGN_RIGHT;
	/** 소숫점 아래 유효자리 */
	public int scale;
	/** 포멧 문자열 */
	public String format;
	
	@Override
	public String getTagName() {
		return "number";
	}
	
	@Override
	public int getTagType() {
		return 2;
	}
	
	@Override
	public FormatElement newInstance() {
		return new NumberFormatElement();
	}
	
	@Override
	protected void parseLength(String text) {
		setLengthText(text);
	}
	
	@Override
	public String getLengthText() {
		// Rebuilds the text that setLengthText reads: length 10 with scale 2 gives "10.2", length
		// 10 with scale 0 gives "10", and a length of zero or less gives an empty string.
		return length <= 0 ? ""
				: new StringBuilder().append(length)
				.append(scale > 0 ? "." + scale : "")
				.toString();
	}

	@Override
	public void setLengthText(String text) {
		// Blank text sets length to -1, which getLengthText turns back into an empty string. A
		// blank part on either side of the dot keeps the earlier length or scale, so ".3" sets
		// only scale to 3; a non-numeric part lets Integer.parseInt's NumberFormatException out.
		if(!EnUtility.isBlank(text)) {
			// 소숫점이 설정되었는지 확인
			int idx = text.indexOf('.');
			// 소숫점이 없으면 정수만 파싱
			if(idx == -1) {
				length = Integer.parseInt(text);
			// 소숫점이 있으면 범위를 파싱
			} else {
				String str = text.substring(0, idx);
				if(!EnUtility.isBlank(str)) {
					length = Integer.parseInt(str);
				}
				str = text.substring(idx + 1);
				if(!EnUtility.isBlank(str)) {
					scale = Integer.parseInt(str);
				}
			}
		// 값이 없으면 설정값 무시
		} else {
			length = -1;
		}
	}
	
	@Override
	public void init(Position position, PacketHandler handler) {
		super.init(position, handler);
		
		// init only records a marker for this combination; it leaves both fields as they are.
		if(paddingChar == '0' && align == ALIGN_LEFT)
			markerList.add(new Marker(1, Messages.getString("NumberFormatElement.invalidPaddingChar", paddingChar), position, "align"));
		
		if(!EnUtility.isBlank(defaultValue)) {
			try {
				// The BigDecimal is built only to test that the default value parses; a failure
				// becomes a marker rather than an exception.
				new BigDecimal(defaultValue);
			} catch(Exception e) {
				markerList.add(new Marker(1, Messages.getString("NumberFormatElement.invalidDefaultValue", defaultValue), position, "defaultValue"));
			}
		}
	}
	
	@Override
	public void parse(Attributes attributes, Position position, PacketHandler handler) {
		super.parse(attributes, position, handler);
		
		// A missing or blank padding attribute sets the pad to a space, so the field's '0' default
		// holds only for elements that never pass through parse.
		String text = attributes.getValue("padding");
		
		if(!EnUtility.isBlank(text)) {
			paddingChar = text.charAt(0);
		} else {
			paddingChar = ' ';
		}
			
		text = attributes.getValue("align");
		
		if(!EnUtility.isBlank(text)) {
			// Interning lets == match the "left" literal; any other non-blank value means right,
			// and a blank attribute leaves align unchanged.
			text = text.intern();
			if(text == "left") {
				align = ALIGN_LEFT;
			} else {
				align = ALIGN_RIGHT;
			}
		}
		
		format = attributes.getValue("format");
	}
	
	@Override
	public Object parseValue(Object source, Object map, Object rootMap,
			String docPath, String encoding) throws Exception {
		
		Object value = null;
		int len = getLength(map, rootMap);
		
		// The length is resolved against map and rootMap, and the untrimmed text is also stored in
		// a ValueMap under this element's name.
		String text = toStringElement(source, len, encoding);
 
		if(text != null && map != null && map instanceof ValueMap)
			((ValueMap)map).setTextValue(name, text);
		
		if(!EnUtility.isBlank(text)) {
			text = text.trim();
			
			// NumberFormatException, from bad number text, is caught before its superclass
			// IllegalArgumentException, which here comes from a bad DecimalFormat pattern; for a
			// masking target both are swallowed and null is returned.
			try {
				// DecimalFormat 스트링 설정이 있으면 포멧팅된 문자열을 return
				if(!EnUtility.isBlank(format)) {
					// With a pattern the result is a String, not a Number: pattern "#,##0" and
					// text "1234567" give "1,234,567".
					value = new DecimalFormat(format).format(new BigDecimal(text));
				// 설정이 없으면 BigDecimal로 리턴 (원본값 보관하기 위해서 Sub Class 사용함)
				} else {
					// The number keeps the trimmed text in stringValue, so "007.50" stays readable
					// as written while its value is 7.50.
					value = new InternalBigDecimal(text);
				}
			} catch(NumberFormatException e) {
				if(!isMaskingTarget()) {
					throw new ParseException(Messages.getString("NumberFormatElement.invalidNumberFormat", text), docPath, this);
				}
			} catch(IllegalArgumentException e) {
				if(!isMaskingTarget()) {
					throw new ParseException(Messages.getString("NumberFormatElement.invalidFormat", format), docPath, this);
				}
			}
			
		} else {
			// Blank or null text gives zero rather than null.
			value = new BigDecimal(0);
		}
			
		return value;
	}
	
	/**
	 * String을 BigDecimal로 변환
	 * @param text 입력 문자열
	 * @param roundOption 소숫점 라운딩 타입 설정
	 * @return 숫자
	 */
	private Number makeNumber(String text, int roundOption) {
		if(!EnUtility.isBlank(text)) {
			// Callers pass ROUND_HALF_UP: scale 2 turns "1.005" into 1.01. Since scale starts at
			// 0, values round to whole numbers unless the length text set a scale.
			BigDecimal bd = new BigDecimal(text.trim());
			// BigDecimal의 소숫점 유효자리를 설정
			if(scale >= 0) bd = bd.setScale(scale, roundOption);
			
			return bd;
		} else {
			return null;
		}
	}
	
	/**
	 * 부호를 유지한 채 숫자에 패딩문자를 채움
	 * @param text 입력 문자열
	 * @param len 전체 길이
	 * @param ch 패딩 문자
	 * @param right 오른쪽 정렬 옵션
	 * @return 패딩된 숫자
	 */
	private static String deTrim(String text, int len, char ch, boolean right) {
		// A leading non-digit such as '-' is taken off, the rest is padded to one less than len,
		// and the sign goes back in front, so "-12" with len 5 pads "12" to four characters.
		char signChar = 0;
		
		if(!EnUtility.isBlank(text) && !Character.isDigit(text.charAt(0))) {
			signChar = text.charAt(0);
			text = text.substring(1);
			len--;
		}

		text = EnUtility.deTrim(text, len, ch, right);
		
		if(signChar != 0) {
			text = new StringBuilder().append(signChar)
						.append(text).toString();
		}
			
		
		return text;
	}
	
	@Override
	public void formatValue(Object target, boolean tagForce, Object map,
			Object rootMap, Object value, String encoding, boolean masking) throws Exception {
		Number number = null;
		
		if(value != null) {
			if(value instanceof Number) {
				// Every non-null value is rounded through its text while scale is at least 0; text
				// such as "abc" makes BigDecimal throw NumberFormatException.
				if(scale >= 0)
					number = makeNumber(value.toString(), BigDecimal.ROUND_HALF_UP);
				else
					number = (Number)value;
			} else {
				number = makeNumber(value.toString(), BigDecimal.ROUND_HALF_UP);
			}
		}
		
		// Null counts as zero, which later drives the zeroIsSpace, defaultValue and self-closing
		// choices.
		boolean isZero = number == null || number.doubleValue() == 0;
		
		char padding = paddingChar;
		String text = null;
		
		if(number != null)
			text = number.toString();
		else
			text = "";
		
		boolean tagNumberPadding = false;
		boolean zeroIsSpace = false;
		boolean selfClosing = false;
		
		// Without a root element all three flags stay false.
		RootFormatElement rootEle = getRootFormatElement();
		if(rootEle != null) {
			tagNumberPadding = rootEle.tagNumberPadding;
			zeroIsSpace = rootEle.zeroIsSpace;
			selfClosing = rootEle.selfClosing;
		}
		
		int len = getLength(map, rootMap);
		
		//바이너리일 경우
		if(target instanceof DataOutputStream) {
			// The padded text is measured in bytes from getBytes with the platform charset; more
			// bytes than len throws an overflow exception, and len of zero or less writes the
			// bytes as they are.
			text = deTrim(text, len, paddingChar, align != ALIGN_LEFT);
			
			if(masking) text = masking(text);
			
			DataOutputStream dos = (DataOutputStream)target;
			
			byte[] binary = text.getBytes();

			if(len > 0 && binary.length != len) {
				if(binary.length > len) {
					throw new Exception(Messages.getString("numberOverflow", text));
				} else if(binary.length < len) {
					// Bytes still short of len are padded again: left-aligned text gets spaces
					// after it, right-aligned text gets the pad byte in front, after a leading
					// '-'. For "-7", len 4 and pad '0', this gives "-007".
					byte paddingValue = (align == ALIGN_RIGHT ? (byte)padding : 0x20);
					byte[] newData = new byte[len];
					
					if(align == ALIGN_LEFT) {
						System.arraycopy(binary, 0, newData, 0, binary.length);
						for(int j = binary.length; j < len; j++) newData[j] = paddingValue;
					} else {
						if(binary[0] == '-') {
							newData[0] = binary[0];
							int l = binary.length - 1;
							int re = newData.length - l;
							
							System.arraycopy(binary, 1, newData, re, l);
							
							for(int j = 1; j < re; j++) newData[j] = paddingValue;
						} else {
							System.arraycopy(binary, 0, newData, newData.length - binary.length, binary.length);
							for(int j = 0; j < newData.length - binary.length; j++) newData[j] = paddingValue;
						}
					}
	
					dos.write(newData);
				}
			} else {
				dos.write(binary);
			}
		} else if(tagForce || isTagging(text, isZero && zeroIsSpace)) {
			
			// The tag is written only when forced or when isTagging agrees; zero counts as empty
			// for isTagging only when zeroIsSpace is on.
			text = text != null ? text : "";
			
			// Text longer than len keeps its first len characters, so "123456" with len 4 becomes
			// "1234"; shorter text is padded only when tagNumberPadding is set.
			if(len > 0 && text.length() > len) {
				text = text.substring(0, len);
			} else if(len > 0 && text.length() < len && tagNumberPadding) {
				text = deTrim(text, len, paddingChar, align != ALIGN_LEFT);
			}
			
			if(masking) text = masking(text);
			
			// For zero, self-closing wins over defaultValue, which wins over zeroIsSpace; masking
			// already ran, so a default value put in here is written unmasked.
			if(isZero) {
				if(selfClosing) {
					text = "";
				} else if(!EnUtility.isBlank(defaultValue)) {
					text = defaultValue;
				} else if(zeroIsSpace) {
					text = "";
				}
			}
	
			tagging(target, tagForce, text, number != null ? number : value);
		}
	}
	
	/**
	 * 태그를 만들지를 설정
	 * @param text 입력 문자열
	 * @param isZero 입력값이 0인지 확인
	 * @return true/false
	 */
	public boolean isTagging(String text, boolean isZero) {
		// Option 2 always tags and option 3 never does; for any other option, only non-empty text
		// that is not treated as zero is tagged.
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
	 * A non-static inner class, so each instance refers to the NumberFormatElement that made it;
	 * stringValue keeps the text the number came from.
	 */
	public class InternalBigDecimal extends BigDecimal {
		
		public String stringValue;
		
		public InternalBigDecimal(String stringValue) {
			super(stringValue);
			this.stringValue = stringValue;
		}
		
	}

	@Override
	public Object getTypedData(Object value) throws Exception {
		// Numbers and null come back unchanged; any other value is trimmed and read as a
		// BigDecimal, which throws NumberFormatException on non-numeric text.
		if(value != null && !(value instanceof Number)) {
			return new BigDecimal(value.toString().trim());
		} else {
			return value;
		}
	}

}
