/*
 * Exercises the expression engine end to end by building resolvers from source text and evaluating
 * them against a variable map. The tests cover operators, built-in functions, member calls,
 * statement lists, loops and the positions reported for errors. The helpers keep each test to one
 * line: eval parses and evaluates in one step, vars builds the map from alternating name and value
 * arguments, and assertNumber compares numerically. An assignment writes back into the map it was
 * given, so a map shared by several evaluations carries state from one to the next.
 */
package kr.obnetec.expression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kr.obnetec.expression.opcode.calc.DividedByZeroException;

class ExpressionJobsTest {

	/**
	 * Parses the text anew on every call, so a syntax error is thrown here as an
	 * ExpressionException before any evaluation; several tests pass null for vars.
	 */
	private static Object eval(String text, Object vars) throws ExpressionException {
		return new ExpressionResolver(text).evaluate(vars);
	}

	/**
	 * Compares through BigDecimal.compareTo, so results such as 10 and 10.0 count as equal
	 * although their scales differ; going through toString lets Integer, Double or BigDecimal
	 * results be checked alike.
	 */
	private static void assertNumber(String expected, Object actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), expected + " <> " + actual);
	}

	/**
	 * Reads the arguments in pairs, so vars("x", 5) gives {x=5}; a HashMap is used because
	 * assignments store into it.
	 */
	private static Map<String, Object> vars(Object... kv) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			map.put((String) kv[i], kv[i + 1]);
		return map;
	}

	@Test
	void arithmeticAndComparison() throws Exception {
		// price * qty is 2.5 * 4 = 10, checked numerically because the result type is not fixed
		// here.
		Map<String, Object> m = vars("price", 2.5, "qty", 4, "x", 5);
		assertNumber("10", eval("price * qty", m));
		assertNumber("7", eval("1 + 2 * 3", m));
		// A chained comparison reads as a range test: with x = 5 the chain 1 < x < 10 is true,
		// while 1 < x < 4 is false.
		assertEquals(Boolean.TRUE, eval("1 < x < 10", m));
		assertEquals(Boolean.FALSE, eval("1 < x < 4", m));
		assertEquals("five", eval("x == 5 ? 'five' : 'other'", m));
		assertEquals("other", eval("x == 6 ? 'five' : 'other'", m));
		// The outer true picks the inner (false?1:2), which yields 2, so a nested conditional
		// needs no extra brackets beyond these.
		assertNumber("2", eval("true?(false?1:2):3", m));
	}

	@Test
	void doublesAddAndSubtractByTheirDecimalValue() throws Exception {
		// 0.1 + 0.2 must print exactly "0.3", which binary double arithmetic would not give, so
		// doubles are combined by their decimal value.
		Map<String, Object> m = vars("a", 0.1, "b", 0.2);
		assertEquals("0.3", eval("a + b", m).toString());
		assertEquals("-0.1", eval("a - b", m).toString());
	}

	@Test
	void orOfTwoArraysCombinesTheirElements() throws Exception {
		// | works element by element on two arrays: 1|4 = 5 and "2"|8 = 10, where the string "2"
		// is read as a number.
		Object[] or = (Object[]) eval("a | b", vars("a", new Object[] { 1, "2" }, "b", new Object[] { 4, 8 }));
		assertNumber("5", or[0]);
		assertNumber("10", or[1]);
	}

	@Test
	void variableNamesOfAnAssignment() throws Exception {
		ExpressionResolver r = new ExpressionResolver("total = price * qty");
		// Names written by the assignment are reported on the left and the names it reads on the
		// right, in the order they appear.
		assertArrayEquals(new String[] { "total" }, r.getLeftVariableNames());
		assertArrayEquals(new String[] { "price", "qty" }, r.getRightVariableNames());
	}

	@Test
	void statementsRunInOrderAndReturnTheLast() throws Exception {
		Map<String, Object> m = new HashMap<>();
		// The first statement stores i = 1 into the map and the second reads it back, so the
		// result is 2 and i stays in the map afterwards.
		assertNumber("2", new MultiExpressionResolver("i = 1; i + 1").evaluate(m));
		assertNumber("1", m.get("i"));
	}

	@Test
	void sortKeepsAStatementAfterTheAssignmentItReads() throws Exception {
		MultiExpressionResolver r = new MultiExpressionResolver("i = 1; i + 1");
		// sort runs on another thread and is aborted after 2 seconds; it must also keep the
		// assignment ahead of the statement that reads i, or evaluating would fail.
		assertTimeoutPreemptively(Duration.ofSeconds(2), r::sort);
		assertNumber("2", r.evaluate(new HashMap<>()));
	}

	@Test
	void loopRunsTheBodyFromStartToBeforeEnd() throws Exception {
		Map<String, Object> m = vars("sum", 0, "n", 4);
		// The loop variable i takes 1, 2 and 3 because the end n = 4 is excluded, so sum becomes 6
		// and the result of the last statement, sum * 10, is 60.
		Object last = new ForLoopExpressionResolver(new String[] { "sum = sum + i", "sum * 10" }, null, "i", "1", "n").evaluate(m);
		assertNumber("6", m.get("sum"));
		assertNumber("60", last);
	}

	@Test
	void memberCalls() throws Exception {
		// list is a modifiable ArrayList and fixed a fixed-size Arrays.asList view; both must
		// accept the same member call.
		Map<String, Object> m = vars("name", "kim", "list", new ArrayList<>(List.of("a", "b")), "fixed", Arrays.asList("a", "b"));
		assertEquals("KIM", eval("name.toUpperCase()", m));
		assertEquals("im", eval("name.substring(1)", m));
		assertEquals("b", eval("list.get(1)", m));
		assertEquals("b", eval("fixed.get(1)", m));
	}

	@Test
	void stringFunctions() throws Exception {
		Map<String, Object> m = vars("s", "hello");
		// The end index is exclusive as in String.substring: characters 1 and 2 of "hello" give
		// "ell".
		assertEquals("ell", eval("substring(s, 1, 3)", m));
		assertNumber("5", eval("length(s)", m));
		assertEquals("a", eval("trim('  a ')", m));
		assertEquals("a ", eval("lTrim('  a ')", m));
		assertEquals("a+b+c", eval("replaceString('a-b-c', '-', '+')", m));
		// Indexes start at zero, so the first 'l' in "hello" is at 2.
		assertNumber("2", eval("indexof(s, 'l')", m));
		// With false as the last argument the fill goes on the left, padding '7' to three
		// characters as "007".
		assertEquals("007", eval("detrim('7', 3, '0', false)", m));
		assertEquals("hello!", eval("s + '!'", m));
		// % matches any rest of the string, as in SQL LIKE.
		assertEquals(Boolean.TRUE, eval("s like 'he%'", m));
	}

	@Test
	void numberFunctions() throws Exception {
		Map<String, Object> m = vars("n", 10);
		assertNumber("3.14", eval("round(3.14159, 2)", m));
		// roundup moves away from zero: 2.301 at 2 places gives 2.31, and a negative place count
		// rounds to hundreds, so -1201 becomes -1300.
		assertNumber("2.31", eval("roundup(2.301, 2)", m));
		assertNumber("-1300", eval("roundup(-1201, -2)", m));
		// ceil and floor also take a place count: 1.21 goes up to 1.3 and 1.29 down to 1.2.
		assertNumber("1.3", eval("ceil(1.21, 1)", m));
		assertNumber("1.2", eval("floor(1.29, 1)", m));
		assertNumber("1024", eval("power(2, n)", m));
		assertNumber("1024", eval("2 ** n", m));
		// ** binds tighter than *, so this is 2 * 9 = 18 rather than 6 ** 2.
		assertNumber("18", eval("2 * 3 ** 2", m));
		assertTrue(new ExpressionResolver("2 ** n").isCalcExpression());
		// Two integers give an integer quotient, and 10 / 4 yields 3, so 2.5 is rounded rather
		// than cut to 2; one decimal operand keeps 2.5.
		assertNumber("3", eval("10 / 4", m));
		assertNumber("2.5", eval("10.0 / 4", m));
		assertNumber("12", eval("tonumber('12')", m));
		assertEquals(Boolean.FALSE, eval("isnumber('1x')", m));
	}

	@Test
	void dateFunctions() throws Exception {
		// d is parsed with the same pattern, so todate must return a Date equal to it.
		Map<String, Object> m = vars("s", "2024-03-05", "d", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"));
		assertEquals(m.get("d"), eval("todate(s, 'yyyy-MM-dd')", m));
		assertEquals("05/03/2024", eval("tochar(d, 'dd/MM/yyyy')", m));
		// Month and year differences accept a string or a Date on either side: 2023-12-01 to
		// 2024-03-05 is 3 months, and 2020-01-01 to 2024-03-05 is 4 years.
		assertNumber("3", eval("subMonth(s, '2023-12-01')", m));
		assertNumber("4", eval("subYear(d, '2020-01-01')", m));
	}

	@Test
	void decodeAndNvl() throws Exception {
		Map<String, Object> m = vars("x", 5, "name", "kim");
		// decode takes the value, then match and result pairs, and a final default used when no
		// match is found, as the 'lee' case returning 0 shows.
		assertEquals("five", eval("decode(x, 5, 'five', 'no')", m));
		assertNumber("2", eval("decode(name, 'lee', 1, 'kim', 2, 0)", m));
		assertNumber("0", eval("decode(name, 'lee', 1, 0)", m));
		assertEquals("d", eval("nvl(null, 'd')", m));
		assertEquals("kim", eval("nvl(name, 'd')", m));
	}

	@Test
	void inAndBetween() throws Exception {
		Map<String, Object> m = vars("x", 5, "brand", 1, "android", 10);
		// between accepts the bounds either as a bracketed pair or joined by the keyword and.
		assertEquals(Boolean.TRUE, eval("x in (1, 5, 7)", m));
		assertEquals(Boolean.FALSE, eval("x in (1, 7)", m));
		assertEquals(Boolean.TRUE, eval("x between (1, 10)", m));
		assertEquals(Boolean.TRUE, eval("x between 1 and 10", m));
		assertEquals(Boolean.FALSE, eval("x between 6 and 10", m));
		// names that contain "and" stay names
		assertEquals(Boolean.TRUE, eval("x between brand and android", m));
	}

	@Test
	void format() throws Exception {
		Map<String, Object> m = vars("n", 1234.5, "d", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"));
		// The expected text is made with DecimalFormat, so grouping and decimal separators follow
		// the default locale exactly as format produces them.
		assertEquals(new java.text.DecimalFormat("#,##0.00").format(1234.5), eval("format(n, '#,##0.00')", m));
		assertEquals("20240305", eval("format(d, 'yyyyMMdd')", m));
	}

	@Test
	void md5() throws Exception {
		// A null map is enough because the expression reads no variable; the digest is compared as
		// lowercase hex.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", eval("md5('a')", null));
	}

	@Test
	void closeClosesTheArgument() throws Exception {
		// A one-element array lets the lambda set a flag the test can read afterwards; close
		// returns null once the resource is closed.
		boolean[] closed = { false };
		AutoCloseable res = () -> closed[0] = true;
		assertNull(eval("close(res)", vars("res", res)));
		assertTrue(closed[0]);
	}

	@Test
	void syntaxErrorCarriesItsPosition() {
		// Positions count from zero: each expression fails at index 4, which is the unclosed '('
		// in the first, the stray '*' in the second and the opening quote of the unterminated
		// string in the third.
		assertEquals(4, assertThrows(ExpressionException.class, () -> new ExpressionResolver("1 + (2 * 3")).getPosition());
		assertEquals(4, assertThrows(ExpressionException.class, () -> new ExpressionResolver("1 + * 2")).getPosition());
		assertEquals(4, assertThrows(ExpressionException.class, () -> new ExpressionResolver("x = 'abc")).getPosition());
	}

	@Test
	void divisionByZero() {
		// The divisor only becomes zero when 2 - 2 is evaluated, so the error is thrown by
		// evaluation and not while parsing.
		assertThrows(DividedByZeroException.class, () -> eval("1 / (2 - 2)", null));
	}

	@Test
	void unknownVariable() throws Exception {
		// With no variable source at all, the unknown name fails and the error carries its
		// position, 4.
		assertEquals(4, assertThrows(ExpressionException.class, () -> eval("1 + nope", null)).getPosition());
		// a map reads an absent name as null
		assertEquals("d", eval("nvl(nope, 'd')", new HashMap<>()));
	}
}
