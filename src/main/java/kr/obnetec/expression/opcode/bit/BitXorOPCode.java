/*
 * Bitwise exclusive OR on the byte operands BitOPCode prepares, e.g. 6 ^ 3 gives 5.
 */
package kr.obnetec.expression.opcode.bit;

public class BitXorOPCode extends BitOPCode {
	public BitXorOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	protected byte proc(byte lnum, byte rnum) {
		return (byte)(lnum ^ rnum);
	}
}
