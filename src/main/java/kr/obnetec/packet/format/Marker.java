package kr.obnetec.packet.format;

import java.io.Serializable;

import kr.obnetec.packet.Position;

/**
 * 마킹 정보.
 * 
 * 
 */
public class Marker implements Serializable {

	/**
	 * Changing this value makes stored serialized markers unreadable.
	 */
	private static final long serialVersionUID = 2630979864560562010L;
	/** severity, SEVERITY_ERROR */
	public static final int SEVERITY_ERROR = 1;
	/** severity, SEVERITY_WORN */
	public static final int SEVERITY_WORN = 2;

	/** severity, */
	public int severity;

	/** message. */
	public String message;

	/** position. */
	public Position position;

	/** field. */
	public String field;

	/**
	 * constructor.
	 * 
	 * @param severity
	 *            severity
	 * @param message
	 *            message
	 * @param position
	 *            position
	 * @param field
	 *            field
	 */
	public Marker(int severity, String message, Position position, String field) {
		// Nothing is validated here. The position may be null, as it is when the element was
		// initialized without one. The field is an attribute name such as "condition", "name",
		// "alias", "lengthField" or "path", or else "user".
		this.severity = severity;
		this.message = message;
		this.position = position;
		this.field = field;
	}

}
