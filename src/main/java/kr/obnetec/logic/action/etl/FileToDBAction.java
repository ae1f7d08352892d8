/*
 * Loads rows from a CSV, spreadsheet or fixed-width file into a database. init reads the
 * configuration map once into fields, and validateError checks the required properties.
 * executeAction builds a DataSource for the file type and a DBDataSink for the SQL, lets the sink
 * pull the rows from the source, then closes both. File type codes are "C", "E" and "F", and "F"
 * also needs a field-format string parsed into FileFormat entries.
 */
package kr.obnetec.logic.action.etl;

import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;

public class FileToDBAction extends EtlBaseAction {
	private String fromFtpClientName;
	private Substitution fromFilePath;
	private String fromFileType = "F";// C, E, F
	private String fromFileFormat;
	private boolean fromFileDelete;
	private transient FileFormat[] fromFormats;
	private String toConnName;
	private Substitution toSql;
	private int toBatchCount = 50;

	@Override
	public void init(LogicHandler handler, String id, Map<String, String> properties) throws LogicException {
		super.init(handler, id, properties);

		fromFtpClientName = properties.get("fromFtpClientName");

		String str = properties.get("fromFilePath");
		if (!EnUtility.isBlank(str)) {
			fromFilePath = new Substitution(str);
		}
		fromFileType = properties.get("fromFileType");
		// A missing type becomes "E"; interning lets executeAction compare the code with ==
		// against the string literals.
		fromFileType = fromFileType == null ? "E" : fromFileType.intern();
		fromFileFormat = properties.get("fromFileFormat");
		if (!EnUtility.isBlank(fromFileFormat)) {
			fromFormats = FileFormat.parse(fromFileFormat);
		}
		fromFileDelete = "true".equals(properties.get("fromFileDelete"));

		toConnName = properties.get("toConnName");

		String sql = properties.get("toSql");
		if (!EnUtility.isBlank(sql)) {
			toSql = new Substitution(sql);
		}

		// A blank or non-numeric toBatchCount makes parseInt throw, so the count falls back to 10.
		try {
			toBatchCount = Integer.parseInt(properties.get("toBatchCount"));
		}
		catch (Exception ee) {
			toBatchCount = 10;
		}
	}

	@Override
	public String validateError() {
		String errmsg = super.validateError();
		if (errmsg != null) {
			return errmsg;
		}

		String str = properties.get("fromFilePath");
		if (EnUtility.isBlank(str)) {
			return Messages.getString("FileToDBAction.0"); //$NON-NLS-1$
		}
		// Only the fixed-width type "F" needs a format string, since its fields are cut by width.
		if ("F".equals(fromFileType) && EnUtility.isBlank(fromFileFormat)) {
			return Messages.getString("FileToDBAction.1"); //$NON-NLS-1$
		}

		str = properties.get("toSql"); //$NON-NLS-1$
		if (EnUtility.isBlank(str)) {
			return Messages.getString("FileToDBAction.2"); //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext ctx) throws Exception {
		DataSource source = null;
		DataSink sink = null;
		try {
			if (fromFileType == "C") {
				source = new CsvDataSource(fromFilePath, fromFileDelete, properties, variables, monitor);
			} else if (fromFileType == "E") {
				source = new ExlDataSource(fromFilePath, fromFileDelete, properties, variables, monitor);
			} else if (fromFileType == "F") {
				source = new FormattedDataSource(fromFilePath, fromFileDelete, fromFormats, properties, variables, monitor);
			}
			// Any code other than C, E or F leaves source null and fails with that code in the
			// message.
			if (source == null) {
				throw new LogicException(Messages.getString("FileToDBAction.4", fromFileType)); //$NON-NLS-1$
			}

			sink = new DBDataSink(toConnName, toSql, toBatchCount, properties, variables, monitor);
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

	public String getFromFtpClientName() {
		return fromFtpClientName;
	}
}
