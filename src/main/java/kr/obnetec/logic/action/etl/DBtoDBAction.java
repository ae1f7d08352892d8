/*
 * Copies the rows of one SQL query into another database statement. init reads the from and to
 * properties into fields, validateError requires both SQL texts, and executeAction opens a
 * DBDataSource and a DBDataSink and lets the sink pull rows from the source.
 */
package kr.obnetec.logic.action.etl;

import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;

public class DBtoDBAction extends EtlBaseAction {
	private String fromConnName;
	private Substitution fromSql;
	private int fromFetchCount = 10;
	private boolean fromDelete;
	private String toConnName;
	private Substitution toSql;
	private int toBatchCount = 50;

	public void init(LogicHandler handler, String id, Map<String, String> properties)
			throws LogicException {
		super.init(handler, id, properties);
		this.fromConnName = properties.get("fromConnName");
		String text = properties.get("fromSql"); //$NON-NLS-1$
		if (!EnUtility.isBlank(text)) {
			fromSql = new Substitution(text);
		}
		try {
			// A missing or non-numeric fromFetchCount falls back to 10.
			fromFetchCount = Integer.parseInt(properties.get("fromFetchCount")); //$NON-NLS-1$
		} catch (Exception e) {
			fromFetchCount = 10; 
		}
		// Only the exact text "true" turns on deleting source rows.
		fromDelete = "true".equals(properties.get("fromDelete")); //$NON-NLS-1$ //$NON-NLS-2$
		this.toConnName = properties.get("toConnName");
		text = properties.get("toSql"); //$NON-NLS-1$
		if (!EnUtility.isBlank(text)) {
			toSql = new Substitution(text);
		}
		try {
			// A missing or non-numeric toBatchCount falls back to 10, which replaces the field's
			// initial 50.
			toBatchCount = Integer.parseInt(properties.get("toBatchCount")); //$NON-NLS-1$
		} catch (Exception e) {
			toBatchCount = 10; 
		}
	}

	public String validateError() {
		String message = super.validateError();
		if (message != null) {
			return message;
		}
		// validate
		String text = properties.get("fromSql"); //$NON-NLS-1$
		if (EnUtility.isBlank(text)) {
			return Messages.getString("DBtoDBAction.srcSqlisNull"); //$NON-NLS-1$
		}
		text = properties.get("toSql"); //$NON-NLS-1$
		if (EnUtility.isBlank(text)) {
			return Messages.getString("DBtoDBAction.trgSqlIsNull"); //$NON-NLS-1$
		}
		return null;
	}

	public String executeAction(Map<String, Object> variables,
			ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {
		DataSource source = null;
		DataSink sink = null;
		try {
			source = new DBDataSource(fromConnName, fromSql, fromDelete, fromFetchCount,
					properties, variables, monitor);
			sink = new DBDataSink(toConnName, toSql, toBatchCount,
					properties, variables, monitor);
			
			// Source and sink are closed in finally even when the sink's constructor or processing
			// throws; the source is closed first.
			sink.process(source, monitor);
		} finally {
			if (source != null) {
				source.close(monitor);
			}
			if (sink != null) {
				sink.close(monitor);
			}
		}
		return null;
	}
}
