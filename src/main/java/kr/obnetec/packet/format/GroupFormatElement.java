package kr.obnetec.packet.format;

import kr.obnetec.packet.PacketHandler;
import kr.obnetec.packet.Position;
import kr.obnetec.util.EnUtility;

import org.xml.sax.Attributes;

/**
 * Group
 * 
 * 
 */
public class GroupFormatElement extends TagFormatElement implements LengthSupport {

	/**
	 * Changing this value makes stored serialized groups unreadable.
	 */
	static final long serialVersionUID = 7840763056814581243L;

	/** 텍스트 포멧. */
	public String format;
	
	/** format 에 의해서 String값 매칭된다. */
	public transient StringFormatElement formatValueFormatElement;
	
	/**
	 * 현재 태그에 대한 XML 태크명을 반환한다.
	 * 
	 * @return 현재 태그에 대한 XML 태크명
	 */
	@Override
	public String getTagName() {
		return TYPE_NAME_GROUP;
	}

	/**
	 * 현재 태그에 대한 TYPE_XXX을 리턴한다.
	 * 
	 * @return 현재 태그에 대한 TYPE_XXX
	 */
	@Override
	public int getTagType() {
		return TYPE_GROUP;
	}
	
	/**
	 * 새 객체를 만들어낸다.
	 * 
	 * @return 새 객체
	 */
	@Override
	public FormatElement newInstance() {
		return new GroupFormatElement();
	}

	/**
	 * XML에서 자신을 읽어낸다.
	 * 
	 * @param attributes
	 *            Attributes
	 * @param position
	 *            position
	 * @param handler
	 *            PacketHandler
	 */
	@Override
	public void parse(Attributes attributes, Position position, PacketHandler handler) {
		// The common attributes are read first, and format is read from the same tag.
		super.parse(attributes, position, handler);
		this.format = attributes.getValue("format");
	}
	
	@Override
	public void init(Position position, PacketHandler handler) {
		// The base init runs first because it clears the markers and validates name and length.
		// The helper element copies length and lengthField as they are now, so later edits need
		// another init. Being transient, the helper is null after deserialization until init runs.
		super.init(position, handler);
		
		// format 에 의해서 String값을 지정한다.
		if (!EnUtility.isBlank(this.format)) {
			this.formatValueFormatElement = new StringFormatElement();
			this.formatValueFormatElement.name = this.name;
			this.formatValueFormatElement.xmlProcType = 2;
			
			this.formatValueFormatElement.length = this.length;
			this.formatValueFormatElement.lengthField = this.lengthField;
			this.formatValueFormatElement.trim = false;
			
			this.formatValueFormatElement.setXmlTagOption(this.getXmlTagOption());
			// xml 인코딩은 적용하지 않는다.
			this.formatValueFormatElement.setXmlEncoding(false);
		}
	}

	/**
	 * 문자열로 LengthText를 리턴한다. 즉, 화면에서 Length 필드 내용을 가져온다.
	 * 
	 * @return length 문자열
	 */
	@Override
	public String getLengthText() {
		// Both 0 and -1 show as empty text, and setLengthText("") then stores -1, so a length of 0
		// does not survive a round trip.
		return this.length <= 0 ? "" : new StringBuilder(String.valueOf(this.length)).toString();
	}

	/**
	 * 화면에서 입력한 문자열로부터 length 속성값을 설정한다.
	 * 
	 * @param text
	 *            length 속성값
	 */
	@Override
	public void setLengthText(String text) {
		// This follows the same rules as parseLength. "12.5" gives 12, ".5" leaves length
		// unchanged, and non-numeric text throws NumberFormatException.
		if (EnUtility.isBlank(text)) {
			this.length = -1;
		} else {
			int position = text.indexOf('.');
			if (position == -1) {
				this.length = Integer.parseInt(text);
			} else {
				String str = text.substring(0, position);
				if (!EnUtility.isBlank(str)) {
					this.length = Integer.parseInt(str);
				}
			}
		}
	}
	
	
	/**
	 * 자식이 하나뿐이고 그 이름이 빈 문자열이면 배열 구성으로 본다.
	 * @return 배열 구성인지
	 */
	public boolean isArray() {
		// Only an empty-string name counts. A null name, or a children array that is not built
		// yet, gives false.
		if ( this.children != null && this.children.length == 1 && "".equals(this.children[0].name) ) {
			return true;
		}
		return false;
	}
}
