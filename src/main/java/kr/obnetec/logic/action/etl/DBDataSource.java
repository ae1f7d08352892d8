/*
 * Reads rows from a database query. The constructor binds the query's parameters from the
 * variables, runs it, and builds the column list from the result metadata; getRowData then steps
 * the result set one row at a time. In delete mode the result set is updatable and deleteRow
 * removes the current row, which DataSink.process calls after each row the sink accepts. The
 * connection comes from a named ConnectionWrapper variable or is opened from the fromConn
 * properties, and close closes it only in the latter case.
 */
package kr.obnetec.logic.action.etl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.action.db.ConnectionWrapper;
import kr.obnetec.logic.action.db.DBAction;
import kr.obnetec.sql.DBHelper;
import kr.obnetec.sql.Parameter;
import kr.obnetec.util.EnUtility;

class DBDataSource extends DataSource {
	private boolean connectionCreated = false;
	private Connection connection;
	private PreparedStatement statement;
	ResultSet resultSet;
	private boolean delete;

	DBDataSource(String connVarName, Substitution sql, boolean delete, int fetchCount,
			Map<String, String> properties, Map<String, Object> variables,
			ExecuteMonitor monitor) throws Exception {
		this.delete = delete;
		// make statement
		StringBuffer sqlBuffer = new StringBuffer(sql.getText(variables));
		Parameter[] params = DBHelper.makeSqlStr(sqlBuffer, variables);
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
		// An updatable result set is requested only in delete mode, since ResultSet.deleteRow
		// needs one; otherwise it stays read-only.
		this.statement = connection.prepareStatement(sqlBuffer.toString(),
				ResultSet.TYPE_SCROLL_INSENSITIVE,
				delete ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
		if (params != null) {
			DBHelper.setValues(statement, params, 0);
		}
		// fetchCount is a hint for how many rows the driver fetches per round trip.
		statement.setFetchSize(fetchCount);
		// get data
		resultSet = statement.executeQuery();
		// columns
		ResultSetMetaData metaData = resultSet.getMetaData();
		int cc = metaData.getColumnCount();
		columns = new DataSetColumn[cc];
		for (int i=0;i < cc;i++) {
			columns[i] = new DataSetColumn();
			// JDBC metadata is 1-based, so array index 0 maps to column 1.
			int idx = i+1;
			columns[i].name = metaData.getColumnName(idx);
			// FileFormat.convertType maps the JDBC type into the code that sinks read from
			// DataSetColumn.type.
			columns[i].type = FileFormat.convertType(metaData.getColumnType(idx));
			columns[i].typeName = metaData.getColumnTypeName(idx);
			columns[i].width = metaData.getColumnDisplaySize(idx);
		}
		} catch (Exception e) {
			close(monitor);
			throw e;
		}
	}

	public Object[] getRowData() throws Exception {
		if (resultSet != null && resultSet.next()) {
			Object[] data = new Object[columns.length];
			for (int i=0;i < data.length;i++) {
				// Fetched by column position, so columns with duplicate names keep their own values.
				data[i] = resultSet.getObject(i+1);
			}
			return data;
		}
		return null;
	}

	public boolean deleteRow() throws Exception {
		if (delete && resultSet != null) {
			// Removes the row last returned by getRowData, as the cursor has not moved since.
			resultSet.deleteRow();
			return true;
		}
		return false;
	}

	public boolean delete() throws Exception {
		// A database source has no whole-source deletion, so the final delete call in process does
		// nothing.
		return false;
	}

	public void close(ExecuteMonitor monitor) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (Exception e) {
				if (monitor != null) {
					monitor.error(Messages.getString("DBDataSource.rsetCloseError", //$NON-NLS-1$
							EnUtility.getObjectID(resultSet)), e);
				}
			}
		}
		if (statement != null) {
			try {
				statement.close();
			} catch (Exception e) {
				if (monitor != null) {
					monitor.error(Messages.getString("DBDataSource.stmtCloseError", //$NON-NLS-1$
							EnUtility.getObjectID(statement)), e);
				}
			}
		}
		if (connectionCreated && connection != null) {
			try {
				this.connection.close();
			} catch (Exception e) {
				if (monitor != null) {
					monitor.error(Messages.getString("DBDataSource.connCloseError", //$NON-NLS-1$
							EnUtility.getObjectID(connection)), e);
				}
			}
		}
	}

	protected Connection getConnection(Map<String, String> properties, ExecuteMonitor monitor)
			throws Exception {
		String jndiDName = properties.get("fromConnJndiName"); //$NON-NLS-1$
		String driverPath = properties.get("fromConnDriverPath"); //$NON-NLS-1$
		String driver = properties.get("fromConnDriverClass"); //$NON-NLS-1$
		String url = properties.get("fromConnUrl"); //$NON-NLS-1$
		String user = properties.get("fromConnUser"); //$NON-NLS-1$
		String password = properties.get("fromConnPassword"); //$NON-NLS-1$
		return DBAction.getConnection(jndiDName, driverPath, driver, 
				url, user, password, monitor);
	}
}
