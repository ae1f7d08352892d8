/*
 * Runs a flow of a ConnectAction and three SqlActions twice against one named in-memory H2
 * database: first with the connection found through a JNDI name bound in the memory-based context,
 * then with no jndi variable, through the driver, URL and user properties. A final direct query
 * counts what the two runs left in the table.
 */
package kr.obnetec.logic.action.db;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.naming.MemoryBasedInitialContextFactory;

/**
 * Connect and Sql actions on H2: a run through a JNDI DataSource commits, a run with the driver
 * properties that fails rolls back.
 */
public class DbActionsTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so setup, both
	 * runs and the final check see the same table.
	 */
	private static final String URL = "jdbc:h2:mem:logic_db_test;DB_CLOSE_DELAY=-1";

	@TempDir
	Path dir;

	@Test
	void connectAndSqlCommitOrRollBack() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
			c.createStatement().execute("create table t(id int primary key, name varchar(10))");
		}
		// Named parameters such as :id are filled from the flow variables; autoCommit false leaves
		// each run in one transaction, so a failing later insert also undoes the earlier one.
		Files.writeString(dir.resolve("db.lgc"), "<logic><start id='start' nextId='conn'/>"
				+ "<action id='conn' handler='kr.obnetec.logic.action.db.ConnectAction' nextId='ins'>"
				+ "<property name='connJndiName' value='${jndi}'/><property name='connDriverClass' value='org.h2.Driver'/>"
				+ "<property name='connUrl' value='" + URL + "'/><property name='connUser' value='sa'/>"
				+ "<property name='autoCommit' value='false'/></action>"
				+ "<action id='ins' handler='kr.obnetec.logic.action.db.SqlAction' nextId='ins2'><property name='connName' value='conn'/>"
				+ "<property name='sql' value='insert into t(id, name) values(:id, :name)'/></action>"
				+ "<action id='ins2' handler='kr.obnetec.logic.action.db.SqlAction' nextId='sel'><property name='connName' value='conn'/>"
				+ "<property name='sql' value=\"insert into t(id, name) values(:id2, 'x')\"/></action>"
				+ "<action id='sel' handler='kr.obnetec.logic.action.db.SqlAction' nextId='end'><property name='connName' value='conn'/>"
				+ "<property name='sql' value='select name from t where id = :id'/></action>"
				+ "<end id='end' returnVar='sel'/></logic>");
		LogicHandler handler = new LogicHandler(dir.toFile(), "db.lgc");

		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(URL);
		ds.setUser("sa");
		MemoryBasedInitialContextFactory.CONTEXT.rebind("jdbc/logicTest", ds);
		// setProperty returns the previous value, which finally restores or clears so later code
		// in this JVM does not pick up the memory context.
		String old = System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryBasedInitialContextFactory.class.getName());
		Map<String, Object> vars = new LinkedHashMap<String, Object>(Map.of("jndi", "jdbc/logicTest", "id", 1, "name", "kim", "id2", 2));
		try {
			// The select's result is a row map keyed by the column label H2 reports, upper case,
			// so name comes back under NAME.
			assertEquals("kim", ((Map<?, ?>) handler.execute(vars, null)).get("NAME"));
		} finally {
			if (old == null) {
				System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
			} else {
				System.setProperty(Context.INITIAL_CONTEXT_FACTORY, old);
			}
			MemoryBasedInitialContextFactory.CONTEXT.unbind("jdbc/logicTest");
		}
		// The update count of ins2 is kept under its id: one row inserted.
		assertEquals(1, vars.get("ins2"));

		// Trace: ins adds id 3 and records a count of 1, then ins2 tries id 1, which the first run
		// already inserted, so the primary key rejects it and the run ends in LogicException.
		Map<String, Object> failing = new LinkedHashMap<String, Object>(Map.of("id", 3, "name", "lee", "id2", 1));
		assertThrows(LogicException.class, () -> handler.execute(failing, null));
		assertEquals(1, failing.get("ins"));

		try (Connection c = DriverManager.getConnection(URL, "sa", "");
				ResultSet rs = c.createStatement().executeQuery("select count(*), sum(id) from t")) {
			rs.next();
			// Two rows whose ids sum to 3 (1 and 2) show that the first run committed and that id
			// 3 from the failed run was rolled back.
			assertEquals(2, rs.getInt(1));
			assertEquals(3, rs.getInt(2));
		}
	}
}
