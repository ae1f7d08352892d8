/*
 * Unchecked exception with no message, so it can propagate without a throws clause.
 */
package kr.obnetec.packet;

public class TransformationCancelException extends RuntimeException {
	private static final long serialVersionUID = -6504652139735625483L;

	public TransformationCancelException() {
	}
}
