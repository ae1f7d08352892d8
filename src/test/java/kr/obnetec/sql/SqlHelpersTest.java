/*
 * Exercises the SQL helpers against H2 in-memory databases. It covers DBHelper with named
 * parameters, list expansion and a callable OUT parameter, and DBAdapter transactions with batch
 * inserts. It also covers QueryRowSet sorting, sub-set queries, column aggregates and formatting,
 * and TableChecker against matching and mismatching tables. Each database test uses its own
 * database name, so tables never collide between tests.
 */
package kr.obnetec.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import kr.obnetec.sql.connection.JDBCDBInfo;

/**
 * DBHelper, DBAdapter, QueryRowSet and TableChecker on H2 in memory.
 */
public class SqlHelpersTest {

	/**
	 * Builds connection info for a named H2 in-memory database; DBHelper.setDefaultDBInfo and the
	 * DBAdapter constructor both take it, and DB_CLOSE_DELAY=-1 keeps the database's tables after
	 * its last connection closes.
	 */
	private static JDBCDBInfo db(String name) {
		return new JDBCDBInfo("org.h2.Driver", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "");
	}

	@Test
	void dbHelperQueryUpdateCallAndListParameter() throws Exception {
		// DBHelper is built below with no arguments, after this static default is set; the test
		// relies on that order.
		DBHelper.setDefaultDBInfo(db("helper"));
		DBHelper h = new DBHelper();
		h.executeUpdate("CREATE TABLE ITEM (ID INT PRIMARY KEY, NAME VARCHAR(20))");
		for (int i = 1; i <= 3; i++) {
			// Each pass sets both :id and :name before the insert, giving rows (1,n1), (2,n2) and
			// (3,n3), each reported as one updated row.
			h.setParameter("id", i);
			h.setParameter("name", "n" + i);
			assertEquals(1, h.executeUpdate("INSERT INTO ITEM (ID, NAME) VALUES (:id, :name)"));
		}

		// Drops the id and name left from the loop before the list query sets its own parameters.
		h.clearParameter();
		// A list parameter fills IN (:ids) with one value per element, here 1 and 3.
		h.setParameter("ids", Arrays.asList(1, 3));
		h.setParameter("name", "n3");
		// ID 1 and 3 match the list and ID 3 also matches :name; the OR still yields each row
		// once, so two rows, ordered by ID.
		DBRowSet rows = h.executeQuery("SELECT NAME FROM ITEM WHERE ID IN (:ids) OR NAME = :name ORDER BY ID");
		assertEquals(2, rows.getRowCount());
		// Row numbers given to getStringI start at 1.
		assertEquals("n1", rows.getStringI("NAME", 1));
		assertEquals("n3", rows.getStringI("NAME", 2));

		// A decimal parameter is bound as its own value, not through a double.
		h.executeUpdate("CREATE TABLE PRICED (ID INT, PRICE DECIMAL(10,2))");
		h.executeUpdate("INSERT INTO PRICED VALUES (1, 0.30)");
		h.setParameter("p", new BigDecimal("0.30"));
		assertEquals(1, h.executeQuery("SELECT ID FROM PRICED WHERE PRICE = :p").getRowCount());

		h.setParameter("n", -5);
		// The :OUT: prefix marks res as an output parameter whose value is read back with
		// getParameter after the call, here ABS(-5) = 5.
		h.executeCall("{:OUT:res = call ABS(:n)}");
		// Comparing through BigDecimal.compareTo lets the check pass whatever numeric type or
		// scale the driver returns for 5.
		assertEquals(0, new BigDecimal(5).compareTo(new BigDecimal(h.getParameter("res").toString())));
	}

	@Test
	void dbAdapterCommitRollbackAndBatchWithListColumns() throws Exception {
		// The adapter is closed in finally even when an assertion fails.
		DBAdapter a = new DBAdapter(db("adapter"));
		try {
			a.executeUpdate("CREATE TABLE T5 (A INT, B INT, C INT, D INT, E INT)", 0);
			// Three placeholders fill five columns: :AB and :DE are bound from two-element lists,
			// so each supplies two values, and :C supplies one.
			String insert = "INSERT INTO T5 (A, B, C, D, E) VALUES (:AB, :C, :DE)";

			a.begin();
			// Each of the two batch rows inserts one row, so the update counts are {1, 1}.
			assertArrayEquals(new int[] { 1, 1 }, a.executeUpdateBatch(insert, rows()));
			// Rolling back after begin undoes both batch inserts, which the empty query below
			// confirms.
			a.rollback();
			assertEquals(0, a.executeQuery("SELECT * FROM T5").getRowCount());

			a.begin();
			a.executeUpdateBatch(insert, rows());
			// After commit the rows stay; the second row, (6,7), 8, (9,10), fills columns A
			// through E in order.
			a.commit();
			DBRowSet saved = a.executeQuery("SELECT * FROM T5 ORDER BY A");
			assertEquals(2, saved.getRowCount());
			// Here getStringI takes a 1-based column index and then the row, reading 6 to 10 from
			// row 2, the one with the larger A.
			assertEquals(Arrays.asList("6", "7", "8", "9", "10"), Arrays.asList(
					saved.getStringI(1, 2), saved.getStringI(2, 2), saved.getStringI(3, 2), saved.getStringI(4, 2), saved.getStringI(5, 2)));
		} finally {
			a.close();
		}
	}

	/** Two rows whose first and last columns hold lists that fill two parameters each. */
	private static QueryRowSet rows() throws Exception {
		QueryRowSet set = new QueryRowSet(new String[] { "AB", "C", "DE" });
		set.appendRow(new Object[] { List.of(1, 2), 3, List.of(4, 5) });
		set.appendRow(new Object[] { List.of(6, 7), 8, List.of(9, 10) });
		// Rewinds the cursor after appending, so the batch starts reading at the first row.
		set.beforeFirst();
		return set;
	}

	@Test
	void rowSetOrderByAndSubSet() throws Exception {
		QueryRowSet set = new QueryRowSet(new String[] { "NAME", "PRICE" });
		set.appendRow(new Object[] { "b", 20 });
		set.appendRow(new Object[] { "a", 20 });
		set.appendRow(new Object[] { "c", 5 });

		// PRICE descending puts the two 20s first, and NAME ascending breaks their tie, giving a,
		// b, c.
		set.orderBy("PRICE DESC, NAME");
		assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(set.getColumnValues("NAME")));

		// PRICE > 10 keeps a and b, NAME DESC puts b first, and TWICE is 20 * 2 = 40; the result
		// is a new set.
		QueryRowSet sub = set.querySubSet("NAME, PRICE * 2 AS TWICE", "PRICE > 10", "NAME DESC");
		assertEquals(2, sub.getRowCount());
		assertEquals("b", sub.getStringI("NAME", 1));
		assertEquals(40, sub.getIntI("TWICE", 1));
		// The source set keeps all three rows after the sub-set query.
		assertEquals(3, set.getRowCount());
		// A sort column that does not exist raises RowSetException with this message.
		assertEquals("Column NOSUCH is duplicated or does not exist.",
				assertThrows(RowSetException.class, () -> set.orderBy("NOSUCH DESC")).getMessage());
	}

	@Test
	void subSetKeepsColumnsAfterStarAndNamesCallsByExpression() throws Exception {
		QueryRowSet set = new QueryRowSet(new String[] { "A", "B", "C" });
		set.appendRow(new Object[] { 1, 2, "xyz" });

		// Computed columns after * are reachable by their AS names, and the unnamed A * 3 is
		// accepted beside them.
		QueryRowSet all = set.querySubSet("*, A + 1 AS X, B * 2 AS Y, A * 3", null, null);
		assertEquals(2, all.getIntI("X", 1));
		assertEquals(4, all.getIntI("Y", 1));
		// A column without an alias is found by its expression text, here STR_LENGTH of xyz = 3.
		assertEquals(3, set.querySubSet("STR_LENGTH(C), A", null, null).getIntI("STR_LENGTH(C)", 1));
	}

	@Test
	void orderByDecimalKeysKeepsEarlierKeyOrder() throws Exception {
		QueryRowSet set = new QueryRowSet(new String[] { "K0", "K1", "K2" });
		set.appendRow(new Object[] { new BigDecimal("1.5"), new BigDecimal("2"), 1 });
		set.appendRow(new Object[] { new BigDecimal("1"), new BigDecimal("5.2"), 2 });

		// K0 alone decides the order: 1 < 1.5 puts the second appended row first although its K1
		// of 5.2 is larger, so K1 and K2 apply only on ties.
		set.orderBy("K0, K1, K2");
		assertEquals("1", set.getStringI("K0", 1));
		assertEquals("1.5", set.getStringI("K0", 2));
	}

	@Test
	void columnMaxOfNegativesAndFalseText() throws Exception {
		QueryRowSet set = new QueryRowSet(new String[] { "N", "F" });
		set.appendRow(new Object[] { -5, "false" });
		set.appendRow(new Object[] { -2, "true" });

		// max returns a BigDecimal, here -2 for the values -5 and -2.
		assertEquals(new BigDecimal("-2"), set.getColumn("N").max());
		// The text false reads as boolean false.
		assertFalse(set.getBooleanI("F", 1));
	}

	@Test
	void aFormatGetsTheCellsNumber() throws Exception {
		QueryRowSet set = new QueryRowSet(new String[] { "N" });
		set.appendRow(new Object[] { 1234.5 });
		// Locale.ROOT symbols fix the grouping and decimal marks, so the expected text holds
		// whatever the default locale.
		set.getColumn("N").setFormat(new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)));
		// The format receives the cell's number 1234.5, giving 1,234.50.
		assertEquals("1,234.50", set.getFormatedStringI("N", 1));
	}

	@Test
	void tableCheckerPassesAndFails() throws Exception {
		// Loads the expected ITEM layout from the resource ITEM.sql, found through this test
		// class.
		TableChecker checker = TableChecker.createTableChecker(getClass(), "ITEM.sql");
		// One in-memory database per case lets each hold its own ITEM table; all four close when
		// the try ends.
		try (Connection same = DriverManager.getConnection("jdbc:h2:mem:chk1", "sa", "");
				Connection narrower = DriverManager.getConnection("jdbc:h2:mem:chk2", "sa", "");
				Connection missing = DriverManager.getConnection("jdbc:h2:mem:chk3", "sa", "");
				Connection noId = DriverManager.getConnection("jdbc:h2:mem:chk4", "sa", "")) {
			same.createStatement().execute("CREATE TABLE ITEM (ID INT NOT NULL, PRICE DECIMAL(12,2), NAME VARCHAR(30))");
			// Wider sizes, DECIMAL(12,2) and VARCHAR(30), pass and check returns normally.
			checker.check(same);

			narrower.createStatement().execute("CREATE TABLE ITEM (ID INT NOT NULL, PRICE DECIMAL(10,0), NAME VARCHAR(20))");
			// Narrower sizes fail; the exception says the table exists and its message names
			// PRICE.
			TableCheckerException e = assertThrows(TableCheckerException.class, () -> checker.check(narrower));
			assertTrue(e.isTableExist());
			assertTrue(e.getMessage().contains("PRICE"), e.getMessage());

			missing.createStatement().execute("CREATE TABLE ITEM (ID INT NOT NULL, PRICE DECIMAL(10,2))");
			e = assertThrows(TableCheckerException.class, () -> checker.check(missing));
			// Without NAME the message names that column.
			assertTrue(e.getMessage().contains("NAME"), e.getMessage());
			// ID is declared "INT NOT NULL": NOT is no size, and the column is still checked.
			noId.createStatement().execute("CREATE TABLE ITEM (PRICE DECIMAL(10,2), NAME VARCHAR(20))");
			// Without ID the check fails and names ID.
			e = assertThrows(TableCheckerException.class, () -> checker.check(noId));
			assertTrue(e.getMessage().contains("ID"), e.getMessage());
			// For a table that does not exist, isTableExist is false.
			assertFalse(assertThrows(TableCheckerException.class, () -> new TableChecker("NONE").check(missing)).isTableExist());
		}
	}
}
