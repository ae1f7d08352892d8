/*
 * Bundles a Reader with a character length and a clob flag. The String and char[] constructors
 * wrap the text in a StringReader, take its length themselves and leave the flag false.
 */
package kr.obnetec.sql;

import java.io.Reader;
import java.io.StringReader;

public class CharacterStreamParameter {
	private Reader reader;
	private int length;
	private boolean clob;
	
	public CharacterStreamParameter(Reader reader, int length) {
		this(reader, length, false);
	}
	
	public CharacterStreamParameter(Reader reader, int length, boolean clob) {
		this.reader = reader;
		this.length = length;
		this.clob = clob;
	}
	
	/**
	 * A null str fails with NullPointerException. The length counts chars, so "abc" gives 3.
	 */
	public CharacterStreamParameter(String str) {
		this.reader = new StringReader(str);
		this.length = str.length();
		this.clob = false;
	}
	
	/**
	 * The array is copied into a String first, so later changes to chs do not reach the reader.
	 */
	public CharacterStreamParameter(char[] chs) {
		String str = new String(chs);
		this.reader = new StringReader(str);
		this.length = str.length();
		this.clob = false;
	}
	
	public int getLength() {
		return length;
	}
	
	public Reader getReader() {
		return reader;
	}

	public boolean isClob() {
		return clob;
	}

	public void setClob(boolean blob) {
		this.clob = blob;
	}
}
