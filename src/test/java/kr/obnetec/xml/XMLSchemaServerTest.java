/*
 * Checks XMLSchemaServer, which reads an XSD and reports which child elements a DOM node may have,
 * and EnDOMParser's removeElement by XPath. The schema declares order and note as global elements,
 * with item repeatable inside order.
 */
package kr.obnetec.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class XMLSchemaServerTest {

	private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
			+ "<xs:element name='order'><xs:complexType><xs:sequence>"
			+ "<xs:element name='code' type='xs:string'/>"
			+ "<xs:element name='item' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
			+ "<xs:element name='sku' type='xs:string'/><xs:element name='qty' type='xs:int'/>"
			+ "</xs:sequence></xs:complexType></xs:element>"
			+ "</xs:sequence></xs:complexType></xs:element>"
			+ "<xs:element name='note' type='xs:string'/>"
			+ "</xs:schema>";

	@Test
	void listsAllowedChildElements() throws Exception {
		XMLSchemaServer server = new XMLSchemaServer(new StringReader(XSD));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element order = (Element) doc.appendChild(doc.createElement("order"));
		Element item = (Element) order.appendChild(doc.createElement("item"));

		// Names come in schema sequence order; item is still listed beside the existing one, since
		// maxOccurs is unbounded.
		assertEquals("[code, item]", Arrays.toString(server.getAllowedChildElementNames(order)));
		assertEquals("[sku, qty]", Arrays.toString(server.getAllowedChildElementNames(item)));
		// The document node gets [note] here, while order, also global, is not listed.
		assertEquals("[note]", Arrays.toString(server.getAllowedChildElementNames(doc)));
		// A path the schema doesn't declare allows nothing.
		Element bogus = (Element) order.appendChild(doc.createElement("bogus"));
		assertEquals("[]", Arrays.toString(server.getAllowedChildElementNames(bogus)));
	}

	/** The root element can't be removed; a child can. */
	@Test
	void removeElementKeepsTheRoot() throws Exception {
		EnDOMParser parser = new EnDOMParser(new InputSource(new StringReader("<config><a/></config>")), null);
		parser.parse();

		// Removing the root through removeElement throws XPathExpressionException, and the root
		// stays.
		assertThrows(XPathExpressionException.class, () -> parser.removeElement("/config"));
		parser.removeElement("/config/a");
		assertEquals("config", parser.getDocument().getDocumentElement().getNodeName());
		// After removing a, config has no child nodes, because the source has no whitespace
		// between its tags.
		assertEquals(0, parser.getDocument().getDocumentElement().getChildNodes().getLength());
	}
}
