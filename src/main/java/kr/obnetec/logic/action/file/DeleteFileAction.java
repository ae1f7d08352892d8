/*
 * Deletes one file or directory, or every entry in a directory whose name matches a pattern, and
 * records counts and byte totals. init prepares the path template and the optional exclude filter.
 * executeAction resolves the path, builds the list of entries and deletes them in order. It then
 * stores a TitledMap under the action id; a failed deletion is counted, not thrown.
 */
package kr.obnetec.logic.action.file;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.common.TitledMap;
import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.Filter;

/**
 * 파일삭제 Action
 * 
 * <pre>
 * &lt;action id=&quot;????&quot; type=&quot;????&quot;&gt;
 * 	&lt;props path=&quot;{targetPath}&quot; /&gt;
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
 * <td>path</td>
 * <td>property</td>
 * <td>DAZZLE 변수</td>
 * <td>삭제 대상 파일경로.</td>
 * </tr>
 * <tr>
 * <td>excludeFilter</td>
 * <td>property</td>
 * <td>filter</td>
 * <td>삭제제외 대상파일 필터 필터형식은 {@link Filter}를 따른다</td>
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
 * <td>삭제 결과값. title 은 모든 파일의 삭제 성공 여부(Boolean), 항목은 targetCount, successCount, failCount, totalLength, successLength, failLength</td>
 * </tr>
 * </table>
 * 
 */
public class DeleteFileAction extends BaseAction {
	/** path 속성 */
	public static final String PATH_PROPS_NAME = "path";
	/** exclude 속성 */
	public static final String EXCLUDE_PROPS_NAME = "excludeFilter";
	private Substitution path;
	/**
	 * Names spared from a pattern deletion; null when the excludeFilter property is blank, and not
	 * used for a literal path.
	 */
	private Filter excludeFilter;

	/** {@inheritDoc} */
	@Override
	public void init(LogicHandler logicHandler, String actionId, Map<String, String> properties) throws LogicException {
		super.init(logicHandler, actionId, properties);

		path = new Substitution(properties.get(PATH_PROPS_NAME));

		String exclude = properties.get(EXCLUDE_PROPS_NAME);
		if (!EnUtility.isBlank(exclude)) {
			excludeFilter = new Filter(exclude);
		}

	}

	/** {@inheritDoc} */
	@Override
	public String validateError() {
		String errMsg = super.validateError();
		if (errMsg != null) {
			return errMsg;
		}
		// Checks the raw property only; a template that resolves to blank at run time is rejected
		// by executeAction with a LogicException.
		String text = properties.get(PATH_PROPS_NAME);
		if (EnUtility.isBlank(text)) {
			return Messages.getString("ExistFileAction.pathNull");
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext logicContext) throws Exception {
		long startTime = System.currentTimeMillis();
		String pathLocal = path.getText(variables);
		if (path.existTag() && monitor != null && monitor.isLogModDebug()) {
			monitor.debug(Messages.getString("ExistFileAction.pathFixed", PATH_PROPS_NAME, path, pathLocal));
		}
		if (EnUtility.isBlank(pathLocal)) {
			throw new LogicException(Messages.getString("ExistFileAction.cannotfoundPath"));
		}
		String beforeFilePath = null;
		String fileName = null;
		int idx = pathLocal.lastIndexOf('/');
		if (idx == -1) {
			idx = pathLocal.lastIndexOf('\\');
		}
		if (idx == -1) {
			fileName = pathLocal;
		} else {
			beforeFilePath = pathLocal.substring(0, idx);
			fileName = pathLocal.substring(idx + 1);
		}
		ArrayList<File> fileList = new ArrayList<File>();
		long totalLength = 0;
		if (beforeFilePath != null && Filter.isPattern(fileName)) {
			File fromDir = new File(beforeFilePath);
			// A missing or empty directory, or a listing where nothing matches, returns without
			// storing a result variable.
			String[] fileNames = fromDir.exists() ? fromDir.list() : null;
			if (fileNames == null || fileNames.length == 0) {
				if (monitor != null && monitor.isLogModDebug()) {
					monitor.debug(Messages.getString("DeleteAction.fileNotExist", pathLocal));
				}
				return null;
			} else {
				Filter filter = new Filter(fileName);
				for (String name : fileNames) {
					// Subdirectories that match are included and are later deleted with their
					// contents through EnUtility.removeDir.
					if (filter.isFiltered(name) && (excludeFilter == null || !excludeFilter.isFiltered(name))) {
						File f = new File(fromDir, name);
						fileList.add(f);
						totalLength += f.length();
					}
				}
				if (fileList.isEmpty()) {
					return null;
				}
			}
		} else {
			// A literal path that does not exist leaves the list empty, which yields a result with
			// targetCount 0 and a true title.
			File file = new File(pathLocal);
			if (file.exists()) {
				fileList.add(file);
				totalLength += file.length();
			}
		}
		if (monitor != null) {
			if (monitor.isLogModDebug()) {
				StringBuffer sb = new StringBuffer();
				for (File f : fileList) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(f.getName()).append("(").append(NumberFormat.getInstance().format(f.length())).append(")");
				}
				String msg = beforeFilePath;
				if (msg == null) {
					msg = new File(pathLocal).getAbsoluteFile().getParentFile().getAbsolutePath();
				}
				monitor.debug(Messages.getString("DeleteAction.deleteStartAll", msg, sb.toString(), totalLength));
			}
			// totalLength comes from File.length, whose value java.io.File leaves unspecified for
			// a directory, so a directory's entry does not reflect the size of its contents.
			monitor.setJobMax(totalLength);
		}
		long totalDeletedBytes = 0;
		int successCount = 0;
		for (int j = 0; j < fileList.size(); j++) {

			long jobStartTime = System.currentTimeMillis();
			File fFile = fileList.get(j);
			if (monitor != null && monitor.isLogModTrace()) {
				monitor.trace(Messages.getString("DeleteAction.deleteStart", fFile.getAbsolutePath(), j + 1, fileList.size(), fFile.length()));
			}
			// The length is read before the delete, because length() returns 0 once the file is
			// gone.
			long fileLength = fFile.length();
			boolean deleted = false;
			// An entry that is neither a file nor a directory, such as one removed since the
			// listing, is not deleted and counts as a failure.
			if (fFile.isFile()) {
				deleted = fFile.delete();
			} else if (fFile.isDirectory()) {
				deleted = EnUtility.removeDir(fFile);
			}
			// Only deleted entries add to successLength; three 100-byte files with one left
			// undeleted give successLength 200 and failLength 100.
			if (deleted) {
				totalDeletedBytes += fileLength;
				successCount++;
			}
			// Progress advances by the entry's length whether or not the delete succeeded.
			if (monitor != null) {
				monitor.setWorked(fileLength);
			}
			if (monitor != null && monitor.isLogModDebug()) {
				jobStartTime = System.currentTimeMillis() - jobStartTime;
				monitor.debug(Messages.getString("DeleteAction.deleteEnd", fFile.getAbsolutePath(), j + 1, fileList.size(), deleted, fileLength, EnUtility.time2String(jobStartTime)));
			}
		}
		if (monitor != null && monitor.isLogModDebug()) {
			startTime = System.currentTimeMillis() - startTime;
			monitor.debug(Messages.getString("DeleteAction.deleteEndAll", totalDeletedBytes, EnUtility.time2String(startTime)));
		}
		// The title is true only when every listed entry was deleted.
		TitledMap newMap = new TitledMap(fileList.size() == successCount);
		newMap.put("targetCount", fileList.size());
		newMap.put("successCount", successCount);
		newMap.put("failCount", fileList.size() - successCount);
		newMap.put("totalLength", totalLength);
		newMap.put("successLength", totalDeletedBytes);
		newMap.put("failLength", totalLength - totalDeletedBytes);
		variables.put(id, newMap);

		return null;
	}
}
