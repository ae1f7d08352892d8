/*
 * Writes rows to a database through one prepared statement run in JDBC batches. The constructor
 * prepares the target SQL on the connection held in the named variable when it is a
 * ConnectionWrapper, or else on one opened from the toConn properties. setColumns records the
 * column names addRow uses to bind each row, rows are queued with addBatch and executed every
 * batchCount rows, and processDone flushes the last partial batch. close closes the statement, and
 * the connection only when this sink opened it.
 */
package kr.obnetec.logic.action.etl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.action.db.ConnectionWrapper;
import kr.obnetec.logic.action.db.DBAction;
import kr.obnetec.sql.DBHelper;
import kr.obnetec.sql.Parameter;
import kr.obnetec.util.EnUtility;

public class DBDataSink extends DataSink {
	/**
	 * True only when the connection was opened here, so a borrowed connection is never closed by
	 * this sink.
	 */
	private boolean connectionCreated = false;
	private Connection connection;
	private PreparedStatement statement;
	private Parameter[] dstParameters = null;
	private int batchCount;
	private DataSetColumn[] columns;
	/**
	 * page counts executed batches and count the rows queued in the current one; together they
	 * give a failing row's overall position.
	 */
	private int page = 0;
	private int count = 0;
	private ExecuteMonitor monitor;

	DBDataSink(String connVarName, Substitution sql, int batchCount,
			Map<String, String> properties, Map<String, Object> variables,
			ExecuteMonitor monitor) throws Exception {
		StringBuffer sqlBuffer = new StringBuffer(sql.getText(variables));
		// The buffer as left by makeSqlStr is what gets prepared; parameter values are bound
		// later, per row, in addRow.
		dstParameters = DBHelper.makeSqlStr(sqlBuffer, null);
		if (!EnUtility.isBlank(connVarName)) {
			Object object = variables.get(connVarName);
			if (object != null && object instanceof ConnectionWrapper) {
				connection = ((ConnectionWrapper)object).connection;
			}
		}
		if (connection == null) {
			connectionCreated = true;
			this.connection = getConnection(properties, monitor);
		}
		try {
			this.statement = connection.prepareStatement(sqlBuffer.toString());
		} catch (Exception e) {
			// Only a connection opened by this constructor is closed on failure; a caller's
			// connection stays open.
			if (connectionCreated) {
				try {
					connection.close();
				} catch (Exception ce) {
					// the original exception is rethrown below
				}
			}
			throw e;
		}
		this.batchCount = batchCount;
		this.monitor = monitor;
	}

	public void setColumns(DataSetColumn[] columns) throws Exception {
		this.columns = columns;
		count = 0;
		page = 0;
	}

	public boolean addRow(Object[] rowData) throws Exception {
		if (statement != null && columns != null && rowData != null) {
			Map<String, Object> valueMap = new LinkedHashMap<String, Object>();
			for (int i = 0; i < rowData.length; i++) {
				// Values beyond the column list are skipped, so a row longer than the columns
				// binds only its first columns.length values.
				if (i >= 0 && i < columns.length) {
					String name = columns[i].name;
					int type = columns[i].type;
					Object value = rowData[i];
					// type check
					if (value != null) {
						// Coerces by the column's type code: a non-Number value for type 1 is
						// parsed into a BigDecimal, e.g. "12.5", and a non-Date value for type 2
						// goes through string2Object; other codes pass unchanged.
						if (type == 1 && !(value instanceof Number)) {
							value = new BigDecimal(value.toString());
						} else if (type == 2 && !(value instanceof Date)) {
							value = EnUtility.string2Object(value.toString(), java.util.Date.class);
						} 
					}
					valueMap.put(name, value);
				}
			}
			// add to batch
			DBHelper.setValues(statement, dstParameters, valueMap);
			statement.addBatch();
			if (monitor != null && monitor.isLogModDebug()) {
				monitor.debug(Messages.getString("DBDataSink.addData", count, valueMap)); //$NON-NLS-1$
			}
			count++;
			// A batchCount of zero or less never equals count, so every row waits for processDone.
			if (count == this.batchCount) {
				// execute batch
				int[] returns = statement.executeBatch();
				procReturns(returns);
				count = 0;
				page++;
			}
			return true;
		}
		// Nothing was added, so process does not ask the source to delete the row.
		return false;
	}

	private void procReturns(int[] returns) throws Exception {
		if (monitor != null && monitor.isLogModDebug()) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0;i < returns.length;i++) {
				buffer.append("[").append(returns[i]).append("]"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			monitor.debug(Messages.getString("DBDataSink.processResult", page, buffer)); //$NON-NLS-1$
		}
		for (int i = 0;i < returns.length;i++) {
			if (returns[i] == Statement.EXECUTE_FAILED) {
				// The reported row is page * batchCount + i, zero-based; with batchCount 50, index
				// 3 of page 2 is row 103.
				throw new LogicException(Messages.getString("DBDataSink.execFail", (page * this.batchCount + i), returns[i])); //$NON-NLS-1$
			}
		}
	}

	protected void processDone(DataSource source, ExecuteMonitor monitor)
			throws Exception {
		// Runs only after process has read the source to its end; rows still queued when a stop
		// request ends process early are not executed here.
		if (count > 0) {
			// execute rest batch data
			int[] returns = statement.executeBatch();
			procReturns(returns);
			count = 0;
			page++;
		}
	}

	public void close(ExecuteMonitor monitor) {
		if (this.statement != null) {
			try {
				this.statement.close();
			} catch (Exception e) {
				if (monitor != null) {
					monitor.error(Messages.getString("DBDataSink.stmtCloseError", //$NON-NLS-1$
							EnUtility.getObjectID(statement)), e);
				}
			}
		}
		if (connectionCreated && this.connection != null) {
			try {
				this.connection.close();
			} catch (Exception e) {
				if (monitor != null) {
					monitor.error(Messages.getString("DBDataSink.connCloseError", //$NON-NLS-1$
							EnUtility.getObjectID(connection)), e);
				}
			}
		}
	}

	protected Connection getConnection(Map<String, String> properties, ExecuteMonitor monitor)
			throws Exception {
		String jndiDName = properties.get("toConnJndiName"); //$NON-NLS-1$
		String driverPath = properties.get("toConnDriverPath"); //$NON-NLS-1$
		String driver = properties.get("toConnDriverClass"); //$NON-NLS-1$
		String url = properties.get("toConnUrl"); //$NON-NLS-1$
		String user = properties.get("toConnUser"); //$NON-NLS-1$
		String password = properties.get("toConnPassword"); //$NON-NLS-1$
		return DBAction.getConnection(jndiDName, driverPath, driver, 
				url, user, password, monitor);
	}
}
