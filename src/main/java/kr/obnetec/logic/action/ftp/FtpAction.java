/*
 * Base for actions that talk to an FTP or SFTP server. init reads the connection settings from the
 * property map. getFTPConnection resolves their templates against runtime variables and passes
 * them to getFTPClient, which first tries a JNDI lookup and otherwise opens a direct
 * FtpConnection. Subclasses call getFTPConnection after init and can copy transfer data with
 * moveStreamData. validateError requires either a JNDI name or a server address.
 */
package kr.obnetec.logic.action.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import kr.obnetec.common.Substitution;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.IExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;

public abstract class FtpAction extends BaseAction {
	public static final String CONNECTION_NAME_PROPS_NAME = "connName";
	public static final String CONNECTION_JNDI_NAME_PROPS_NAME = "connJndiName";
	public static final String SERVER_ADDRESS_PROPS_NAME = "serverAddress";
	public static final String SERVER_PORT_PROPS_NAME = "serverPort";
	public static final String USERID_PROPS_NAME = "userId";
	public static final String PASSWORD_PROPS_NAME = "password";
	public static final String CONNTYPE_PROPS_NAME = "connectionType";
	public static final String FILETYPE_PROPS_NAME = "fileType";
	public static final String PASSIVE_MODE_PROPS_NAME = "passiveMode";
	public static final String TIMEOUT_PROPS_NAME = "timeout";

	/**
	 * The Substitution fields are templates resolved against the variables on each
	 * getFTPConnection call, while the plain fields are fixed once in init.
	 */
	protected Substitution jndiName;
	protected Substitution serverAddress;
	protected Substitution port;
	protected Substitution username;
	protected Substitution password;
	protected String connectionType;
	protected String fileType;
	protected boolean passiveMode;
	/**
	 * Stays 0 when the timeout property is blank, and 0 is still passed to setTimeout.
	 */
	protected int timeout;

	@Override
	public void init(LogicHandler handler, String id, Map<String, String> properties) throws LogicException {
		super.init(handler, id, properties);
		this.jndiName = new Substitution(properties.get(CONNECTION_JNDI_NAME_PROPS_NAME));
		this.serverAddress = new Substitution(properties.get(SERVER_ADDRESS_PROPS_NAME));
		this.port = new Substitution(properties.get(SERVER_PORT_PROPS_NAME));
		this.username = new Substitution(properties.get(USERID_PROPS_NAME));
		this.password = new Substitution(properties.get(PASSWORD_PROPS_NAME));
		this.connectionType = properties.get(CONNTYPE_PROPS_NAME);
		// The "FTP" default applies only when the key is absent; an empty string is kept as the
		// type.
		if (this.connectionType == null) {
			this.connectionType = "FTP";
		}
		this.fileType = properties.get(FILETYPE_PROPS_NAME);
		if (this.fileType == null) {
			this.fileType = "B";
		}
		String value = properties.get(PASSIVE_MODE_PROPS_NAME);
		if (!EnUtility.isBlank(value)) {
			// Only the exact string "true" enables passive mode, so "TRUE" or "yes" sets it to
			// false; a blank value leaves the default false.
			this.passiveMode = "true".equals(value);
		}
		value = properties.get(TIMEOUT_PROPS_NAME);
		if (!EnUtility.isBlank(value)) {
			// A non-numeric timeout makes init fail with NumberFormatException.
			this.timeout = Integer.parseInt(value);
		}
	}

	public FtpConnection getFTPConnection(Map<String, Object> variables, ExecuteMonitor monitor) throws LogicException {
		String jndiNameLocal = this.jndiName.getText(variables);
		String serverAddressLocal = this.serverAddress.getText(variables);
		String portLocal = this.port.getText(variables);
		String usernameLocal = this.username.getText(variables);
		String passwordLocal = this.password.getText(variables);

		// Only templated values are logged, each with its template and its resolved text.
		if ((monitor != null) && monitor.isLogModDebug()) {
			if (this.jndiName.existTag()) {
				monitor.debug(Messages.getString("FtpAction.connectionDataFixed", CONNECTION_JNDI_NAME_PROPS_NAME,
						this.jndiName, jndiNameLocal));
			}
			if (this.serverAddress.existTag()) {
				monitor.debug(Messages.getString("FtpAction.connectionDataFixed", SERVER_ADDRESS_PROPS_NAME,
						this.serverAddress, serverAddressLocal));
			}
			if (this.port.existTag()) {
				monitor.debug(Messages.getString("FtpAction.connectionDataFixed", SERVER_PORT_PROPS_NAME, this.port,
						portLocal));
			}
			if (this.username.existTag()) {
				monitor.debug(Messages.getString("FtpAction.connectionDataFixed", USERID_PROPS_NAME, this.username,
						usernameLocal));
			}
			if (this.password.existTag()) {
				// The password's template is logged, but its resolved value is replaced by an
				// empty string.
				monitor.debug(Messages.getString("FtpAction.connectionDataFixed", PASSWORD_PROPS_NAME, this.password,
						""));
			}
		}
		FtpConnection connection = FtpAction.getFTPClient(jndiNameLocal, serverAddressLocal, portLocal, usernameLocal,
				passwordLocal, this.connectionType, this.fileType, this.passiveMode, monitor);
		try {
			// Applied to every returned connection, whether from JNDI or newly built; a failure is
			// rethrown without the original cause.
			connection.setTimeout(this.timeout);
		} catch (Exception e) {
			throw new LogicException(Messages.getString("FtpAction.setTimeoutError", this.timeout));
		}
		return connection;
	}

	public static FtpConnection getFTPClient(
		String jndiName,
		String serverAddress,
		String port,
		String username,
		String password,
		String type,
		String fileTransferType,
		boolean passiveMode,
		ExecuteMonitor monitor) throws LogicException {
		// A non-blank JNDI name takes precedence over the direct address, port and credentials.
		if (!EnUtility.isBlank(jndiName)) {
			InitialContext context = null;
			try {
				context = new InitialContext();
				FtpConnection client = (FtpConnection) context.lookup(jndiName);
				// A null lookup result falls through to the direct connection below.
				if (client != null) {
					return client;
				}
			} catch (NamingException e) {
				// fall back to a direct connection when a server address is configured
				if (EnUtility.isBlank(serverAddress)) {
					throw new LogicException(Messages.getString("FtpAction.nameNotFound", jndiName), e);
				}
				if (monitor != null) {
					monitor.warn(Messages.getString("FtpAction.nameNotFound", jndiName));
				}
			} finally {
				try {
					context.close();
				} catch (Exception e) {
				}
			}
		}
		try {
			// A blank port becomes 0 and is passed to FtpConnection as is.
			int portNumber = EnUtility.isBlank(port) ? 0 : Integer.parseInt(port);
			FtpConnection connection = new FtpConnection(serverAddress, portNumber, username, password, type, monitor);
			// File transfer type and passive mode are set only for non-SFTP connections.
			if (!connection.isSFTP()) {
				connection.setFileTransferType(fileTransferType);
				connection.setPassiveMode(passiveMode);
			}
			if ((monitor != null) && monitor.isLogModDebug()) {
				monitor.debug(Messages.getString(
					"FtpAction.clientCreated",
					serverAddress,
					username,
					connection,
					connection.getHome()));
			}
			return connection;
		} catch (Exception e) {
			// Any failure while parsing the port, connecting or applying settings is wrapped with
			// the server address in the message.
			throw new LogicException(BaseLogger.makeErrorMessage(Messages.getString(
				"FtpAction.cannotConnectToServer",
				serverAddress), e), e);
		}
	}

	public static long moveStreamData(InputStream is, OutputStream os, int bufferSize, IExecuteMonitor monitor)
			throws IOException {
		// A zero or negative size falls back to 4080 bytes.
		bufferSize = (bufferSize <= 0) ? 4080 : bufferSize;
		long totalMoved = 0;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		// Reads until end of stream (-1). For example, 10000 bytes read in full 4080-byte chunks
		// arrive as 4080, 4080 and 1840, the monitor gets three setWorked calls, and the method
		// returns 10000.
		while ((len = is.read(buffer, 0, bufferSize)) >= 0) {
			// Zero-length reads are skipped, so they are neither written nor reported to the
			// monitor.
			if (len == 0) {
				continue;
			}
			os.write(buffer, 0, len);
			totalMoved += len;
			if (monitor != null) {
				monitor.setWorked(len);
			}
		}
		os.flush();
		return totalMoved;
	}

	@Override
	public String validateError() {
		String message = super.validateError();
		if (message != null) {
			return message;
		}
		// Checks the raw properties rather than their resolved values, and either one alone
		// passes.
		if (EnUtility.isBlank(this.properties.get(CONNECTION_JNDI_NAME_PROPS_NAME))
				&& EnUtility.isBlank(this.properties.get(SERVER_ADDRESS_PROPS_NAME))) {
			return Messages.getString("FtpAction.addressIsBlank");
		}
		return null;
	}
}
