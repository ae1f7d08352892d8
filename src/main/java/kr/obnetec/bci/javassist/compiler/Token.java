/*
 * Singly linked token record with an id and numeric and text values.
 */
package kr.obnetec.bci.javassist.compiler;

class Token {
	public Token next = null;
	public int tokenId;
	public long longValue;
	public double doubleValue;
	public String textValue;
}
