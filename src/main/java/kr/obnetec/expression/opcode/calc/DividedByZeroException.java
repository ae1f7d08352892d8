/*
 * Unchecked ArithmeticException that DivideOPCode throws for a zero divisor.
 */
package kr.obnetec.expression.opcode.calc;

public class DividedByZeroException extends ArithmeticException {
	public DividedByZeroException() {
		super();
	}

	public DividedByZeroException(String s) {
		super(s);
	}
}
