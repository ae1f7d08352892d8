/*
 * Copies rows from one file to another, each side being a CSV, spreadsheet or fixed-width file
 * chosen by its type code "C", "E" or "F". init reads the configuration once into fields and
 * parses a field-format string for each side that has one. validateError requires both paths and,
 * for a fixed-width side, its format. executeAction builds the matching DataSource and DataSink,
 * has the sink process the source's rows, then closes both. The FTP client names are only stored
 * here and returned by the getters.
 */
package kr.obnetec.logic.action.etl;

import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;

public class FileToFileAction extends EtlBaseAction {
	private String fromFtpClientName;
	private Substitution fromFilePath;
	private String fromFileType = "F";// C, E, F
	private String fromFileFormat;
	private boolean fromFileDelete;
	private String toFtpClientName;
	private Substitution toFilePath;
	private String toFileType = "F";// C, E, F
	private String toFileFormat;
	private boolean toFileOverwrite;
	private transient FileFormat[] fromFormats;
	private transient FileFormat[] toFormats;

	@Override
	public void init(LogicHandler handler, String id, Map<String, String> properties) throws LogicException {
		super.init(handler, id, properties);

		fromFtpClientName = properties.get("fromFtpClientName");

		String str = properties.get("fromFilePath");
		if (!EnUtility.isBlank(str)) {
			fromFilePath = new Substitution(str);
		}
		fromFileType = properties.get("fromFileType"); //$NON-NLS-1$
		// A missing type becomes "E"; interning makes the == checks in executeAction match the
		// string literals.
		fromFileType = fromFileType == null ? "E" : fromFileType.intern();
		fromFileFormat = properties.get("fromFileFormat"); //$NON-NLS-1$
		if (!EnUtility.isBlank(fromFileFormat)) {
			fromFormats = FileFormat.parse(fromFileFormat);
		}
		fromFileDelete = "true".equals(properties.get("fromFileDelete")); //$NON-NLS-1$

		toFtpClientName = properties.get("toFtpClientName");

		str = properties.get("toFilePath"); //$NON-NLS-1$
		if (!EnUtility.isBlank(str)) {
			toFilePath = new Substitution(str);
		}
		toFileType = properties.get("toFileType"); //$NON-NLS-1$
		// The target type follows the same rule: absent means "E", otherwise it is interned for
		// the == checks.
		toFileType = toFileType == null ? "E" : toFileType.intern();
		toFileFormat = properties.get("toFileFormat"); //$NON-NLS-1$
		if (!EnUtility.isBlank(toFileFormat)) {
			toFormats = FileFormat.parse(toFileFormat);
		}
		toFileOverwrite = "true".equals(properties.get("toFileOverwrite")); //$NON-NLS-1$
	}

	@Override
	public String validateError() {
		String str;
		String errmsg = super.validateError();
		if (errmsg != null) {
			return errmsg;
		}

		str = properties.get("fromFilePath");
		if (EnUtility.isBlank(str)) {
			return Messages.getString("FileToFileAction.2"); //$NON-NLS-1$
		}
		// A fixed-width source must have formats, because its fields are cut by width.
		if ("F".equals(fromFileType) && EnUtility.isBlank(fromFileFormat)) {
			return Messages.getString("FileToFileAction.3"); //$NON-NLS-1$
		}

		str = properties.get("toFilePath"); //$NON-NLS-1$
		if (EnUtility.isBlank(str)) {
			return Messages.getString("FileToFileAction.4"); //$NON-NLS-1$
		}
		// A fixed-width target likewise needs formats to pick, order and pad its fields.
		if ("F".equals(toFileType) && EnUtility.isBlank(toFileFormat)) {
			return Messages.getString("FileToFileAction.5"); //$NON-NLS-1$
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
			// An unknown source code fails before any target file is opened.
			if (source == null) {
				throw new LogicException(Messages.getString("FileToFileAction.6", fromFileType)); //$NON-NLS-1$
			}

			if (toFileType == "C") {
				sink = new CsvDataSink(toFilePath, toFileOverwrite, properties, variables, monitor);
			} else if (toFileType == "E") {
				sink = new ExlDataSink(toFilePath, toFileOverwrite, properties, variables, monitor);
			} else if (toFileType == "F") {
				sink = new FormatedDataSink(toFilePath, toFileOverwrite, toFormats, properties, variables, monitor);
			}
			// An unknown target code fails here, after the source file is already open, and the
			// finally block still closes it.
			if (sink == null) {
				throw new LogicException(Messages.getString("FileToFileAction.7", toFileType)); //$NON-NLS-1$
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

	public String getFromFtpClientName() {
		return fromFtpClientName;
	}

	public String getToFtpClientName() {
		return toFtpClientName;
	}
}
