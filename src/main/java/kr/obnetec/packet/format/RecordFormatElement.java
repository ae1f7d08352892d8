/*
 * Describes a record group in the packet format, with tag name "record" and tag type 12;
 * everything else comes from GroupFormatElement.
 */
package kr.obnetec.packet.format;

/**
 * 고정행(Record) 그룹을 파싱/포맷팅하기 위한 포맷 객체
 */
public class RecordFormatElement extends GroupFormatElement {
	/** VERSION */
	static final long serialVersionUID = 7840763056814581241L;

	@Override
	public String getTagName() {
		return "record";
	}
	
	@Override
	public int getTagType() {
		return 12;
	}
	
	@Override
	public FormatElement newInstance() {
		return new RecordFormatElement();
	}

}
