/*
 * Builds throwaway flows out of etl actions and checks what they leave in H2 tables and output
 * files. run wraps the given action XML in a start element pointing at the first action and an end
 * element with id end, writes it as etl.lgc and executes it. database creates a named in-memory H2
 * database whose first table holds two rows. rows flattens a table into "id,name,amt;" text for
 * comparison. db, ftp and prop build the property elements an action reads, prefixed by the side
 * "from" or "to".
 */
package kr.obnetec.logic.action.etl;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kr.obnetec.logic.LogicHandler;
import kr.obnetec.logic.action.ftp.FtpActionsTest;

/**
 * The etl actions in flows on H2: a table written to CSV, .xls and fixed width and read back into
 * another table, table to table with and without fromDelete, and CSV to fixed width with both files
 * on an FTP server named without a server type.
 */
@Timeout(value = 120, threadMode = ThreadMode.SEPARATE_THREAD)
public class EtlActionsTest {
	private static final String P = "kr.obnetec.logic.action.etl.";
	/**
	 * A field format is name:length:type, one field per line, with %s filled by "to" or "from". ID
	 * takes 3 characters, NAME 5 and AMT 8, so row 1 becomes "  1" + "kim  " + "   10.50" = "
	 * 1kim     10.50": numbers right-aligned, text left-aligned.
	 */
	private static final String FORMAT = "<property name='%sFileFormat'>ID:3:Number\nNAME:5:Text\nAMT:8:Number</property>";
	/**
	 * Both source rows as rows prints them; amt comes from a decimal(8,2) column as a BigDecimal
	 * of scale 2, hence 10.50 and 20.00.
	 */
	private static final String ROWS = "1,kim,10.50;2,lee,20.00;";

	@TempDir
	Path dir;

	@ParameterizedTest
	@ValueSource(strings = { "C", "E", "F" })
	void dbToFileAndBack(String type) throws Exception {
		// Each file type gets its own database name, so the parameterized runs do not share
		// tables.
		String url = database("etl_file_" + type, "src", "dst");
		String file = dir.resolve("out." + type).toString();
		run("<action id='out' handler='" + P + "DBtoFileAction' nextId='in'>" + db("from", url)
				+ prop("fromSql", "select id, name, amt from src order by id") + prop("toFilePath", file)
				+ prop("toFileType", type) + String.format(FORMAT, "to") + "</action>"
				+ "<action id='in' handler='" + P + "FileToDBAction' nextId='end'>" + db("to", url)
				+ prop("fromFilePath", file) + prop("fromFileType", type) + String.format(FORMAT, "from")
				+ prop("toSql", "insert into dst(id, name, amt) values(:ID, :NAME, :AMT)") + "</action>", Map.of());
		// The E output is not compared as text, only through the round trip back into dst.
		if (!"E".equals(type)) {
			// CSV lines end with the platform line separator and fixed-width lines with "\n", and
			// the expected text has no separator after the last row.
			String sep = "C".equals(type) ? System.lineSeparator() : "\n";
			assertEquals("C".equals(type) ? "ID,NAME,AMT" + sep + "1,kim,10.50" + sep + "2,lee,20.00"
					: "  1kim     10.50" + sep + "  2lee     20.00", Files.readString(Path.of(file)));
		}
		assertEquals(ROWS, rows(url, "dst"));
		// src is checked too, which shows that the export leaves the source rows alone.
		assertEquals(ROWS, rows(url, "src"));
	}

	/** A null first field keeps its separator, so the row reads back with all its columns. */
	@Test
	void csvRowWithNullFirstField() throws Exception {
		String url = database("etl_null", "src", "dst");
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().execute("update src set name = null where id = 1");
		}
		String file = dir.resolve("null.csv").toString();
		run("<action id='out' handler='" + P + "DBtoFileAction' nextId='in'>" + db("from", url)
				+ prop("fromSql", "select name, id, amt from src order by id") + prop("toFilePath", file) + prop("toFileType", "C") + "</action>"
				+ "<action id='in' handler='" + P + "FileToDBAction' nextId='end'>" + db("to", url) + prop("fromFilePath", file)
				+ prop("fromFileType", "C") + prop("toSql", "insert into dst(id, name, amt) values(:ID, :NAME, :AMT)") + "</action>", Map.of());
		// Row 1's null name is written as nothing before the first comma. The header follows the
		// select's column order (NAME, ID, AMT), yet the insert's :ID, :NAME and :AMT still get
		// the right values, so fields are matched by header name; the empty name reads back as an
		// empty string, not null.
		assertEquals(List.of("NAME,ID,AMT", ",1,10.50", "lee,2,20.00"), Files.readAllLines(Path.of(file)));
		assertEquals("1,,10.50;2,lee,20.00;", rows(url, "dst"));
	}

	@Test
	void csvKeepsColumnsWithTheSameName() throws Exception {
		String url = database("etl_same", "src");
		String file = dir.resolve("same.csv").toString();
		run("<action id='out' handler='" + P + "DBtoFileAction' nextId='end'>" + db("from", url)
				+ prop("fromSql", "select a.id, b.id from src a join src b on b.id = 3 - a.id order by a.id")
				+ prop("toFilePath", file) + prop("toFileType", "C") + "</action>", Map.of());
		assertEquals(List.of("ID,ID", "1,2", "2,1"), Files.readAllLines(Path.of(file)));
	}

	@Test
	void dateFormatWithColons() {
		// Only the first three colons split the spec; the rest, minus its trailing colon, is the
		// date pattern, colons included.
		assertEquals("HH:mm:ss", FileFormat.parse("T:8:Date:HH:mm:ss:")[0].format);
	}

	@Test
	void dbToDbWithAndWithoutFromDelete() throws Exception {
		String url = database("etl_db", "src", "dst", "dst2");
		String insert = "insert into %s(id, name, amt) values(:ID, :NAME, :AMT)";
		// keep copies src to dst; move copies src to dst2 and, with fromDelete true, deletes the
		// rows it read from src, so src ends empty while both targets hold both rows.
		run("<action id='keep' handler='" + P + "DBtoDBAction' nextId='move'>" + db("from", url) + db("to", url)
				+ prop("fromSql", "select id, name, amt from src") + prop("toSql", String.format(insert, "dst")) + "</action>"
				+ "<action id='move' handler='" + P + "DBtoDBAction' nextId='end'>" + db("from", url) + db("to", url)
				+ prop("fromSql", "select id, name, amt from src") + prop("fromDelete", "true")
				+ prop("toSql", String.format(insert, "dst2")) + "</action>", Map.of());
		assertEquals(ROWS, rows(url, "dst"));
		assertEquals(ROWS, rows(url, "dst2"));
		assertEquals("", rows(url, "src"));
	}

	@Test
	void fileToFileThroughFtpServer() throws Exception {
		Path srv = Files.createDirectories(dir.resolve("srv/in"));
		Files.writeString(srv.resolve("data.csv"), "ID,NAME,AMT\n1,kim,10.50\n2,lee,20.00\n");
		// The server's home is srv's parent, so the relative paths "in/data.csv" and
		// "out/data.txt" resolve under it.
		Object[] running = FtpActionsTest.start("FTP", srv.getParent(), "pass");
		try {
			run("<action id='conv' handler='" + P + "FileToFileAction' nextId='end'>" + ftp("from", running[1]) + ftp("to", running[1])
					+ prop("fromFilePath", "in/data.csv") + prop("fromFileType", "C")
					+ prop("toFilePath", "out/data.txt") + prop("toFileType", "F") + String.format(FORMAT, "to") + "</action>",
					Map.of());
		} finally {
			FtpActionsTest.stop(running[0]);
		}
		// The CSV header row is consumed rather than written, and the fixed-width output has no
		// trailing newline; out is reached as "../out" because srv is the in folder.
		assertEquals("  1kim     10.50\n  2lee     20.00", Files.readString(srv.resolve("../out/data.txt")));
	}

	private void run(String actions, Map<String, Object> vars) throws Exception {
		// Every actions string starts with "<action id='", 12 characters, so the text up to the
		// next quote is the first action's id, which becomes start's nextId.
		Files.writeString(dir.resolve("etl.lgc"), "<logic><start id='start' nextId='" + actions.substring(12, actions.indexOf('\'', 12))
				+ "'/>" + actions + "<end id='end'/></logic>");
		// The variables are copied into a HashMap because callers pass immutable Map.of maps and
		// execute may store into them.
		new LogicHandler(dir.toFile(), "etl.lgc").execute(new HashMap<String, Object>(vars), null);
	}

	/** A fresh H2 database with the given tables, the first holding two rows. */
	private static String database(String name, String... tables) throws Exception {
		String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			for (String t : tables) {
				// name varchar(5) matches the 5-character NAME field of the fixed-width format.
				c.createStatement().execute("create table " + t + "(id int primary key, name varchar(5), amt decimal(8,2))");
			}
			c.createStatement().execute("insert into " + tables[0] + " values(1, 'kim', 10.5), (2, 'lee', 20)");
		}
		return url;
	}

	private static String rows(String url, String table) throws Exception {
		StringBuilder b = new StringBuilder();
		try (Connection c = DriverManager.getConnection(url, "sa", "");
				ResultSet rs = c.createStatement().executeQuery("select id, name, amt from " + table + " order by id")) {
			while (rs.next()) {
				// getString on a null name appends "null", so in this text an empty name and a
				// null one differ.
				b.append(rs.getInt(1)).append(',').append(rs.getString(2)).append(',').append(rs.getBigDecimal(3)).append(';');
			}
		}
		return b.toString();
	}

	private static String db(String side, String url) {
		return prop(side + "ConnDriverClass", "org.h2.Driver") + prop(side + "ConnUrl", url) + prop(side + "ConnUser", "sa");
	}

	private static String ftp(String side, Object port) {
		// The user, password and passive mode match the account FtpActionsTest.start creates when
		// given "pass".
		return prop(side + "ServerAddress", "127.0.0.1") + prop(side + "ServerPort", port.toString()) + prop(side + "UserId", "user")
				+ prop(side + "Password", "pass") + prop(side + "ServerPassive", "true");
	}

	private static String prop(String name, String value) {
		return "<property name='" + name + "' value='" + value + "'/>";
	}
}
