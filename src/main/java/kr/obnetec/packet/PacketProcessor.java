package kr.obnetec.packet;

import java.io.IOException;

import kr.obnetec.EtcSource;

import org.xml.sax.SAXException;

public abstract class PacketProcessor extends EtcSource {
	// fields
	protected Object resourceLocator;
	/**
	 * Stays null unless one of the path-taking constructors is used.
	 */
	protected String documentPath;

	public PacketProcessor() {
	}

	public PacketProcessor(Object resourceLocator) {
		this.resourceLocator = resourceLocator;
	}

	/**
	 * Same as the two-argument form with a null locator.
	 */
	public PacketProcessor(String xmlPath) throws SAXException, IOException {
		this(null, xmlPath);
	}

	/**
	 * Only stores both values; nothing is read or parsed in this constructor.
	 */
	public PacketProcessor(Object resourceLocator, String xmlPath) throws SAXException, IOException {
		this.resourceLocator = resourceLocator;
		this.documentPath = xmlPath;
	}

	public abstract void parseFromString(String xmlContent, String docName) throws SAXException, IOException;

	/**
	 * 처리할 문서의 Path를 반환한다.
	 * @return  처리할 문서의 Path
	 */
	public String getDocumentPath() {
		return documentPath;
	}

	/**
	 * 문서의 Path를 조회하기 위한 Locator를 반환한다.
	 * @return 문서의 Path를 조회하기 위한 Locator
	 */
	public Object getResourceLocator() {
		return resourceLocator;
	}
}
