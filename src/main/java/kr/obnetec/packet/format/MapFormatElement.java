package kr.obnetec.packet.format;

/**
 * Map
 *
 */
public class MapFormatElement extends GroupFormatElement {

	/**
	 * Parsing, init and the length rules are inherited unchanged. Because the type is TYPE_MAP,
	 * checks against TYPE_GROUP do not match maps, while instanceof GroupFormatElement does.
	 */
	static final long serialVersionUID = 7840763056814581242L;

	/**
	 * 현재 태그에 대한 XML 태크명을 반환한다.
	 * 
	 * @return 현재 태그에 대한 XML 태크명
	 */
	@Override
	public String getTagName() {
		return TYPE_NAME_MAP;
	}

	/**
	 * 현재 태그에 대한 TYPE_XXX을 리턴한다.
	 * 
	 * @return 현재 태그에 대한 TYPE_XXX
	 */
	@Override
	public int getTagType() {
		return TYPE_MAP;
	}
	
	/**
	 * 새 객체를 만들어낸다.
	 * 
	 * @return 새 객체
	 */
	@Override
	public FormatElement newInstance() {
		return new MapFormatElement();
	}
}
