/*
 * Exposes the shared static Logger settings and the log files on disk as MBean attributes and
 * operations, marked by the MBeanAttributeMethod and MBeanOperation annotations. Getters read
 * Logger state directly. Setters change it only when the new value differs, then pass the old and
 * new values to printModifyLog. Operations describe loggers and log files as open-type tables and
 * read byte ranges or the tail of a log file. Path-based reads first pass the caller's path
 * through resolveLogDirFile, so they only reach files under the directory of the configured log
 * file path.
 */
package kr.obnetec.log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import kr.obnetec.management.mbean.EnMBean;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanOperation;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.Filter;

public class LoggerMBeanObject {

	/**
	 * Registered under the name "log"; used to record writer resets and logger removals made
	 * through this object.
	 */
	private Logger logger = Logger.addLogger("log",
			Messages.getString("LoggerMBeanObject.loggerDesc"));

	/**
	 * Only stored and returned through getmBean and setmBean; nothing else in this class reads it.
	 */
	private EnMBean mBean;

	@MBeanAttributeMethod
	public boolean isLogAppend() {
		return Logger.isLogAppend();
	}

	@MBeanAttributeMethod
	public void setLogAppend(boolean logAppend) {
		boolean oldValue = Logger.isLogAppend();
		if (oldValue != logAppend) {
			Logger.setLogAppend(logAppend);
			printModifyLog(null, "LogAppend", oldValue, logAppend);
		}
	}

	@MBeanAttributeMethod
	public String getLogFilePath() {
		return Logger.getLogFilePath();
	}

	@MBeanAttributeMethod
	public void setLogFilePath(String logFilePath) throws Exception {
		String oldValue = Logger.getLogFilePath();
		// A null old value gets its own branch so that equals is never called on null; a null new
		// value still counts as a change.
		if (oldValue == null) {
			Logger.setLogFilePath(logFilePath);
			printModifyLog(null, "LogFilePath", oldValue, logFilePath);
		} else if (!oldValue.equals(logFilePath)) {
			Logger.setLogFilePath(logFilePath);
			printModifyLog(null, "LogFilePath", oldValue, logFilePath);
		}
	}

	@MBeanAttributeMethod
	public String getRealLogFilePath() {
		// Null until Logger has opened a file, which can differ from the configured path returned
		// by getLogFilePath.
		return Logger.logFile != null ? Logger.logFile.getAbsolutePath() : null;
	}

	@MBeanAttributeMethod
	public String getRealLogWriter() {
		return EnUtility.getObjectID(Logger.logStream);
	}

	@MBeanAttributeMethod
	public int getRollingType() {
		return Logger.getRollingType();
	}

	@MBeanAttributeMethod
	public void setRollingType(int rollingType) {
		int old = Logger.getRollingType();
		if (old != rollingType) {
			Logger.setRollingType(rollingType);
			printModifyLog(null, "RollingType", old, rollingType);
		}
	}

	@MBeanAttributeMethod
	public String[] getLoggerNames() {
		// Loggers flagged external, and names whose logger no longer exists, are left out of the
		// returned array.
		String[] names = Logger.getLoggerNames();

		if (names == null) {
			return names;
		}

		ArrayList<String> list = new ArrayList<String>(names.length);
		for (int i = 0; i < names.length; i++) {
			if (Logger.isLoggerExternal(names[i])) {
				continue;
			}
			if (!Logger.isLoggerExist(names[i])) {
				continue;
			}
			list.add(names[i]);
		}
		return list.toArray(new String[list.size()]);
	}

	@MBeanOperation
	public void resetLogWriter() {
		// Rebuilds Logger's output writer from its current settings; the info line is written only
		// when the "log" logger allows info.
		Logger.makeWriter();
		if (logger.isInfo()) {
			logger.info(Messages.getString("LoggerMBeanObject.writerReset"));
		}
	}

	@MBeanOperation
	public int getLoggerMode(String name) {
		return Logger.getLoggerMode(name);
	}

	@MBeanOperation
	public String getLoggerDesc(String name) {
		return Logger.getLoggerDesc(name);
	}

	@MBeanOperation
	public void setLoggerMode(String name, int mode) {
		int oldValue = Logger.getLoggerMode(name);
		if (oldValue != mode) {
			Logger.setLoggerMode(name, mode);
			printModifyLog(name, "LogMode", oldValue, mode);
		}
	}

	@MBeanOperation
	public boolean removeLogger(String name) {
		// The removal is logged only when Logger reports that a logger was actually removed.
		boolean re = Logger.removeLogger(name);

		if (re && logger.isInfo()) {
			logger.info(Messages.getString("LoggerMBeanObject.loggerRemove",
					name));
		}

		return re;
	}

	@MBeanOperation
	public TabularData getAllLoggerInfo(String filter) throws Exception {
		Filter filterObj = null;
		// A blank filter means every non-external logger gets a row; otherwise a name is kept only
		// when isFiltered returns true.
		if (!EnUtility.isBlank(filter)) {
			filterObj = new Filter(filter);
		}

		String typeName = "LoggerInfo";
		String[] names = { "Index", "Name", "Mode", "Desc" };
		String[] descs = { Messages.getString("LoggerMBeanObject.rowIdx"),
				Messages.getString("LoggerMBeanObject.loggerName"),
				Messages.getString("LoggerMBeanObject.logMode"),
				Messages.getString("LoggerMBeanObject.desc") };
		OpenType<?>[] types = { SimpleType.INTEGER, SimpleType.STRING,
				SimpleType.INTEGER, SimpleType.STRING };

		CompositeType rowType = new CompositeType(typeName,
				Messages.getString("LoggerMBeanObject.rowType") + typeName,
				names, descs, types);

		// Index is the table key. It is the position in the full name array, so rows are unique
		// but indices can skip, e.g. 0, 2, 5 when names are filtered out.
		TabularType tableType = new TabularType(typeName,
				Messages.getString("LoggerMBeanObject.tableType") + typeName,
				rowType, new String[] { names[0] });

		TabularDataSupport data = new TabularDataSupport(tableType);

		String[] loggerNames = Logger.getLoggerNames();
		String loggerName;
		for (int i = 0; i < loggerNames.length; i++) {
			loggerName = loggerNames[i];
			if (filterObj != null) {
				if (!filterObj.isFiltered(loggerName)) {
					continue;
				}
			}

			if (Logger.isLoggerExternal(loggerName)) {
				continue;
			}

			CompositeDataSupport rowData = new CompositeDataSupport(rowType,
					names, new Object[] { i, loggerName,
							Logger.getLoggerMode(loggerName),
							Logger.getLoggerDesc(loggerName) });
			data.put(rowData);
		}
		return data;
	}

	public EnMBean getmBean() {
		return mBean;
	}

	public void setmBean(EnMBean mBean) {
		this.mBean = mBean;
	}

	@MBeanOperation
	public static long getLogFileLength(String path) throws Exception {
		if (EnUtility.isBlank(path)) {
			// -1 covers a blank path, a path outside the log directory and a file that does not
			// exist.
			return -1;
		}

		File logFile = resolveLogDirFile(path);
		if (logFile == null || !logFile.exists()) {
			return -1;
		}

		return logFile.length();
	}

	@MBeanOperation
	public static byte[] tailLogFileData(String path, long offset, int bufferLength) throws Exception {
		if (EnUtility.isBlank(path)) {
			return null;
		}
		if (bufferLength < 0) {
			return null;
		}
		File logFile = resolveLogDirFile(path);
		if(logFile == null || !logFile.exists()) {
			return null;
		}
		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(logFile, "r");
			// A negative offset means "tail": start bufferLength bytes before the end, clamped to
			// 0. A 1000-byte file with bufferLength 200 starts at byte 800.
			if(offset < 0) {
				long seek = Math.max(0, randomAccessFile.length() - bufferLength);
				randomAccessFile.seek(seek);
			} else {
				randomAccessFile.seek(offset);
			}
			// skip to the start of the next line
			int ch;
			// Unless reading starts at byte 0, the partial line under the start position is
			// skipped, so the result begins on a line boundary.
			while(randomAccessFile.getFilePointer() > 0) {
				ch = randomAccessFile.read();
				if(ch == -1 || ch == '\n') {
					break;
				}
			}
			byte[] data = new byte[bufferLength];
			int readLength = randomAccessFile.read(data);
			// A bufferLength of 0, or a start at end of file, reads nothing and yields null.
			if(readLength <= 0) {
				return null;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(data, 0, readLength);
			// complete the last line
			while(true) {
				int next = randomAccessFile.read();
				if(next == -1) {
					break;
				}
				baos.write(next);
				if(next == '\n') {
					break;
				}
			}
			return baos.toByteArray();
		} finally {
			if(randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch(Exception e) {}
			}
		}
	}

	private static File resolveLogDirFile(String path) throws IOException {
		if (EnUtility.isBlank(path) || EnUtility.isBlank(Logger.logFilePath)) {
			return null;
		}
		// Both paths are made canonical, which resolves "." and ".." segments before the prefix
		// test.
		File dir = new File(EnUtility.getRealString(Logger.logFilePath))
				.getCanonicalFile().getParentFile();
		if (dir == null) {
			return null;
		}
		File file = new File(path).getCanonicalFile();
		String dirPath = dir.getPath();
		// The trailing separator keeps a sibling such as "logs2" from matching directory "logs".
		// The directory itself never matches; only entries inside it do.
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getPath().startsWith(dirPath) ? file : null;
	}

	private static long toTime(String date) {
		if (EnUtility.isBlank(date)) {
			return 0;
		}

		// Turns a year-month-day string into one comparable integer. Month "3" and day "5" are
		// padded to "03" and "05", so the number reads year digits then 0305. Any token count
		// other than 3 gives 0, and non-digit tokens make parseInt throw.
		String[] tokens = EnUtility.splitString(date, '-');
		if (tokens == null || tokens.length != 3) {
			return 0;
		}

		return Integer
				.parseInt(tokens[0]
						+ (tokens[1].length() == 1 ? "0" + tokens[1]
								: tokens[1])
						+ (tokens[2].length() == 1 ? "0" + tokens[2]
								: tokens[2]));
	}

	@MBeanOperation
	public static String[] getLogFileList(String start, String end)
			throws Exception {
		if (EnUtility.isBlank(Logger.logFilePath)) {
			return null;
		}

		String realLogFIlePath = EnUtility.getRealString(Logger.logFilePath);
		File logFile = new File(realLogFIlePath);
		LinkedList<String> list = new LinkedList<String>();

		File dir = logFile.getParentFile();
		if (dir == null) {
			return null;
		}
		// A blank bound is -1 and is not applied. A malformed bound becomes 0, which lets every
		// file past a start bound and excludes every file from an end bound.
		long startDate = EnUtility.isBlank(start) ? -1 : toTime(start);
		long endDate = EnUtility.isBlank(end) ? -1 : toTime(end);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		String[] names = dir.list();
		for (int i = 0; i < names.length; i++) {
			File file = new File(dir, names[i]);

			// Lists every regular file in the log file's directory whose last-modified day lies in
			// the inclusive range, not just files of this logger.
			if (file.isFile()) {
				long lastMod = file.lastModified();
				Date date = new Date(lastMod);
				long time = toTime(dateFormat.format(date));

				if (startDate != -1) {
					if (startDate > time) {
						continue;
					}
				}
				if (endDate != -1) {
					if (endDate < time) {
						continue;
					}
				}

				list.add(file.getAbsolutePath());
			}
		}
		return list.toArray(new String[list.size()]);
	}

	@MBeanOperation
	public byte[] getLogFileData(String path, long offset, int length,
			long fileLength) throws Exception {

		File f = resolveLogDirFile(path);
		if (f == null || !f.exists()) {
			return null;
		}

		// length must be less 30MB
		if (length > 31457280) {
			return null;
		}

		byte[] data = null;

		RandomAccessFile accFile = null;
		try {
			accFile = new RandomAccessFile(f, "r");
			long seek = offset;

			// The read is clipped by the caller's fileLength, not the file's actual size. If the
			// file has fewer bytes left, readFully throws EOFException.
			length = (int) Math.min(length, fileLength - offset);
			if (length <= 0) {
				return null;
			}

			data = new byte[length];

			accFile.seek(seek);
			accFile.readFully(data);

		} finally {
			if (accFile != null) {
				try {
					accFile.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}

		return data;
	}

	@MBeanAttributeMethod
	public int getMaxFileSize() {
		return Logger.maxFileSize;
	}

	@MBeanAttributeMethod
	public void setMaxFileSize(int size) {
		int old = Logger.maxFileSize;
		if (old != size) {
			// Written straight to Logger's static field, and shared by everything that uses
			// Logger.
			Logger.maxFileSize = size;
			printModifyLog(null, "MaxFileSize", old, size);
		}
	}

	@MBeanAttributeMethod
	public int getMaxFileCount() {
		return Logger.maxFileCount;
	}

	@MBeanAttributeMethod
	public void setMaxFileCount(int count) {
		int old = Logger.maxFileCount;
		if (old != count) {
			Logger.maxFileCount = count;
			printModifyLog(null, "MaxFileCount", old, count);
		}
	}

	@MBeanOperation
	public TabularData getLogFileListByLastModified(String start, String end)
			throws Exception {
		if (EnUtility.isBlank(Logger.logFilePath)) {
			return null;
		}

		String realLogFIlePath = EnUtility.getRealString(Logger.logFilePath);
		File logFile = new File(realLogFIlePath);
		LinkedList list = new LinkedList();

		File dir = logFile.getParentFile();
		if (dir == null) {
			return null;
		}
		long startDate = EnUtility.isBlank(start) ? -1 : toTime(start);
		long endDate = EnUtility.isBlank(end) ? -1 : toTime(end);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		String[] names = dir.list();
		for (int i = 0; i < names.length; i++) {
			File file = new File(dir, names[i]);
			// Keeps the log file itself and directory entries whose names extend it, such as
			// rolled copies with a suffix. Unlike getLogFileList, it does not require the entry to
			// be a regular file.
			if (!file.getAbsolutePath().startsWith(logFile.getAbsolutePath())) {
				continue;
			}
			long lastMod = file.lastModified();
			Date date = new Date(lastMod);
			long time = toTime(dateFormat.format(date));

			if (startDate != -1) {
				if (startDate > time) {
					continue;
				}
			}
			if (endDate != -1) {
				if (endDate < time) {
					continue;
				}
			}

			list.add(file);
		}
		return makeLogFileList((File[]) list.toArray(new File[list.size()]));
	}

	private TabularData makeLogFileList(File[] files) throws Exception {

		// The same JVM default encoding is reported for every row; it is not detected from the
		// file contents.
		String encoding = System.getProperty("file.encoding");
		String typeName = "LogFileInfo";
		String[] names = { "Index", "Name", "FileSize", "LastModified", "Path",
				"Encoding" };
		String[] descs = { "Row index", "File name", "File size",
				"File last modified time", "File full path", "File encoding" };
		OpenType<?>[] types = { SimpleType.INTEGER, SimpleType.STRING,
				SimpleType.LONG, SimpleType.LONG, SimpleType.STRING,
				SimpleType.STRING };

		CompositeType rowType = new CompositeType(typeName, "Row type of"
				+ typeName, names, descs, types);

		TabularType tableType = new TabularType(typeName, "Table type of"
				+ typeName, rowType, new String[] { names[0] });

		TabularDataSupport data = new TabularDataSupport(tableType);

		if (files == null || files.length == 0) {
			return data;
		}

		// Index is the array position and serves as the table key, so duplicates cannot collide.
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			CompositeDataSupport rowData = new CompositeDataSupport(rowType, names,
					new Object[] { i, file.getName(), file.length(),
							file.lastModified(), file.getAbsolutePath(),
							encoding });
			data.put(rowData);
		}
		return data;
	}

	@MBeanAttributeMethod
	public String getFileEncoding() {
		return System.getProperty("file.encoding");
	}

	/**
	 * Called by every setter after a real change. loggerName is null for settings that apply to
	 * all loggers. Subclasses can override it to record changes.
	 */
	protected void printModifyLog(String loggerName, String name,
			Object oldValue, Object newValue) {

	}

}
