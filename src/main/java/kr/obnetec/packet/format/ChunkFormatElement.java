/*
 * String element variant with tag type 15 and xmlProcType 0, whose getTaggName returns an empty
 * string instead of a tag name.
 */
package kr.obnetec.packet.format;

public class ChunkFormatElement extends StringFormatElement {
	public ChunkFormatElement() {
		xmlProcType = 0;
	}

	public String getTagName() {
		return "chunk";
	}

	public int getTagType() {
		return 15;
	}

	public FormatElement newInstance() {
		return new ChunkFormatElement();
	}

	@Override
	protected String getTaggName() {
		return "";
	}
}
