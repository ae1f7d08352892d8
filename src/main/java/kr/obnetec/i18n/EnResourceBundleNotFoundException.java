/*
 * Unchecked exception thrown by getEnBundle when neither the localized nor the default properties
 * resource can be found; the message is the resource name.
 */
package kr.obnetec.i18n;

public class EnResourceBundleNotFoundException extends RuntimeException {
	public EnResourceBundleNotFoundException() {
	}

	public EnResourceBundleNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public EnResourceBundleNotFoundException(String message) {
		super(message);
	}

	public EnResourceBundleNotFoundException(Throwable cause) {
		super(cause);
	}
}
