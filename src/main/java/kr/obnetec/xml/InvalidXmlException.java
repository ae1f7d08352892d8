package kr.obnetec.xml;

/**
 * Thrown when an XML document is well formed but not the document expected.
 */
public class InvalidXmlException extends Exception {
	public InvalidXmlException(String message) {
		super(message);
	}
}
