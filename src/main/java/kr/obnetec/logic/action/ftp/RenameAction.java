/*
 * Renames or moves files on the FTP server, either one path or every file in one directory whose
 * name matches a wildcard. init turns the properties into per-run text templates and an optional
 * exclude filter, and validateError checks them before use. executeAction takes a connection from
 * the context or opens its own, resolves the from and to paths, and builds parallel lists of
 * source files and target paths. It then renames the pairs in order, reporting total bytes to the
 * monitor and closing only a connection it opened itself.
 */
package kr.obnetec.logic.action.ftp;

import java.io.FileNotFoundException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.Filter;

/**
 * 
 * 서버의 파일 이름을 변경하거나 다른 위치로 옮긴다.
 * 
 */
public class RenameAction extends FtpAction {
	/**
	 * 변경할 경로<br>
	 * 와일드카드를 적용시 복수의 파일이 변경될 수 있음.<br>
	 * 값 = 예) /upload/*.txt<br>
	 * 필수값 
	 */
	public static final String FROM_PROPS_NAME = "from";

	/**
	 * 필터에 의해 걸러진 파일이름들 중에서 제외해야할 파일이 있을경우 세팅한다.<br>
	 * 값 = 예) *.DS_Store<br>
	 */
	public static final String EXCLUDE_PROPS_NAME = "excludeFilter";

	/**
	 * 변경할 이름 혹은 파일을 옮길 위치 지정<br>
	 * from 에 와일드 카드가 적용된 경우 to 는 디렉토리로 취급되어<br>
	 * 각 파일이 원래 이름 그대로 to 디렉토리 아래로 옮겨진다.<br>
	 * 값 = 예) /success <br>
	 * 필수값
	 */
	public static final String TO_PROPS_NAME = "to";

	/**
	 * FTP 서버 접속시 사용했던 커넥션 이름 설정
	 */
	private String conName;

	/**
	 * from 경로
	 */
	private Substitution from;

	/**
	 * 제외 필터
	 */
	private Filter excludeFilter;

	/**
	 * to 경로
	 */
	private Substitution to;

	@Override
	public void init(LogicHandler parent, String name,
			Map<String, String> properties) throws LogicException {
		super.init(parent, name, properties);
		// Without a connection stored under this name, the action opens its own from the server
		// settings and closes it at the end.
		this.conName = properties.get("connName");

		this.from = new Substitution(properties.get(FROM_PROPS_NAME));

		String ex = properties.get(EXCLUDE_PROPS_NAME);
		// A blank exclude property leaves excludeFilter null, which executeAction treats as
		// excluding nothing.
		if (!EnUtility.isBlank(ex)) {
			excludeFilter = new Filter(ex);
		}

		this.to = new Substitution(properties.get(TO_PROPS_NAME));
	}

	@Override
	public String validateError() {
		String message = null;
		// Server settings are checked by the superclass only when no connection name is given,
		// because a named connection is taken ready-made from the context.
		if (EnUtility.isBlank(properties.get("connName"))) {
			message = super.validateError();
		}

		if (message != null)
			return message;

		String v = properties.get(FROM_PROPS_NAME);
		if (EnUtility.isBlank(v))
			return Messages.getString("RenameAction.fromBlank");

		v = properties.get(TO_PROPS_NAME);
		if (EnUtility.isBlank(v))
			return Messages.getString("RenameAction.toBlank");

		return null;
	}

	@Override
	public String executeAction(Map<String, Object> cxt, ExecuteMonitor monitor,
			LogicExecuteContext leCxt) throws Exception {
		FtpConnection con = null, own = null;
		long s = System.currentTimeMillis();
		try {
			if (!EnUtility.isBlank(conName)) {
				Object temp = cxt.get(conName);
				// A missing value or one of another type leaves con null, so the action falls back
				// to its own connection.
				if (temp != null && (temp instanceof ConnectionWrapper)) {
					con = ((ConnectionWrapper) temp).connection;
				}
			}

			// own is assigned only here, so the finally block closes a connection this call opened
			// and never a borrowed one.
			if (con == null)
				con = own = getFTPConnection(cxt, monitor);

			String fromValue = from.getText(cxt);

			if (from.existTag() && monitor != null && monitor.isLogModDebug())
				monitor.debug(Messages.getString(
						"RenameAction.pathDataFixed", FROM_PROPS_NAME,
						from, fromValue));

			if (EnUtility.isBlank(fromValue))
				throw new LogicException(
						Messages.getString("RenameAction.cannotfoundPath"));

			String toValue = to.getText(cxt);
			if (to.existTag() && monitor != null && monitor.isLogModDebug()) {
				monitor.debug(Messages.getString(
						"RenameAction.pathDataFixed", TO_PROPS_NAME, to,
						toValue));
			}

			if (EnUtility.isBlank(toValue)) {
				throw new LogicException(
						Messages.getString("RenameAction.cannotfoundNewPath"));
			}
			
			String fromPath = null;
			String fromFileName = null;
			
			int index = fromValue.lastIndexOf('/');
			if(index == -1) {
				fromFileName = fromValue;
			}
			else {
				fromPath = fromValue.substring(0, index);
				fromFileName = fromValue.substring(index+1);
			}
			
			ArrayList<FtpConnection.RemoteFile> fromFiles = new ArrayList<FtpConnection.RemoteFile>();
			ArrayList<String> toFiles = new ArrayList<String>();
			
			long totalSize = 0L;

			if (Filter.isPattern(fromFileName)) {
				FtpConnection.RemoteFile[] files = con.list(fromPath, true);
				if (files == null || files.length == 0) {
					if (monitor != null && monitor.isLogModDebug())
						monitor.debug(Messages.getString(
								"RenameAction.fileNotExist", fromValue));
					return null;
				}

				Filter f = new Filter(fromFileName);

				for (FtpConnection.RemoteFile c : files) {
					// A file is kept when it matches the pattern and, if an exclude filter exists,
					// does not match that filter.
					if (f.isFiltered(c.name)
							&& (excludeFilter == null || (!excludeFilter
									.isFiltered(c.name)))) {
						String name = c.name;
						// The listed name is replaced by the full source path for renameFile,
						// while the target keeps the bare name: to "/success" and name "a.txt"
						// give "/success/a.txt", and a trailing slash on to is not doubled.
						if (fromPath != null)
							c.name = fromPath + "/" + name;
						
						fromFiles.add(c);
						toFiles.add(toValue
								+ (toValue.endsWith("/") ? "" : "/") 
								+ name);

						totalSize += c.size;
					}
				}

				// If nothing matched after filtering, the action returns without renaming anything
				// or logging.
				if (fromFiles.isEmpty())
					return null;
			} else {
				// Without a wildcard, to is the complete new path rather than a directory.
				FtpConnection.RemoteFile c = new FtpConnection.RemoteFile(fromValue);
				// If this or any later call throws FileNotFoundException, the catch below ends the
				// action quietly with no error.
				c.size = con.getFileSize(fromValue, true);

				fromFiles.add(c);
				toFiles.add(toValue);

				totalSize += c.size;
			}

			if (monitor != null) {
				// The job maximum is the sum of file sizes, e.g. files of 100 and 250 bytes give
				// 350.
				monitor.setJobMax(totalSize);
				if (monitor.isLogModDebug()) {
					StringBuffer sb = new StringBuffer();
					for (FtpConnection.RemoteFile f : fromFiles) {
						if (sb.length() > 0)
							sb.append(",");
						sb.append(f.name)
								.append("(")
								.append(NumberFormat.getInstance().format(
										f.size)).append(")");

					}

					monitor.debug(Messages.getString(
							"RenameAction.renameStartAll", sb.toString(),
							totalSize, toValue));
				}
			}

			long size = 0;

			// fromFiles and toFiles were filled together, so the same index pairs a source with
			// its target.
			for (int i = 0; i < fromFiles.size(); i++) {
				long stime = System.currentTimeMillis();
				FtpConnection.RemoteFile form = fromFiles.get(i);

				String toPath = toFiles.get(i);

				if (monitor != null && monitor.isLogModTrace()) {
					monitor.trace(Messages.getString(
							"RenameAction.renameStart", form.name, toPath,
							(i + 1), fromFiles.size(), form.size));
				}

				// Renames run one at a time, so an exception here leaves earlier files already
				// moved.
				con.renameFile(form.name, toPath);
				// size sums only the files actually renamed and is reported in the final log line.
				size += form.size;

				if (monitor != null && monitor.isLogModDebug()) {
					stime = System.currentTimeMillis() - stime;
					monitor.debug(Messages.getString(
							"RenameAction.renameEnd", form.name, toPath,
							(i + 1), fromFiles.size(), form.size,
							EnUtility.time2String(stime)));
				}
			}

			if (monitor != null && monitor.isLogModDebug()) {
				s = System.currentTimeMillis() - s;

				monitor.debug(Messages.getString(
						"RenameAction.renameEndAll", toValue, size,
						EnUtility.time2String(s)));
			}
		} catch (FileNotFoundException e) {
			// 대상 파일이 없으면 아무 작업 없이 종료한다.
		} finally {
			if (own != null)
				own.close();
		}

		return null;
	}
}
