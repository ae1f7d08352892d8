/*
 * Wraps one remote file connection that speaks plain FTP or FTP over TLS through Apache Commons
 * Net, or SFTP through JSch, behind one set of file operations. The constructor picks the protocol
 * from the type string and connects. After that, at most one of the FTP client and the SFTP
 * session and channel pair is set, and each operation branches on which one is present. Callers
 * list, size, delete, rename and stream files, then call close to release the connection. Streams
 * from the FTP branch need completePendingCommand once they are closed, so that the transfer can
 * finish.
 */
package kr.obnetec.logic.action.ftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Vector;

import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.util.EnUtility;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FtpConnection {
	public static final String TYPE_FTP = "FTP"; //$NON-NLS-1$
	public static final String TYPE_SFTP = "SFTP"; //$NON-NLS-1$
	public static final String TYPE_FTPS = "FTPS"; //$NON-NLS-1$
	
	public static final String ASCII_FILE_TYPE = "A"; //$NON-NLS-1$
	public static final String EBCDIC_FILE_TYPE = "E"; //$NON-NLS-1$
	public static final String BINARY_FILE_TYPE = "B"; //$NON-NLS-1$
	public static final String LOCAL_FILE_TYPE = "L"; //$NON-NLS-1$
	
	/**
	 * Protocol name given to the constructor. Only the FTP, SFTP and FTPS constants get past it,
	 * and the is... checks and toString read it.
	 */
	private String type;
	
	/**
	 * Set only by connectFTP after the connect and any login have succeeded. It is null for SFTP
	 * and after close, and every FTP branch tests it first.
	 */
	private FTPClient ftpClient;
	
	/**
	 * Set together with sftpChannel only once the sftp channel has connected; close clears both.
	 */
	private Session sftpSession;
	private ChannelSftp sftpChannel;
	/**
	 * These hold the last values given to their setters, for the getters to return.
	 * fileTransferType and passiveMode are stored before the FTP check, so they keep the new value
	 * even when the setter throws for SFTP.
	 */
	private String fileTransferType;
	private boolean passiveMode;
	private int timeout;
	
	/**
	 * Passes a null local address, so the system picks the local interface.
	 */
	public FtpConnection(String ip, int port, String userId, String password, String type, final ExecuteMonitor monitor) throws LogicException {
		this(ip, port, null, userId, password, type, monitor);
	}
	
	/**
	 * Any type other than the three constants throws here. A failed connect also throws, so no
	 * instance exists without a successful connection.
	 */
	public FtpConnection(String ip, int port, String localAddress, String userId, String password, String type, final ExecuteMonitor monitor) throws LogicException {
		this.type = type;
		if(TYPE_FTP.equals(type) || TYPE_FTPS.equals(type)) {
			connectFTP(ip, port, localAddress, userId, password, TYPE_FTPS.equals(type), monitor);
		} else if(TYPE_SFTP.equals(type)) {
			connectSFTP(ip, port, localAddress, userId, password, monitor);
		} else {
			throw new LogicException(Messages.getString("FTPConnection.invalidConnectionType", type)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Connects, checks the greeting, then logs in only when a user id is given, so a blank user id
	 * leaves a connection with no login. A port of zero or below becomes the FTP default port.
	 * Binding to a local address uses local port 0, so the system chooses the port.
	 */
	private void connectFTP(String ip, int port, String local, String userId, String password, boolean isFTPS, ExecuteMonitor monitor) throws LogicException {
		FTPClient client = null;
		try {
			if(isFTPS) {
				client = new FTPSClient();
			} else {
				client = new FTPClient();
			}
			
			if (port <= 0) {
				port = FTP.DEFAULT_PORT;
			}
			
			if(EnUtility.isBlank(local)) {
				client.connect(ip, port);
			} else {
				client.connect(ip, port, InetAddress.getByName(local), 0);
			}
			
			// The greeting must be a 2xx completion reply. Any other code closes the socket before
			// failing.
			int reply = client.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				client.disconnect();
				throw new LogicException(Messages.getString("FtpAction.connFail")); //$NON-NLS-1$
			}
			
			if (!EnUtility.isBlank(userId)) {
				boolean loginSuccess = client.login(userId, password);
				if (!loginSuccess) {
					// Cleanup is best effort: its errors are dropped, so the caller sees the login
					// failure.
					try {
						client.logout();
					} catch(Exception ignore) {
					}
					try {
						client.disconnect();
					} catch(Exception ignore) {
					}
					throw new LogicException(Messages.getString("FtpAction.cannotConnectServer", ip, userId)); //$NON-NLS-1$
				}
			}
			
			// Assigned last, so a failed connect or login never leaves a client in the field.
			this.ftpClient = client;
		} catch(IOException ex) {
			// IOException from connect or login lands here, and the socket is closed if it was
			// opened.
			if(client != null && client.isConnected()) {
				try {
					client.disconnect();
				} catch(Exception ignore) {
				}
			}
			throw new LogicException(BaseLogger.makeErrorMessage(Messages.getString("FtpAction.cannotConnectToServer", ip), ex), ex);
		}
	}
	
	/**
	 * Opens a JSch session with password authentication, then an sftp channel on that session. A
	 * port of zero or below becomes 22.
	 */
	private void connectSFTP(String ip, int port, final String local, String userId, final String password, final ExecuteMonitor monitor) throws LogicException {
		Session session = null;
		try {
			JSch jsch = new JSch();
			
			if(port <= 0) {
				port = 22;
			}
			
			session = jsch.getSession(userId, ip, port);
			
			// Answers JSch prompts with no user present. The password is always supplied and no
			// key passphrase is offered. Every yes/no question, such as accepting an unknown host
			// key, is answered yes and is only logged when the monitor is in debug mode.
			UserInfo ui = new UserInfo() {
				@Override
				public String getPassphrase() {
					return null;
				}

				@Override
				public String getPassword() {
					return password;
				}

				@Override
				public boolean promptPassword(String message) {
					return true;
				}

				@Override
				public boolean promptPassphrase(String message) {
					return false;
				}

				@Override
				public boolean promptYesNo(String message) {
					if(!EnUtility.isBlank(message) && monitor != null && monitor.isLogModDebug()) {
						monitor.debug(Messages.getString("FTPConnection.sftpConnectCheckMessage", message)); //$NON-NLS-1$
					}
					return true;
				}

				@Override
				public void showMessage(String message) {
					if(!EnUtility.isBlank(message) && monitor != null && monitor.isLogModDebug()) {
						monitor.debug(Messages.getString("FTPConnection.sftpConnectMessage", message)); //$NON-NLS-1$
					}
				}
			};
			session.setUserInfo(ui);
			
			// This socket factory lets the SSH connection bind to the given local address; a blank
			// local address gives an ordinary socket.
			session.setSocketFactory(new SocketFactory() {
				@Override
				public OutputStream getOutputStream(Socket socket) throws IOException {
					return socket.getOutputStream();
				}
				
				@Override
				public InputStream getInputStream(Socket socket) throws IOException {
					return socket.getInputStream();
				}
				
				@Override
				public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
					if(EnUtility.isBlank(local)) {
						return new Socket(host, port);
					} else {
						// Local port 0 lets the system choose the port.
						return new Socket(host, port, InetAddress.getByName(local), 0);
					}
				}
			});
			
			session.connect();
			
			Channel channel = session.openChannel("sftp");
			channel.connect();
			
			this.sftpSession = session;
			this.sftpChannel = (ChannelSftp)channel;
		} catch(Exception ex) {
			if(session != null) {
				session.disconnect();
			}
			throw new LogicException(BaseLogger.makeErrorMessage(Messages.getString("FtpAction.cannotConnectToServer", ip), ex), ex);
		}
	}
	
	/**
	 * Builds local:port->remote:port[(TYPE)id], with - for any address that is not known. The
	 * whole address part is - when neither connection is set or the SFTP socket cannot be read.
	 */
	public String toString() {
		String address = null;
		if(ftpClient != null) {
			InetAddress local = ftpClient.getLocalAddress();
			InetAddress remote = ftpClient.getRemoteAddress();
            address = (local != null ? local.getHostAddress() : "-") 
                      + ":" + ftpClient.getLocalPort() //$NON-NLS-1$ //$NON-NLS-2$
                      + "->" + (remote != null ? remote.getHostAddress() : "-") //$NON-NLS-1$ //$NON-NLS-2$
                      + ":" + ftpClient.getRemotePort(); //$NON-NLS-1$
		} else if(sftpSession != null) {
			Socket socket = null;
			// the JSch session does not expose its socket, so read the private field
			try {
				// Any reflection failure is ignored, and the address part then falls back to -.
				Field field = sftpSession.getClass().getDeclaredField("socket"); //$NON-NLS-1$
				field.setAccessible(true);
				socket = (Socket)field.get(sftpSession);
			} catch(Exception ignore) {
			}
			if(socket != null) {
				InetAddress local = socket.getLocalAddress();
				InetAddress remote = socket.getInetAddress();
	            address = (local != null ? local.getHostAddress() : "-") 
	                      + ":" + socket.getLocalPort() //$NON-NLS-1$ //$NON-NLS-2$
	                      + "->" + (remote != null ? remote.getHostAddress() : "-") //$NON-NLS-1$ //$NON-NLS-2$
	                      + ":" + socket.getPort(); //$NON-NLS-1$
			}
		}
		return (address != null ? address : "-") + "[" + "(" + this.type + ")" + EnUtility.getObjectID(this) + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
	
	/**
	 * For FTP this is the current working directory, which matches the login directory only until
	 * something changes it. For SFTP it is the channel's home directory. With no connection it
	 * returns null.
	 */
	public String getHome() throws Exception {
		if(ftpClient != null) {
			return ftpClient.printWorkingDirectory();
		} else if(sftpSession != null) {
			return sftpChannel.getHome();
		} else {
			return null;
		}
	}
	
	/**
	 * Each branch runs only while its field is set and clears the field at the end, so a second
	 * call does nothing. Errors from logout and disconnect are only logged as warnings, so the
	 * rest of the cleanup still runs.
	 */
	public void close() {
		ILogger logger = BaseLogger.getContextLogger();
		
		if(ftpClient != null) {
			try {
				ftpClient.logout();
			} catch(Exception ex) {
				if(logger != null && logger.isWarn()) {
					logger.warn(ex);
				}
			}
			
			try {
				ftpClient.disconnect();
			} catch(Exception ex) {
				if(logger != null && logger.isWarn()) {
					logger.warn(ex);
				}
			}
			
			ftpClient = null;
		}
		
		if(sftpSession != null) {
			try {
				sftpSession.disconnect();
			} catch(Exception ex) {
				if(logger != null && logger.isWarn()) {
					logger.warn(ex);
				}
			}
			
			if(sftpChannel != null) {
				try {
					sftpChannel.disconnect();
				} catch(Exception ex) {
					if(logger != null && logger.isWarn()) {
						logger.warn(ex);
					}
				}
			}
			
			sftpSession = null;
			sftpChannel = null;
		}
	}
	
	public String getFileTransferType() {
		return fileTransferType;
	}
	
	/**
	 * Any value other than A, E or L, including null, selects binary. For SFTP it throws after the
	 * value has been stored.
	 */
	public void setFileTransferType(String fileTransferType) throws IOException {
		this.fileTransferType = fileTransferType;
		
		if(ftpClient != null) {
			if(ASCII_FILE_TYPE.equals(fileTransferType)) {
				ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
			} else if(EBCDIC_FILE_TYPE.equals(fileTransferType)) {
				ftpClient.setFileType(FTP.EBCDIC_FILE_TYPE);
			} else if(LOCAL_FILE_TYPE.equals(fileTransferType)) {
				ftpClient.setFileType(FTP.LOCAL_FILE_TYPE);
			} else {
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			}
		} else {
			throw new IOException(Messages.getString("FTPConnection.notSupportedOperation")); //$NON-NLS-1$
		}
	}
	
	public boolean isPassiveMode() {
		return passiveMode;
	}
	
	/**
	 * Entering passive or active mode only changes Commons Net's local state, which applies to
	 * data connections opened afterwards. For SFTP it throws after the flag has been stored.
	 */
	public void setPassiveMode(boolean passiveMode) throws IOException {	
		this.passiveMode = passiveMode;
		
		if(ftpClient != null) {
			if(passiveMode) {
				ftpClient.enterLocalPassiveMode();
			} else {
				ftpClient.enterLocalActiveMode();
			}
		} else {
			throw new IOException(Messages.getString("FTPConnection.notSupportedOperation")); //$NON-NLS-1$
		}
	}
	
	public String getType() {
		return type;
	}
	
	public boolean isSFTP() {
		return TYPE_SFTP.equals(type);
	}
	
	public boolean isFTP() {
		return TYPE_FTP.equals(type);
	}
	
	public boolean isFTPS() {
		return TYPE_FTPS.equals(type);
	}
	
	/**
	 * Directory entry that does not depend on the protocol. When an SFTP entry has no attributes,
	 * size stays -1 and dir stays false.
	 */
	public static class RemoteFile {
		public String name;
		public long size = -1;
		public boolean dir;
		
		private RemoteFile(FTPFile f) {
			this.name = f.getName();
			this.size = f.getSize();
			this.dir = f.isDirectory();
		}
		
		private RemoteFile(LsEntry f) {
			this.name = f.getFilename();
			SftpATTRS attrs = f.getAttrs();
			if(attrs != null) {
				this.size = attrs.getSize();
				this.dir = attrs.isDir();
			}
		}
		
		/**
		 * For callers that only know a name: size is -1 and dir is false.
		 */
		public RemoteFile(String name) {
			this.name = name;
		}
		
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Lists both files and directories.
	 */
	public RemoteFile[] list(String dir) throws Exception {
		return list(dir, false);
	}
	
	@SuppressWarnings("unchecked")
	public RemoteFile[] list(String dir, boolean fileOnly) throws Exception {
		ArrayList<RemoteFile> list = null;
		
		if(ftpClient != null) {
			FTPFile[] targetFiles = !EnUtility.isBlank(dir) ? ftpClient.listFiles(dir) : ftpClient.listFiles();
			if(targetFiles != null) {
				list = new ArrayList<RemoteFile>(targetFiles.length);
				FTPFile ftpFile;
				RemoteFile rf;
				String name;
				for(int i=0; i<targetFiles.length; i++) {
					ftpFile = targetFiles[i];
					name = ftpFile.getName();
					if(name != null && !name.equals(".") && !name.equals("..")) { //$NON-NLS-1$ //$NON-NLS-2$
						rf = new RemoteFile(ftpFile);
						if(!rf.dir || !fileOnly) {
							list.add(rf);
						}
					}
				}
			}
		} else if(sftpChannel != null) {
			// This JSch API returns a raw Vector from ls, which is why the unchecked warning is
			// suppressed.
			Vector<LsEntry> targetFiles = sftpChannel.ls(!EnUtility.isBlank(dir) ? dir : "."); //$NON-NLS-1$
			if(targetFiles != null) {
				list = new ArrayList<RemoteFile>(targetFiles.size());
				LsEntry file;
				RemoteFile rf;
				String name;
				for(int i=0; i<targetFiles.size(); i++) {
					file = targetFiles.get(i);
					name = file.getFilename();
					if(name != null && !name.equals(".") && !name.equals("..")) { //$NON-NLS-1$ //$NON-NLS-2$
						rf = new RemoteFile(file);
						if(!rf.dir || !fileOnly) {
							list.add(rf);
						}
					}
				}
			}
		}

		return list.toArray(new RemoteFile[list.size()]);
	}
	
	/**
	 * True when getFileSize finds an entry with this name in the parent's listing. Any exception,
	 * such as a parent directory that is missing or unreadable, counts as absent.
	 */
	public boolean existFile(String fullPath) {
		try {
			long size = getFileSize(fullPath, false);
			if(size >= 0) {
				return true;
			} else {
				return false;
			}
		} catch(Throwable ignore) {
			return false;
        }
	}
	
	@SuppressWarnings("unchecked")
	public long getFileSize(String remotePath, boolean must) throws Exception {
		// remotePath must not be null; surrounding spaces are removed before the split.
		remotePath = remotePath.trim();
		
		int idx = remotePath.lastIndexOf('/');
		String dir = null, file = null;
		if(idx == -1) {
			file = remotePath;
		} else {
			dir = idx == 0 ? "/" : remotePath.substring(0, idx); //$NON-NLS-1$
			file = remotePath.substring(idx + 1);
		}
		
		if(ftpClient != null) {
			FTPFile[] targetFiles = !EnUtility.isBlank(dir) ? ftpClient.listFiles(dir) : ftpClient.listFiles();
			if(targetFiles != null && targetFiles.length > 0) {
				for (FTPFile ftpFile : targetFiles) {
					if (file.equals(ftpFile.getName())) {
						return ftpFile.getSize();
					}
				}
			}
		} else if(sftpChannel != null) {
			Vector<LsEntry> list = sftpChannel.ls(!EnUtility.isBlank(dir) ? dir : sftpChannel.getHome());
			if(list != null && !list.isEmpty()) {
				for(LsEntry entry : list) {
					if(file.equals(entry.getFilename())) {
						return entry.getAttrs().getSize();
					}
				}
			}
		}
		
		if(must) {
			throw new LogicException(Messages.getString("FTPConnection.fileNotFound", remotePath)); //$NON-NLS-1$
		}
		return -1;
	}
	
	/**
	 * For FTP, a refused delete throws with the server's trimmed reply text. For SFTP, a missing
	 * file is ignored, as is an error id of 0; any other error throws with its id and message.
	 */
	public void deleteFile(String remotePath) throws Exception {
		if(ftpClient != null) {
			boolean result = ftpClient.deleteFile(remotePath);
			if(!result) {
				String errorMessage = ftpClient.getReplyString();
				if(errorMessage != null) {
					errorMessage = errorMessage.trim();
				} else {
					errorMessage = Messages.getString("FTPConnection.cannotRemoveFile", remotePath); //$NON-NLS-1$
				}
				throw new LogicException(errorMessage);
			}
		} else if(sftpChannel != null) {
			try {
				sftpChannel.rm(remotePath);
			} catch(SftpException sex) {
				if(sex.id != 0 && sex.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
					throw new LogicException(sex.id + " " + sex.getMessage(), sex); //$NON-NLS-1$
				}
			}
		}
	}
	
	/**
	 * For FTP, a refused rename throws with the server's reply text. For SFTP, every SftpException
	 * is rethrown with its id and message.
	 */
	public void renameFile(String from, String to) throws Exception {
		if(ftpClient != null) {
			boolean result = ftpClient.rename(from, to);
			if(!result) {
				String errorMessage = ftpClient.getReplyString();
				if(errorMessage != null) {
					errorMessage = errorMessage.trim();
				} else {
					errorMessage = Messages.getString("FTPConnection.cannotRenameFile", from, to); //$NON-NLS-1$
				}
				throw new LogicException(errorMessage);
			}
		} else if(sftpChannel != null) {
			try {
				sftpChannel.rename(from, to);
			} catch(SftpException e) {
				throw new LogicException(e.id + " " + e.getMessage(), e); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Uses the same parent split and listing scan as getFileSize, but returns the matching entry
	 * itself, or null when no name matches.
	 */
	private static FTPFile getFtpFile(FTPClient client, String remoteFile) throws IOException {
		remoteFile = remoteFile.trim();
		int idx = remoteFile.lastIndexOf('/');
		String dir = null, file = null;
		if(idx == -1) {
			file = remoteFile;
		} else {
			dir = idx == 0 ? "/" : remoteFile.substring(0, idx); //$NON-NLS-1$
			file = remoteFile.substring(idx + 1);
		}
		
		FTPFile[] targetFiles = !EnUtility.isBlank(dir) ? client.listFiles(dir) : client.listFiles();
		if(targetFiles != null && targetFiles.length > 0) {
			for (FTPFile ftpFile : targetFiles) {
				if (file.equals(ftpFile.getName())) {
					return ftpFile;
				}
			}
		}
		return null;
	}
	
	/**
	 * For FTP, the file is first looked up in its directory listing, so a missing file gives a
	 * not-found error before any transfer starts. A null stream means the server refused, and its
	 * reply text is used. The caller closes the stream and, for FTP, then calls
	 * completePendingCommand. For SFTP, a missing file gives the same not-found message.
	 */
	public InputStream getInputStream(String remoteFile) throws Exception {
		InputStream is = null;
		
		if(ftpClient != null) {
			FTPFile targetFile = getFtpFile(ftpClient, remoteFile);
			if(targetFile == null) {
				throw new LogicException(Messages.getString("FTPConnection.fileNotFound", remoteFile)); //$NON-NLS-1$
			}
			
			is = ftpClient.retrieveFileStream(remoteFile);
			if(is == null) {
				String errorMessage = ftpClient.getReplyString();
				if(errorMessage != null) {
					errorMessage = errorMessage.trim();
				} else {
					errorMessage = Messages.getString("DownloadAction.transferFail"); //$NON-NLS-1$
				}
				throw new LogicException(errorMessage + " - " + remoteFile); //$NON-NLS-1$
			}
		} else if(sftpChannel != null) {
			try {
				is = sftpChannel.get(remoteFile);
			} catch(SftpException sex) {
				if(sex.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
					throw new LogicException(Messages.getString("FTPConnection.fileNotFound", remoteFile)); //$NON-NLS-1$
				} else {
					throw new LogicException(sex.id + " " + sex.getMessage(), sex); //$NON-NLS-1$
				}
			}
		}
		
		return is;
	}
	
	/**
	 * When the parent path is not blank and existFile cannot find it, that one directory is
	 * created with makeDirectory or mkdir before the upload opens. Its own ancestors are not
	 * created.
	 */
	public OutputStream getOutputStream(String remoteFile) throws Exception {
		OutputStream os = null;
		
		boolean mkDir = false;
		String parentPath = getParentPath(remoteFile);
		if(!EnUtility.isBlank(parentPath) && !existFile(parentPath)) {
			mkDir = true;
		}
		
		if(ftpClient != null) {
			if(mkDir) {
				ftpClient.makeDirectory(parentPath);
			}
			
			os = ftpClient.storeFileStream(remoteFile);
			if(os == null) {
				String errorMessage = ftpClient.getReplyString();
				if(errorMessage != null) {
					errorMessage = errorMessage.trim();
				} else {
					errorMessage = Messages.getString("UploadAction.transferFail"); //$NON-NLS-1$
				}
				throw new LogicException(errorMessage + " - " + remoteFile); //$NON-NLS-1$
			}
		} else if(sftpChannel != null) {
			try {
				if(mkDir) {
					sftpChannel.mkdir(parentPath);
				}
				
				os = sftpChannel.put(remoteFile);
			} catch(SftpException sex) {
				throw new LogicException(sex.id + " " + sex.getMessage(), sex); //$NON-NLS-1$
			}
		}
		
		return os;
	}
	
	/**
	 * Returns the text before the last slash, or null for blank input or a path with no slash. For
	 * example, dir/a.txt gives dir and /a.txt gives an empty string.
	 */
	private static final String getParentPath(String fullPath) {
		if(EnUtility.isBlank(fullPath)) {
			return null;
		}
		
		int idx = fullPath.lastIndexOf('/');
		if(idx == -1) {
			return null;
		} else {
			return fullPath.substring(0, idx);
		}
	}
	
	/**
	 * Finishes an FTP stream transfer by reading the server's final reply. SFTP has nothing
	 * pending, so it reports true.
	 */
	public boolean completePendingCommand() throws IOException {
		if(this.ftpClient != null) {
			return this.ftpClient.completePendingCommand();
		} else {
			return true;
		}
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	/**
	 * For FTP, the default timeout applies to later connections and the socket timeout to the one
	 * already open. For SFTP the session timeout is set. Both libraries take milliseconds.
	 */
	public void setTimeout(int timeout) throws Exception {
		this.timeout = timeout;
		
		if(this.ftpClient != null) {
			this.ftpClient.setDefaultTimeout(timeout);
			if(this.ftpClient.isConnected()) {
				this.ftpClient.setSoTimeout(timeout);
			}
		} else if(this.sftpSession != null) {
			this.sftpSession.setTimeout(timeout);
		}
	}
	
	/**
	 * Manual check: connects over SFTP from a given local address, prints each entry of one
	 * directory with its size and directory flag, then closes.
	 */
	public static void main(String[] args) {
		try {
			FtpConnection conn = new FtpConnection("192.168.1.108", 22, "192.168.1.109", "admin", "admin", TYPE_SFTP, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			
			RemoteFile[] list = conn.list("/Database/Request");
			if(list != null) {
				for(int i=0; i<list.length; i++) {
					System.out.println("" + list[i] + ", " + list[i].size + ", " + list[i].dir);
				}
			}
			conn.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
