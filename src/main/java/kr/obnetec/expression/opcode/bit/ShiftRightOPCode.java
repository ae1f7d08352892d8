/*
 * Arithmetic right shift on byte operands that keeps the sign, so -8 >> 1 gives -4.
 */
package kr.obnetec.expression.opcode.bit;

public class ShiftRightOPCode extends BitOPCode {
	public ShiftRightOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	protected byte proc(byte lnum, byte rnum) {
		return (byte)(lnum >> rnum);
	}
}
