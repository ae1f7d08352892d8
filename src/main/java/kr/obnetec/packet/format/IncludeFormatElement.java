package kr.obnetec.packet.format;

import kr.obnetec.packet.PacketHandler;
import kr.obnetec.packet.Position;
import kr.obnetec.util.EnUtility;

import org.xml.sax.Attributes;

/**
 * INCLUDE 정보를 담는다.
 *
 */
public class IncludeFormatElement extends FormatElement {

	/**
	 * Changing this value makes stored serialized includes unreadable.
	 */
	static final long serialVersionUID = 2366189304967747412L;
	
	/** 패킷 경로. */
	public String path;
	
	/**
	 * 현재 태그에 대한 XML 태크명을 반환한다.
	 * 
	 * @return 현재 태그에 대한 XML 태크명
	 */
	@Override
	public String getTagName() {
		return TYPE_NAME_INCLUDE;
	}

	/**
	 * 현재 태그에 대한 TYPE_XXX을 리턴한다.
	 * 
	 * @return 현재 태그에 대한 TYPE_XXX
	 */
	@Override
	public int getTagType() {
		return TYPE_INCLUDE;
	}
	
	/**
	 * 새 객체를 만들어낸다.
	 * 
	 * @return 새 객체
	 */
	@Override
	public FormatElement newInstance() {
		return new IncludeFormatElement();
	}
	
	/**
	 * XML에서 자신을 읽어낸다.
	 * 
	 * @param attributes Attributes
	 * @param position position
	 * @param handler PacketHandler
	 */
	@Override
	public void parse(Attributes attributes, Position position, PacketHandler handler) {
		// The base parse does not touch path, so the order of these two calls does not matter.
		this.path = attributes.getValue("path");
		super.parse(attributes, position, handler);
	}
	
	@Override
	public void init(Position position, PacketHandler handler) {
		// The base init runs first because it clears markers. Path markers added before it would
		// be lost.
		super.init(position, handler);
		
		// path 체크
		if (EnUtility.isBlank(this.path)) {
			// These are warnings only. Without a handler, only blankness is checked.
			this.markerList.add(new Marker(Marker.SEVERITY_WORN, Messages.getString("IncludeFormatElement.pathIsNull"), position, "path"));
		} else if (handler != null && handler.existPacket(this.path) == false) {
			this.markerList.add(new Marker(Marker.SEVERITY_WORN, Messages.getString("IncludeFormatElement.packetIsNotExist", this.path), position, "path"));
		}
	}
	
}
