/*
 * Fills text templates marked with <- and -> from a nested map, and an xls template whose ${...}
 * cells are filled from a map through jxl. The text template covers dotted lookups, if/else on a
 * condition, iteration with index and value, a decimal-formatted value and a default for a missing
 * key. One expected RESULT serves both the string and the file constructor.
 */
package kr.obnetec.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jxl.Cell;
import jxl.CellType;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import kr.obnetec.template.xls.ExcelTemplateHandler;

class TemplateHandlerTest {
	@TempDir
	Path dir;

	/**
	 * user.age is 31, so the if branch prints adult; items a and b give index 0 and 1; total 12345
	 * with #,##0 gives 12,345; missing is absent, so its quoted default prints n/a.
	 */
	static final String TEMPLATE = "Hello <-user.name->!\n"
			+ "<-if, condition=\"user.age >= 20\"->\nadult\n<-else->\nminor\n<-endif->\n"
			+ "<-iteration:items->\n* <-index->=<-value->\n<-enditeration->\n"
			+ "Total: <-get:total, formatType=decimal, formatPattern=\"#,##0\"-> <-missing, default=\"'n/a'\"->\n";

	static Map<String, Object> data() {
		Map<String, Object> user = new LinkedHashMap<>();
		user.put("name", "Kim");
		user.put("age", 31);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("user", user);
		data.put("items", Arrays.asList("a", "b"));
		data.put("total", 12345);
		return data;
	}

	static final String RESULT = "Hello Kim!\nadult\n* 0=a\n* 1=b\nTotal: 12,345 n/a\n";

	@Test
	void fillsTemplateFromStringAndFile() throws Exception {
		assertEquals(RESULT, new TemplateHandler(TEMPLATE, "<-", "->").makeResultString(data()));

		File file = dir.resolve("t.txt").toFile();
		Files.write(file.toPath(), TEMPLATE.getBytes(StandardCharsets.UTF_8));
		// The file is written as UTF-8 and read back with the same charset name.
		assertEquals(RESULT, new TemplateHandler(file, "UTF-8").makeResultString(data()));
	}

	@Test
	void keepsArrowTextThatIsNoTag() throws Exception {
		// In <-> the start and end markers overlap with nothing between them, so the text is kept
		// as it is.
		assertEquals("x <-> y\n", new TemplateHandler("x <-> y\n", "<-", "->").makeResultString(data()));
	}

	@Test
	void formatsOneValueAsMessage() throws Exception {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("word", "hi");
		// With formatType=message the pattern gets the value as argument {0}.
		assertEquals("v=hi", new TemplateHandler("<-get:word, formatType=message, formatPattern=\"v={0}\"->", "<-", "->").makeResultString(data));
	}

	@Test
	void fillsXlsTemplate() throws Exception {
		File tmpl = dir.resolve("Tmpl.xls").toFile();
		// Builds a template sheet addressed as column, row: two tagged cells in row 0, and an
		// indexed list lookup beside a plain cell in row 1.
		WritableWorkbook wb = Workbook.createWorkbook(tmpl);
		WritableSheet sheet = wb.createSheet("s", 0);
		sheet.addCell(new Label(0, 0, "Title: ${title}"));
		sheet.addCell(new Label(1, 0, "${count}"));
		sheet.addCell(new Label(0, 1, "${rows[0].ip}"));
		sheet.addCell(new Label(1, 1, "plain"));
		wb.write();
		wb.close();

		Map<String, Object> row = new LinkedHashMap<>();
		row.put("ip", "10.0.0.1");
		Map<String, Object> vars = new LinkedHashMap<>();
		vars.put("title", "Report");
		vars.put("count", 42);
		vars.put("rows", Arrays.asList(row));
		File out = dir.resolve("Result.xls").toFile();
		// makeResult writes the filled workbook to out.
		new ExcelTemplateHandler(tmpl).makeResult(vars, out);

		Workbook result = Workbook.getWorkbook(out);
		jxl.Sheet s = result.getSheet(0);
		assertEquals("Title: Report", s.getCell(0, 0).getContents());
		Cell count = s.getCell(1, 0);
		// A cell holding only ${count}, filled with the Integer 42, becomes a number cell, while
		// ${title} is filled into its surrounding text.
		assertEquals(CellType.NUMBER, count.getType());
		assertEquals(42.0, ((jxl.NumberCell) count).getValue());
		// rows[0].ip takes the first list element and then its ip key.
		assertEquals("10.0.0.1", s.getCell(0, 1).getContents());
		// Cells without tags are copied unchanged.
		assertEquals("plain", s.getCell(1, 1).getContents());
		result.close();
	}
}
