/*
 * Wraps one named database table reached through a DataStorePlugin, offering script execution,
 * drop, existence and row-count checks, column metadata and a schema check. Create and init
 * scripts are resource text named after the table, with the init script using the "_dml" suffix;
 * executeSql splits a script on ';' and runs every statement in one transaction. A method that
 * opens its own connection closes it before returning, while one given a Connection or
 * DatabaseMetaData by the caller uses it and leaves it open. A null plugin or a null connection
 * makes operations return false, -1 or null instead of throwing.
 */
package kr.obnetec.framework.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kr.obnetec.log.Logger;
import kr.obnetec.sql.TableChecker;
import kr.obnetec.sql.TableCheckerException;
import kr.obnetec.util.EnUtility;

/**
 * 편의를 위한 <code>Table</code> 객체이다.
 */
public class Table {

	/**
	 * Appended to the table name to form the init script's resource name, for example table
	 * "USERS" gives "USERS_dml".
	 */
	public static final String	DML_EXT	= "_dml";

	private DataStorePlugin		plugin;
	private String				name;

	private String				desc;

	private TableChecker		checker;

	public Table(DataStorePlugin plugin, String name, String desc) {
		this.plugin = plugin;
		this.name = name;
		this.desc = desc;
		// The checker is built from the resource "<name>.sql" relative to Table; check() does
		// nothing when it is null.
		this.checker = TableChecker.createTableChecker(Table.class, name + ".sql");
	}

	public String getName() {
		return this.name;
	}

	public String getDesc() {
		return this.desc;
	}

	public boolean create(Class<?> clazz) throws IOException, SQLException {
		String sql = getCreateSql(clazz);
		return executeSql(sql);
	}

	public boolean init(Class<?> clazz) throws IOException, SQLException {
		String sql = getInitSql(clazz);
		return executeSql(sql);
	}

	/**
	 * Returns false when there is no plugin, no connection or no such table; with auto-commit off,
	 * the DROP is committed only if it returns normally and is rolled back otherwise.
	 */
	public boolean drop() throws SQLException {
		if (this.plugin == null) {
			return false;
		}
		Connection conn = this.plugin.getConnection();
		if (conn == null) {
			return false;
		}
		Logger logger = this.plugin.getLogger();
		conn.setAutoCommit(false);
		boolean commit = false;
		Statement stmt = null;
		try {
			DatabaseMetaData meta = conn.getMetaData();
			stmt = conn.createStatement();

			String name = getName();
			// Returning here leaves commit false, so the finally block rolls back the empty
			// transaction and still closes the statement and connection.
			if (!isExistDbTable(meta, name)) {
				return false;
			}
			DataStorePlugin.executeUpdate(stmt, "DROP TABLE " + name, logger);
			commit = true;
		} finally {
			// The nested finally closes the statement and connection even when commit or rollback
			// throws.
			try {
				if (commit) {
					conn.commit();
				} else {
					conn.rollback();
				}
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Throwable ign) {
					}
				}
				try {
					conn.close();
				} catch (Exception ign) {
					if ((logger != null) && logger.isWarn()) {
						logger.warn(ign);
					}
				}
			}
		}
		return true;
	}

	/**
	 * 레코드 ROW 수
	 * 
	 * @throws SQLException
	 */
	public int getRowCount() throws SQLException {
		return getRowCount(null);
	}

	/**
	 * Returns -1 when there is no plugin or connection, when the query fails (the exception is
	 * swallowed) or when no row comes back; the connection is closed only if this method opened
	 * it.
	 */
	public int getRowCount(Connection conn) throws SQLException {
		if (this.plugin == null) {
			return -1;
		}
		boolean closeReq = (conn == null);
		conn = (conn == null ? this.plugin.getConnection() : conn);
		if (conn == null) {
			return -1;
		}
		Logger logger = this.plugin.getLogger();
		// Auto-commit is switched off here on whichever connection is used, including one supplied
		// by the caller.
		conn.setAutoCommit(false);
		Statement stmt = null;
		ResultSet rset = null;
		try {
			stmt = conn.createStatement();
			rset = stmt.executeQuery("SELECT COUNT(*) FROM " + getName());
			if (rset.next()) {
				return rset.getInt(1);
			}
		} catch (Exception ign) {
		} finally {
			if (rset != null) {
				try {
					rset.close();
				} catch (Throwable ign) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Throwable ign) {
				}
			}
			if (closeReq) {
				try {
					conn.close();
				} catch (Exception ign) {
					if ((logger != null) && logger.isWarn()) {
						logger.warn(ign);
					}
				}
			}
		}
		return -1;
	}

	public Column[] getColumns() throws SQLException {
		return getColumns(null);
	}

	/**
	 * Uses the given metadata or else opens a connection to get it, first collecting columns whose
	 * table matches the name and then flagging primary-key columns; the array keeps the order the
	 * driver reports.
	 */
	public Column[] getColumns(DatabaseMetaData meta) throws SQLException {
		if (this.plugin == null) {
			return null;
		}
		Connection conn = null;
		ResultSet rset = null;
		List<Column> list = new ArrayList<Column>();
		try {
			if (meta == null) {
				conn = this.plugin.getConnection();
				if (conn == null) {
					return null;
				}
				meta = conn.getMetaData();
			}
			rset = meta.getColumns(null, null, getName(), null);
			while (rset.next()) {
				Column dto = new Column();
				list.add(dto);
				dto.order = rset.getInt("ORDINAL_POSITION");
				dto.name = rset.getString("COLUMN_NAME");
				dto.type = rset.getInt("DATA_TYPE");
				dto.description = rset.getString("REMARKS");
				int width = rset.getInt("COLUMN_SIZE");
				int scale = rset.getInt("DECIMAL_DIGITS");
				// Combines width and scale, for example COLUMN_SIZE 10 with DECIMAL_DIGITS 2 gives
				// "10,2", and a scale of 0 gives just "10".
				dto.size = width + (scale > 0 ? "," + scale : "");
				dto.nullable = rset.getString("IS_NULLABLE");
			}
			rset.close();

			// Each primary-key column name is matched against the columns already collected, and
			// only the first match is flagged.
			rset = meta.getPrimaryKeys(null, null, getName());
			while (rset.next()) {
				String name = rset.getString("COLUMN_NAME");
				for (Column colDto : list) {
					if (name.equals(colDto.name)) {
						colDto.primaryKey = true;
						break;
					}
				}
			}
		} finally {
			try {
				rset.close();
			} catch (Exception ign) {
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ign) {
				}
			}
		}
		return list.toArray(new Column[list.size()]);
	}

	public boolean exist() throws SQLException {
		if (this.plugin == null) {
			return false;
		}
		Connection conn = this.plugin.getConnection();
		if (conn == null) {
			return false;
		}
		Logger logger = this.plugin.getLogger();
		try {
			return isExistDbTable(conn.getMetaData(), getName());
		} finally {
			try {
				conn.close();
			} catch (Exception ign) {
				if ((logger != null) && logger.isWarn()) {
					logger.warn(ign);
				}
			}
		}
	}

	public void check() throws TableCheckerException, SQLException {
		check(null, null);
	}

	/**
	 * Uses the caller's connection or opens one, closing only a connection it opened; metaData is
	 * passed to the checker as given, possibly null.
	 */
	public void check(Connection conn, DatabaseMetaData metaData) throws TableCheckerException, SQLException {
		if ((this.plugin == null) || (this.checker == null)) {
			return;
		}
		boolean closeReq = (conn == null);
		if (closeReq) {
			conn = this.plugin.getConnection();
		}
		if (conn == null) {
			return;
		}
		try {
			this.checker.check(conn, metaData);
		} finally {
			if (closeReq) {
				conn.close();
			}
		}
	}

	/**
	 * Returns false for blank SQL or no connection; each ';'-separated piece runs on one
	 * statement, and the transaction commits only if every piece runs without throwing, otherwise
	 * it rolls back and the exception propagates.
	 */
	private boolean executeSql(String sql) throws SQLException {
		if (EnUtility.isBlank(sql)) {
			return false;
		}

		if (this.plugin == null) {
			return false;
		}
		Connection conn = this.plugin.getConnection();
		if (conn == null) {
			return false;
		}
		Logger logger = this.plugin.getLogger();
		conn.setAutoCommit(false);
		boolean commit = false;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();

			String[] sqls = EnUtility.splitString3(sql, ';');
			for (int i = 0; i < sqls.length; i++) {
				DataStorePlugin.executeUpdate(stmt, sqls[i], logger);
			}
			commit = true;
		} finally {
			try {
				if (commit) {
					conn.commit();
				} else {
					conn.rollback();
				}
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Throwable ign) {
					}
				}
				try {
					conn.close();
				} catch (Exception ign) {
					if ((logger != null) && logger.isWarn()) {
						logger.warn(ign);
					}
				}
			}
		}
		return true;
	}

	public static boolean isExistDbTable(DatabaseMetaData meta, String name) throws SQLException {
		// The name is used as a table-name pattern restricted to type "TABLE"; at least one
		// matching row means the table exists.
		ResultSet rset = meta.getTables(null, null, name, new String[] { "TABLE" });
		try {
			if (rset.next()) {
				return true;
			}
		} finally {
			try {
				rset.close();
			} catch (Throwable ign) {
			}
		}
		return false;
	}

	public String getCreateSql(Class<?> clazz) throws IOException {
		return getSql(getName(), clazz);
	}

	public boolean existCreateSql() throws IOException {
		// Looks for the create script by the plain table name, the same resource that getCreateSql
		// and setSql use.
		if (DataStorePlugin.getResourceFile(getName(), "sql", ".sql") != null) {
			return true;
		}
		return false;
	}

	public String getInitSql(Class<?> clazz) throws IOException {
		return getSql(getName() + DML_EXT, clazz);
	}

	public boolean existInitSql() throws IOException {
		if (DataStorePlugin.getResourceFile(getName() + DML_EXT, "sql", ".sql") != null) {
			return true;
		}
		return false;
	}

	public void setSql(String sql) throws IOException {
		DataStorePlugin.setResourceText(getName(), sql, "sql", ".sql");
	}

	public void setInitSql(String sql) throws IOException {
		DataStorePlugin.setResourceText(getName() + DML_EXT, sql, "sql", ".sql");
	}

	/**
	 * Passing null text to setResourceText is how both clear methods empty their script resource.
	 */
	public void clearSql() throws IOException {
		DataStorePlugin.setResourceText(getName(), null, "sql", ".sql");
	}

	public void clearInitSql(String sql) throws IOException {
		DataStorePlugin.setResourceText(getName() + DML_EXT, null, "sql", ".sql");
	}

	private String getSql(String fileName, Class<?> clazz) throws IOException {
		// With no class given, the runtime class of this object, a subclass if any, anchors the
		// resource lookup.
		return DataStorePlugin.getResourceText(fileName, (clazz == null ? getClass() : clazz), "sql", ".sql");
	}
}
