/*
 * Checked exception for packet format failures that keeps the format element involved and, when an
 * element is given, appends a position suffix to the message.
 */
package kr.obnetec.packet;

import kr.obnetec.packet.format.FormatElement;

import org.xml.sax.Locator;

public class PacketException extends Exception {
	private static final long serialVersionUID = 2630979864560562018L;

	private FormatElement source;

	PacketException(String msg, String linkedDocument, FormatElement source, Throwable cause) {
		super(makeMessage(msg, linkedDocument, source), cause);
		this.source = source;
	}

	PacketException(String msg, String linkedDocument, FormatElement source) {
		this(msg, linkedDocument, source, null);
	}

	private static String makeMessage(String msg, String linkedDocument, FormatElement source) {
		StringBuffer	sb = new StringBuffer(msg);
		if (source != null) {
			sb.append(" - ").append(Messages.getString("PacketException.layoutPosition"));
			// getPosition gets a null locator here, so the Position holds only the document name
			// with line and column 0, and its text is just that name, or empty if the name is
			// blank.
			sb.append(getPosition(linkedDocument, source, null));
		}
		return sb.toString();
	}

	static Position getPosition(String linkedDocument, FormatElement source, Locator locator) {
		if (locator != null)
			return new Position(linkedDocument, locator.getLineNumber(), locator.getColumnNumber());
		else
			return new Position(linkedDocument);
	}

	public FormatElement getSource() {
		return source;
	}
}
