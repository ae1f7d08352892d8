/*
 * Bundles an InputStream with a length and a blob flag that can be changed after construction. The
 * two-argument constructor leaves the flag false.
 */
package kr.obnetec.sql;

import java.io.InputStream;

public class BinaryStreamParameter {
	private InputStream inputStream;
	private int length;
	private boolean blob;
	
	public BinaryStreamParameter(InputStream is, int length) {
		this(is, length, false);
	}
	
	public BinaryStreamParameter(InputStream is, int length, boolean blob) {
		this.inputStream = is;
		this.length = length;
		this.blob = blob;
	}
	
	public InputStream getInputStream() {
		return inputStream;
	}
	
	public int getLength() {
		return length;
	}

	public boolean isBlob() {
		return blob;
	}

	public void setBlob(boolean blob) {
		this.blob = blob;
	}
}
