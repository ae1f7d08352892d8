/*
 * Copies one file, or every entry in a directory whose name matches a pattern, to a target path,
 * and can delete each source after copying it. init reads the action properties once into fields,
 * and validateError rejects a blank from or to property. executeAction resolves both paths against
 * the run's variables and builds parallel lists of sources and targets. It then copies them in
 * order and stores a TitledMap of counts and byte totals under the action id. The fields are set
 * only in init, so init must run before executeAction.
 */
package kr.obnetec.logic.action.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kr.obnetec.common.Substitution;
import kr.obnetec.common.TitledMap;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExceptionInfo;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.logic.action.ftp.FtpAction;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.Filter;

/**
 * 파일복사 Action
 * 
 * <pre>
 * &lt;action id=&quot;????&quot; type=&quot;????&quot;&gt;
 * 	&lt;props to=&quot;{targetPath}&quot; from=&quot;{sourcePath}&quot; remove=&quot;true|false&quot; overwrte=&quot;true|false&quot; /&gt;
 * &lt;/action&gt;
 * </pre>
 * 
 * 
 * <br>
 * ................................................
 * <table border="1" cellpadding="1" cellspacing="0">
 * <tr bgcolor="#FFFFdd" align="center">
 * <td>프로퍼티명</td>
 * <td>값 타입</td>
 * <td>값 범위</td>
 * <td>설명</td>
 * </tr>
 * <tr>
 * <td>from</td>
 * <td>property</td>
 * <td>DAZZLE 변수</td>
 * <td>원본파일경로.</td>
 * </tr>
 * <tr>
 * <td>to</td>
 * <td>property</td>
 * <td>DAZZLE 변수</td>
 * <td>대상파일경로.</td>
 * </tr>
 * <tr>
 * <td>remove</td>
 * <td>property</td>
 * <td>true,false</td>
 * <td>copy 완료 후 원본파일을 삭제 할 것인지의 여부</td>
 * </tr>
 * <tr>
 * <td>overwrte</td>
 * <td>property</td>
 * <td>true,false</td>
 * <td>copy 시 대상 파일이 이미존재하는 경우 무조건 오버라이팅 수행할건지 여부</td>
 * </tr>
 * <tr>
 * <td>bufferSize</td>
 * <td>property</td>
 * <td>int 숫자</td>
 * <td>copy 시 사용할 버퍼사이즈</td>
 * </tr>
 * <tr>
 * <td>excludeFilter</td>
 * <td>property</td>
 * <td>filter</td>
 * <td>복사제외 대상파일 필터 필터형식은 {@link Filter}를 따른다</td>
 * </tr>
 * </table>
 * ................................................
 * 
 * 
 * 
 * 결과
 * <br>
 * <table border="1" cellpadding="1" cellspacing="0">
 * <tr bgcolor="#FFFFdd" align="center">
 * <td>변수타입</td>
 * <td>상태값</td>
 * <td>변수이름</td>
 * <td>설명</td>
 * </tr>
 * <tr>
 * <td>variable</td>
 * <td>TitledMap</td>
 * <td>변수이름</td>
 * <td>
 * copy 결과값. title 은 모든 파일의 처리 성공 여부(Boolean), 항목은 targetCount, successCount, failCount, totalLength, successLength, failLength</td>
 * </tr>
 * </table>
 * 
 */
public class CopyAction extends BaseAction {
	/** remove 속성 */
	public static final String REMOVE_PROPS_NAME = "remove";
	/** from 속성 */
	public static final String FROM_PROPS_NAME = "from";
	/** exclude 속성 */
	public static final String EXCLUDE_PROPS_NAME = "excludeFilter";
	/** to 속성 */
	public static final String TO_PROPS_NAME = "to";
	/** overwrite 속성 */
	public static final String OVERWRITE_PROPS_NAME = "overwrte";
	/** 버퍼사이즈 속성 */
	public static final String BUFFER_SIZE_PROPS_NAME = "bufferSize";
	/**
	 * Source path template; getText(variables) gives the concrete path on each run, so one
	 * configured action can copy different files.
	 */
	private Substitution from;
	/**
	 * Target path template; for a pattern source it names the destination directory, otherwise the
	 * destination file itself.
	 */
	private Substitution to;
	private boolean remove;
	private boolean overwrite;
	/**
	 * Copy buffer size: 1 MiB unless the bufferSize property parses as an int.
	 */
	private int bufferSize = 1024 * 1024;
	/**
	 * Names to skip when the source is a pattern; null when the excludeFilter property is blank,
	 * and never applied to a literal source path.
	 */
	private Filter excludeFilter;

	/** {@inheritDoc} */
	@Override
	public void init(LogicHandler logicHandler, String actionId, Map<String, String> properties) throws LogicException {
		super.init(logicHandler, actionId, properties);

		from = new Substitution(properties.get(FROM_PROPS_NAME));

		String exclude = properties.get(EXCLUDE_PROPS_NAME);
		if (!EnUtility.isBlank(exclude)) {
			excludeFilter = new Filter(exclude);
		}

		to = new Substitution(properties.get(TO_PROPS_NAME));
		// Only the exact lowercase string "true" sets these flags; "TRUE", "yes" or a missing
		// property leaves them false.
		remove = "true".equals(properties.get(REMOVE_PROPS_NAME));
		overwrite = "true".equals(properties.get(OVERWRITE_PROPS_NAME));
		// A missing property makes parseInt throw on null, and non-numeric text throws too; the
		// exception is swallowed and the 1 MiB default stays.
		try {
			bufferSize = Integer.parseInt(properties.get(BUFFER_SIZE_PROPS_NAME));
		} catch (Exception ex) {
		}
	}

	/** {@inheritDoc} */
	@Override
	public String validateError() {
		String errMsg = super.validateError();
		if (errMsg != null) {
			return errMsg;
		}
		// Checks the raw property text, not the substituted value; a template that resolves to
		// blank at run time is rejected later by executeAction.
		if (EnUtility.isBlank(properties.get(FROM_PROPS_NAME))) {
			return Messages.getString("CopyAction.fromBlank");
		} else if (EnUtility.isBlank(properties.get(TO_PROPS_NAME))) {
			return Messages.getString("CopyAction.toBlank");
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void getDefaultExceptionInfos(Set<ExceptionInfo> exceptionInfos) {
		super.getDefaultExceptionInfos(exceptionInfos);
		// Adds FileAlreadyExistException, thrown when a target exists and overwrite is off, and
		// IOException from the streams.
		exceptionInfos.add(new ExceptionInfo(FileAlreadyExistException.class));
		exceptionInfos.add(new ExceptionInfo(IOException.class));
	}

	/** {@inheritDoc} */
	@Override
	public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext logicContext) throws Exception {
		// Declared outside the try so the finally block can close whichever stream an exception
		// left open.
		InputStream in = null;
		OutputStream out = null;
		String fromPath = null;
		String fromFileName = null;
		long totalLength = 0;
		long startTime = System.currentTimeMillis();
		try {
			fromPath = from.getText(variables);
			if (from.existTag() && monitor != null && monitor.isLogModDebug()) {
				monitor.debug(Messages.getString("ExistFileAction.pathFixed", FROM_PROPS_NAME, from, fromPath));
			}
			if (EnUtility.isBlank(fromPath)) {
				throw new LogicException(Messages.getString("CopyAction.cannotfoundFromPath"));
			}

			String toPath = to.getText(variables);
			if (to.existTag() && monitor != null && monitor.isLogModDebug()) {
				monitor.debug(Messages.getString("ExistFileAction.pathFixed", TO_PROPS_NAME, to, toPath));
			}
			if (EnUtility.isBlank(toPath)) {
				throw new LogicException(Messages.getString("CopyAction.cannotfoundToPath"));
			}

			String beforeFilePath = null;
			int idx = fromPath.lastIndexOf('/');
			if (idx == -1) {
				idx = fromPath.lastIndexOf('\\');
			}
			if (idx == -1) {
				fromFileName = fromPath;
			} else {
				beforeFilePath = fromPath.substring(0, idx);
				fromFileName = fromPath.substring(idx + 1);
			}
			ArrayList<File> fromFileList = new ArrayList<File>();
			ArrayList<String> toFileList = new ArrayList<String>();
			// Lists a directory only when there is a directory part and Filter treats the name as
			// a pattern; otherwise fromPath is taken as one literal file.
			if (beforeFilePath != null && Filter.isPattern(fromFileName)) {
				File fromDir = new File(beforeFilePath);
				String[] fileNames = fromDir.exists() ? fromDir.list() : null;
				// A missing, empty or unlistable directory ends the run without storing a result
				// variable, and so does a listing where nothing matches.
				if (fileNames == null || fileNames.length == 0) {
					if (monitor != null && monitor.isLogModDebug()) {
						monitor.debug(Messages.getString("DeleteAction.fileNotExist", fromPath));
					}
					return null;
				} else {
					Filter filter = new Filter(fromFileName);
					for (String name : fileNames) {
						// Keeps a name when it matches the pattern and excludeFilter does not
						// match it; subdirectories that match are kept as well.
						if (filter.isFiltered(name) && (excludeFilter == null || !excludeFilter.isFiltered(name))) {
							File f = new File(fromDir, name);
							fromFileList.add(f);
							// Adds '/' only when toPath has no trailing separator, so both "/out"
							// and "/out/" with "a.txt" give "/out/a.txt".
							String toFile = toPath + ((toPath.endsWith("/") || toPath.endsWith("\\")) ? "" : "/") + name;
							toFileList.add(toFile);
							totalLength += f.length();
						}
					}
					if (fromFileList.isEmpty()) {
						return null;
					}
				}
			} else {
				// A literal source that does not exist leaves both lists empty; the loop is then
				// skipped and the result reports targetCount 0 with a true title.
				File file = new File(fromPath);
				if (file.exists()) {
					fromFileList.add(file);
					toFileList.add(toPath);
					totalLength += file.length();
				}
			}
			if (monitor != null) {
				if (monitor.isLogModDebug()) {
					StringBuffer sb = new StringBuffer();
					for (File f : fromFileList) {
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append(f.getName()).append("(").append(NumberFormat.getInstance().format(f.length())).append(")");
					}
					String msg = beforeFilePath;
					if (msg == null) {
						msg = new File(fromPath).getAbsoluteFile().getParentFile().getAbsolutePath();
					}
					monitor.debug(Messages.getString("CopyAction.copyStartAll", msg, sb.toString(), totalLength, toPath));
				}
				// The job size is the sum of the source lengths measured while the list was built.
				monitor.setJobMax(totalLength);
			}
			long totalMovedBytes = 0;
			int successCount = 0;
			for (int j = 0; j < fromFileList.size(); j++) {

				long jobStartTime = System.currentTimeMillis();
				File fFile = fromFileList.get(j);
				File tFile = new File(toFileList.get(j));
				boolean existFile = tFile.exists();
				// Checked for each file inside the loop, so an existing target aborts the run
				// after earlier files were already copied (and removed if remove is set), and no
				// result map is stored.
				if (existFile && !overwrite) {
					throw new FileAlreadyExistException(Messages.getString("CopyAction.fileExist", tFile));
				} else {
					// Creates missing target directories; the result of mkdirs is not checked, so
					// a failure surfaces when the output stream is opened.
					File toDir = tFile.getParentFile();
					if (toDir != null) {
						toDir.mkdirs();
					}
				}
				if (monitor != null && monitor.isLogModTrace()) {
					monitor.trace(Messages.getString("CopyAction.copyStart", fFile.getAbsolutePath(), tFile, j + 1, fromFileList.size(), fFile.length(), existFile));
				}
				in = new FileInputStream(fFile);
				out = new FileOutputStream(tFile);
				// The returned byte count is added to successLength; the monitor is passed along
				// with the streams.
				long movedBytes = FtpAction.moveStreamData(in, out, bufferSize, monitor);
				totalMovedBytes += movedBytes;
				// Streams are closed for each file and then set to null, so the finally block
				// closes only a stream that an exception left open.
				in.close();
				out.close();
				in = null;
				out = null;
				boolean fileRemoved = false;
				// With remove set, a file counts as a success only if its source was deleted; its
				// copied bytes still count in successLength even when that delete fails.
				if (isRemove()) {
					fileRemoved = fFile.delete();
					if (fileRemoved) {
						successCount++;
					}
				} else {
					successCount++;
				}
				if (monitor != null && monitor.isLogModDebug()) {
					jobStartTime = System.currentTimeMillis() - jobStartTime;
					monitor.debug(Messages.getString("CopyAction.downEnd", fFile.getAbsolutePath(), tFile, j + 1, fromFileList.size(), movedBytes, fileRemoved, EnUtility.time2String(jobStartTime)));
				}
			}
			if (monitor != null && monitor.isLogModDebug()) {
				startTime = System.currentTimeMillis() - startTime;
				monitor.debug(Messages.getString("CopyAction.copyEndAll", toPath, totalMovedBytes, EnUtility.time2String(startTime)));
			}
			// The title is true when every listed file counted as a success; three files copied
			// with one failed delete give false, successCount 2 and failCount 1.
			TitledMap newMap = new TitledMap(fromFileList.size() == successCount);
			newMap.put("targetCount", fromFileList.size());
			newMap.put("successCount", successCount);
			newMap.put("failCount", fromFileList.size() - successCount);
			newMap.put("totalLength", totalLength);
			newMap.put("successLength", totalMovedBytes);
			// failLength is totalLength minus the copied bytes, so a failed delete of the source
			// does not add to it.
			newMap.put("failLength", totalLength - totalMovedBytes);
			variables.put(id, newMap);

			return null;
		} finally {
			// A stream is still open here only when an exception broke off a copy; close failures
			// are only logged as warnings, so the first exception still propagates.
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					if (monitor != null) {
						monitor.warn(BaseLogger.makeErrorMessage(Messages.getString("CopyAction.streamCloseFail"), ex), ex);
					}
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
					if (monitor != null) {
						monitor.warn(BaseLogger.makeErrorMessage(Messages.getString("CopyAction.streamCloseFail"), ex), ex);
					}
				}
			}
		}
	}

	/**
	 * 복사 후 원본삭제 여부 리턴
	 * 
	 * @return 원본삭제 여부
	 */
	public boolean isRemove() {
		return remove;
	}
}
