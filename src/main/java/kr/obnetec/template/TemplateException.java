/*
 * Template failure that can carry the tag where it happened, appending that tag's text to the
 * message whenever one is attached.
 */
package kr.obnetec.template;

import kr.obnetec.template.tag.AbstractTag;

/**
 * Template exception.
 *
 */
public class TemplateException extends Exception {


	private static final long serialVersionUID = 6836737116473701862L;

	/**
	 * Tag.
	 */
	private AbstractTag tag;

	public TemplateException(String msg) {
		super(msg);
	}

	public TemplateException(String msg, AbstractTag t) {
		super(msg);
		tag = t;
	}

	public TemplateException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public TemplateException(String msg, Throwable cause, AbstractTag t) {
		super(msg, cause);
		tag = t;
	}

	/**
	 * Copies e's message and cause, not e itself, so e's own stack trace is dropped; if e had a
	 * tag, its text is already in the message, and B's is appended after it.
	 */
	public TemplateException(TemplateException e, AbstractTag t) {
		super(e.getMessage(), e.getCause());
		tag = t;
	}

	/**
	 * The tag text is appended on each call, not stored, so a tag's current toString is shown.
	 */
	public String getMessage() {
		StringBuffer buffer = new StringBuffer(super.getMessage());
		if (tag != null) {
			buffer.append(Messages.getString("TemplateException.tag") + tag);
		}
		return buffer.toString();
	}
}
