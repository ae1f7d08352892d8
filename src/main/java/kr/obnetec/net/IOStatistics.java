/*
 * Receives counts of bytes read and written, and a count tied to a Throwable.
 */
package kr.obnetec.net;

public interface IOStatistics {
	void incReadLength(int length);
	void incWriteLength(int length);
	void increaseCount(Throwable cause, long count);
}
