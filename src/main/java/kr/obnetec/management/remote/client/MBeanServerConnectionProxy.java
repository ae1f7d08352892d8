/*
 * Connects to a remote JMX endpoint over a plain or SSL socket of its own and serves every
 * MBeanServerConnection method as a "MBeanCall" request: the MBeanServer method name, its
 * parameter class names and its arguments. The connect methods try the stored addresses in turn
 * and publish the channel. A ListenerThread is started on that channel, and call matches replies
 * to requests by call id. In the other direction, mbeanCall runs a named MBeanServer method by
 * reflection on the local mbeanServer, swapping listener ids for proxy listeners that send
 * notifications back over the channel on pool threads. The expected order is connect, then login
 * if needed, then calls; close undoes the steps in reverse and may fire a closed event.
 */
package kr.obnetec.management.remote.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.security.auth.Subject;

import kr.obnetec.cipher.EnCipher;
import kr.obnetec.common.EnCanceledException;
import kr.obnetec.common.Null;
import kr.obnetec.management.LoginException;
import kr.obnetec.management.MBeanUtility;
import kr.obnetec.management.NotificationElement;
import kr.obnetec.management.Work;
import kr.obnetec.management.WorkThread;
import kr.obnetec.management.WorkThreadPool;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanLogger;
import kr.obnetec.management.mbean.MBeanOperation;
import kr.obnetec.management.mbean.MBeanServerConnectionWrapper;
import kr.obnetec.management.mbean.NotificationListenerProxy;
import kr.obnetec.management.remote.Client;
import kr.obnetec.management.remote.IOUtil;
import kr.obnetec.net.BaseSocketChannel;
import kr.obnetec.net.SSLEngineWrapper;
import kr.obnetec.util.EnUtility;

/**
 * One object is both the JMXConnector and the MBeanServerConnection, so getMBeanServerConnection
 * can hand back this. It extends WorkThreadPool so that notification forwarding in mbeanCall runs
 * on pool threads rather than on the thread that raised the notification.
 */
@SuppressWarnings("rawtypes")
public class MBeanServerConnectionProxy extends WorkThreadPool
implements MBeanServerConnection, JMXConnector, MBeanLogger {
	static final int		LENGTH_OF_LENGTH	= 4;

	/**
	 * Looked up in the environment map given to connect(Map). Its string form is parsed as an int
	 * of milliseconds. A missing or unparsable value leaves the timeout at 0, and Object.wait(0)
	 * in connect then waits with no limit.
	 */
	public static final String	CONNECT_TIMEOUT_KEY	= "kr.obnetec.si.mbean.connectTimeout";

	/**
	 * Tried in list order by connect(int), where the first one that connects wins. setAddress can
	 * set it to null, and connect(int) then returns without opening anything.
	 */
	private List<Address>		addresses;
	/**
	 * When not blank, getMBeanServerConnection returns only the relay wrapper built in
	 * connect(Map), or null if none was built.
	 */
	private String				urlPath;

	/** MBean의 Method 호출시 timeout. */
	private int					callTimeout	= 60000;

	/** 서버와 연결된 소켓채널 */
	protected BaseSocketChannel	socketChannel;

	/**
	 * Passed as the attachment when the channel is registered for OP_CONNECT. connect waits on it
	 * up to the timeout, and cancelConnection calls notifyAll on it to end that wait early.
	 */
	public final Object			readMonitor	= new Object();

	/** 소켓채널의 표현 문자열 */
	protected String			socketChannelText;

	/** 서버로 부터 메시지를 기다리고 있는 쓰레드 */
	private ListenerThread		listener;

	/** Notification Element List */
	final LinkedList			notiElementList				= new LinkedList();
	
	/**
	 * Threads now inside connect(String, int, boolean, int). Membership is the cancel signal:
	 * cancelConnection removes a thread, and connect treats its absence after the wait as a
	 * cancel.
	 */
	private final LinkedList connectWaitingThreadList = new LinkedList();

	/** 서버와의 연결 감시자 리스너들 */
	private final List<MBeanServerConnectionListener>			listenerList			= Collections.synchronizedList(new LinkedList<MBeanServerConnectionListener>());

	/** 적용할 MBeanServer */
	private MBeanServer			mbeanServer;

	/** 상세 로깅 여부 */
	protected boolean			detailLog;
	/**
	 * When true, each mbeanCall updates the counters below while holding this object's lock, the
	 * same lock clearStatistics takes.
	 */
	protected boolean			statistics					= true;
	/**
	 * Counts each mbeanCall that gets past the null-server check, whether it succeeds or fails,
	 * while statistics is on.
	 */
	long						callCount;
	/**
	 * Counts the calls among callCount that ended in an exception, including a failure to resolve
	 * the signature or the method.
	 */
	long						callCountError;
	/**
	 * Sum of elapsed milliseconds. getEtimeAvg divides it by callCount, so calls of 10, 20 and 60
	 * ms give a total of 90, an average of 30 and an etimeMax of 60.
	 */
	long						etimeTotal;
	long						etimeMax;
	/**
	 * Wall-clock milliseconds at the end of the latest counted call; 0 after clearStatistics.
	 */
	long						lastCalledTime;
	/**
	 * Reset by clearStatistics and reported by getNotiCount.
	 */
	long						notiCount;
	/**
	 * Set only by a successful login and cleared by close. isLogined and getRemoteSocketAddress
	 * both depend on it being non-null.
	 */
	private String				userId;
	private String				clientName;
	private String				clientType;
	private ClassLoader			additionalClassLoader;
	/**
	 * The event flag used by the no-argument close(), so callers of that method decide through
	 * this field whether listeners hear closed.
	 */
	private boolean				closeEventOn				= true;
	/**
	 * Set by every cancel call and cleared only through setCanceled(false).
	 */
	private boolean canceled=false;

	/**
	 * Stores a single address with a null ip and port -1; setAddress or a different constructor
	 * supplies a usable target.
	 */
	public MBeanServerConnectionProxy() {
		this(null, null, -1, null);
	}

	public MBeanServerConnectionProxy(MBeanServer mbeanServer) {
		this(mbeanServer, null, -1, null);
	}

	public MBeanServerConnectionProxy(MBeanServer mbeanServer, String ip, int port) {
		this(mbeanServer, ip, port, null);
	}

	public MBeanServerConnectionProxy(MBeanServer mbeanServer, boolean secure, String ip, int port) {
		this(mbeanServer, secure, ip, port, null);
	}

	public MBeanServerConnectionProxy(String ip, int port) {
		this(null, ip, port, null);
	}

	public MBeanServerConnectionProxy(String ip, int port, String urlPath) {
		this(null, ip, port, urlPath);
	}

	/**
	 * An ip that starts with "ssl:", in any case, is marked secure and stripped of the prefix, so
	 * "ssl:myhost" with 9000 is stored as a secure myhost:9000.
	 */
	public MBeanServerConnectionProxy(MBeanServer mbeanServer, String ip, int port, String urlPath) {
		this.mbeanServer = mbeanServer;
		this.addresses = Collections.synchronizedList(new ArrayList<Address>());
		this.addresses.add(new Address(ip, port));
		this.urlPath = urlPath;
	}

	/**
	 * Here the secure flag is taken as given and the ip is stored unchanged, even if it carries a
	 * prefix.
	 */
	public MBeanServerConnectionProxy(MBeanServer mbeanServer, boolean secure, String ip, int port, String urlPath) {
		this.mbeanServer = mbeanServer;
		this.addresses = Collections.synchronizedList(new ArrayList<Address>());
		this.addresses.add(new Address(secure, ip, port));
		this.urlPath = urlPath;
	}

	/**
	 * One connect target. Its toString form and parse form are the text used by getAddress and
	 * setAddress.
	 */
	private static class Address {
		private static final String	SSL_PREFIX	= "ssl:";

		private boolean				secure;
		private String				ip;
		private int					port;

		/**
		 * The prefix test is case-insensitive, so "SSL:myhost" also becomes a secure myhost.
		 */
		private Address(String ip, int port) {
			if (ip != null && ip.toLowerCase().startsWith(SSL_PREFIX)) {
				this.secure = true;
				ip = ip.substring(SSL_PREFIX.length());
			}
			this.ip = ip;
			this.port = port;
		}

		private Address(boolean secure, String ip, int port) {
			this.secure = secure;
			this.ip = ip;
			this.port = port;
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			if (secure) {
				buffer.append(SSL_PREFIX);
			}
			if (ip != null) {
				buffer.append(ip);
			}
			if (port > 0) {
				if (buffer.length() > 0) {
					buffer.append(":");
				}
				buffer.append(port);
			}
			return buffer.toString();
		}

		/**
		 * Splits at the first colon after any "ssl:" prefix, so "ssl:myhost:9000" gives secure,
		 * myhost and 9000. Text with no colon gets port 0. A non-numeric port throws
		 * NumberFormatException, and a null value fails at indexOf.
		 */
		public static Address parse(String value) {
			boolean secure = false;
			if (value != null && value.toLowerCase().startsWith(SSL_PREFIX)) {
				secure = true;
				value = value.substring(SSL_PREFIX.length());
			}

			int idx = value.indexOf(':');
			String ip = null;
			int port = 0;
			if (idx != -1) {
				ip = value.substring(0, idx);
				port = Integer.parseInt(value.substring(idx + 1));
			} else {
				ip = value;
			}
			return new Address(secure, ip, port);
		}
	}

	@MBeanAttributeMethod
	public void setAddress(String address) throws Exception {
		List<Address> list = null;

		try {
			String[] tokens = EnUtility.splitString3(address, ',');

			if (tokens != null) {
				list = Collections.synchronizedList(new ArrayList<Address>());
				for (int i = 0; i < tokens.length; i++) {
					list.add(Address.parse(tokens[i]));
				}
			}
		} catch (Exception e) {
			throw new Exception(Messages.getString("JMX-000039", address));
		}
		this.addresses = list;
	}

	@MBeanAttributeMethod
	public String getAddress() {
		if (this.addresses == null) {
			return "";
		}

		Address[] addrs = this.addresses.toArray(new Address[0]);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < addrs.length; i++) {
			if (buffer.length() > 0) {
				buffer.append(", ");
			}
			buffer.append(addrs[i]);
		}
		return buffer.toString();
	}

	@Override
	public void connect() throws IOException {
		if (this.socketChannel != null) return;
		connect(0);
	}

	/**
	 * Tries the non-null addresses in order and stops at the first that connects. If all of them
	 * fail, the last IOException is thrown. If the list is empty or holds only nulls, it returns
	 * quietly with no channel. Exceptions that are not IOExceptions stop the loop at once.
	 */
	public void connect(int timeout) throws IOException {
		if (this.addresses == null || this.addresses.isEmpty()) {
			return;
		}

		// A snapshot, so a concurrent setAddress cannot change the list while it is being walked.
		Address[] addrs = this.addresses.toArray(new Address[0]);
		IOException exception = null;
		for (int i = 0; i < addrs.length; i++) {
			Address address = addrs[i];
			if (address == null) {
				continue;
			}

			try {
				connect(address.ip, address.port, address.secure, timeout);
				// Clears any failure from an earlier address so that a later success is not
				// followed by a throw.
				exception = null;
				break;
			} catch (IOException e) {
				exception = e;
				continue;
			}
		}
		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * Applies the same case-insensitive "ssl:" prefix rule as Address before delegating.
	 */
	public void connect(String ip, int port, int timeout) throws IOException {
		boolean secure = false;
		if (ip != null && ip.toLowerCase().startsWith("ssl:")) {
			secure = true;
			ip = ip.substring("ssl:".length());
		}
		connect(ip, port, secure, timeout);
	}
	
	/**
	 * Registers the current thread so that cancel can reach it, then starts a non-blocking
	 * connect. If it does not finish at once, the channel is registered for OP_CONNECT with the
	 * shared SelectorThread, and the method waits on readMonitor up to timeout milliseconds. A key
	 * still valid after the wait means no completion: the channel is closed, and
	 * EnCanceledException is thrown if the thread was cancelled, otherwise ConnectException.
	 * Otherwise finishConnect publishes the channel, and the finally block starts the listener.
	 */
	public void connect(String ip, int port, boolean ssl, int timeout) throws IOException {
		/////////////////////////////////////////
		// 이미 연결이 된 상태이면 Exception
		/////////////////////////////////////////
		if (this.socketChannel != null) {
			throw new IOException(Messages.getString("admin.mBeanServerConnectionProxy.alreadyExistConnection",
					this.socketChannel));
		}

		Thread thread=Thread.currentThread();

		boolean canceled;
		SelectionKey selectionKey=null;
		SocketChannel socketChannel=null;
		synchronized(this.connectWaitingThreadList){
			this.connectWaitingThreadList.add(thread);
			canceled=false;
		}
		try{
			InetSocketAddress sockAddr = new InetSocketAddress(ip, port);
			socketChannel = java.nio.channels.SocketChannel.open();
			socketChannel.configureBlocking(false);
			// Returns true only when the connection completes at once; otherwise completion is
			// left to the selector path below.
			boolean connected = socketChannel.connect(sockAddr);
			if(!connected){
				SelectorThread selectorThread=SelectorThread.getInstance();
				selectorThread.logger=this;
				// The shared selector's logger is pointed at this proxy, and readMonitor is
				// attached to the key.
				selectionKey=selectorThread.registerChannel(socketChannel, SelectionKey.OP_CONNECT, this.readMonitor);
				// The key is checked while holding the monitor, so a key that was already invalid
				// when this thread took the lock leads to no wait at all.
				synchronized(this.readMonitor){
					if(selectionKey.isValid()){
						this.readMonitor.wait(timeout);
					}
				}
				// cancelConnection removes the thread from the list, so a thread missing from the
				// list here was cancelled during the wait.
				synchronized(this.connectWaitingThreadList){
					canceled=!this.connectWaitingThreadList.contains(thread);
				}
				// A key that is still valid after the wait means the connect did not complete,
				// whether because of a timeout or a cancel.
				if(selectionKey.isValid()){
					closeSocketChannel(socketChannel);
					if(canceled) throw new EnCanceledException();
					throw new ConnectException();
				}
				// Reached with canceled possibly true. In that case finishConnect does not
				// complete the connect and closes the channel, so this method returns normally
				// with socketChannel still null.
				finishConnect(socketChannel, ssl, canceled);
			}
			else{
				finishConnect(socketChannel, ssl, canceled);
			}
		}catch(InterruptedException ignore){
			// An interrupted wait is treated like a cancel: the key is cancelled, the channel is
			// closed, the field is reset and EnCanceledException is thrown.
			try{
				if(selectionKey.isValid()){
					selectionKey.cancel();
				}
			}catch(Throwable ignore1){
			}
			closeSocketChannel(socketChannel);
			this.socketChannel=null;
			throw new EnCanceledException();
		}
		finally{
			// Always runs, so a thread never stays in the waiting list after leaving connect.
			synchronized(this.connectWaitingThreadList){
				this.connectWaitingThreadList.remove(thread);
			}
			// Once connected, the channel is taken out of the selector. Its socket text is cached
			// for toString and for timeout messages; socketChannelText is null when no connection
			// stands.
			if (this.socketChannel != null) {
				SelectorThread.getInstance().deregisterChannel(this.socketChannel.getChannel());
				this.socketChannelText = this.socketChannel.socket() + "";
			}
			else {
				this.socketChannelText = null;
			}

			// The ListenerThread created by finishConnect starts only here, after the connected
			// listeners have already run on the connecting thread.
			if(this.listener != null){
				this.listener.start();
			}
		}
	}

	/**
	 * Synchronized, so when close is called concurrently only one call sees the channel and gets
	 * true. close fires its closed event only on true. If the close itself throws, the field is
	 * kept and false is returned.
	 */
	private synchronized boolean closeConnectionInternal(){
		if (socketChannel != null && closeSocketChannel(socketChannel.getChannel())) {
			socketChannel=null;
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Deregisters the channel from the selector before closing it, ignoring any error from either
	 * step. It returns true only when close() did not throw, and false for null.
	 */
	private static boolean closeSocketChannel(SocketChannel sc) {
		boolean closed=false;
		// Close 시도
		if(sc!=null){
			try{
				SelectorThread.getInstance().deregisterChannel(sc);
			}catch(Throwable ignore){}

			try {
				sc.close(); // 소켓채널도 Close 시킨다.
				closed=true;
			} catch (Throwable ignore) {
			}
		}
		return closed;
	}

	/**
	 * Does nothing but close the channel when canceled is true. Otherwise it completes the
	 * non-blocking connect and wraps the channel. For SSL it runs a client-mode handshake and
	 * closes the raw channel on any failure, turning checked non-IO errors into IOException. On
	 * success it publishes socketChannel, creates the ListenerThread and tells the listeners.
	 * Every path that leaves connected false closes the channel.
	 */
	private void finishConnect(SocketChannel socketChannel, boolean ssl, boolean canceled) throws IOException {
		boolean connected=false;
		if (!canceled) {
			try {
				if (socketChannel != null) {
					// For a non-blocking channel, finishConnect returns false while the connection
					// is still pending; that case falls through to the close at the end.
					connected = socketChannel.finishConnect();
				}
			}
			catch (IOException e) {
				closeSocketChannel(socketChannel);
				throw e;
			}
			
			if (connected) {
				BaseSocketChannel channel=new BaseSocketChannel(socketChannel);
				if(ssl){ // SSL인 경우
					try {
						SSLEngineWrapper sslWrapper=new SSLEngineWrapper(socketChannel);
						sslWrapper.setUseClientMode(true); // 클라이언트 모드로 처리
						channel.setSslEngineWrapper(sslWrapper.handshake(channel, true));
					}catch(RuntimeException e){
						closeSocketChannel(socketChannel);
						throw e;
					}catch(IOException e) {
						closeSocketChannel(socketChannel);
						throw e;
					}catch(Exception e) {
						closeSocketChannel(socketChannel);
						throw new IOException(e);
					} 
				}
				channel.setReadTimeoutSecond(0);
				
				// Published before the ListenerThread is built, so isConnected and
				// getMBeanServerConnection see the channel from here on.
				this.socketChannel=channel;
				
				// 처리 쓰레드를 생성한다.
				listener = new ListenerThread(this, this.socketChannel);

				// A RuntimeException from any listener propagates out of connect, after the
				// channel and the listener thread have already been set.
				connectionCreated();
			}
		}
		
		if(!connected){
			closeSocketChannel(socketChannel);
		}
	}
	
	/**
	 * Removing the thread from the list is the cancel signal that connect reads. readMonitor is
	 * notified only when the thread was actually waiting. Any waiter on the channel object is
	 * woken as well. Returns whether the thread was in the connect stage.
	 */
	private boolean cancelConnection(Thread thread){
		boolean re=false;
		synchronized(this.connectWaitingThreadList){
			re=this.connectWaitingThreadList.remove(thread);
		}
		if (re) {
			synchronized (this.readMonitor) {
				this.readMonitor.notifyAll();
			}
		}
		if (this.socketChannel != null) {
			synchronized (this.socketChannel) {
				this.socketChannel.notifyAll();
			}
		}
		return re;
	}

	/**
	 * Sets the canceled flag even when nothing is found. It then tries both the connect stage and
	 * the listener thread, which may be waiting for a reply, and returns true if either one held
	 * the thread.
	 */
	public boolean cancel(Thread thread){
		this.canceled=true;
		boolean rec=cancelConnection(thread);
		boolean rel=false;
		if(this.listener!=null){
			rel=this.listener.cancel(thread);
		}
		
		if (!rec && !rel) {
			return false;
		}
		else {
			return true;
		}
	}
	
	@Override
	public void close() throws IOException {
		close(isCloseEventOn(), "Close");
	}

	public void close(boolean event) {
		close(event, "Close");
	}

	/**
	 * The steps run in this order: notification registrations are removed from the local
	 * mbeanServer, the channel is closed, userId is cleared and the listener is stopped, and last,
	 * closed is fired only if this call closed the channel and event is true. Errors while
	 * removing notifications are swallowed so that the channel still closes.
	 */
	public void close(boolean event, String reason) {
		// 등록된 notification을 모두 해지 시킨다.
		try {
			// A snapshot, because removeNotificationElement removes entries from the list while
			// this loop runs.
			NotificationElement[] nes=null;
			synchronized (this.notiElementList) {
				nes=(NotificationElement[])this.notiElementList.toArray(new NotificationElement[this.notiElementList.size()]);
			}
			if (nes != null && nes.length > 0) {
				for (int i = 0; i < nes.length; i++) {
					NotificationElement notificationElement=nes[i];
					removeNotificationElement(notificationElement);
				}
			}
		}
		catch (Throwable ignore) {
		}

		// 소켓채널 close
		boolean closed=false;
		// The nested finally blocks make sure the listener reference is dropped and the event
		// decision is made even if a close step throws.
		try {
			closed=closeConnectionInternal();
		}finally{
			try{
				this.userId=null;
				if(this.listener!=null){
					this.listener.stopThread();
				}
			}
			finally{
				this.listener=null;
				if (closed && event) {
					connectionClosed(reason); // 이벤트 발생
				}
			}
		}
	}

	/**
	 * Together with detailLog, it decides whether mbeanCall logs each call. It returns true here,
	 * so detailLog alone decides.
	 */
	protected boolean isLogOn() {
		return true;
	}

	@Override
	public void printLog(String message, Throwable t) {
		if (message != null) {
			System.out.println(message);
		}
		if (t != null) {
			t.printStackTrace();
		}
	}

	/**
	 * The list accepts duplicates; a listener added twice gets each callback twice until both
	 * entries are removed.
	 */
	public void addMBeanServerConnectionListener(MBeanServerConnectionListener listener) {
		synchronized (this.listenerList) {
			this.listenerList.add(listener);
		}
	}

	public void removeMBeanServerConnectionListener(MBeanServerConnectionListener listener) {
		synchronized (this.listenerList) {
			this.listenerList.remove(listener);
		}
	}

	/**
	 * Callbacks run on a snapshot, so a listener may add or remove listeners during the callback.
	 * An exception from one listener stops the rest and reaches the caller of connect.
	 */
	protected void connectionCreated() {
		MBeanServerConnectionListener[] array=null;
		synchronized (this.listenerList) {
			array=this.listenerList.toArray(new MBeanServerConnectionListener[0]);
		}
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				MBeanServerConnectionListener listener=array[i];
				listener.connected(this);
			}
		}
	}

	protected void connectionLogined() {
		MBeanServerConnectionListener[] array=null;
		synchronized (this.listenerList) {
			array=this.listenerList.toArray(new MBeanServerConnectionListener[0]);
		}
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				MBeanServerConnectionListener listener=array[i];
				listener.logined(this);
			}
		}
	}

	/**
	 * All pool threads are stopped first, under the pool's lock, so queued notification work ends
	 * before the listeners hear closed. Errors during the stop are ignored.
	 */
	protected void connectionClosed(String reason) {
		try{
			synchronized(this.workThreadPool){
				WorkThread[] threads=(WorkThread[])this.workThreadPool.toArray(new WorkThread[this.workThreadPool.size()]);
				for(int i=0;i<threads.length;i++){
					threads[i].stopThread();
				}
			}
		}catch(Throwable ignore){}

		MBeanServerConnectionListener[] array=null;
		synchronized (this.listenerList) {
			array=this.listenerList.toArray(new MBeanServerConnectionListener[0]);
		}
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				MBeanServerConnectionListener listener=array[i];
				listener.closed(this);
			}
		}
	}

	/**
	 * The user id is passed through EnCipher.encryptAES128 and sent together with the password,
	 * client type and client name as a synchronous Login request. A blank or null reply means
	 * success: the identity fields are stored and logined fires. Any other reply is an error code
	 * for LoginException.makeInstance. Cancels and login errors pass through unchanged; anything
	 * else is wrapped with message JMX-000008.
	 */
	public void login(String userId, String password, String clientType, String clientName) throws LoginException {
		try {
			String returnCode=(String)callLogin(new Object[] { EnCipher.encryptAES128(userId, "_USERID_"), password, clientType, clientName }, true);
			if (!EnUtility.isBlank(returnCode)) {
				throw LoginException.makeInstance(returnCode);
			}
			this.userId = userId; // User Id 설정
			this.clientType = clientType;
			this.clientName = clientName;
			connectionLogined();
		}
		catch (EnCanceledException e) {
			throw e;
		}
		catch (LoginException e) {
			throw e;
		}
		catch (Throwable e) {
			String message=e.getMessage();
			throw new LoginException(Messages.getString("JMX-000008", message == null ? e.toString() : message), e);
		}
	}

	private Object callLogin(Object[] sendData, boolean synch) throws Throwable {
		return call("Login", sendData, synch);
	}

	private Object callMBean(Object[] sendData, boolean synch) throws Throwable {
		return call("MBeanCall", sendData, synch);
	}

	/**
	 * Needs a running listener; without one, ClosedChannelException is thrown before anything is
	 * written. The request is written under a new call id. A synchronous call then waits up to
	 * getCallTimeoutT() ms for the matching reply, while an asynchronous call returns null as soon
	 * as the request is written. A write failure propagates as an IOException.
	 */
	private Object call(String jobCode, Object[] sendData, boolean synch) throws Throwable {
		/////////////////////////////////////////
		// 연결이 되어있지 않으면 Exception
		/////////////////////////////////////////
		if (listener == null) {
			throw new ClosedChannelException();
		}

		String callId = listener.makeCallId();
		IOUtil.writeRequest(this.socketChannel, jobCode, callId, sendData);
		try {
			if (synch) {
				int timeout=getCallTimeoutT();
				Object returnValue=listener.getReturnValue(callId, timeout);
				// A null reply means the wait ran out, because the serving side sends a Null
				// marker for a real null result, as mbeanCall shows.
				if (returnValue == null) {
					throw new SocketTimeoutException(Messages.getString(
							"MBeanServerConnectionProxy.timeout", this.socketChannelText, jobCode, EnUtility.time2String(timeout)));
				}
				else if (returnValue instanceof Null) {
					return null;
				}
				else if (returnValue instanceof Throwable) {
					// A Throwable reply is rethrown, so exceptions from the remote MBeanServer
					// reach the caller's catch clauses as their own types.
					throw (Throwable)returnValue;
				}
				else {
					return returnValue;
				}
			}
			else {
				return null;
			}
		}catch(InterruptedException ignore){
			// An interrupted wait is reported as a cancel rather than as an interruption.
			throw new EnCanceledException();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// 미쳐 닫지 못하고 GC가 일어난 채널을 닫는다.
		try {
			// Uses closeEventOn, so listeners can still hear closed from a collected proxy.
			this.close();
		}
		catch (Exception ignore) {
		}
	}

	private void processUnknownException(Throwable t) {
		// Always throws: the unchecked MBeanUnknownException carries message JMX-000009 with the
		// address list and the original cause.
		throw new MBeanUnknownException(Messages.getString("JMX-000009", this.getAddress()), t);
	}

	@Override
	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException, IOException {
		try {
			// notification listener id
			String listenerId=null;
			// Only an id travels over the wire: the proxy's own id if it has one, otherwise a
			// fresh id. On the serving side mbeanCall sees a String in this slot and registers a
			// NotificationListenerProxy under that id.
			if(listener instanceof NotificationListenerProxy){
				listenerId=((NotificationListenerProxy)listener).getId();
			}
			if(listenerId==null){
				listenerId=NotificationListenerProxy.makeNewListenerId();
			}

			// The array is the method name, the MBeanServer parameter class names and the
			// arguments. mbeanCall resolves the names with Class.forName and
			// MBeanServer.getMethod, so they must match an MBeanServer signature exactly.
			Object[] callData=new Object[3];
			callData[0]="addNotificationListener";
			callData[1]=new String[] { ObjectName.class.getName(), NotificationListener.class.getName(),
			NotificationFilter.class.getName(), Object.class.getName() };
			Object[] args=new Object[4];
			args[0]=name;
			args[1]=listenerId;
			// args[2] is left null, so the filter is not sent; it is kept only in the local
			// element below.
			args[3]=handback;
			callData[2]=args;
			callMBean(callData, true);
			NotificationElement notiElement=new NotificationElement();
			notiElement.objectName=name;
			notiElement.listener=listener;
			notiElement.listenerId=listenerId;
			notiElement.filter=filter;
			notiElement.handbak=handback;
			// Recorded only after the remote registration succeeds, so a failed call leaves no
			// local element.
			this.listener.addNotificationElement(notiElement);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
		catch (Throwable e) {
			processUnknownException(e);
		}
	}

	@Override
	public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback)
			throws InstanceNotFoundException, IOException {
		try {
			callMBean(new Object[] {
					"addNotificationListener",
					new String[] { ObjectName.class.getName(), ObjectName.class.getName(), NotificationFilter.class.getName(),
					Object.class.getName() },
					new Object[] { name, listener, filter, handback } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
		catch (Throwable e) {
			processUnknownException(e);
		}
	}

	@Override
	public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
		try {
			// A listener that is not a proxy, or a proxy without an id, could never have been
			// registered by the method above, so the call returns without contacting the server.
			String listenerId=null;
			if(listener instanceof NotificationListenerProxy){
				listenerId=((NotificationListenerProxy)listener).getId();
			}
			if(listenerId==null){
				return;
			}

			callMBean(new Object[] {
					"removeNotificationListener",
					new String[] { ObjectName.class.getName(), NotificationListener.class.getName(),
							NotificationFilter.class.getName(), Object.class.getName() },
							new Object[] { name, listenerId, filter, handback } }, true);
			
			// The local element is dropped only after the remote removal succeeds, matched by
			// ObjectName and listener id.
			this.listener.removeNotificationElement(name, listenerId);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (ListenerNotFoundException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}
		catch (Throwable e) {
			processUnknownException(e);
		}
	}

	@Override
	public void removeNotificationListener(ObjectName name, NotificationListener listener)
					throws InstanceNotFoundException, ListenerNotFoundException, IOException {
		try {
			String listenerId=null;
			if(listener instanceof NotificationListenerProxy){
				listenerId=((NotificationListenerProxy)listener).getId();
			}
			if(listenerId==null){
				return;
			}
			
			callMBean(new Object[] {
					"removeNotificationListener",
					new String[] { ObjectName.class.getName(), NotificationListener.class.getName() },
					new Object[] { name, listenerId } }, true);

			this.listener.removeNotificationElement(name, listenerId);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (ListenerNotFoundException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}
		catch (Throwable e) {
			processUnknownException(e);
		}
	}

	@Override
	public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback)
			throws InstanceNotFoundException, ListenerNotFoundException, IOException {
		try {
			callMBean(new Object[] {
					"removeNotificationListener",
					new String[] { ObjectName.class.getName(), ObjectName.class.getName(), NotificationFilter.class.getName(),
					Object.class.getName() },
					new Object[] { name, listener, filter, handback } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (ListenerNotFoundException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
		}
	}

	@Override
	public void removeNotificationListener(ObjectName name, ObjectName listener) throws InstanceNotFoundException,
					ListenerNotFoundException, IOException {
		try {
			callMBean(new Object[] { "removeNotificationListener", new String[] { ObjectName.class.getName(),
					ObjectName.class.getName() }, new Object[] { name, listener } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (ListenerNotFoundException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
		}
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature)
					throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException,
					NotCompliantMBeanException, IOException {
		try {
			return (ObjectInstance)callMBean(new Object[] { "createMBean", new String[] { String.class.getName(),
					ObjectName.class.getName(), Object[].class.getName(), String[].class.getName() },
					new Object[] { className, name, params, signature } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (ReflectionException e) {
			throw e;
		}catch (InstanceAlreadyExistsException e) {
			throw e;
		}catch (MBeanRegistrationException e) {
			throw e;
		}catch (MBeanException e) {
			throw e;
		}catch (NotCompliantMBeanException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params,
					String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
					MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException {
		try {
			return (ObjectInstance)callMBean(new Object[] { "createMBean", new String[] { String.class.getName(),
					ObjectName.class.getName(), ObjectName.class.getName(), Object[].class.getName(),
					String[].class.getName() }, new Object[] { className, name, loaderName, params, signature } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (ReflectionException e) {
			throw e;
		}catch (InstanceAlreadyExistsException e) {
			throw e;
		}catch (MBeanRegistrationException e) {
			throw e;
		}catch (MBeanException e) {
			throw e;
		}catch (NotCompliantMBeanException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException,
					InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException,
					InstanceNotFoundException, IOException {
		try {
			return (ObjectInstance)callMBean(new Object[] { "createMBean", new String[] { String.class.getName(),
					ObjectName.class.getName(), ObjectName.class.getName() },
					new Object[] { className, name, loaderName } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (ReflectionException e) {
			throw e;
		}catch (InstanceAlreadyExistsException e) {
			throw e;
		}catch (MBeanRegistrationException e) {
			throw e;
		}catch (MBeanException e) {
			throw e;
		}catch (NotCompliantMBeanException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException,
					InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException,
					IOException {
		try {
			return (ObjectInstance)callMBean(
					new Object[] { "createMBean", new String[] { String.class.getName(), ObjectName.class.getName() },
					new Object[] { className, name } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (ReflectionException e) {
			throw e;
		}catch (InstanceAlreadyExistsException e) {
			throw e;
		}catch (MBeanRegistrationException e) {
			throw e;
		}catch (MBeanException e) {
			throw e;
		}catch (NotCompliantMBeanException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException,
					InstanceNotFoundException, ReflectionException, IOException {
		try {
			return callMBean(new Object[] { "getAttribute", new String[] { ObjectName.class.getName(), String.class.getName() },
					new Object[] { name, attribute } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (MBeanException e) {
			throw e;
		}catch (AttributeNotFoundException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (ReflectionException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException,
					ReflectionException, IOException {
		try {
			return (AttributeList)callMBean(new Object[] { "getAttributes",
					new String[] { ObjectName.class.getName(), String[].class.getName() }, new Object[] { name, attributes } },
					true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (ReflectionException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public String getDefaultDomain() throws IOException {
		try {
			return (String)callMBean(new Object[] { "getDefaultDomain", new String[0], new Object[0] }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public String[] getDomains() throws IOException {
		try {
			return (String[])callMBean(new Object[] { "getDomains", new String[0], new Object[0] }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public Integer getMBeanCount() throws IOException {
		try {
			return (Integer)callMBean(new Object[] { "getMBeanCount", new String[0], new Object[0] }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException,
					ReflectionException, IOException {
		try {
			return (MBeanInfo)callMBean(
					new Object[] { "getMBeanInfo", new String[] { ObjectName.class.getName() }, new Object[] { name } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (IntrospectionException e) {
			throw e;
		}catch (ReflectionException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException, IOException {
		try {
			return (ObjectInstance)callMBean(new Object[] { "getObjectInstance", new String[] { ObjectName.class.getName() },
					new Object[] { name } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
					throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
		try {
			return callMBean(new Object[] { "invoke",
					new String[] { ObjectName.class.getName(), String.class.getName(), Object[].class.getName(),
					String[].class.getName() }, new Object[] { name, operationName, params, signature } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (MBeanException e) {
			throw e;
		}catch (ReflectionException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException, IOException {
		try {
			Boolean bValue=(Boolean)callMBean(new Object[] {
					"isInstanceOf",
					new String[] { ObjectName.class.getName(), String.class.getName() },
					new Object[] { name, className } }, true);
			if (bValue != null && bValue) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return false;
		}
	}

	@Override
	public boolean isRegistered(ObjectName name) throws IOException {
		try {
			Boolean bValue=(Boolean)callMBean(new Object[] {
					"isRegistered",
					new String[] { ObjectName.class.getName() },
					new Object[] { name } }, true);
			if (bValue != null && bValue) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return false;
		}
	}

	@Override
	public Set queryMBeans(ObjectName name, QueryExp query) throws IOException {
		try {
			return (Set)callMBean(new Object[] {
					"queryMBeans",
					new String[] { ObjectName.class.getName(), QueryExp.class.getName() }, new Object[] { name, query } },
					true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public Set queryNames(ObjectName name, QueryExp query) throws IOException {
		try {
			return (Set)callMBean(new Object[] { "queryNames",
					new String[] { ObjectName.class.getName(), QueryExp.class.getName() }, new Object[] { name, query } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException,
					AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException, IOException {
		try {
			callMBean(new Object[] { "setAttribute", new String[] { ObjectName.class.getName(), Attribute.class.getName() },
					new Object[] { name, attribute } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (AttributeNotFoundException e) {
			throw e;
		}catch (InvalidAttributeValueException e) {
			throw e;
		}catch (MBeanException e) {
			throw e;
		}catch (ReflectionException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
		}
	}

	@Override
	public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException,
					ReflectionException, IOException {
		try {
			return (AttributeList)callMBean(new Object[] { "setAttributes",
					new String[] { ObjectName.class.getName(), AttributeList.class.getName() },
					new Object[] { name, attributes } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (ReflectionException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
			return null;
		}
	}

	@Override
	public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException, IOException {
		try {
			callMBean(new Object[] { "unregisterMBean", new String[] { ObjectName.class.getName() },
					new Object[] { name } }, true);
		}
		catch (EnCanceledException e) {
			throw e;
		}catch (InstanceNotFoundException e) {
			throw e;
		}catch (MBeanRegistrationException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		}catch (Throwable e) {
			processUnknownException(e);
		}
	}

	/**
	 * These three read only the first stored address, whichever address connect actually used.
	 * When there are no addresses they give false, null and 0.
	 */
	public boolean getSecure() {
		if (this.addresses == null || this.addresses.isEmpty()) {
			return false;
		}
		return ((Address)this.addresses.get(0)).secure;
	}

	public String getIp() {
		if (this.addresses == null || this.addresses.isEmpty()) {
			return null;
		}
		return ((Address)this.addresses.get(0)).ip;
	}

	public int getPort() {
		if (this.addresses == null || this.addresses.isEmpty()) {
			return 0;
		}
		return ((Address)this.addresses.get(0)).port;
	}

	@Override
	public void connect(Map map) throws IOException {
		if (this.socketChannel != null) return;
		int timeout=0;
		if (map != null) {
			try {
				// The map value is turned into text first, so an Integer 5000 and the String
				// "5000" both give 5000 ms.
				timeout=Integer.parseInt(map.get(CONNECT_TIMEOUT_KEY) + "");
			}
			catch (Exception ignore) {
			}
		}
		connect(timeout);
	
		// If no address connected, login fails with ClosedChannelException, which lands in the
		// generic catch below and is reported as invalid credentials.
		if (map != null && map.containsKey(JMXConnector.CREDENTIALS)) {
			boolean fail=false;
			try {
				String[] cres=(String[])map.get(JMXConnector.CREDENTIALS);
				Object clientType=map.get(MBeanConnectorProvider.CLIENTTYPE_KEY_NAME);
				login(cres[0], cres[1], clientType == null ? "C" : (String)clientType, "");
			}catch(LoginException ex){
				fail=true;
				throw new IOException(ex.getMessage());
			}catch(Exception ignore){
				fail=true;
				throw new IOException(Messages.getString("MBeanServerConnectionProxy.invalidCred"));
			}finally{
				// Every failure path closes the connection here, so the caller never receives a
				// half-logged-in channel.
				if(fail){
					close();
				}
			}
		}
		// With a path, every call goes through the relay MBean named by the prefix and the path.
		Object prefix=map == null ? null : map.get(MBeanConnectorProvider.CLIENT_OBJECTNAME_PREFIX_KEY_NAME);
		if (prefix != null && !EnUtility.isBlank(urlPath)) {
			// A leading slash is dropped, so a urlPath of "/node1" gives the name "node1", which
			// is appended to the prefix to build the ObjectName.
			String name=urlPath.startsWith("/") ? urlPath.substring(1) : urlPath;
			try {
				// A failure to build the wrapper also closes the connection.
				connection=MBeanServerConnectionWrapper.makeInstance(this, new ObjectName(prefix + name), name);
			} catch (Exception e) {
				close();
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	@Override
	public String getConnectionId() throws IOException {
		// Derived from the identity hash, which two live proxies can share.
		return System.identityHashCode(this) + "";
	}
	
	/**
	 * Set only by connect(Map); close does not reset it.
	 */
	private MBeanServerConnection connection;

	@Override
	public MBeanServerConnection getMBeanServerConnection() throws IOException {
		if(socketChannel==null){
			throw new ClosedChannelException();
		}
		if (EnUtility.isBlank(urlPath)) {
			return (connection == null) ? this : connection;
		}
		else {
			return connection == null ? null : connection;
		}
	}

	@Override
	public MBeanServerConnection getMBeanServerConnection(Subject subject) throws IOException {
		if(socketChannel==null){
			throw new ClosedChannelException();
		}
		if (EnUtility.isBlank(urlPath)) {
			return (connection == null) ? this : connection;
		}
		else {
			return connection == null ? null : connection;
		}
	}

	@Override
	public void addConnectionNotificationListener(NotificationListener notificationlistener,
					NotificationFilter notificationfilter, Object obj) {
	}

	@Override
	public void removeConnectionNotificationListener(NotificationListener notificationlistener)
					throws ListenerNotFoundException {
	}

	@Override
	public void removeConnectionNotificationListener(NotificationListener notificationlistener, NotificationFilter filter,
					Object obj) throws ListenerNotFoundException {
	}

	@MBeanAttributeMethod
	public int getCallTimeout() {
		return callTimeout;
	}

	@MBeanAttributeMethod
	public void setCallTimeout(int timeout) {
		this.callTimeout = timeout;
	}

	public MBeanServer getMbeanServer() {
		return mbeanServer;
	}

	public void setMbeanServer(MBeanServer mbeanServer) {
		this.mbeanServer = mbeanServer;
	}

	@MBeanAttributeMethod
	public boolean isStatistics() {
		return statistics;
	}

	@MBeanAttributeMethod
	public int getNotificationListenerCount() {
		synchronized (notiElementList) {
			return notiElementList.size();
		}
	}

	@MBeanAttributeMethod
	public void setStatistics(boolean statistics) {
		this.statistics = statistics;
	}

	@MBeanOperation
	public synchronized void clearStatistics() {
		this.callCount = 0;
		this.callCountError = 0;
		this.etimeTotal = 0;
		this.etimeMax = 0;
		this.lastCalledTime = 0;
		this.notiCount = 0;
	}

	@MBeanAttributeMethod
	public long getCallCount() {
		return callCount;
	}

	@MBeanAttributeMethod
	public long getCallCountError() {
		return callCountError;
	}

	@MBeanAttributeMethod
	public long getEtimeAvg() {
		if (this.callCount == 0) {
			return 0;
		}
		return this.etimeTotal / this.callCount;
	}

	@MBeanAttributeMethod
	public long getEtimeMax() {
		return etimeMax;
	}

	@MBeanAttributeMethod
	public long getLastCalledTime() {
		return lastCalledTime;
	}

	@MBeanAttributeMethod
	public long getNotiCount() {
		return notiCount;
	}

	@MBeanAttributeMethod
	public boolean isDetailLog() {
		return detailLog;
	}

	@MBeanAttributeMethod
	public void setDetailLog(boolean detailLog) {
		this.detailLog = detailLog;
	}

	public String getRemoteSocketAddress() {
		// Empty while not connected or not logged in. It can be null when the channel returns no
		// socket. mbeanCall puts this value into the thread-local Client.
		if (this.socketChannel == null || this.userId == null) {
			return "";
		}
		Socket socket=this.socketChannel.socket();
		return socket != null ? socket.getRemoteSocketAddress() + "" : null;
	}

	@MBeanAttributeMethod
	public String getLocalAddress() {
		if (this.socketChannel == null) {
			return null;
		}
		Socket socket=this.socketChannel.socket();
		if (socket == null) {
			return null;
		}
		return EnUtility.toStringInetAddress(socket.getLocalAddress(), socket.getLocalPort());
	}

	public boolean isConnected() {
		// True from the moment finishConnect publishes the channel until a close succeeds.
		if (this.socketChannel != null) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean isLogined() {
		// Needs both a successful login and a live channel.
		if (this.userId != null && this.socketChannel != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Removes the proxy listener from the local mbeanServer by name and listener, which drops
	 * every registration of that pair, ignoring any failure including a null server, and then
	 * removes the element from the list.
	 */
	void removeNotificationElement(NotificationElement element) {
		if (element == null) {
			return;
		}

		try {
			this.mbeanServer.removeNotificationListener(element.objectName, element.listener);
		}
		catch (Exception ignore) {
		}

		try {
			synchronized (this.notiElementList) {
				this.notiElementList.remove(element);
			}
		}
		catch (Throwable ignore) {
		}
	}

	/**
	 * Serves one incoming MBeanServer call. It needs a local mbeanServer. It tags the thread-local
	 * Client with the peer address and user, resolves the signature names with Class.forName and
	 * finds the MBeanServer method. Listener-id arguments are swapped for real listeners, and the
	 * method is invoked. The elapsed time is recorded in the finally block, whether the call
	 * succeeds or fails.
	 */
	Object mbeanCall(String methodName, String[] signature, Object[] paramValue) throws Exception {
		if (this.mbeanServer == null) {
			throw new Exception(Messages.getString("ListenerThread.serverIsNull"));
		}

		Client client=Client.getThreadLocalData();
		client.clientAddress = getRemoteSocketAddress();
		client.userId = userId;
		

		long eTime=System.currentTimeMillis();
		boolean error=false;
		try {
			// method parameter
			Class[] paramClasses=null;
			// A null signature leaves paramClasses null, which getMethod treats as no parameters.
			if (signature != null) {
				paramClasses=new Class[signature.length];
				for (int i = 0; i < paramClasses.length; i++) {
					paramClasses[i]=Class.forName(signature[i]);
				}
			}

			Class serverClass=MBeanServer.class;
			Method method=serverClass.getMethod(methodName, paramClasses);

			// method 호출
			if (this.notiElementList != null && "addNotificationListener".equals(method.getName()) && paramValue != null
							&& paramValue.length >= 2 && paramValue[1] instanceof String) { // addNotification Listener 처리
				// Reached when an addNotificationListener call carries a String id in the listener
				// slot, as this class's own addNotificationListener sends. A proxy listener under
				// that id takes its place, and the handback is kept when four or more arguments
				// are present. The element's filter stays null.
				final NotificationElement element=new NotificationElement(); 
				element.objectName=(ObjectName)paramValue[0];
				element.listenerId=(String)paramValue[1];
				if(paramValue.length>3) element.handbak=paramValue[3];
				
				paramValue[1]=element.listener=new NotificationListenerProxy(element.listenerId) {
					@Override
					public void handleNotification(final Notification notification, final Object handbak) {
						// Each notification is queued as pool work so that the notifying thread
						// does not block on the socket.
						String id=getId();
						
						boolean added=executeJob(new Work(){
							@Override
							public void run() {
								// The channel is checked when the work runs, not when it is
								// queued. If the channel has closed by then, the listener removes
								// itself from the mbeanServer instead of sending.
								if (socketChannel != null && socketChannel.getChannel().isOpen()) {
									String notiListenerId=NotificationListenerProxy.getListenerId(notification.getUserData());
									// A notification whose user data names a listener id is sent
									// only when this proxy's id ends with that id; notifications
									// without one go to every proxy.
									if(notiListenerId==null||id.endsWith(notiListenerId)){
										try {
											// Sent as a "Notification" response keyed by the
											// listener id, with the handback the server supplied.
											IOUtil.writeResponse(socketChannel, "Notification", id, new Object[] {
													notification, handbak });
										}
										catch (Throwable t) { // 전송에러시
											if (!(t instanceof ClosedChannelException)) {
												printLog(Messages.getString("ListenerThread.handleNotoFail", socketChannel.socket(),
														notification.getSource()), t);
											}
		
											// 강제로 종료시킨다.
											try {
												// Any send failure closes the whole connection, and
												// that close removes all recorded registrations.
												close();
											}
											catch (Throwable ignore) {
											}
										}
									}
								}
								else {
									try {
										element.removeListener(mbeanServer);
									}
									catch (Exception ex) {
										printLog(Messages.getString("ListenerThread.listenerRemoveFail"), ex);
									}
								}
							}}, true);
						// When the pool refuses the work, the notification is only logged and is
						// not delivered.
						if(!added){
							printLog(Messages.getString("MBeanServerConnectionProxy.notiExecuteFail", notification, handbak), null);
						}
					}
				};
				synchronized (this.notiElementList) {
					this.notiElementList.add(element);
				}
			}
			else if (this.notiElementList != null && "removeNotificationListener".equals(method.getName()) && paramValue != null
							&& paramValue.length >= 2 && paramValue[1] instanceof String) { // removeNotification Listener 처리
				// Finds the first element with the same ObjectName and listener id. The
				// four-argument form also needs the stored filter to be null or equal to the one
				// sent; elements made by the add branch have a null filter, so any filter matches
				// them.
				NotificationElement removeElement=null;
				synchronized (this.notiElementList) {
					for (Iterator iter=this.notiElementList.iterator(); iter.hasNext();) {
						NotificationElement element=(NotificationElement)iter.next();
						if (paramValue.length > 2) { // removeNotificationListener(ObjectName name, NotificationListener listener,
							// NotificationFilter filter, Object handback);
							if (element.objectName.equals(paramValue[0]) && element.listenerId.equals(paramValue[1])) {
								if (element.filter == null || element.filter.equals(paramValue[2])) {
									removeElement=element;
									break;
								}
							}
						}
						else { // removeNotificationListener(ObjectName name, NotificationListener listener);
							if (element.objectName.equals(paramValue[0]) && element.listenerId.equals(paramValue[1])) {
								removeElement=element;
								break;
							}
						}
					}
				}

				if (removeElement != null) {
					synchronized (this.notiElementList) {
						this.notiElementList.remove(removeElement);
					}
					// Puts back the real proxy listener, and for the four-argument form the stored
					// filter and handback, so MBeanServer.removeNotificationListener matches the
					// original registration. Without a match, the id string is passed on to invoke
					// unchanged.
					paramValue[1]=removeElement.listener;
					if (paramValue.length > 2) {
						paramValue[2]=removeElement.filter;
						paramValue[3]=removeElement.handbak;
					}
				}
			}

			Object returnValue=method.invoke(this.mbeanServer, paramValue);

			// A null result is sent back as a Null marker, because call on the other side reads a
			// null reply as a timeout.
			return returnValue != null ? returnValue : new Null();
		}
		catch (Exception e) {
			// Marks the call as failed for callCountError, which the finally block updates.
			error=true;
			// The MBean server's own exception goes back to the server, not its reflective wrapper.
			throw (e instanceof InvocationTargetException && e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
		} finally{
			// Elapsed milliseconds for this call; it includes signature resolution and any
			// listener substitution.
			eTime=System.currentTimeMillis()-eTime;
			if (isStatistics()) {
				synchronized (this) {
					this.callCount++;
					this.callCountError+=error?1:0;
					this.etimeTotal+=eTime;
					this.etimeMax=Math.max(this.etimeMax, eTime);
					this.lastCalledTime=System.currentTimeMillis();
				}
			}
			// The detail log is written only when both detailLog and isLogOn are true.
			if (isDetailLog() && isLogOn()) {
				String fullName=makeMethodFullName(methodName, signature);
				printLog(Messages.getString("ListenerThread.methodCall", fullName, this.socketChannel.socket(), eTime), null);
			}
		}
	}

	/**
	 * For getAttribute with ObjectName and String it gives
	 * "getAttribute(javax.management.ObjectName, java.lang.String)"; with a null signature it
	 * gives "getAttribute()".
	 */
	private static String makeMethodFullName(String methodName, String[] signature) {
		StringBuffer buffer=new StringBuffer(methodName);
		if (signature != null) {
			buffer.append("(");
			for (int i = 0; i < signature.length; i++) {
				if (i > 0) {
					buffer.append(", ");
				}
				buffer.append(signature[i]);
			}
			buffer.append(")");
		}
		else {
			buffer.append("()");
		}
		return buffer.toString();
	}

	public ClassLoader getAdditionalClassLoader() {
		return this.additionalClassLoader;
	}

	public void setAdditionalClassLoader(ClassLoader additionalClassLoader) {
		this.additionalClassLoader = additionalClassLoader;
	}

	@Override
	public String getThreadNamePrefix() {
		return "Proxy";
	}

	public String getUserId() {
		return userId;
	}

	public String getClientName() {
		return clientName;
	}

	public String getClientType() {
		return clientType;
	}

	/**
	 * The precedence is the thread-local timeout, then callTimeout, then 60000. With a
	 * thread-local value of 0 and a field of 5000 the result is 5000 ms; with both at 0 it is
	 * 60000.
	 */
	protected int getCallTimeoutT() {
		int timeout = MBeanUtility.getThreadLocalData().callTimeout;
		if (timeout > 0)
			return timeout;

		timeout = getCallTimeout();
		if (timeout > 0)
			return timeout;

		return 60000;
	}

	public boolean isCloseEventOn() {
		return closeEventOn;
	}

	public void setCloseEventOn(boolean closeEventOn) {
		this.closeEventOn = closeEventOn;
	}

	@Override
	public String toString() {
		StringBuffer buffer=new StringBuffer();
		String text=this.socketChannelText;
		buffer.append(text==null?"0.0.0.0:0":text);
		buffer.append("(");
		buffer.append(EnUtility.getObjectID(this));
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * True after any cancel call, whether or not it found a thread, until setCanceled(false).
	 */
	public boolean isCanceled() {
		return this.canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
}
