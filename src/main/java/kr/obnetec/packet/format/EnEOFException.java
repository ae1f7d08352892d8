/*
 * End-of-stream exception that can carry leftover data as a string; getRestData returns it, or
 * null when built without arguments.
 */
package kr.obnetec.packet.format;

import java.io.EOFException;

public class EnEOFException extends EOFException {
	private static final long serialVersionUID = 1L;
	private String restData;

	public EnEOFException() {
		this.restData = null;
	}
	
	public EnEOFException(String restData) {
		this.restData = restData;
	}

	public String getRestData() {
		return restData;
	}
}
