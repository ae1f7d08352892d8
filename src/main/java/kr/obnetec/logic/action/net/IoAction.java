/*
 * Base class for actions that send and/or receive one packet on a socket channel. init builds a
 * string of step codes and loads a Formatter for each enabled direction. executeAction finds the
 * channel under the named connection variable, which may be a ChannelWrapper or the current client
 * of a server wrapper. If none is found, it opens a temporary channel and closes it at the end.
 * The steps run in the order of the step string, and subclasses convert data through getSendData
 * and getRecvData.
 */
package kr.obnetec.logic.action.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.obnetec.common.TitledMap;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.net.BaseFormatter;
import kr.obnetec.net.BaseSocketChannel;
import kr.obnetec.net.Formatter;
import kr.obnetec.net.NetData;
import kr.obnetec.net.StreamFormatter;
import kr.obnetec.net.http.HttpPacketFormatter;
import kr.obnetec.util.EnUtility;

/**
 * Socket Channel IO abstract class
 * 
 */
public abstract class IoAction extends SocketAction {

	public static final String CONNECTION_NAME_PROPS_NAME = "connName"; //$NON-NLS-1$
	public static final String ACTIONS_PROPS_PREFIX = "actions"; //$NON-NLS-1$
	public static final String SEND_ACTION_PROPS_PREFIX = "sendAction"; //$NON-NLS-1$
	public static final String RECV_ACTION_PROPS_PREFIX = "recvAction"; //$NON-NLS-1$
	public static final char ACTION_SEND = 'S';
	public static final char ACTION_RECV = 'R';

	/**
	 * Names the variable that holds a connection wrapper to reuse. When it is blank, each run
	 * opens its own channel.
	 */
	private String connName;
	/**
	 * A string of 'S' and 'R' codes, of which executeAction runs only the first two. For example,
	 * "RS" receives and then sends.
	 */
	private String actions;
	/**
	 * The formatters stay null unless their direction is enabled and the handler is present and
	 * not a UI validator.
	 */
	protected Formatter sendFormater;
	protected Formatter recvFormater;

	@Override
	public void init(LogicHandler handler, String id, Map<String, String> properties) throws LogicException {
		super.init(handler, id, properties);

		this.connName = properties.get(CONNECTION_NAME_PROPS_NAME);

		// An explicit actions property wins even when it is blank. Otherwise the flags build "",
		// "S", "R" or "SR", so the fallback always sends before receiving.
		if (properties.containsKey(ACTIONS_PROPS_PREFIX)) {
			this.actions = properties.get(ACTIONS_PROPS_PREFIX);
		} else {
			this.actions = ""; //$NON-NLS-1$
			String value = properties.get(SEND_ACTION_PROPS_PREFIX);

			if (value != null && "true".equals(value)) { //$NON-NLS-1$
				this.actions += ACTION_SEND;
			}
			value = properties.get(RECV_ACTION_PROPS_PREFIX);
			if (value != null && "true".equals(value)) { //$NON-NLS-1$
				this.actions += ACTION_RECV;
			}
		}
		// A formatter class name is required even under UI validation, but the formatter is only
		// instantiated outside it.
		if (isSendAction()) {
			// check sendFormatter
			String cName = properties.get("send.formaterClassName"); //$NON-NLS-1$
			if (EnUtility.isBlank(cName)) {
				throw new LogicException(Messages.getString("IoAction.sendFormatterIsNull")); //$NON-NLS-1$
			}
			if (handler != null && !handler.isUiValidator()) {
				this.sendFormater = makeFormatter("send", properties); // make formatter //$NON-NLS-1$
				if (this.sendFormater == null) {
					throw new LogicException(Messages.getString("IoAction.sendFormatterInvalid", cName)); //$NON-NLS-1$
				}
			}
		}
		if (isRecvAction()) {
			// check recvFormatter
			String cName = properties.get("recv.formaterClassName"); //$NON-NLS-1$
			if (EnUtility.isBlank(cName)) {
				throw new LogicException(Messages.getString("IoAction.recvFormatterIsNull")); //$NON-NLS-1$
			}
			if (handler != null && !handler.isUiValidator()) {
				this.recvFormater = makeFormatter("recv", properties); // make formatter //$NON-NLS-1$
				if (this.recvFormater == null) {
					throw new LogicException(Messages.getString("IoAction.recvFormatterInvlid", cName)); //$NON-NLS-1$
				}
			}
		}
	}

	public boolean isSendAction() {
		if (this.actions == null || this.actions.indexOf(ACTION_SEND) == -1) {
			return false;
		}
		return true;
	}

	public boolean isRecvAction() {
		if (this.actions == null || this.actions.indexOf(ACTION_RECV) == -1) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean isHostCheck() {
		// Returns true only when no connection name is set. With a name, executeAction can still
		// open its own channel if the variable holds no usable wrapper.
		return EnUtility.isBlank(this.connName);
	}

	/**
	 * make <code>Formatter</code>
	 * 
	 * @param prefix properties prefix
	 * @param properties properties
	 * @return check <code>Formatter</code>
	 * @throws LogicException make fail
	 */
	public static Formatter makeFormatter(String prefix, Map<String, String> properties) throws LogicException {
		String className = null;
		String classPath = null;
		try {
			className = properties.get(prefix + ".formaterClassName"); //$NON-NLS-1$
			// init rejects a blank class name before calling this method, so the StreamFormatter
			// default applies only when the key is absent for some other caller.
			if (className == null) { // default format
				className = StreamFormatter.class.getName();
			}
			classPath = properties.get(prefix + ".classPath"); //$NON-NLS-1$
			// The context class loader is the parent. A classPath adds a URLClassLoader over the
			// entries that exist on disk, and missing entries are skipped.
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

			if (!EnUtility.isBlank(classPath)) {
				String path;
				ArrayList<URL> list = new ArrayList<URL>();
				File file;
				// Entries are split on the platform path separator. For example, "a.jar:lib" on
				// Unix yields two entries.
				String[] paths = EnUtility.splitString(classPath, File.pathSeparatorChar);

				if (paths != null) {
					for (String element : paths) {
						path = element;
						file = new File(path);
						if (file.exists()) {
							list.add(file.toURI().toURL());
						}
					}
				}
				classLoader = new URLClassLoader(list.toArray(new URL[list.size()]), classLoader);
			}
			Class<?> clazz = classLoader.loadClass(className);
			// Loading needs a class with an accessible no-argument constructor. A class that is
			// not a Formatter fails the cast, and the generic catch reports it as
			// formatterInitFail.
			Formatter format = (Formatter) clazz.newInstance();

			boolean internal = BaseFormatter.isInternal(format);

			Map<String, String> formatterProperties = new LinkedHashMap<>();
			String key;
			String name;
			for (String element : properties.keySet().toArray(new String[properties.size()])) {
				key = element;
				// Key names lose the prefix and the following dot. For example,
				// "send.formatter.charset" becomes "formatter.charset" for an internal formatter
				// and "charset" for an external one, which receives only keys under "formatter.".
				if (key.startsWith(prefix)) {
					name = key.substring(prefix.length() + 1);

					if (internal) {
						formatterProperties.put(name, properties.get(key));
					} else if (name.startsWith("formatter.")) { //$NON-NLS-1$
						formatterProperties.put(name.substring("formatter.".length()), properties.get(key)); //$NON-NLS-1$
					}
				}
			}
			format.setProperties(formatterProperties);
			return format;
		} catch (ClassNotFoundException e) {
			throw new LogicException(Messages.getString("IoAction.cannotFindFormatterClass", className)); //$NON-NLS-1$
		} catch (IllegalAccessException e) {
			throw new LogicException(Messages.getString("IoAction.cannotCreateFormatter", className)); //$NON-NLS-1$
		} catch (InstantiationException e) {
			throw new LogicException(Messages.getString("IoAction.cannotCreateFormatter", className)); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			throw new LogicException(Messages.getString("IoAction.invalidFormatterClassPath", className)); //$NON-NLS-1$
		} catch (Exception e) {
			throw new LogicException(Messages.getString("IoAction.formatterInitFail", className), e); //$NON-NLS-1$
		}
	}

	@Override
	public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {
		// With no steps configured, the method returns without resolving or opening a channel.
		if (EnUtility.isBlank(this.actions)) {
			return null;
		}
		// Records ownership. Only a channel opened here is closed in finally, and a channel
		// borrowed from variables stays open for later actions.
		boolean channelCreated = false;
		BaseSocketChannel channel = null;

		try {
			try {
				// check connection
				if (!EnUtility.isBlank(this.connName)) {
					Object object = variables.get(this.connName);

					if (object != null) {
						if (object instanceof ServerChannelWrapper) {
							// A server wrapper is replaced by its current client. If there is
							// none, the method falls through to opening a new channel.
							object = ((ServerChannelWrapper) object).getClient();
						}
						if (object != null && object instanceof ChannelWrapper) {
							channel = ((ChannelWrapper) object).channel;

						}
					}
				}
				if (channel == null) {
					channelCreated = true;
					channel = makeBaseSocketChannel(variables, monitor);
				}
				if (monitor != null && monitor.isLogModDebug()) {
					monitor.debug(Messages.getString("IoAction.ioTargetChannel", channel)); //$NON-NLS-1$
				}
				// actions is known to be non-blank, so index 0 exists. Characters other than 'S'
				// and 'R' do nothing.
				char[] actionFlags = this.actions.toCharArray();
				if (actionFlags[0] == ACTION_SEND) {
					send(variables, monitor, channel);

				} else if (actionFlags[0] == ACTION_RECV) {
					recv(variables, monitor, channel);
				}
				if (actionFlags.length > 1) {
					if (actionFlags[1] == ACTION_SEND) {
						send(variables, monitor, channel);
					} else if (actionFlags[1] == ACTION_RECV) {
						recv(variables, monitor, channel);
					}
				}
			} catch (ClosedChannelException e) {
				// A closed channel is reported as a failure unless the monitor has been stopped,
				// in which case the method returns null.
				if (monitor == null || !monitor.isStoped()) {
					throw new LogicException(Messages.getString("IoAction.ioActionFailClosed", channel), e); //$NON-NLS-1$
				}
			}
		} finally {
			if (channelCreated && channel != null) {
				try {
					// If closing the created channel fails, that LogicException leaves finally in
					// place of any exception from the try block.
					channel.closeChannel();
				} catch (Exception e) {
					throw new LogicException(Messages.getString("IoAction.channelCloseFail", channel), e); //$NON-NLS-1$
				}
			}
		}
		return null;
	}

	private void send(Map<String, Object> variables, ExecuteMonitor monitor, BaseSocketChannel channel) throws Exception {
		Object sendData = getSendData(variables, monitor);

		int writeLength = 0;

		// HTTP FORMATTER
		if (this.sendFormater instanceof HttpPacketFormatter) {
			HttpPacketFormatter httpFormatter = (HttpPacketFormatter) this.sendFormater;

			String protocol = EnUtility.getFixedString(httpFormatter.getProtocol(), variables);
			String version = EnUtility.getFixedString(httpFormatter.getVersion(), variables);
			String url = EnUtility.getFixedString(httpFormatter.getUrl(), variables);
			String resultCode = EnUtility.getFixedString(httpFormatter.getResultCode(), variables);
			String resultMessage = EnUtility.getFixedString(httpFormatter.getResultMessage(), variables);
			Map<String, String> headerTable = httpFormatter.getUserDefineHeaderValueTable();
			Map<String, String> headerValues = null;

			if (headerTable != null) {
				// The LinkedHashMap keeps the headers in the order the header table iterates them.
				headerValues = new LinkedHashMap<>();
				for (String key : headerTable.keySet().toArray(new String[headerTable.size()])) {
					headerValues.put(key, EnUtility.getFixedString(headerTable.get(key), variables));
				}
			}
			writeLength = httpFormatter.packetWrite(channel, sendData, protocol, version, url, resultCode, resultMessage, headerValues, null);
		} else {
			writeLength = this.sendFormater.packetWrite(channel, sendData);
		}

		if (monitor != null && monitor.isLogModDebug()) {
			monitor.debug(Messages.getString("TextIoAction.writeDone", Integer.valueOf(writeLength), channel)); //$NON-NLS-1$
		}
	}

	private void recv(Map<String, Object> variables, ExecuteMonitor monitor, BaseSocketChannel channel) throws Exception {
		// The old result is removed first, so a null packet leaves no stale value under the action
		// id.
		variables.remove(this.id);
		NetData data = this.recvFormater.packetRead(channel);

		if (monitor != null && monitor.isLogModDebug()) {
			monitor.debug(Messages.getString("TextIoAction.readDone", data, channel)); //$NON-NLS-1$
		}

		// save recv data
		if (data != null) {
			// getRecvData fills text, which becomes the title of the result map.
			StringBuffer text = new StringBuffer();
			Object recvData = getRecvData(data, variables, text, monitor);
			TitledMap map = new TitledMap(text.toString());
			map.put("readLength", Integer.valueOf(data.readLength)); //$NON-NLS-1$
			map.put("contentType", data.contentType); //$NON-NLS-1$
			map.put("contentLength", Integer.valueOf(data.contentLength)); //$NON-NLS-1$
			map.put("header", data.header); //$NON-NLS-1$
			map.put("data", recvData); //$NON-NLS-1$
			// The result map stores readLength, contentType, contentLength, header and the
			// converted data under the action id.
			variables.put(this.id, map);
		}
	}

	/**
	 * 전송 데이터 리턴
	 * 
	 * @param variables 변수 맵
	 * @param monitor 실행 모니터
	 * @return 전송 데이터
	 * @throws Exception data error
	 */
	public abstract Object getSendData(Map<String, Object> variables, ExecuteMonitor monitor) throws Exception;

	/**
	 * 수신 데이터 저장 및 리턴
	 * 
	 * @param data 수신 데이터
	 * @param variables 변수 맵
	 * @param text 로그 표시용 텍스트
	 * @param monitor 실행 모니터
	 * @return 수신 데이터
	 * @throws Exception data error
	 */
	public abstract Object getRecvData(NetData data, Map<String, Object> variables, StringBuffer text, ExecuteMonitor monitor) throws Exception;
}
