/*
 * Left shift on byte operands, cast back to byte, so 64 << 1 wraps to -128.
 */
package kr.obnetec.expression.opcode.bit;

public class ShiftLeftOPCode extends BitOPCode {
	public ShiftLeftOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	protected byte proc(byte lnum, byte rnum) {
		return (byte)(lnum << rnum);
	}
}
