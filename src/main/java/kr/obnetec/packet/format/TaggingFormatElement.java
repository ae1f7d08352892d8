/*
 * Adds the xmlTag attribute to format elements that produce tags. The attribute is stored as one
 * of four option constants and read through getXmlTagOption, which treats an unset option on a
 * top-level tag element as mandatory.
 */
package kr.obnetec.packet.format;

import kr.obnetec.packet.PacketHandler;
import kr.obnetec.packet.Position;

import org.xml.sax.Attributes;

public abstract class TaggingFormatElement extends FormatElement {

	private static final long serialVersionUID = -1293717322482621651L;
	public static final int XML_TAG_NONE = 0;
	public static final int XML_TAG_OPTIONAL = 1;
	public static final int XML_TAG_MANDATORY = 2;
	public static final int XML_TAG_IGNORE = 3;

	private int xmlTagOption = XML_TAG_NONE;

	@Override
	public void parse(Attributes attrs, Position pos, PacketHandler handler) {
		super.parse(attrs, pos, handler);
		String xmlTag = attrs.getValue("xmlTag");
		if (xmlTag != null) {
			// Interning lets the identity comparisons below match the string literals; any other
			// value keeps the current option.
			xmlTag = xmlTag.intern();
			if (xmlTag == "optional")
				xmlTagOption = XML_TAG_OPTIONAL;
			else if (xmlTag == "mandatory")
				xmlTagOption = XML_TAG_MANDATORY;
			else if (xmlTag == "ignore")
				xmlTagOption = XML_TAG_IGNORE;
		}
	}

	/**
	 * xml tag option을 리턴한다. 설정값이 0이고 부모가 없거나 루트인 <tag> element인 경우에는 2를 리턴한다.
	 * 
	 */
	public int getXmlTagOption() {
		if (xmlTagOption == XML_TAG_NONE && this instanceof TagFormatElement) {
			if (parent == null || parent instanceof RootFormatElement) {
				return XML_TAG_MANDATORY;
			}
		}
		return xmlTagOption;
	}

	public void setXmlTagOption(int xmlTagOption) {
		this.xmlTagOption = xmlTagOption;
	}
}
