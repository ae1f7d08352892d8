/*
 * Bitwise AND for the bit operator family, applied to the byte operands that BitOPCode prepares.
 */
package kr.obnetec.expression.opcode.bit;

public class BitAndOPCode extends BitOPCode {
	public BitAndOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	protected byte proc(byte lnum, byte rnum) {
		return (byte)(lnum & rnum);
	}
}
