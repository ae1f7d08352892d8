package kr.obnetec.logic.action.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.Filter;

/**
 * 서버로 파일을 업로드함<br>
 * 
 */
public class UploadAction extends FtpAction {
	
	/** 
	 * 서버에 업로드될 디렉토리<br>
	 * spac   값 = 예) upload/dir<br>
	 * 디렉토리 구분자로는 '/' 만 사용 -예) upload/user/data
	 */
	public static final String REMOTE_DIR_PROPS_NAME = "remoteDir";

	/** 
	 * remoteFileName 업로드할 서버에서의 파일이름 
	 * spac   값 = 예) target.txt
	 */
	public static final String REMOTE_FILE_NAME_PROPS_NAME = "remoteFileName";

	/** 
	 * localPath 업로드할 file 의 위치를 지정한다.
	 * 값 = 예) /upload/target.txt  (업로드할 파일)<br>
	 *         /upload/*.txt (여러 파일을 업로드 할 경우)<br>
	 * 
	 */
	public static final String LOCAL_PATH_PROPS_NAME = "localPath";

	/** 
	 * excludeFilter 필터에 의해 걸러진 파일이름들 중에서 제외해야할 파일이 있을경우 세팅한다.<br>
	 * spac   값 = 예) *.DS_Store
	 */
	public static final String EXCLUDE_PROPS_NAME = "excludeFilter";

	/** 
	 * remove 업로드가 완료된 후에 localPath 에 대상이된 파일을 삭제할지 여부<br>
	 * spac   값 = (true/false)
	 */
	public static final String REMOVE_PROPS_NAME = "remove";

	/** 
	 * overwrte 업로드할 위치에 같은 파일이름이 업로드 대상 파일이 있을 경우 <br>
	 * 실행에러가 발생 할 것인지, 아니면 기존 파일을 덮어쓸 것인지 설정한다.<br>
	 * spac   값 = (true/false)<br>
	 */
	public static final String OVERWRITE_PROPS_NAME = "overwrte";

	/** 
	 * bufferSize 파일 업로드에 사용할 버퍼크기 지정<br>
	 * spac   값 = 예) 8192
	 */
	public static final String BUFFER_SIZE_PROPS_NAME = "bufferSize";

	/** remoteDir 업로드할 디렉토리 Substitution 객체 */
	private Substitution remoteDir;

	/** remoteFileName 업로드할 파일이름 Substitution 객체 */
	private Substitution remoteFileName;

	/** localPath 업로드대상 파일의 위치 Substitution 객체 */
	private Substitution localPath;

	/** 제외 필터 */
	private Filter excludeFilter;

	private boolean remove;

	private boolean overwrite;

	/**
	 * The default buffer is 1 MiB (1,048,576 bytes). It is kept when bufferSize is missing or not
	 * an integer.
	 */
	private int bufferSize = 1024 * 1024;

	@Override
	public void init(LogicHandler parent, String name,
			Map<String, String> properties) throws LogicException {
		super.init(parent, name, properties);

		this.localPath = new Substitution(properties.get(LOCAL_PATH_PROPS_NAME));

		String ex = properties.get(EXCLUDE_PROPS_NAME);
		if (!EnUtility.isBlank(ex))
			excludeFilter = new Filter(ex);

		this.remoteDir = new Substitution(properties.get(REMOTE_DIR_PROPS_NAME));

		this.remoteFileName = new Substitution(
				properties.get(REMOTE_FILE_NAME_PROPS_NAME));

		// Only the exact string "true" turns these options on. Any other value, or no value, means
		// false.
		this.remove = "true".equals(properties.get(REMOVE_PROPS_NAME));

		this.overwrite = "true".equals(properties.get(OVERWRITE_PROPS_NAME));

		try {
			this.bufferSize = Integer.parseInt(properties
					.get(BUFFER_SIZE_PROPS_NAME));
		} catch (Exception e) {
			// 값이 없거나 잘못된 경우 기본 버퍼 크기를 사용한다.
		}
	}

	@Override
	public String validateError() {
		String message = null;
		// The base connection settings are checked only when no connection name is given.
		if (EnUtility.isBlank(properties.get("connName"))) {
			message = super.validateError();
		}

		if (message != null)
			return message;

		String p = properties.get(LOCAL_PATH_PROPS_NAME);
		if (EnUtility.isBlank(p))
			return Messages.getString("UploadAction.pathIsNull");

		return null;
	}

	@Override
	public String executeAction(Map<String, Object> context,
			ExecuteMonitor monitor, LogicExecuteContext leCxt) throws Exception {
		boolean isConnectionCreated = false;
		FtpConnection con = null;

		try {
			String localPathValue = this.localPath.getText(context);
			String remoteFileNameValue = this.remoteFileName.getText(context);
			String remoteDirValue = this.remoteDir.getText(context);

			if (monitor != null && monitor.isLogModDebug()) {
				if (this.localPath.existTag()) {
					monitor.debug(Messages.getString(
							"FtpAction.connectionDataFixed", LOCAL_PATH_PROPS_NAME,
							this.localPath, localPathValue));
				}

				if (this.remoteFileName.existTag()) {
					monitor.debug(Messages.getString(
							"FtpAction.connectionDataFixed", REMOTE_FILE_NAME_PROPS_NAME,
							this.remoteFileName, remoteFileNameValue));
				}

				if (this.remoteDir.existTag()) {
					monitor.debug(Messages.getString(
							"FtpAction.connectionDataFixed", REMOTE_DIR_PROPS_NAME,
							this.remoteDir, remoteDirValue));
				}
			}

			File lFile = new File(localPathValue);
			File lFilePath = lFile.getAbsoluteFile().getParentFile();
			String lFileName = lFile.getName();

			ArrayList<File> multipleFiles = null;

			if (Filter.isPattern(lFileName)) {
				// Only regular files are listed, so subdirectories never match the pattern.
				String[] files = lFilePath.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						File f = new File(dir, name);
						return f.isFile();
					}
				});

				// When nothing matches, the action returns before any connection is opened.
				if (files != null && files.length > 0) {
					multipleFiles = new ArrayList<File>();
					Filter f = new Filter(lFileName);

					for (int i = 0; i < files.length; i++) {
						if (f.isFiltered(files[i])
								&& (excludeFilter == null || !excludeFilter.isFiltered(files[i]))) {
							multipleFiles.add(new File(lFilePath, files[i]));
						}
					}

					if (multipleFiles.isEmpty())
						return null;
				} else {
					return null;
				}

			} else {
				if (!lFile.exists()) {
					throw new LogicException(Messages.getString(
							"FtpAction.fileNotFound", localPathValue));
				}
			}

			String rPath = null;

			// For a single file, the remote name defaults to the local file name. For example,
			// localPath "/upload/target.txt" with remoteDir "upload/dir" and no remoteFileName
			// gives "upload/dir/target.txt". With no remoteDir, the target is just "target.txt".
			if (multipleFiles == null) {
				String rFileName = null;

				if (EnUtility.isBlank(remoteFileNameValue)) {
					rFileName = new File(localPathValue).getName();
				} else {
					rFileName = remoteFileNameValue;
				}

				if (EnUtility.isBlank(remoteDirValue)) {
					rPath = rFileName;
				} else {
					rPath = remoteDirValue + "/" + rFileName;
				}
			} else {
				// For several files, rPath is a directory and upload appends each file name to it.
				rPath = remoteDirValue;
			}

			String varName = this.properties.get("connName");

			if (!EnUtility.isBlank(varName)) {
				Object temp = context.get(varName);
				if (temp != null && (temp instanceof ConnectionWrapper)) {
					con = ((ConnectionWrapper) temp).connection;
				}
			}

			// A connection taken from the context is borrowed and left open. Only a connection
			// created here is closed in finally.
			if (con == null) {
				isConnectionCreated = true;
				con = getFTPConnection(context, monitor);
			}

			if (multipleFiles == null) {
				UploadAction.upload(con, lFile, rPath, overwrite, bufferSize,
						remove, monitor);
			} else {
				UploadAction.upload(con, multipleFiles.toArray(new File[multipleFiles.size()]), rPath, overwrite,
						bufferSize, remove, monitor);
			}
		} finally {
			if (isConnectionCreated && con != null) {
				con.close();
			}
		}

		return null;
	}

	/**
	 * 입력받은 파라미터에 해당하는 정보와 같이 업로드를 실행한다.
	 * 
	 * @param con
	 *            연결객체
	 * @param localFile
	 *            업로드할 파일객체<br>
	 *            File[] 나 File객체를 받아들임
	 * @param remotePath
	 *            업로드 대상 경로<br>
	 *            localFile 이 File[] 일 경우 상위 디렉토리이름을 뜻하고,<br>
	 *            localFile 이 File 일경우 업로드할 파일경로를 뜻함
	 * @param overwrite
	 *            동일한 이름의 파일이 이미 있을 경우 덮어쓸것인지 여부
	 * @param bufferSize
	 *            버퍼 크기
	 * @param remove
	 *            업로드 완료 후 로컬 파일을 삭제할지 여부
	 * @param monitor
	 *            실행 모니터
	 * @return 업로드한 파일 사이즈
	 * @throws Exception
	 */
	public static final long upload(FtpConnection con, Object localFile,
			String remotePath, boolean overwrite, int bufferSize, boolean remove,
			ExecuteMonitor monitor) throws Exception {
		FileInputStream is = null;
		OutputStream os = null;
		long s = System.currentTimeMillis();

		try {
			File[] localFiles = null;
			String[] remoteFiles = null;
			// A single File uses remotePath as the full target, while a File[] treats it as a
			// directory. For example, "upload/dir" and "a.txt" give "upload/dir/a.txt", and
			// "upload/dir/" does not double the slash. Any other type is rejected.
			if (localFile instanceof File) {
				localFiles = new File[] { (File) localFile };
				remoteFiles = new String[] { remotePath };
			} else if (localFile instanceof File[]) {
				localFiles = (File[]) localFile;
				remoteFiles = new String[localFiles.length];
				for (int i = 0; i < remoteFiles.length; i++) {
					// A blank remotePath is the login folder, as for a single file.
					remoteFiles[i] = EnUtility.isBlank(remotePath) ? localFiles[i].getName() : remotePath + (remotePath.endsWith("/") ? "" : "/") + localFiles[i].getName();
				}
			} else {
				throw new LogicException(Messages.getString("UploadAction.invalidInput",localFile.getClass().getName()));
			}

			// Sizes are summed up front so the monitor knows the job total before the first byte
			// moves.
			long totalSize = 0L;
			for (File file : localFiles) {
				totalSize += file.length();
			}

			if (monitor != null) {
				monitor.setJobMax(totalSize);
				if (monitor.isLogModDebug()) {
					StringBuffer sk = new StringBuffer();
					for (File file : localFiles) {
						if (sk.length() > 0) {
							sk.append(",");
						}
						sk.append(file.getAbsolutePath()).append("(")
								.append(NumberFormat.getInstance().format(file.length())).append(")");

					}
					monitor.debug(Messages.getString("UploadAction.uploadStartAll",
							sk.toString(), totalSize, remotePath));
				}
			}

			long size = 0;

			for (int i = 0; i < localFiles.length; i++) {
				// Stopping is checked only between files, so a transfer that has already started
				// runs to its end.
				if (monitor != null && monitor.isStoped()) {
					break;
				}

				long fs = System.currentTimeMillis();
				File lFile = localFiles[i];
				String rFile = remoteFiles[i];

				if (monitor != null && monitor.isLogModTrace()) {
					monitor.trace(Messages.getString("UploadAction.downStart",
							lFile.getAbsolutePath(), rFile, lFile.length()));
				}

				// With overwrite off, an existing remote file aborts the whole batch. Files
				// uploaded before it stay uploaded and, with remove on, are already deleted
				// locally.
				if (con.existFile(rFile)) {
					if (!overwrite) {
						throw new LogicException(Messages.getString("UploadAction.fileExist",
								rFile));
					}
				}

				os = con.getOutputStream(rFile);

				is = new FileInputStream(lFile);

				long s1 = moveStreamData(is, os, bufferSize, monitor);
				size += s1;

				// Both streams are closed before completePendingCommand, so the transfer is
				// finished by the time the server reply is read. They are then set to null so
				// finally does not close them again.
				is.close();
				os.close();

				is = null;
				os = null;

				if (!con.completePendingCommand()) {
					throw new LogicException(Messages.getString(
							"UploadAction.complete", rFile));
				}

				if (monitor != null && monitor.isLogModDebug()) {
					fs = System.currentTimeMillis() - fs;
					monitor.debug(Messages.getString("UploadAction.uploadEnd",
							lFile.getAbsolutePath(), rFile, s1, EnUtility.time2String(fs)));
				}
				
				boolean removed = false;
				// The local file is deleted only after the server has confirmed the transfer, so a
				// failed upload never removes it. A failed delete stops the remaining files.
				if(remove) {
					removed = lFile.delete();
					if(!removed) {
						throw new LogicException(Messages.getString("UploadAction.cannotRemoveFile",
								lFile.getAbsolutePath()));
					}
					
					if(monitor != null && monitor.isLogModDebug()) {
						monitor.debug(Messages.getString("UploadAction.removed",
								lFile.getAbsolutePath()));
					}
				}
			}

			if (monitor != null && monitor.isLogModDebug()) {
				s = System.currentTimeMillis() - s;

				monitor.debug(Messages.getString("UploadAction.downEndAll",
						remotePath, size, EnUtility.time2String(s)));
			}

			// This is the count of bytes actually copied, which is less than the job total when
			// the run was stopped early.
			return size;
		} finally {
			// Close errors are only logged, so they never replace an exception thrown by the
			// transfer itself.
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					if (monitor != null) {
						monitor.warn(BaseLogger.makeErrorMessage(Messages.getString("UploadAction.streamCloseFail"),e), e);
					}
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					if (monitor != null) {
						monitor.warn(BaseLogger.makeErrorMessage( Messages.getString("UploadAction.streamCloseFail"),e), e);
					}
				}
			}
		}
	}
}
