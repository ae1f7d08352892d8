package kr.obnetec.xml;

import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler which keeps the path of the current element and reports elements through
 * elementStart and elementEnd. By default the path is absolute, such as "/a/b". With
 * isAbsolutePath false it has no leading separator, such as "a.b" with separator '.'.
 */
public class EnSAXParser extends DefaultHandler implements LexicalHandler {
	private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	private static final String LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";

	protected InputSource xmlSource;
	protected InputSource xsdSource;
	/**
	 * Set by the parser when parsing starts, for positions in messages.
	 */
	protected Locator locator;
	private char pathSeparator = '/';
	private final StringBuilder path = new StringBuilder();

	public EnSAXParser(InputSource xmlSource) {
		this(xmlSource, null);
	}

	/**
	 * @param xsdSource Schema to validate against, or null for no validation.
	 */
	public EnSAXParser(InputSource xmlSource, InputSource xsdSource) {
		this.xmlSource = xmlSource;
		this.xsdSource = xsdSource;
	}

	/**
	 * Namespace aware.
	 */
	public void parse() throws SAXException {
		parse(true);
	}

	/**
	 * Parse and configuration errors are thrown as SAXException. Warnings and errors abort the
	 * parse as well as fatal errors.
	 */
	public void parse(boolean namespaceAware) throws SAXException {
		path.setLength(0);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(namespaceAware);
			if (xsdSource != null)
				factory.setValidating(true);
			SAXParser parser = factory.newSAXParser();
			if (xsdSource != null) {
				parser.setProperty(JAXP_SCHEMA_LANGUAGE, XMLConstants.W3C_XML_SCHEMA_NS_URI);
				parser.setProperty(JAXP_SCHEMA_SOURCE, xsdSource);
			}
			parser.setProperty(LEXICAL_HANDLER, this);
			parser.parse(xmlSource, this);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * @return true for paths starting with the separator, false for paths without it.
	 */
	protected boolean isAbsolutePath() {
		return true;
	}

	public void setPathSeparator(char pathSeparator) {
		this.pathSeparator = pathSeparator;
	}

	/**
	 * Called at each start tag with the path including the element.
	 */
	protected void elementStart(String path, String qName, Attributes attributes) throws SAXException {
	}

	/**
	 * Called at each end tag with the path including the element.
	 */
	protected void elementEnd(String path, String qName) throws SAXException {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (isAbsolutePath() || path.length() > 0)
			path.append(pathSeparator);
		path.append(qName);
		elementStart(path.toString(), qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		elementEnd(path.toString(), qName);
		// Drops the name and the separator put before it. A relative path has none before its
		// first name.
		int length = path.length() - qName.length();
		if (isAbsolutePath() || length > 0)
			length--;
		path.setLength(length);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
	}

	/**
	 * Validation errors and warnings abort the parse, as in EnDOMParser.
	 */
	@Override
	public void error(SAXParseException e) throws SAXException {
		throw e;
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		throw e;
	}

	public void startCDATA() throws SAXException {
	}

	public void endCDATA() throws SAXException {
	}

	public void startDTD(String name, String publicId, String systemId) throws SAXException {
	}

	public void endDTD() throws SAXException {
	}

	public void startEntity(String name) throws SAXException {
	}

	public void endEntity(String name) throws SAXException {
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
	}
}
