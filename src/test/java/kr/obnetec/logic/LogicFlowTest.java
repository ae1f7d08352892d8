/*
 * Runs whole logic flows through LogicHandler and checks their return values, the variables the
 * elements leave behind, and the exceptions that escape. Flows come either from the Sample class's
 * own resource or from XML that write puts into a temporary folder, loaded by folder and file
 * name. Every execute call passes a null monitor.
 */
package kr.obnetec.logic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.obnetec.logic.sample.Sample;

/**
 * The engine as its callers use it: Sample's flow, the core elements with a null monitor, and a
 * flow that fails to load.
 */
public class LogicFlowTest {

	/** Throws on every run, for the exceptionInfo and exception paths. */
	public static class Boom extends BaseAction {
		public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) {
			throw new IllegalStateException("boom");
		}
	}

	@TempDir
	Path dir;

	@Test
	void sampleFlow() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the single line Sample.main prints can be
		// compared, and it is restored in finally even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			Sample.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("===>>Output>{opCode=SUB, num1=100, num2=200, num3=-100}", buffer.toString().trim());

		LogicHandler handler = new LogicHandler(Sample.class, "SampleLogic.xml");
		// execute stores element results into the variables, which an immutable Map.of map would
		// refuse, so the values are copied into a LinkedHashMap.
		Map<String, Object> vars = new LinkedHashMap<String, Object>(Map.of("opCode", "ADD", "num1", 100, "num2", 200));
		assertEquals(300, handler.execute(vars, null));
	}

	@Test
	void includeIteratorConditionErrorWithNullMonitor() throws Exception {
		// sub.lgc takes a numeric n and returns n + 1, giving the include element a value to hand
		// back on each pass.
		write("sub.lgc", "<logic><start id='start' nextId='end'><inputInfo name='n' type='number'/></start>"
				+ "<end id='end' returnVar='n + 1'/></logic>");
		write("main.lgc", "<logic><start id='start' nextId='init'/>"
				+ "<code id='init' nextId='loop'>total = 0</code>"
				+ "<iterator id='loop' iterator='items' existId='sub' nextId='boom'/>"
				+ "<include id='sub' path='sub' nextId='add'><property name='n' value='loop * 10'/></include>"
				+ "<code id='add' nextId='loop'>total = total + sub.getTitle()</code>"
				+ "<action id='boom' handler='" + Boom.class.getName() + "' nextId='end'>"
				+ "<exceptionInfo className='java.lang.IllegalStateException' nextId='boom2'/></action>"
				+ "<action id='boom2' handler='" + Boom.class.getName() + "' nextId='end'/>"
				+ "<exception id='onBoom' type='java.lang.IllegalStateException' nextId='check'/>"
				+ "<condition id='check' condition='total &gt; limit' gotoId='fail' nextId='end'/>"
				+ "<error id='fail' codeVariable='code'><code code='E1'><message content='total ${total} over'/></code>"
				+ "<code code='E2'><message content='other'/></code></error>"
				+ "<end id='end' returnVar='total'/></logic>");
		LogicHandler handler = new LogicHandler(dir.toFile(), "main.lgc");

		Map<String, Object> vars = new LinkedHashMap<String, Object>(Map.of("items", Arrays.asList(1, 2, 3), "limit", 100, "code", "E1"));
		// Trace: loop walks 1, 2 and 3; each pass sets n = loop * 10, the include returns 11, 21
		// and 31, and add reads each through sub.getTitle(), so total = 63. Then boom throws and
		// its exceptionInfo sends control to boom2, which throws with no exceptionInfo, so onBoom
		// takes it to check; 63 > 100 is false, so end returns total.
		assertEquals(0, new BigDecimal(63).compareTo((BigDecimal) handler.execute(vars, null)));
		// The exceptionInfo match records the thrown class under the failing action's id, and the
		// exception element records where control came from.
		assertEquals(IllegalStateException.class.getName(), ((Map<?, ?>) vars.get("boom")).get("class"));
		assertEquals("boom2", ((Map<?, ?>) vars.get("onBoom")).get("from"));

		// With limit 50, 63 > 50 sends check to fail, and the code variable E1 picks that code;
		// ${total} in its message is filled in, and the code in brackets goes in front.
		vars.put("limit", 50);
		LogicException e = assertThrows(LogicException.class, () -> handler.execute(vars, null));
		assertEquals("E1", e.getCode());
		assertEquals("[E1]total 63 over", e.getMessage());
	}

	@Test
	void numberInNextIdVarPicksElementWithThatId() throws Exception {
		write("jump.lgc", "<logic><start id='start' nextId='c'/>"
				+ "<code id='c' nextId='e1' nextIdVar='n'>n = 2</code>"
				+ "<end id='e1' returnVar='1'/><end id='2' returnVar='2'/></logic>");
		// nextIdVar names a variable whose value overrides nextId: c sets n = 2, so control goes
		// to the end element with id "2" instead of e1, and the result is 2.
		Object result = new LogicHandler(dir.toFile(), "jump.lgc").execute(new LinkedHashMap<String, Object>(), null);
		assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) result));
	}

	@Test
	void unknownHandlerFailsToLoadWithBundleMessage() throws Exception {
		write("bad.lgc", "<logic><start id='start' nextId='a'/><action id='a' handler='no.such.Handler' nextId='end'/>"
				+ "<end id='end'/></logic>");
		// Loading fails in the constructor, before any execute, because the handler class cannot
		// be made.
		LogicException e = assertThrows(LogicException.class, () -> new LogicHandler(dir.toFile(), "bad.lgc"));
		String expected = Messages.getString("ActionLogicElement.makeInstanceFail", "no.such.Handler");
		assertTrue(expected.contains("no.such.Handler"), "bundle text missing: " + expected);
		Throwable t = e;
		// The bundle text may sit on the thrown exception or on any cause below it, so the loop
		// walks the cause chain until one matches.
		while (t != null && !expected.equals(t.getMessage())) {
			t = t.getCause();
		}
		assertNotNull(t, "no cause carries " + expected);
	}

	private void write(String name, String xml) throws Exception {
		Files.writeString(new File(dir.toFile(), name).toPath(), xml);
	}
}
