/*
 * Checks that ExpressionResolver's syntax errors reach the caller as ExpressionException, carrying
 * the bundle's filled-in text and a zero-based position.
 */
package kr.obnetec.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * A syntax error reaches the caller as the bundle's text with its arguments filled in.
 */
class ExpressionErrorMessageTest {

	@Test
	void misplacedOperatorReportsTheOperandAndPosition() {
		ExpressionException e = assertThrows(ExpressionException.class,
				() -> new ExpressionResolver("1 + * 2").evaluate(new HashMap<String, Object>()));

		assertEquals("Syntax error: + is not a valid left operand.", e.getMessage());
		// 4 is the zero-based index of '*' in "1 + * 2".
		assertEquals(4, e.getPosition());
	}

	@Test
	void unclosedStringNamesTheColumnInTheMessage() {
		ExpressionException e = assertThrows(ExpressionException.class,
				() -> new ExpressionResolver("1 + 'abc").evaluate(new HashMap<String, Object>()));

		assertEquals("A string is not closed. - [1 + 'abc] column 4", e.getMessage());
		// 4 is the index of the opening quote, and the message shows the same number as its
		// column.
		assertEquals(4, e.getPosition());
	}
}
