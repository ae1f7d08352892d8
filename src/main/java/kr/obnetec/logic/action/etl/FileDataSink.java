/*
 * Base for sinks that write a file either locally or to a remote server. The constructor reuses a
 * connection stored in the variables under the name given by TO_FTP_CLIENT_VAR_NAME, or else
 * builds one from the to-server properties. With a connection, subclasses write to a temp file in
 * the user home folder; without one, they write straight to the target path. process lets the
 * parent push the data, always calls the subclass's closeFile, and then uploads the temp file
 * unless the monitor reports a stop. close deletes the temp file and closes only a connection this
 * sink opened.
 */
package kr.obnetec.logic.action.etl;

import java.io.File;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.action.ftp.ConnectionWrapper;
import kr.obnetec.logic.action.ftp.FtpAction;
import kr.obnetec.logic.action.ftp.FtpConnection;
import kr.obnetec.logic.action.ftp.UploadAction;
import kr.obnetec.util.EnUtility;

public abstract class FileDataSink extends DataSink {

	/**
	 * True when this sink opened the connection itself and must therefore close it.
	 */
	private boolean clientCreated = false;
	protected FtpConnection ftpConnection;
	protected File file;
	protected File tempFile;
	protected boolean overwrite;

	FileDataSink(Substitution path, boolean overwrite, Map<String, String> properties, Map<String, Object> variables, ExecuteMonitor monitor) throws Exception {
		String varName = properties.get(EtlBaseAction.TO_FTP_CLIENT_VAR_NAME);

		if(!EnUtility.isBlank(varName)) {
			Object object = variables.get(varName);
			if(object != null && object instanceof ConnectionWrapper) {
				ftpConnection = ((ConnectionWrapper)object).connection;
			}
		}
		if(ftpConnection == null) {
			clientCreated = true;
			ftpConnection = getFTPClient(properties, monitor);
		}
		File f = file = new File(path.getText(variables));
		if(ftpConnection != null) {
			// The temp file is named after this object's id and stands in for the remote target
			// until the upload.
			f = tempFile = new File(new File(System.getProperty("user.home", ".")), EnUtility.getObjectID(this)); //$NON-NLS-1$ //$NON-NLS-2$
		} else { 
			// The overwrite check is made here only for local targets; for FTP the flag is passed
			// to the upload instead.
			if(!overwrite && file.exists())
				throw new LogicException(Messages.getString("FileDataSink.2", path)); //$NON-NLS-1$
		}
		File parent = f.getParentFile();
		if(parent != null && !parent.exists())
			parent.mkdirs();

		this.overwrite = overwrite;

	}

	protected File getTargetFile() {
		return tempFile == null ? file : tempFile;
	}

	@Override
	void process(DataSource source, ExecuteMonitor monitor) throws Exception {
		try {
			super.process(source, monitor);
		} finally {
			// closeFile runs even when writing fails, so the file is flushed and released before
			// any upload.
			closeFile(monitor);
		}
		if(monitor != null && monitor.isStoped())
			return;
		if(ftpConnection != null) {
			if(monitor != null && monitor.isLogModDebug()) {
				monitor.debug(Messages.getString("FileDataSink.4", //$NON-NLS-1$
						tempFile.getAbsolutePath(), tempFile.length()));
			}
			// Uploads the temp file to the original path with a buffer size of 8192.
			UploadAction.upload(ftpConnection, tempFile, file.getPath(), overwrite, 8192, false, monitor);
		}
	}

	public abstract void closeFile(ExecuteMonitor monitor);

	@Override
	public final void close(ExecuteMonitor monitor) {
		if(tempFile != null) {
			if(!tempFile.delete() && monitor != null && monitor.isLogModInfo()) {
				monitor.info(Messages.getString("FileDataSink.6", tempFile.getAbsolutePath())); //$NON-NLS-1$
			}
		}
		if(clientCreated && ftpConnection != null)
			ftpConnection.close();
	}

	public FtpConnection getFTPClient(Map<String, String> properties, ExecuteMonitor monitor) throws LogicException {
		String serverAddress = properties.get(EtlBaseAction.TO_SERVER_ADDRESS_PROPS_NAME);
		if(EnUtility.isBlank(serverAddress)) {
			return null;
		}
		String port = properties.get(EtlBaseAction.TO_SERVER_PORT_PROPS_NAME);
		String username = properties.get(EtlBaseAction.TO_USERID_PROPS_NAME);
		String password = properties.get(EtlBaseAction.TO_PASSWORD_PROPS_NAME);
		String fileType = properties.get(EtlBaseAction.TO_TRANSFER_TYPE_PROPS_NAME);
		// The connection type defaults to FTP when the property is absent.
		String connType = properties.getOrDefault(EtlBaseAction.TO_SERVER_CONN_TYPE_PROPS_NAME, FtpConnection.TYPE_FTP);
		boolean passive = false;
		String passiveValue = properties.get(EtlBaseAction.TO_SERVER_PASSIVE_PROPS_NAME);
		// Passive mode is on only for the exact string "true"; a blank value or any other value
		// leaves it off.
		if(!EnUtility.isBlank(passiveValue))
			passive = "true".equals(passiveValue) ? true : false; //$NON-NLS-1$

		String jndiName = properties.get(EtlBaseAction.TO_SERVER_JNDI_NAME_PROPS_NAME);

		return FtpAction.getFTPClient(jndiName, serverAddress, port, username, password, connType, fileType, passive, monitor);
	}

}
