package kr.obnetec.net;

/**
 * Thrown for a content type that cannot be parsed or formatted. The message is the content type.
 */
public class InvalidContentTypeException extends Exception {
	public InvalidContentTypeException(String contentType) {
		super(contentType);
	}
}
