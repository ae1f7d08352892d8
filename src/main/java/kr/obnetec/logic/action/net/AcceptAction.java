/*
 * Listens for connections on a server socket channel that it creates on the first run and keeps in
 * the variables map under the action id, so later runs reuse the same channel. Each run blocks on
 * accept until the server wrapper reports a client as added, then returns null. init supplies the
 * settings: the single-client flag, certificate type, password and Base64 certificate bytes. These
 * settings are copied onto the server channel only when the channel is created. In single-client
 * mode any earlier client is closed, and an accept that is closed by an interrupt counts as an
 * error unless the monitor has been stopped.
 */
package kr.obnetec.logic.action.net;

import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;

import kr.obnetec.cipher.EnCipher;
import kr.obnetec.logic.Closeable;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.net.BaseServerSocketChannel;
import kr.obnetec.net.BaseSocketChannel;
import kr.obnetec.util.Base64Coder;
import kr.obnetec.util.EnUtility;

/**
 * Socket Accept 처리 액션
 * 
 */
public class AcceptAction extends SocketAction {

	public static final String SINGLE_CLIENT_PROPS_NAME = "singleClient"; //$NON-NLS-1$
	public static final String CERT_TYPE_PROPS_NAME = "certificateType"; //$NON-NLS-1$
	public static final String CERT_PASSWD_PROPS_NAME = "certificatePassword"; //$NON-NLS-1$
	public static final String CERT_PROPS_NAME = "certificate"; //$NON-NLS-1$

	/**
	 * Stays false unless the property is present and not blank. Any non-blank value other than
	 * "true" gives false.
	 */
	private boolean singleClient;
	private String certificateType;
	private String certificatePassword;
	private byte[] certificate;
	private String conName;

	@Override
	public void init(LogicHandler handler, String id, Map<String, String> properties) throws LogicException {
		super.init(handler, id, properties);

		String value = properties.get(SINGLE_CLIENT_PROPS_NAME);
		if (!EnUtility.isBlank(value)) {
			// The comparison is case-sensitive, so the value "TRUE" sets singleClient to false.
			this.singleClient = "true".equals(value); //$NON-NLS-1$
		}
		this.certificateType = properties.get(CERT_TYPE_PROPS_NAME);
		this.certificatePassword = properties.get(CERT_PASSWD_PROPS_NAME);
		// If decryptPasswd throws, the exception is ignored and the password stays as the raw
		// property value.
		if (!EnUtility.isBlank(this.certificatePassword)) {
			try {
				this.certificatePassword = EnCipher.decryptPasswd(this.certificatePassword);
			} catch (Exception ignore) {
			}
		}
		value = properties.get(CERT_PROPS_NAME);
		// A blank property leaves certificate null, and validateError rejects a null certificate
		// when ssl is set.
		if (!EnUtility.isBlank(value)) {
			this.certificate = Base64Coder.decodeLines(value);
		} else {
			this.certificate = null;
		}
	}

	@Override
	public String validateError() {
		// A message from the parent check is returned first. Otherwise the result is non-null only
		// when ssl is enabled without a certificate.
		String message = super.validateError();
		if (!EnUtility.isBlank(message)) {
			return message;
		}
		if (this.ssl && this.certificate == null) {
			message = Messages.getString("AcceptAction.certificateIsNull"); //$NON-NLS-1$
		}
		return message;
	}

	@Override
	protected boolean isServer() {
		return true;
	}

	@Override
	public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {
		ServerChannelWrapper wrapper = null;
		// Between runs the server wrapper lives under this action's id, so a repeated run goes
		// straight to accepting.
		Object object = variables.get(this.id); // check socket channel
		if (object != null && object instanceof ServerChannelWrapper) {
			wrapper = (ServerChannelWrapper) object;

		} else {
			// A different Closeable stored under the same id is closed before the new server
			// wrapper replaces it.
			if (object != null && object instanceof Closeable) {
				LogicHandler.close((Closeable) object, monitor, context);
			}

			BaseServerSocketChannel serverSocketChannel = makeBaseServerSocketChannel(variables, monitor);

			// The certificate settings reach the channel only here, so on a reused wrapper they
			// are not applied again.
			serverSocketChannel.setSsl(this.ssl);
			serverSocketChannel.setCertificateType(this.certificateType);
			serverSocketChannel.setCertificatePassword(this.certificatePassword);
			serverSocketChannel.setCertificate(this.certificate);

			wrapper = new ServerChannelWrapper(serverSocketChannel);
			// conName is fixed when the wrapper is created and is what toString returns.
			this.conName = wrapper.toString();
			variables.put(this.id, wrapper);

			// The wrapper is registered with the context so the listener is closed along with the
			// other closeables.
			context.addCloseable(wrapper);
		}

		BaseServerSocketChannel baseChannel = wrapper.channel;

		// When the channel or its server socket is missing, the wrapper is closed and removed from
		// variables so the next run builds a fresh one.
		if (baseChannel == null) {
			LogicHandler.close(wrapper, monitor, context);
			variables.remove(this.id);
			throw new LogicException(Messages.getString("AcceptAction.channelIsNull")); //$NON-NLS-1$
		}
		ServerSocketChannel serverSocket = baseChannel.getSocketChannel();
		if (serverSocket == null) {
			LogicHandler.close(wrapper, monitor, context);
			variables.remove(this.id);
			throw new LogicException(Messages.getString("AcceptAction.channelIsNull2")); //$NON-NLS-1$
		}
		try {
			ChannelWrapper oldClientWrapper;
			// Before a single-client action accepts again, the current client is removed and
			// closed so that only the new connection is served.
			if (this.singleClient) {
				oldClientWrapper = wrapper.removeClient();
				if (oldClientWrapper != null) {
					LogicHandler.close(oldClientWrapper, monitor, context);
				}
			}
			SocketChannel socketChannel;
			BaseSocketChannel client;
			ChannelWrapper clientWrapper;
			// This one-element array is an out-parameter. setClient sets added[0], and accept
			// repeats while it is false.
			boolean[] added = new boolean[1];

			while (!added[0]) {
				if (monitor != null && monitor.isLogModDebug()) {
					monitor.debug(Messages.getString("AcceptAction.accept", this.conName)); //$NON-NLS-1$
				}
				// This call blocks until a connection arrives. Interrupting the thread here raises
				// ClosedByInterruptException.
				socketChannel = serverSocket.accept();
				// The accept count rises for every accepted socket, even one that setClient does
				// not mark as added.
				wrapper.incAcceptCount();
				if (monitor != null && monitor.isLogModDebug()) {
					monitor.debug(Messages.getString("AcceptAction.accepted", this.conName, BaseSocketChannel.toStringSocket(socketChannel, false), Integer.valueOf(wrapper.getAcceptCount()))); //$NON-NLS-1$
				}

				client = new BaseSocketChannel(socketChannel);
				clientWrapper = new ChannelWrapper(client);
				if (monitor != null && monitor.isLogModInfo()) {
					monitor.info(Messages.getString("AcceptAction.clientAccepted", this.conName, clientWrapper, Integer.valueOf(wrapper.getClientCount()))); //$NON-NLS-1$
				}
				oldClientWrapper = wrapper.setClient(clientWrapper, added);
				// A client that setClient hands back is closed only in single-client mode.
				if (oldClientWrapper != null && this.singleClient) {
					LogicHandler.close(oldClientWrapper, monitor, context);
				}
				// Every accepted client wrapper is registered with the context, whether or not it
				// was added.
				context.addCloseable(clientWrapper);
			}
		} catch (ClosedByInterruptException e) {
			// If there is no monitor, or the monitor has not been stopped, the interrupt is
			// reported as an accept failure. After a stop, the server wrapper is closed quietly
			// and the method returns null.
			if (monitor == null || !monitor.isStoped()) {
				throw new LogicException(Messages.getString("AcceptAction.acceptFail"), e); //$NON-NLS-1$
			}
			if (monitor.isLogModDebug()) {
				monitor.debug(Messages.getString("AcceptAction.closedByInterrupt", this.conName)); //$NON-NLS-1$
			}
			LogicHandler.close(wrapper, monitor, context);
		}
		return null;
	}

	@Override
	public String toString() {
		return this.conName == null ? "" : this.conName; //$NON-NLS-1$
	}

}
