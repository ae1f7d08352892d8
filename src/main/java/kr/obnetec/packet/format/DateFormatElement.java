package kr.obnetec.packet.format;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.obnetec.common.ValueMap;
import kr.obnetec.net.NetData;
import kr.obnetec.packet.PacketHandler;
import kr.obnetec.packet.ParseException;
import kr.obnetec.packet.Position;
import kr.obnetec.util.EnUtility;

import org.xml.sax.Attributes;

/**
 * 날짜 형식<br />
 * 
 * <p>소스와 대상은 바이트 스트림, XML 노드, Map이다. 바이트 스트림에서는 형식 문자열의 길이만큼 읽고 쓴다.</p>
 * 
 *
 */
public class DateFormatElement extends DataFormatElement {

	static final long serialVersionUID = -8457422363091850046L;
	
	/** 현재 시간 */
	public static final String NOW = "now";
	
	/** Data Format String. 기본값: null */
	public String format;

	/**
	 * get tag name
	 * 
	 * @return tag name
	 */
	public String getTagName() {
		return "date";
	}
	
	/**
	 * get tag type
	 * 
	 * @return tag type
	 */
	public int getTagType() {
		return 3;
	}
	
	/**
	 * Factory 메소드<br />
	 * 
	 * @return DateFormatElement 인스턴스
	 * @see FormatElement#newInstance()
	 */
	public FormatElement newInstance() {
		return new DateFormatElement();
	}
	
	/**
	 * check DataFormat for Date Format<br />
	 * 
	 * @return 날짜 형식인 경우 true를 반환한다.(mixed일 경우도 true)
	 */
	public boolean isDateFormat() {
		if (EnUtility.isBlank(format)) {
			return false;
		}
		String uformat = format.toUpperCase();
		if (uformat.indexOf("Y") != -1) {
			return true;
		} 
		
		// 'M' is matched case-sensitively because lowercase 'm' is minutes in SimpleDateFormat
		// patterns. Letters inside quoted literals also count.
		if (format.indexOf("M") != -1) {
			return true;
		} 
		
		if (uformat.indexOf("W") != -1) {
			return true;
		} 
		
		if (uformat.indexOf("D") != -1) {
			return true;
		} 
		
		if (uformat.indexOf("F") != -1) {
			return true;
		} 
		
		if (uformat.indexOf("E") != -1) {
			return true;
		} 
		
		return false;
	}
	
	/**
	 * check DataFormat for Time Format<br />
	 * 
	 * @return 시간 형식인 경우 true를 반환한다.(mixed일 경우도 true)
	 */
	public boolean isTimeFormat() {
		if (EnUtility.isBlank(format)) {
			return false;
		}
		String uformat = format.toUpperCase();
		if (uformat.indexOf("A") != -1) {
			return true;
		} 
		
		// Case-sensitive here so that month 'M' is not taken as a time field.
		if (format.indexOf("m") != -1) {
			return true;
		} 
		
		if (uformat.indexOf("H") != -1) {
			return true;
		} 
		
		if (uformat.indexOf("K") != -1) {
			return true;
		} 
		
		if (uformat.indexOf("S") != -1) {
			return true;
		} 
		
		if (uformat.indexOf("Z") != -1) {
			return true;
		} 
		
		return false;
	}

	/**
	 * SAX parser를 이용하여 Data Format을 읽는다.
	 * 
	 * @param atts SAX Attributes
	 * @param pos 현재 Data Format의 위치 정보 
	 * @param ph PacketHandler
	 */
	public void parse(Attributes atts, Position pos, PacketHandler ph) {
		format = atts.getValue("format");
		
		super.parse(atts, pos, ph);
	}
	
	/**
	 * Data Format Init<br />
	 * Data Format 초기화 동작에서 멤버 변수안의 설정값 유효성을 검사한다. 유효하지 않을 경우 마커 리스트에 추가한다.
	 * 
	 * @param pos 현재 Data Format의 위치 정보 
	 * @param ph PacketHandler
	 */
	public void init(Position pos, PacketHandler ph) {
		super.init(pos, ph);
		if (EnUtility.isBlank(format)) {
			markerList.add(new Marker(1, 
					Messages.getString("DateFormatElement.formatIsNull"), 
					pos, "format"));
		} else if (!EnUtility.isBlank(defaultValue) &&
				!NOW.equalsIgnoreCase(defaultValue)) {
			try {
				SimpleDateFormat format2 = new SimpleDateFormat(format);
				format2.parse(defaultValue);
			} catch (Exception e) {
				markerList.add(new Marker(1, 
						Messages.getString(
								"DateFormatElement.invalidDefaultValue", 
								defaultValue), 
						pos, "format"));
			}
		} 
	}
	
	/**
	 * Default value
	 * @return default value
	 */
	public Object getDefaultValue() {
		if (NOW.equalsIgnoreCase(defaultValue)) {
			// A new Date is created on every call, so each use gets the current time.
			return new Date();
		}
		return super.getDefaultValue();
	}

	/**
	 * 입력에서 날짜 문자열을 읽어 Date로 변환한다.<br />
	 * 읽은 문자열은 parent가 ValueMap인 경우 텍스트 값으로도 저장한다.
	 * 
	 * @param input 문자열 또는 Stream
	 * @param parent ValueMap 또는 XML Node
	 * @param root root ValueMap
	 * @param rootPath data format root path
	 * @param charset network streaming charset. XML에서는 사용하지 않는다.
	 * @return parsing된 값
	 * @throws Exception 예외
	 */
	public Object parseValue(Object input, Object parent, 
			Object root, String rootPath, String charset) throws Exception {
		Object value = null;
		if (!EnUtility.isBlank(format)) {
			// The stream width is the byte length of the format in the stream charset;
			// "yyyyMMdd" reads 8 bytes.
			int len = NetData.toBinary(format, charset).length;
			if (len >= 0) {
				String temp = null;
				if (input instanceof DataInputStream) {
					byte[] bb = new byte[len];
					((DataInputStream) input).readFully(bb);
					temp = NetData.toString(bb, charset);
				} else {
					temp = toStringElement(input);
				}
					
				// The raw text is stored in the ValueMap before parsing, so it is kept even when
				// parsing fails or yields null.
				if (temp != null && parent != null && 
						(parent instanceof ValueMap)) {
					((ValueMap) parent).setTextValue(name, temp);
				}
				
				if (!EnUtility.isBlank(temp)) {
					try { 
						value = new SimpleDateFormat(format).parse(temp);
					} catch (IllegalArgumentException | java.text.ParseException ice) {
						if (!isMaskingTarget()) {
							throw new ParseException(
									Messages.getString("DateFormatElement.invalidFormat", temp), 
									rootPath, this);
						}
					}
				}
			}
		}
		return value;
	}


	/**
	 * 주어진 값을 format data type의 규약에 맞게 형식화<br />
	 * 
	 * 바이트 스트림에서는 형식 문자열의 길이에 맞추어 출력한다.
	 * 
	 * @param output 출력 stream
	 * @param fillBytes 강제 태깅 여부
	 * @param parent ValueMap 또는 XML Node
	 * @param root root ValueMap
	 * @param value 문자열로 변환될 대상
	 * @param charset network streaming charset. XML에서는 사용하지 않는다.
	 * @param masking masking 여부
	 * @throws Exception 예외
	 * @see kr.obnetec.packet.format.DataFormatElement#formatValue(Object, boolean, Object, Object, Object, String, boolean)
	 * @see kr.obnetec.packet.format.DataFormatElement#makeBinary(int, char)
	 */
	public void formatValue(Object output, boolean fillBytes, 
			Object parent, Object root, Object value, 
			String charset, boolean masking) throws Exception {
		if (!EnUtility.isBlank(format)) {
			String temp = null;
			if (value != null) {
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				if (value instanceof Date) {
					temp = sdf.format((Date) value);
				} else {
					// Non-Date values must already match the format; they are parsed and then
					// reformatted.
					temp = sdf.format(sdf.parse((value.toString()).trim()));
				}
			}
			
			// Masking applies to the formatted text, so masked output keeps the format's width.
			if (masking) {
				temp = masking(temp);
			}
			
			int len = NetData.toBinary(format, charset).length;
			if (output instanceof DataOutputStream) {
				DataOutputStream dos = (DataOutputStream) output;
				byte[] bytes = NetData.toBinary(temp, charset);
				if (bytes == null) {
					bytes = DataFormatElement.makeBinary(len, ' ');
				}
				// Stream output is always exactly len bytes. Shorter data is padded with 0x00 and
				// longer data is cut, e.g. format "yyyyMMdd" always writes 8 bytes.
				if (bytes.length == len) {
					dos.write(bytes);
				} else if (bytes.length < len) {
					byte[] newData = new byte[len];
					System.arraycopy(bytes, 0, newData, 0, bytes.length);
					for (int k = bytes.length; k < len; k++) {
						newData[k] = 0x0;
					}
					dos.write(newData);
					return;
				} else {
					// 고정 길이를 넘는 경우 잘라서 출력
					dos.write(bytes, 0, len);
				}
			} else {
				temp = temp != null ? temp : "";
				// len counts bytes but is compared here against the char count.
				if (len > 0 && temp.length() > len) {
					temp = temp.substring(0, len);
				}
				tagging(output, fillBytes, temp, temp);
			}
		}
	}
	
	/**
	 * 설정된 설정을 기반으로 날짜 데이터를 반환한다.
	 * 
	 * @param value 문자열
	 * @return 형식화된 값
	 * @throws Exception
	 */
	public Object getTypedData(Object value) throws Exception {
		if (value == null || value instanceof Date) {
			return value;
		}
		if (!EnUtility.isBlank(format)) {
			String text = (value.toString()).trim();
			// Blank text goes to the base class, which returns it unchanged.
			if (!EnUtility.isBlank(text)) {
				return new SimpleDateFormat(format).parse(text);
			}
		}
		return super.getTypedData(value);
	}
}
