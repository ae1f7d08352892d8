package kr.obnetec.packet.format;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Map;

import kr.obnetec.net.NetData;
import kr.obnetec.packet.PacketHandler;
import kr.obnetec.packet.ParseException;
import kr.obnetec.packet.Position;
import kr.obnetec.util.EnUtility;
import kr.obnetec.xml.XMLUtility;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * 데이터 형식 요소 추상 클래스<br />
 * 
 * <p>데이터 형식 요소가 공통으로 가져야 할 기능을 정의한다. 이 요소에서 사용하는 XML문서에서의 연동 속성값은 다음과 같다.</p>
 * <ul>
 *   <li>xml : attribute, element, cdata</li>
 * </ul>
 * 
 */
public abstract class DataFormatElement extends TaggingFormatElement {

	static final long serialVersionUID = 5122102994046889491L;
	
	/** 정의되지 않음을 표시 */
	public static final String MASKING_TYPE_NONE = "N";
	/** 전체 마스킹 대상임을 표시 */
	public static final String MASKING_TYPE_ALL = "A";
	/** 전반부 마스킹 대상임을 표시 */
	public static final String MASKING_TYPE_FRONT = "F";
	/** 후반부 마스킹 대상임을 표시 */
	public static final String MASKING_TYPE_REAR = "R";
	
	/** XML 처리 유형 사용 안함. */
	public static final int XML_PROC_TYPE_NONE = 0;
	/** XML Attribute type */
	public static final int XML_PROC_TYPE_ATTRIBUTE = 1;
	/** XML Element type */
	public static final int XML_PROC_TYPE_ELEMENT = 2;
	/** XML CDATA Element type */
	public static final int XML_PROC_TYPE_CDATA = 3;
	
	/** 기본값 */
	public String defaultValue;
	/** 빈 값 허용여부. 기본값: true */
	public boolean nullable = true;
	/** XML 처리 유형 */
	public int xmlProcType = XML_PROC_TYPE_NONE;
	/** Masking 대상 유형 N(none), A(all), F(front), R(rear), +(+number), -(-number), null(X) */
	public String maskingType = MASKING_TYPE_NONE;
	
	/**
	 * SAX parser를 이용하여 Data Format을 읽는다.
	 * 
	 * @param atts SAX Attributes
	 * @param pos 현재 Data Format의 위치 정보 
	 * @param ph PacketHandler
	 */
	public void parse(Attributes atts, Position pos, PacketHandler ph) {
		super.parse(atts, pos, ph);

		defaultValue = atts.getValue("defaultValue");
		
		String t = atts.getValue("nullable");
		if (!EnUtility.isBlank(t)) {
			// A present but non-"true" value such as "false" or "yes" sets false.
			nullable = "true".equals(atts.getValue("nullable"));
		}
		t = atts.getValue("xml");
		if (t != null) {
			// Interning lets the == comparisons below match the interned literals. An unrecognised
			// value leaves xmlProcType at its default.
			t = t.intern();
			if (t == "attribute") {
				xmlProcType = XML_PROC_TYPE_ATTRIBUTE;
			} else if (t == "element") {
				xmlProcType = XML_PROC_TYPE_ELEMENT;
			} else if (t == "cdata") {
				xmlProcType = XML_PROC_TYPE_CDATA;
			}
		}
		
		// If the attribute is absent, maskingType becomes null rather than N. isMaskingTarget and
		// masking both treat null as no masking.
		maskingType = atts.getValue("masking");
		if ("none".equals(maskingType)) {
			maskingType = MASKING_TYPE_NONE;
		} else if ("all".equals(maskingType)) {
			maskingType = MASKING_TYPE_ALL;
		} else if ("front".equals(maskingType)) {
			maskingType = MASKING_TYPE_FRONT;
		} else if ("rear".equals(maskingType)) {
			maskingType = MASKING_TYPE_REAR;
		}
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
		// A numeric mask with an optional leading + or - passes, e.g. "+3", "-2", "4". Anything
		// else, including a bare sign, adds a marker.
		if (!EnUtility.isBlank(maskingType) && 
				!MASKING_TYPE_ALL.equals(maskingType) && 
				!MASKING_TYPE_NONE.equals(maskingType) && 
				!MASKING_TYPE_FRONT.equals(maskingType) && 
				!MASKING_TYPE_REAR.equals(maskingType)) {
			try {
				// +, - 기호가 있는 경우를 처리
				char c = maskingType.charAt(0);
				if (c == '+' || c == '-') {
					Integer.parseInt(maskingType.substring(1));
				} else {
					Integer.parseInt(maskingType);
				}
			} catch (Exception e) {
				markerList.add(new Marker(1, 
						Messages.getString(
								"DateFormatElement.invalidMaskingSetting", 
								maskingType), 
						pos, "maskingType"));
			}
			
		}
		
		// Only element and cdata types may have a blank name. For those, writeToElement writes a
		// bare node and readFromElement reads the node's own text.
		if ((xmlProcType == XML_PROC_TYPE_ATTRIBUTE || 
				xmlProcType == XML_PROC_TYPE_NONE) && 
				EnUtility.isBlank(name)) {
			markerList.add(new Marker(1, 
					Messages.getString("DateFormatElement.invalidXmlSetting", getPath()), 
					pos, "name"));
		}
	}
	
	/**
	 * Default value
	 * @return default value
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}
	
	/**
	 * Parsing value<br />
	 * 기본 구현은 null을 반환하며 하위 클래스에서 재정의한다.
	 * 
	 * 
	 * @param source 문자열 또는 Stream
	 * @param parent ValueMap 또는 XML Node
	 * @param root root ValueMap
	 * @param rootPath data format root path
	 * @param charset network streaming charset. XML에서는 사용하지 않는다.
	 * @return parsing된 값
	 * @throws Exception 예외
	 */
	public Object parseValue(Object source, Object parent, Object root, 
			String rootPath, String charset) throws Exception {
		return null;
	}
	
	/**
	 * 주어진 값을 format data type의 규약에 맞게 형식화<br />
	 * 
	 * 기본 구현은 아무 것도 하지 않으며 하위 클래스에서 재정의한다.
	 * 
	 * @param output 출력 stream
	 * @param fillBytes 강제 태깅 여부
	 * @param parent ValueMap 또는 XML Node
	 * @param root root ValueMap
	 * @param value 문자열로 변환될 대상
	 * @param charset network streaming charset. XML에서는 사용하지 않는다.
	 * @param masking masking 여부
	 * @throws Exception 예외
	 */
	public void formatValue(Object output, boolean fillBytes, Object parent, 
			Object root, Object value, 
			String charset, boolean masking) throws Exception {
	}

	/**
	 * 마스킹 설정에 따라 지정한 문자열을 변환한다<br />
	 * 
	 * 
	 * @param s 대상 문자열
	 * @return 마스킹 변환된 문자열
	 */
	protected String masking(String s) {
		// With no root format element there is no masking character, so the string is returned
		// unchanged.
		RootFormatElement root = getRootFormatElement();
		if (root == null) {
			return s;
		}
		try {
			return masking(s, maskingType, root.maskingChar);
		} catch (NumberFormatException e) {
			// A NumberFormatException from an unparsable numeric mask is rethrown unchecked,
			// carrying the configured maskingType.
			throw new RuntimeException(Messages.getString(
					"DateFormatElement.invalidMaskingSetting", 
					maskingType));
		}
	}
	
	/**
	 * 주어진 입력(가변열) 정책에 따라 문자열을 추출한다.
	 *  
	 * @param input 입력 stream 또는 xml node
	 * @param outputLen 출력 스트림이 지정된 경우 길이
	 * @param charset network streaming charset. XML에서는 사용하지 않는다.
	 * @return 추출된 문자열
	 * @throws Exception 예외
	 */
	public String toStringElement(Object input, 
			int outputLen, String charset) throws Exception {
		// A byte stream needs an explicit length: -1 is rejected and 0 reads nothing. readFully
		// throws EOFException if fewer than outputLen bytes remain.
		if (input instanceof DataInputStream) {
			if (outputLen == -1) {
				throw new ParseException(
						Messages.getString("DateFormatElement.lengthIsNull"), 
						null, this);
			} else if (outputLen == 0) {
				return "";
			} 
			byte[] bb = new byte[outputLen];
			((DataInputStream) input).readFully(bb);
			return NetData.toString(bb, charset);
		} 
		return toStringElement(input);
	}
	
	/**
	 * 주어진 입력(고정열) 정책에 따라 문자열을 추출한다.
	 *  
	 * @param input 입력
	 * @return 추출된 문자열
	 * @throws Exception 예외
	 */
	public String toStringElement(Object input) throws Exception {
		// Lookup tries name, then alias. For the attribute type, DOM getAttribute returns "" for a
		// missing attribute, not null, so the alias is tried when the name attribute is absent.
		if (input instanceof Node) {
			String v = readFromElement((Node) input, xmlProcType, name);
			if ((v == null || (xmlProcType == XML_PROC_TYPE_ATTRIBUTE && input instanceof Element
					&& !EnUtility.isBlank(name) && !((Element) input).hasAttribute(name)))
					&& !EnUtility.isBlank(alias)) {
				v = readFromElement((Node) input, xmlProcType, alias);
			}
			return v;
		} 
		if (input instanceof Map) { 
			Map<String, Object> m = (Map<String, Object>) input;
			Object v = m.get(name);
			if (v == null && !EnUtility.isBlank(alias)) {
				v = m.get(alias);
			}
			if (v != null) {
				return v.toString();
			}
		}
		return null;
	}
	
	/**
	 * Tagging 요소의 유형에 대하여 이 format data에 대하여 매핑 처리 여부를 반환한다.
	 * 
	 * @param value 매핑 처리할 값
	 * @return 매핑 처리할 경우 true, 그렇지 않은 경우 false
	 */
	public boolean isTagging(String value) {
		// Option 2 always tags and option 3 never does. Otherwise only non-empty values are
		// tagged.
		switch (getXmlTagOption()) {
		case 2: return true;
		case 3: return false;
		}
		if (value != null && value.length() > 0) {
			return true;
		} 
			
		return false;
	}
	
	/**
	 * Tag Name을 반환한다.
	 * 
	 * @return Tag Name
	 */
	protected String getTaggName() {
		return !EnUtility.isBlank(name) ? name : alias;
	}
	
	/**
	 * 주어진 문자열을 설정된 XML 연동 정책에 따라 매핑 처리한다.
	 * 
	 * @param output 출력 XML 노드 또는 Map
	 * @param fillBytes 강제 태깅 여부
	 * @param value 문자열
	 * @param v Map에 저장할 값. null인 경우 문자열을 저장한다.
	 * @throws Exception 예외
	 */
	public void tagging(Object output, boolean fillBytes, String value, Object v) throws Exception {
		if (fillBytes || isTagging(value)) {
			// A null name becomes "" so writeToElement writes a bare node instead of returning
			// early, and a Map gets the key "".
			String name = getTaggName();
			if (name == null) {
				name = "";
			}
			if (output instanceof Node) {
				writeToElement((Node) output, xmlProcType, name, 
						value, isXmlEncoding());
			} else if (output instanceof Map) { 
				((Map) output).put(name, (v != null ? v : value));
			}
		}
	}
	
	/**
	 * Is xml encoding<br />
	 * 
	 * @return xml encoding
	 */
	protected boolean isXmlEncoding() {
		return true;
	}

	/**
	 * read From XML Element<br />
	 * 이름이 빈 문자열이면 노드의 TextContent를 반환한다. CDATA 유형은 자식 요소의 CDATA 세그먼트를 우선 읽고, 
	 * 없으면 TextContent를 읽는다.
	 * 
	 * @param node 읽기 대상 element
	 * @param type 읽기 유형. 1-attribute, 3-cdata, 그 외-element
	 * @param name read name
	 * @return 읽기 name에 해당하는 값을 읽어서 반환
	 */
	public final static String readFromElement(Node node, int type, String name) {
		// A null name yields null, while a blank name returns the node's own text content.
		if (name == null) {
			return null;
		} else if (EnUtility.isBlank(name)) {
			return node.getTextContent();
		} else {
			if (XML_PROC_TYPE_ATTRIBUTE == type) {
				if (node instanceof Element) {
					return ((Element) node).getAttribute(name);
				}
			} else if (XML_PROC_TYPE_CDATA == type) {
				// The first CDATA child wins. If there is none, the child element's whole text
				// content is returned.
				Element e = getChildElement(node, name, false);
				if (e != null) {
					NodeList temp = e.getChildNodes();
					if (temp != null) {
						Node n;
						for (int i = 0, len = temp.getLength(); i < len; i++) {
							n = temp.item(i); 
							if (n instanceof CDATASection) {
								return n.getNodeValue();
							} 
						}
					}
					String t = e.getTextContent();
					if (t != null) {
						return t;
					}
				}
			} else {
				Element e = getChildElement(node, name, false);
				if (e != null) {
					String t = e.getTextContent();
					if (t != null) {
						return t;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Child Element 반환(DOM)
	 * 
	 * @param node 컨테이너 node
	 * @return Child Element array
	 */
	public final static Element[] getChildElement(Node node) {
		ArrayList<Element> temp = new ArrayList<Element>();
		
		NodeList list = node.getChildNodes();
		Node n;
		if (list != null) {
			for (int i = 0, len = list.getLength(); i < len; i++) {
				n = list.item(i); 
				if (n instanceof Element) {
					temp.add((Element) n);
				}
			}
		}
		return temp.toArray(new Element[temp.size()]);
	}
	
	/**
	 * 노드안에 자식 요소 목록을 얻는다.<br />
	 * namespace 무시 시에는 ':' 이후의 이름으로도 비교한다.
	 * 
	 * @param parent 부모 요소
	 * @param qname element name
	 * @param ignoreNameSpace namespace 무시 여부
	 * @return Element 배열
	 */
	public final static Element[] getChildElements(Node parent, String qname, boolean ignoreNameSpace) {
		ArrayList<Element> temp = new ArrayList<Element>();
		NodeList list = parent.getChildNodes();
		if (list != null) {
			Node n;
			Element temp2;
			String ename;
			for (int i = 0, len = list.getLength(); i < len; i++) {
				n = list.item(i); 
				if (n instanceof Element) {
					temp2 = (Element) n;
					ename = temp2.getNodeName();
					if (qname.equals(ename)) {
						temp.add(temp2);
					} else if (ignoreNameSpace && qname.equals(ename.substring(ename.indexOf(':') + 1))) {
						temp.add(temp2);
					}
				}
			}
		}
		return (Element[]) temp.toArray(new Element[temp.size()]);
	}
	
	/**
	 * find child element
	 * 
	 * @param parent 부모 요소
	 * @param qname element name
	 * @param ignoreNamespace namespace 무시 여부
	 * @return first element or null
	 */
	public final static Element getChildElement(Node parent, String qname, boolean ignoreNamespace) {
		NodeList list = parent.getChildNodes();
		if (list != null) {
			Element temp;
			Node n;
			String ename;
			for (int i = 0, len = list.getLength(); i < len; i++) {
				n = list.item(i); 
				if (n instanceof Element) {
					temp = (Element) n;
					ename = temp.getNodeName();
					if (qname.equals(ename)) {
						return temp;
					} else if (ignoreNamespace && qname.equals(ename.substring(ename.indexOf(':') + 1))) {
						return temp;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 지정된 XML 연동방식(attribute, element, cdata)에 따라 노드에 값을 저장한다.
	 * 
	 * @param output 출력하기 위한 XML 노드
	 * @param type 출력 유형. 1-attribute, 3-cdata, 그 외-element
	 * @param name 출력할 element나 attribute 이름
	 * @param v 저장할 문자열
	 * @param xmlEncoding escape 여부
	 * @throws Exception 예외
	 */
	public final static void writeToElement(Node output, int type, 
			String name, String v, boolean xmlEncoding) throws Exception {
		if (name == null) {
			return;
		}
			
		if (XML_PROC_TYPE_ATTRIBUTE == type) {
			if (!(output instanceof Element)) {
				throw new Exception(Messages.getString("DateFormatElement.invalidAttrPosition", name));
			}
			// Attribute values pass through XMLUtility.toXMLStr only when xmlEncoding is set.
			// CDATA content below is never encoded.
			if (xmlEncoding) {
				v = XMLUtility.toXMLStr(v);
			}
			if (EnUtility.isBlank(name)) {
				throw new Exception(Messages.getString("DateFormatElement.attributeNameIsBlank"));
			}
			((Element) output).setAttribute(name, v);
		} else if (XML_PROC_TYPE_CDATA == type) {
			// A Document has no owner document, so it is used directly when it is the output.
			Document doc = (output instanceof Document) ? (Document) output : output.getOwnerDocument();
			Node n = null;
			if (!EnUtility.isBlank(name)) {
				n = doc.createElement(name);
				n.appendChild(doc.createCDATASection(v));
			} else {
				n = doc.createCDATASection(v);
			}
			output.appendChild(n);
		} else {
			Document doc = (output instanceof Document) ? (Document) output : output.getOwnerDocument();
			Node n = null;
			if (!EnUtility.isBlank(name)) {
				n = doc.createElement(name);
				n.appendChild(doc.createTextNode(xmlEncoding ? XMLUtility.toXMLStr(v) : v));
			} else {
				n = doc.createTextNode(xmlEncoding ? XMLUtility.toXMLStr(v) : v);
			}
			if (n != null) {
				output.appendChild(n);
			}
		}
	}
	
	/**
	 * 주어진 문자열에 대하여 masking 처리를 한다.
	 * 
	 * @param s 대상 문자열
	 * @param maskingType 마스킹 유형. N(none), A(all), F(front), R(rear), +(+number), -(-number)
	 * @param maskingChar 마스킹 문자
	 * @return 마스킹된 문자열. maskingType이 null인 경우 입력된 문자열로 반환한다.
	 */
	public static String masking(String s, String maskingType, char maskingChar) {
		// Examples for "12345" (len 5, half 2): R keeps the first half and masks the rest
		// ("12***"), F masks the front and keeps the last half ("***45"). With odd lengths the
		// masked part gets the extra character. "+2" gives "**345", "-2" gives "123**", and a bare
		// "3" is treated as "+3" ("***45"). A first character that is not a sign or digit makes
		// parseInt throw NumberFormatException.
		if (s == null || EnUtility.isBlank(maskingType) || MASKING_TYPE_NONE.equals(maskingType)) {
			return s;
		}
		int len = s.length();
		StringBuffer buf = new StringBuffer(len);
		if (MASKING_TYPE_ALL.equals(maskingType)) {
			for (int i = 0; i < len; i++) {
				buf.append(maskingChar);
			}
		} else {
			int half = len / 2;
			if (MASKING_TYPE_REAR.equals(maskingType)) {
				buf.append(s.substring(0, half));
				for (int i = 0; i < len - half; i++) {
					buf.append(maskingChar);
				}
			} else if (MASKING_TYPE_FRONT.equals(maskingType)) {
				for (int i = 0; i < len - half; i++) {
					buf.append(maskingChar);
				}
				buf.append(s.substring(len - half));
			} else {
				char c = maskingType.charAt(0);
				int num = 0;
				if (c == '+' || c == '-') {
					String temp = maskingType.substring(1);
					if (!EnUtility.isBlank(temp)) {
						num = Integer.parseInt(temp);
					} else {
						num = 0;
					}
				} else {
					num = Integer.parseInt(maskingType);
					c = '+';
				}

				// The count is capped at the string length, so "+9" on "123" gives "***" and the
				// substring calls stay in range.
				num = Math.min(num, len);
				if (c == '+') {
					for (int i = 0; i < num; i++) {
						buf.append(maskingChar);
					}
					buf.append(s.substring(num));
				} else if (c == '-') {
					buf.append(s.substring(0, len - num));
					for (int i = 0; i < num; i++) {
						buf.append(maskingChar);
					}
				} else {
					return s;
				}
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * 주어진 데이터 형이 마스킹 대상인지 검사한다<br />
	 * 
	 * @return 마스킹 대상인 경우 true
	 */
	public boolean isMaskingTarget() {
		// Any value other than null or N counts, including values that masking() cannot parse.
		if (maskingType != null && !DataFormatElement.MASKING_TYPE_NONE.equals(maskingType)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 파라미터로 넘어온 length 만큼 파라미터로 넘어온 값으로 채워져 있는 byte Type 배열을 반환.
	 * 
	 * @param length 배열 사이즈
	 * @param fillWith 채워지는 char
	 * @return byte changed 
	 */
	public static byte[] makeBinary(int length, char fillWith) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			// The cast keeps only the low 8 bits of the char, so a space becomes 0x20.
			b[i] = (byte) fillWith; 
		}
		return b;
	}
	
	/**
	 * 설정된 설정을 기반으로 타입 데이터를 반환한다.
	 * 
	 * @param value 문자열
	 * @return 형식화된 값
	 * @throws Exception
	 */
	public Object getTypedData(Object value) throws Exception {
		if (value == null) {
			return null;
		}
		return value;
	}
}
