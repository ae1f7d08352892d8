/*
 * Wraps JAXP DOM parsing and XPath lookups around a single Document held in the document field.
 * Callers first fill that field with parse or newDocument; the XPath readers and editors then work
 * on it in place, and getXMLString serializes it. When an XSD source is given, the factory is
 * switched to W3C schema validation. Every parser diagnostic, warnings included, records its line
 * and column and then aborts the build. String fragments are parsed on their own and copied node
 * by node into the held document before being appended.
 */
package kr.obnetec.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import kr.obnetec.util.EnUtility;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class EnDOMParser {
	/**
	 * JAXP property keys that take the schema language and the schema source when validation is
	 * turned on.
	 */
	private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

	protected InputSource xmlSource;
	protected InputSource xsdSource;
	/**
	 * Line and column of the last reported parse problem; they stay 0 until a problem occurs and
	 * are not reset between parses.
	 */
	private int errorLine;
	private int errorColumn;
	protected Document document;

	/**
	 * Leaves both sources null, so only newDocument can be used until a source is supplied.
	 */
	public EnDOMParser() {
		this(null, null);
	}

	public EnDOMParser(InputSource xsdSource) {
		this(null, xsdSource);
	}

	public EnDOMParser(InputSource xmlSource, InputSource xsdSource) {
		this.xmlSource = xmlSource;
		this.xsdSource = xsdSource;
	}

	public void newDocument() throws ParserConfigurationException {
		newDocument(true);
	}

	/**
	 * Builds an empty Document with the same factory setup as parsing, including schema settings
	 * when xsdSource is present.
	 */
	public void newDocument(boolean namespaceAware)
			throws ParserConfigurationException {
		DocumentBuilderFactory documentBuilderFactory = makeDocumentBuilderFactory();
		if (documentBuilderFactory == null) {
			throw new ParserConfigurationException(Messages.getString("EnDOMParser.cannotMakeFactory"));
		}
		documentBuilderFactory.setNamespaceAware(namespaceAware);
		// Validation is switched on only together with a schema; without xsdSource the document is
		// built unvalidated.
		if (xsdSource != null) {
			documentBuilderFactory.setValidating(true);
			documentBuilderFactory.setAttribute(JAXP_SCHEMA_LANGUAGE,
					XMLConstants.W3C_XML_SCHEMA_NS_URI);
			documentBuilderFactory.setAttribute(JAXP_SCHEMA_SOURCE, xsdSource);
		}
		DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
		builder.setErrorHandler(new ParseErrorHandler());
		document = builder.newDocument();

	}

	/**
	 * Namespace-aware parse that also strips whitespace-only text nodes.
	 */
	public void parse() throws SAXException, IOException,
			ParserConfigurationException {
		parse(true);
	}

	/**
	 * Namespace awareness is fixed to true here; only the text stripping is left to the caller.
	 */
	public void parse(boolean removeText) throws SAXException, IOException,
			ParserConfigurationException {
		parse(true, removeText);
	}

	/**
	 * Parses xmlSource into the document field, replacing any earlier document; failures reach the
	 * caller through ParseErrorHandler.
	 */
	public void parse(boolean namespaceAware, boolean removeText)
			throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory documentBuilderFactory = makeDocumentBuilderFactory();
		if (documentBuilderFactory == null) {
			throw new ParserConfigurationException(Messages.getString("EnDOMParser.cannotMakeFactory"));
		}
		documentBuilderFactory.setNamespaceAware(namespaceAware);
		// Applied before the builder is created so that the builder picks up the entity settings.
		disableExternalEntities(documentBuilderFactory);
		if (xsdSource != null) {
			documentBuilderFactory.setValidating(true);
			documentBuilderFactory.setAttribute(JAXP_SCHEMA_LANGUAGE,
					XMLConstants.W3C_XML_SCHEMA_NS_URI);
			documentBuilderFactory.setAttribute(JAXP_SCHEMA_SOURCE, xsdSource);
		}
		DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
		builder.setErrorHandler(new ParseErrorHandler());
		document = builder.parse(xmlSource);
		// Example: with removeText, the input <a> <b/> </a> keeps only element b under a, because
		// both space-only text nodes are blank.
		if( removeText && (document != null)){
			this.removeTextChildNode(document);
		}
	}

	// Keeps the parser from resolving external entities; factories without support are left as they are
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (ParserConfigurationException | AbstractMethodError e) {
		}
		try {
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException | AbstractMethodError e) {
		}
	}

	/**
	 * Picks the factory in three steps: a class named by a system property, then the JAXP default
	 * lookup, then two fixed implementation class names.
	 */
	private DocumentBuilderFactory makeDocumentBuilderFactory() {
		try {
			String defName = System
					.getProperty("_nsf_DefaultDocumentBuilderFactory");
			// Any failure to load or instantiate the named class is swallowed, and the default
			// lookup is used instead.
			if (!EnUtility.isBlank(defName) ) {
				ClassLoader loader = this.getClass().getClassLoader();
				// Falls back to the system loader when this class reports a null loader.
				loader = (loader == null) ? ClassLoader.getSystemClassLoader()
						: loader;
				Class clazz = loader.loadClass(defName);
				return (DocumentBuilderFactory) clazz.newInstance();
			}
		} catch (Exception e) {

		}
		DocumentBuilderFactory factory = null;
		try {			
			// DocumentBuilderFactory.newInstance reports a failed lookup as an Error, not an
			// Exception, which is why the catch below is on Error.
			factory = DocumentBuilderFactory.newInstance();
			return factory;
		} catch (Error e) {

			Class c = null;
			try {
				c = Class.forName("org.apache.crimson.jaxp.DocumentBuilderFactoryImpl");
			} catch (Throwable t) {
			}
			if (c == null) {
				try {
					c = Class.forName("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
				} catch (Throwable t) {
				}				
			}
			if (c != null) {
				try {
					return (DocumentBuilderFactory) c.newInstance();
				} catch (Throwable t) {

				}
			}
			// Rethrows the original lookup Error only when neither fallback class could be loaded
			// and instantiated.
			throw e;

		}
		
	}
	/**
	 * Recursively deletes text nodes whose value is blank; all other node types are walked into.
	 */
	private void removeTextChildNode( Node node){
		NodeList list = node.getChildNodes();
		// getChildNodes is live, so removing a child shifts later children down by one index.
		for( int i = 0; i < list.getLength(); i++){
			Node child = list.item(i);
			String value = child.getNodeValue();
			if( ( child.getNodeType() == Node.TEXT_NODE) && EnUtility.isBlank(value)){
				node.removeChild(child);
				// Steps back so the child that moved into slot i is not skipped.
				i--;
			} else{
				this.removeTextChildNode(child);
			}
		}
	}

	/**
	 * Stores the position and rethrows for every severity, so even a warning stops the parse.
	 */
	private class ParseErrorHandler implements ErrorHandler {
		public void error(SAXParseException ex) throws SAXException {
			errorColumn = ex.getColumnNumber();
			errorLine = ex.getLineNumber();
			throw ex;
		}

		public void fatalError(SAXParseException ex) throws SAXException {
			errorColumn = ex.getColumnNumber();
			errorLine = ex.getLineNumber();
			throw ex;
		}

		public void warning(SAXParseException ex) throws SAXException {
			errorColumn = ex.getColumnNumber();
			errorLine = ex.getLineNumber();
			throw ex;
		}

	}

	public int getErrorLine() {
		return errorLine;
	}

	public int getErrorColumn() {
		return errorColumn;
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * Returns null when nothing matches, but throws when the match is not an element; DOM
	 * getAttribute gives an empty string for a missing attribute.
	 */
	public String getAttributeValue(String xPath, String name)
			throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node node = (Node) xpath.evaluate(xPath, document, XPathConstants.NODE);
		if (node == null) {
			return null;
		}
		if (!(node instanceof Element)) {
			throw new XPathExpressionException(Messages.getString("EnDOMParser.invalidResultType"));
		}
		return ((Element) node).getAttribute(name);
	}

	/**
	 * Unlike getAttributeValue, a missing match is an error here, because there is nothing to
	 * write to.
	 */
	public void setAttributeValue(String xPath, String name, String value)
			throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node node = (Node) xpath.evaluate(xPath, document, XPathConstants.NODE);
		if (node == null) {
			throw new XPathExpressionException(Messages.getString("EnDOMParser.noResult"));
		}
		if (!(node instanceof Element)) {
			throw new XPathExpressionException(Messages.getString("EnDOMParser.invalidResultType"));
		}
		Element element = (Element) node;
		element.setAttribute(name, value);
	}

	public boolean existElement(String xPath) throws XPathExpressionException {
		if (getElement(xPath) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Silent variant: it returns null both for no match and for a non-element match, and evaluates
	 * relative to the given node.
	 */
	public Element getElementNoError(String xPath, Node element) throws XPathExpressionException{
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node node = (Node) xpath.evaluate(xPath, element, XPathConstants.NODE);
		if (node != null && node instanceof Element) {
			return (Element) node;
		}
		return null;
	}

	public Element getElementNoError(String xPath) throws XPathExpressionException{
		return this.getElementNoError(xPath, this.document);
	}

	
	/**
	 * Strict lookup: it throws for no match or a non-element match, so a non-null return is always
	 * an Element.
	 */
	public Element getElement(String xPath) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node node = (Node) xpath.evaluate(xPath, document, XPathConstants.NODE);
		if (node == null) {
			throw new XPathExpressionException(Messages.getString("EnDOMParser.noResult"));
		}
		if (!(node instanceof Element)) {
			throw new XPathExpressionException(Messages.getString("EnDOMParser.invalidResultType"));
		}
		return (Element) node;
	}

	/**
	 * Only the first node matched by the XPath is removed.
	 */
	public void removeElement(String xPath) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node node = (Node) xpath.evaluate(xPath, document, XPathConstants.NODE);
		if (node == null) {
			throw new XPathExpressionException(Messages.getString("EnDOMParser.noResult"));
		}
		if (!(node instanceof Element)) {
			throw new XPathExpressionException(Messages.getString("EnDOMParser.invalidResultType"));
		}
		Element element = (Element) node;
		Node parent = element.getParentNode();
		// A parent that is the Document means the match is the root element, which this method
		// refuses to remove.
		if (parent == null || parent instanceof Document) {
			throw new XPathExpressionException(Messages.getString("EnDOMParser.rootElement"));
		}
		parent.removeChild(element);
		// Strips the whole document again, which drops the blank text nodes left beside the
		// removed element.
		this.removeTextChildNode(this.document);
	}

	public void addElement(String xPath, Element element) 
			throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node  node = (Node) xpath.evaluate(xPath, document, XPathConstants.NODE);
		if (node == null) {
			throw new XPathExpressionException(Messages.getString("EnDOMParser.noResult"));
		}
		if (!(node instanceof Element)) {
			throw new XPathExpressionException(Messages.getString("EnDOMParser.invalidResultType"));
		}
		Element parent = (Element) node;
		// appendChild adds the element as the last child of the first match.
		parent.appendChild(element);
		this.removeTextChildNode(this.document);
	}

	/**
	 * The fragment must be a well-formed document with a single root element; that root becomes
	 * the new child.
	 */
	public void addElement(String xPath, String xml)
			throws XPathExpressionException, ParserConfigurationException,
			SAXException, IOException {

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		disableExternalEntities(documentBuilderFactory);
		DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();

		// A separate builder is used, so this parse does not apply the held schema or
		// ParseErrorHandler.
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		Node child = doc.getDocumentElement();
		if( child == null){
			throw new RuntimeException(Messages.getString("EnDOMParser.cannotMakeChild"));
		}
		// DOM nodes belong to the document that created them, so the fragment's root is rebuilt
		// through the held document before it is appended.
		Element target = document.createElement(child.getNodeName());
		copyElement( target, (Element)child);
		this.addElement(xPath, target);
				
		
	}
	/**
	 * Deep-copies attributes and element, text, comment and CDATA children; any other node type is
	 * skipped.
	 */
	private void copyElement( Element target, Element source){
		
		NamedNodeMap attrList = source.getAttributes();
		for( int i = 0; i < attrList.getLength(); i++){
			// Attributes are copied by name and value only, so any namespace information on them
			// is not carried over.
			Attr attr = (Attr)attrList.item(i);
			target.setAttribute(attr.getName(),attr.getValue());
		}
		Node targetChild;
		Node child;
		NodeList childList = source.getChildNodes();
		for( int i = 0; i < childList.getLength(); i++){
			targetChild = null;
			child = childList.item(i);
			switch( child.getNodeType()){
			case Node.ELEMENT_NODE:
				targetChild = document.createElement(child.getNodeName());
				targetChild.setNodeValue(child.getNodeValue());
				target.appendChild(targetChild);
				copyElement(( Element)targetChild, (Element )child);
				break;
			// Text nodes are copied as they are, including blank ones; addElement removes blank
			// ones afterwards.
			case Node.TEXT_NODE:
				targetChild = document.createTextNode(child.getNodeValue());
				target.appendChild(targetChild);
				break;
			case Node.COMMENT_NODE:
				targetChild = document.createComment(child.getNodeValue());
				target.appendChild(targetChild);
				break;
			case Node.CDATA_SECTION_NODE:
				targetChild = document.createCDATASection(child.getNodeValue());
				target.appendChild(targetChild);
				break;
				
			}
			
		}
		
	}
	/**
	 * Serializes the held document starting at indent level 0.
	 */
	public String getXMLString(){
		return XMLUtility.toStringElement(0, document);
	}

	public InputSource getXmlSource() {
		return xmlSource;
	}

	public InputSource getXsdSource() {
		return xsdSource;
	}
}
