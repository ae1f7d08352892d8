/*
 * Base for sources that read a local file, fetching it from a remote server first when an FTP
 * connection is available. The constructor takes a connection from the variables under the name
 * given by FROM_FTP_CLIENT_VAR_NAME, or builds one from the from-server properties. With a
 * connection, it downloads the remote path into a temp file in the user home folder, and
 * subclasses then open getTargetFile. delete removes the original, locally or on the server, but
 * only when the delete flag was set; close deletes the temp file and closes a connection this
 * source opened.
 */
package kr.obnetec.logic.action.etl;

import java.io.File;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.action.ftp.ConnectionWrapper;
import kr.obnetec.logic.action.ftp.DownloadAction;
import kr.obnetec.logic.action.ftp.FtpAction;
import kr.obnetec.logic.action.ftp.FtpConnection;
import kr.obnetec.util.EnUtility;

public abstract class FileDataSource extends DataSource {

	private boolean clientCreated = false;
	protected FtpConnection ftpClient;
	protected File file;
	protected File tempFile;
    protected boolean delete;

	FileDataSource(Substitution path, boolean delete, Map<String, String> properties, Map<String, Object> variables, ExecuteMonitor monitor) throws Exception {

		String varName = properties.get(EtlBaseAction.FROM_FTP_CLIENT_VAR_NAME);
		if(!EnUtility.isBlank(varName)) {
			Object object = variables.get(varName);
			if(object != null && object instanceof ConnectionWrapper) {
				ftpClient = ((ConnectionWrapper)object).connection;
			}
		}
		if(ftpClient == null) {
			clientCreated = true;
			ftpClient = getFTPClient(properties, monitor);
		}
        this.delete = delete;
		file = new File(path.getText(variables));
		if(ftpClient != null) {
			tempFile = new File(new File(System.getProperty("user.home", ".")), EnUtility.getObjectID(this)); //$NON-NLS-1$ //$NON-NLS-2$
			// If the download fails, the temp file is removed and a self-opened connection is
			// closed here, because the caller never receives an object it could close.
			try {
				DownloadAction.download(ftpClient, file.getPath(), tempFile, 8192, false, false, monitor);
			} catch(Exception e) {
				tempFile.delete();
				if(clientCreated)
					ftpClient.close();
				throw e;
			}
		}
	}

	protected File getTargetFile() {
		return tempFile == null ? file : tempFile;
	}

    /**
     * Deleting single rows does nothing for files; source data is removed for the whole file
     * through delete.
     */
    @Override
    public final boolean deleteRow() throws Exception {
        // do nothing
        return false;
    }

    @Override
    public final boolean delete() throws Exception {
        if(!delete)
            return false;
        // A local delete returns File.delete's result, while the remote branch returns true once
        // deleteFile returns.
        if(ftpClient == null)
            return file.delete();
        else
           ftpClient.deleteFile(file.getPath());
        return true;
    }

	@Override
	public void close(ExecuteMonitor monitor) {
		if(tempFile != null) {
			if(!tempFile.delete() && monitor != null && monitor.isLogModInfo()) {
				monitor.info(Messages.getString("FileDataSource.2", tempFile.getAbsolutePath())); //$NON-NLS-1$
			}
		}
		if(clientCreated && ftpClient != null)
			ftpClient.close();
	}



	public FtpConnection getFTPClient(Map<String, String> properties, ExecuteMonitor monitor) throws LogicException {
		String serverAddress = properties.get(EtlBaseAction.FROM_SERVER_ADDRESS_PROPS_NAME);
		if(EnUtility.isBlank(serverAddress)) {
			return null;
		}
		String port = properties.get(EtlBaseAction.FROM_SERVER_PORT_PROPS_NAME);
		String username = properties.get(EtlBaseAction.FROM_USERID_PROPS_NAME);
		String password = properties.get(EtlBaseAction.FROM_PASSWORD_PROPS_NAME);
		String fileType = properties.get(EtlBaseAction.FROM_TRANSFER_TYPE_PROPS_NAME);
		String connType = properties.getOrDefault(EtlBaseAction.FROM_SERVER_CONN_TYPE_PROPS_NAME, FtpConnection.TYPE_FTP);
		boolean passive = false;
		String passiveValue = properties.get(EtlBaseAction.FROM_SERVER_PASSIVE_PROPS_NAME);
		// Same rule as the sink: passive is on only for the exact string "true".
		if(!EnUtility.isBlank(passiveValue))
			passive = "true".equals(passiveValue) ? true : false; //$NON-NLS-1$

		String jndiName = properties.get(EtlBaseAction.FROM_SERVER_JNDI_NAME_PROPS_NAME);

		return FtpAction.getFTPClient(jndiName, serverAddress, port, username, password, connType, fileType, passive, monitor);
	}

}
