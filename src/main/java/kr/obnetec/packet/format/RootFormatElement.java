package kr.obnetec.packet.format;

import java.util.HashMap;
import java.util.Map;

import kr.obnetec.packet.PacketHandler;
import kr.obnetec.packet.Position;
import kr.obnetec.util.EnUtility;

import org.xml.sax.Attributes;

/**
 * 전문 포맷 정보의 가장 기본이되는 객체. 전문 포맷 XML의 packet 태그와 매핑
 */
public class RootFormatElement extends TagFormatElement {
	/** VERSION */
	static final long serialVersionUID = -6577677805020865623L;
	
	/** 0값을 공백으로 처리 여부 */
	public boolean zeroIsSpace;
	
	/** 태그 출력시 숫자를 길이만큼 패딩할지 여부 */
	public boolean tagNumberPadding;
	
	/** Array 타입 제목 지원 여부 */
	public boolean arrayTitleSupport;
	
	/** 첫번째 요소가 필수인지 여부 */
	public boolean firstElementRequired;
	
	/** 고정행(Record)을 포함하여 첫번째 요소가 필수인지 여부 */
	public boolean firstElementRequiredIncludeRecord;
	
	/** 그룹을 무조건 리스트로 처리할지 여부 */
	public boolean unconditionalGroupToList;
	
	/** 마스킹 플래그 캐릭터 */
	public char maskingChar = '*';
	
	/** javaPackage 속성 */
	public String javaPackage;
	
	/** xml version */
	public String xmlVersion = "1.0";
	
	/** xml standalone */
	public boolean xmlStandalone;
	
	/** self-closing 사용 여부 */
	public boolean selfClosing;

	/** Mapping을 정의한 테이블 */
	public Map<String, String> mappingTable;
	
	/** default 값을 정의한 map */
	public Map<String, String> defaults;

	@Override
	public FormatElement newInstance() {
		return new RootFormatElement();
	}

	@Override
	public void parse(Attributes attributes, Position position, PacketHandler handler) {
		// Boolean attributes are true only for exactly "true". Any other non-blank value sets
		// false, and a missing attribute keeps the current value.
		String text = attributes.getValue("tagNumberPadding");
		
		if(!EnUtility.isBlank(text)) {
			tagNumberPadding = "true".equals(text);
		}

		text = attributes.getValue("zeroIsSpace");
		
		if(!EnUtility.isBlank(text)) {
			zeroIsSpace = "true".equals(text);
		}

		text = attributes.getValue("arrayTitleSupport");
		
		if(!EnUtility.isBlank(text)) {
			arrayTitleSupport = "true".equals(text);
		}

		// This must follow arrayTitleSupport, because when the attribute is absent
		// firstElementRequired copies that value.
		text = attributes.getValue("firstElementRequired");
		
		if(!EnUtility.isBlank(text)) {
			firstElementRequired = "true".equals(text);
		} else {
			firstElementRequired = arrayTitleSupport;
		}
		
		text = attributes.getValue("firstElementRequiredIncludeRecord");
		
		if(!EnUtility.isBlank(text)) {
			firstElementRequiredIncludeRecord = "true".equals(text);
		}
		
		text = attributes.getValue("unconditionalGroupToList");
		
		if(!EnUtility.isBlank(text)) {
			unconditionalGroupToList = "true".equals(text);
		}
		
		text = attributes.getValue("maskingChar");
		
		if(!EnUtility.isBlank(text)) {
			// Only the first character is used.
			maskingChar = text.charAt(0);
		}
		
		// Assigned directly, so a missing attribute resets javaPackage to null.
		javaPackage = attributes.getValue("javaPackage");
		
		text = attributes.getValue("xmlVersion");
		if(!EnUtility.isBlank(text)) {
			xmlVersion = text;
		}
		
		text = attributes.getValue("xmlStandalone");
		
		if(!EnUtility.isBlank(text)) {
			xmlStandalone = "true".equals(text);
		}
		
		// The xmlSelfClosing attribute fills selfClosing, which NumberFormatElement uses to empty
		// zero values.
		text = attributes.getValue("xmlSelfClosing");
		
		if(!EnUtility.isBlank(text)) {
			selfClosing = "true".equals(text);
		}
	}

	@Override
	public String getTagName() {
		return "packet";
	}
	
	/**
	 * 기본 설정 정보를 Map으로 리턴
	 * @return config Map
	 */
	public Map<String, Object> getConfigMap() {
		Map<String, Object> configMap = new HashMap<String, Object>();
		getConfigMap(configMap);
		return configMap;
	}
	
	/**
	 * 기본 설정 정보를 Map에 입력
	 * @param configMap config Map
	 */
	public void getConfigMap(Map<String, Object> configMap) {
		// Writes into the caller's map and overwrites any existing entries with these keys.
		configMap.put("tagNumberPadding", tagNumberPadding);
		configMap.put("zeroIsSpace", zeroIsSpace);
		configMap.put("arrayTitleSupport", arrayTitleSupport);
		configMap.put("firstElementRequired", firstElementRequired);
		configMap.put("firstElementRequiredIncludeRecord", firstElementRequiredIncludeRecord);
		configMap.put("unconditionalGroupToList", unconditionalGroupToList);
		configMap.put("maskingChar", maskingChar);
		configMap.put("javaPackage", javaPackage);
		configMap.put("xml", null);
		configMap.put("xmlVersion", xmlVersion);
		configMap.put("xmlStandalone", xmlStandalone);
		// Exported under the attribute name xmlSelfClosing, not the field name.
		configMap.put("xmlSelfClosing", selfClosing);
	}
}
