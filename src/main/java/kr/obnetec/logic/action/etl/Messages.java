package kr.obnetec.logic.action.etl;

import kr.obnetec.i18n.EnResourceBundle;

/**
 * The texts of this package, read from messages.properties beside this class.
 */
public class Messages {
	private static final String BUNDLE_NAME = "kr.obnetec.logic.action.etl.messages";

	private Messages() {
	}

	/**
	 * The text of key, formatted with args. Never throws: a key without text comes back as the key.
	 */
	public static String getString(String key, Object... args) {
		try {
			return EnResourceBundle.getEnBundle(BUNDLE_NAME, Messages.class.getClassLoader()).formatString(key, args);
		} catch (RuntimeException e) {
			return key;
		}
	}
}
