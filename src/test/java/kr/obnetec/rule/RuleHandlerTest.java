package kr.obnetec.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a rule table from a .rul XML file, exports it to xlsx, loads that workbook as a new
 * handler, and checks that both give the same results and that the imported table exports again.
 */
class RuleHandlerTest {
	@TempDir
	Path dir;

	/** Two rows and a summary script; the grade field has no id, so its name is its variable. */
	static final String RUL = "<rule version=\"1.0\"><fields>"
			+ "<field id=\"score\" name=\"Score\" type=\"2\" flag=\"0\" mandatory=\"true\" condition=\"true\" group=\"0\" width=\"100\"/>"
			+ "<field id=\"bonus\" name=\"Bonus\" type=\"2\" flag=\"3\" condition=\"false\" group=\"0\" width=\"100\"/>"
			+ "<field name=\"grade\" type=\"1\" flag=\"1\" condition=\"false\" group=\"5\" width=\"100\"/>"
			+ "<field id=\"total\" name=\"Total\" type=\"2\" flag=\"1\" condition=\"false\" group=\"3\" width=\"100\"/></fields>"
			+ "<elements><element><property name=\"score\" value=\"90~\"/><property name=\"bonus\" value=\"10\"/>"
			+ "<property name=\"grade\" value=\"&quot;A&quot;\"/><property name=\"total\" value=\"score + bonus\"/></element>"
			+ "<element><property name=\"score\" value=\"~89\"/><property name=\"bonus\" value=\"0\"/>"
			+ "<property name=\"grade\" value=\"&quot;B&quot;\"/><property name=\"total\" value=\"score + bonus\"/></element></elements>"
			+ "<script>remark = grade + \" / \" + total;</script></rule>";

	/**
	 * Score 95 fits the first row's 90~ range, so grade is A and total is 95 + 10 = 105; score 70
	 * fits ~89, giving B and 70 + 0 = 70.
	 */
	static void assertRuns(RuleHandler handler) throws Exception {
		Map<String, Object> vars = new LinkedHashMap<>();
		vars.put("score", 95);
		RuleResult result = handler.execute(vars, null);
		// The result shows the matched row's number and its output fields.
		assertEquals("1={grade=A, total=105}", result.toString());
		// In the summary total reads as 105.0, and the script adds remark built from grade and
		// total.
		assertEquals("{grade=A, total=105.0, remark=A / 105.0}", result.getSummary().toString());
		vars.put("score", 70);
		assertEquals("2={grade=B, total=70}", handler.execute(vars, null).toString());
	}

	@Test
	void runsRulFileAndXlsxRoundTrip() throws Exception {
		Path rul = dir.resolve("grade.rul");
		Files.write(rul, RUL.getBytes(StandardCharsets.UTF_8));
		RuleHandler handler = new RuleHandler(rul.toString());
		assertRuns(handler);

		Path xlsx = dir.resolve("grade.xlsx");
		try (OutputStream os = new FileOutputStream(xlsx.toFile())) {
			handler.getDao().exportToExcel(os);
		}
		RuleHandler imported = new RuleHandler(xlsx.toString());
		assertRuns(imported);
		// The first field's width of 100 survives the Excel round trip.
		assertEquals(100, imported.getDao().getFields()[0].width);
		// the imported table exports again
		try (OutputStream os = new FileOutputStream(dir.resolve("again.xlsx").toFile())) {
			imported.getDao().exportToExcel(os);
		}
	}

	@Test
	void conditionListKeepsNestedCallArguments() {
		// Commas inside nested calls stay within their arguments; only the top-level comma splits
		// the list, and each part becomes a comparison with _1, joined by ||.
		assertEquals("(_1 == (max(abs(a), b))) || (_1 == (3))", RuleElement.convertConditionRuleExpression("max(abs(a), b),3", "_1"));
	}
}
