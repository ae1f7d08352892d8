/*
 * Exports the rows of a SQL query to a file in one of three layouts. init reads the source
 * settings and the target path, type and format, parsing the format text into FileFormat entries;
 * validateError requires the SQL and path, and a format for type F. executeAction opens a
 * DBDataSource, picks the sink by file type, and lets it pull rows from the source before both are
 * closed.
 */
package kr.obnetec.logic.action.etl;

import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;

public class DBtoFileAction extends EtlBaseAction {
	private String fromConnName;
	private Substitution fromSql;
	private int fromFetchCount = 10;
	private boolean fromDelete;
	private String toFtpClientName;
	private Substitution toFilePath;
	private String toFileType = "F";  //$NON-NLS-1$
	private String toFileFormat;
	private boolean toFileOverwrite;
	/**
	 * Parsed from toFileFormat only when that text is not blank; only the F sink uses it.
	 */
	private transient FileFormat[] toFormats;

	public void init(LogicHandler handler, String id, Map<String, String> properties)
			throws LogicException {
		super.init(handler, id, properties);
		this.fromConnName = properties.get("fromConnName");
		String text = properties.get("fromSql"); //$NON-NLS-1$
		if (!EnUtility.isBlank(text)) {
			fromSql = new Substitution(text);
		}
		try {
			fromFetchCount = Integer.parseInt(properties.get("fromFetchCount")); //$NON-NLS-1$
		} catch (Exception e) {
			fromFetchCount = 10; 
		}
		fromDelete = "true".equals(properties.get("fromDelete")); //$NON-NLS-1$ //$NON-NLS-2$
		toFtpClientName = properties.get("toFtpClientName"); //$NON-NLS-1$
		String path = properties.get("toFilePath"); //$NON-NLS-1$
		if (!EnUtility.isBlank(path)) {
			toFilePath = new Substitution(path);
		}
		toFileType = properties.get("toFileType"); //$NON-NLS-1$
		// A missing type defaults to E, replacing the field's initial F; intern() lets the ==
		// checks against literals below match equal text.
		toFileType = (toFileType == null) ? "E" : toFileType.intern(); //$NON-NLS-1$
		toFileFormat = properties.get("toFileFormat"); //$NON-NLS-1$
		if (!EnUtility.isBlank(toFileFormat)) {
			toFormats = FileFormat.parse(toFileFormat);
		}
		toFileOverwrite = "true".equals(properties.get("toFileOverwrite")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String validateError() {
		String message = super.validateError();
		if (message != null) {
			return message;
		}
		// validate
		String text = properties.get("fromSql"); //$NON-NLS-1$
		if (EnUtility.isBlank(text)) {
			return Messages.getString("DBtoFileAction.srcSqlIsNull"); //$NON-NLS-1$
		}
		String path = properties.get("toFilePath"); //$NON-NLS-1$
		if (EnUtility.isBlank(path)) {
			return Messages.getString("DBtoFileAction.trgFileIsNull"); //$NON-NLS-1$
		}
		// Type F needs format text; the other types ignore it.
		if ("F" == toFileType && EnUtility.isBlank(toFileFormat)) { //$NON-NLS-1$
			return Messages.getString("DBtoFileAction.trgFileFormatIsNull"); //$NON-NLS-1$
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
			// C writes comma-separated text, E goes to ExlDataSink and F to FormatedDataSink with
			// the parsed formats.
			if ("C" == toFileType) { //$NON-NLS-1$
				sink = new CsvDataSink(toFilePath, toFileOverwrite, properties, variables, monitor);
			} else if ("E" == toFileType) { //$NON-NLS-1$
				sink = new ExlDataSink(toFilePath, toFileOverwrite, properties, variables, monitor);
			} else if ("F" == toFileType) { //$NON-NLS-1$
				sink = new FormatedDataSink(toFilePath, toFileOverwrite, toFormats,
						properties, variables, monitor);
			} 
			// Any other type, such as "X", leaves sink null and fails here; the finally block
			// still closes the source.
			if (sink == null) {
				throw new LogicException(Messages.getString("DBtoFileAction.invalidFileType",toFileType)); //$NON-NLS-1$
			}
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

	/**
	 * Exposes the FTP client name read in init; executeAction does not use it.
	 */
	public String getToFtpClientName() {
		return toFtpClientName;
	}
}
