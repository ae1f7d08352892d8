/*
 * Lets I/O code report byte counts and its last error, as Throwable or text.
 */
package kr.obnetec.net;

public interface IOThread {
	void incReadLength(int len);
	void incWriteLength(int len);
	void setIOLastError(Throwable ex);
	void setIOLastError(String ex);
}
