/*
 * Runs one daemon thread that accepts TCP connections on a port and multiplexes them with an NIO
 * selector. Each readable connection is handed to a pooled ReadWorker that reads one
 * length-prefixed frame and dispatches it. Read interest is cancelled when a key fires and
 * restored through addSocketChannel after a full or partial read, so each channel has at most one
 * read job at a time. Requests are executed by the server and answered on the same channel.
 * Responses either go to a matching notification listener or wake a caller blocked in
 * getReturnValue on an id from makeCallId.
 */
package kr.obnetec.management.remote;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import kr.obnetec.common.EnCanceledException;
import kr.obnetec.common.Null;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.management.NotificationElement;
import kr.obnetec.management.Work;
import kr.obnetec.management.WorkThread;
import kr.obnetec.management.WorkThreadPool;
import kr.obnetec.net.BaseSocketChannel;
import kr.obnetec.net.SSLEngineWrapper;
import kr.obnetec.util.EnUtility;

public class SelectorThread extends Thread {
	
	public static final String JOB_CODE_NOTIFICATION = "Notification";

	
	/**
	 * Select timeout in milliseconds, so with no traffic the loop still comes round every 10
	 * seconds to check the stop flag and expire idle sessions.
	 */
	private static final int SELECT_INTERVAL = 10000;
	
	/**
	 * Exclusive upper bound on a frame length prefix: 50*1024*1024 = 52,428,800 bytes. A prefix at
	 * or above this, or zero or negative, makes the read fail with an IOException and the channel
	 * is closed.
	 */
	private static final int MAX_REQ_SIZE = 50*1024*1024;
	
	JMXConnectServer server;
	
	private int port;
	
	/**
	 * Set only by stopThread; read without a lock by the select loop and by getReturnValue's wait
	 * loop.
	 */
	private boolean stop;
	
	private Selector selector;

	/**
	 * True while addSocketChannel or removeSocketChannel is changing registrations. The loop then
	 * waits on this monitor for up to 2 seconds instead of entering select, and both methods call
	 * notify when done.
	 */
	private boolean replaceChannel = false;
	
	/**
	 * One SessionInfo per accepted channel, kept in accept order. An entry is added only after the
	 * channel is registered and is removed first thing in closeSocketChannel, so a missing entry
	 * means the session is closed or closing.
	 */
	final Map<BaseSocketChannel, SessionInfo> clientMap = Collections
			.synchronizedMap(new LinkedHashMap<BaseSocketChannel, SessionInfo>());
	
	/**
	 * Listeners matched against incoming Notification responses, guarded by its own monitor.
	 * Distinct from server.notiElementList, which closeSocketChannel prunes.
	 */
	private final List notiElementList = new ArrayList();
	
	/**
	 * Maps a call id to its reply. A key holding null means a caller is still waiting; makeCallId
	 * adds keys, ReadWorker only fills keys already present, and getReturnValue removes them.
	 */
	private final HashMap returnValueMap = new HashMap();
	
	/**
	 * Threads currently blocked in getReturnValue; cancel removes one so that its loop stops at
	 * its next check.
	 */
	private final LinkedList waitingThreadList = new LinkedList();

	/**
	 * Counter behind makeCallId, only incremented while holding the returnValueMap lock.
	 */
	private volatile long callId;
	
	private ServerSocketChannel serverSocketChennel;

	/**
	 * Opens the selector, binds a non-blocking listening socket to the port on the wildcard
	 * address and registers it for OP_ACCEPT. If any step fails, close releases whatever was
	 * already opened and the exception is rethrown. Daemon, so it does not keep the JVM alive.
	 */
	SelectorThread(JMXConnectServer server, int port) throws IOException {
		super(WorkThreadPool.THREAD_GROUP, "JMXTCPSelector");
		this.setDaemon(true);
		try {
			this.server = server;
			this.port = port;
			selector = SelectorProvider.provider().openSelector();
			serverSocketChennel = ServerSocketChannel.open();
			serverSocketChennel.configureBlocking(false);
			InetSocketAddress isa = new InetSocketAddress(port);
			serverSocketChennel.socket().bind(isa);
			serverSocketChennel.register(selector, SelectionKey.OP_ACCEPT);
			
			if (server.isLogOn()) {				
				server.printLog(Messages.getString("SelectorThread.createServerSocket", isa.getAddress().getHostAddress()+":"+isa.getPort()));
			}
		} catch (IOException e) {
			close();
			throw e;
		} catch (RuntimeException e) {
			close();
			throw e;
		}
	}

	
	/**
	 * wakeup returns select at once and notifyAll releases a loop waiting on replaceChannel; the
	 * loop then sees stop, leaves and calls close itself.
	 */
	synchronized void stopThread() {
		stop = true;
		if (selector != null)
			selector.wakeup();
		this.notifyAll();
		this.interrupt();
	}
	
	/**
	 * Closes the listening socket, then for every registered key the session channel (through
	 * closeSocketChannel), the key's own channel and the key, and finally the selector. Every step
	 * swallows its error so one failure does not stop the rest. The key set is copied under the
	 * monitor that registration changes use.
	 */
	private void close() {
		if (serverSocketChennel != null) {
			try {
				serverSocketChennel.close();
			} catch (Throwable e) {
			}
			serverSocketChennel = null;
		}

		if (selector != null) {
			Object[] keys = null;

			synchronized (this) {
				keys = selector.keys().toArray();
			}

			if ((keys != null) && (keys.length > 0)) {
				for (int i = 0; i < keys.length; i++) {
					SelectionKey selectionKey = (SelectionKey) keys[i];
					AttachmentHolder attachment = (AttachmentHolder) selectionKey
							.attachment();

					if ((attachment != null) && (attachment.channel != null)) {
						try {
							closeSocketChannel(attachment.channel, true, "Close");
						} catch (Throwable e) {
						}
					}

					SelectableChannel channel = selectionKey.channel();

					if (channel != null) {
						try {
							channel.close();
						} catch (Throwable e) {
						}
					}

					try {
						selectionKey.cancel();
					} catch (Throwable e) {
					}
				}
			}

			try {
				selector.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Key attachment: the session channel plus read, which carries a partly filled ByteBuffer from
	 * one ReadWorker to the next. A second added object turns read into a synchronized List;
	 * ReadWorker treats any non-ByteBuffer as an invalid protocol and closes the channel.
	 */
	private static class AttachmentHolder {
		BaseSocketChannel channel;
		private Object read;

		private AttachmentHolder(BaseSocketChannel channel) {
			this(channel, null);
		}

		private AttachmentHolder(BaseSocketChannel channel, Object attachment) {
			this.channel = channel;
			if (attachment != null)
				add(attachment);
		}

		private void add(Object attachment) {
			if (read != null) {
				List list = null;
				if (read instanceof List) {
					list = (List) read;
				} else {
					list = Collections.synchronizedList(new ArrayList());
					list.add(read);
					read = list;
				}
				list.add(attachment);
			} else {
				read = attachment;
			}
		}
	}

	/**
	 * Registers or re-registers sc for OP_READ, keeping the existing holder so a carried buffer
	 * survives. Returns false if the selector is closed or sc is null. Called both on the selector
	 * thread at accept and from workers after a read; the monitor is reentrant, so the call from
	 * inside the loop's synchronized block does not block.
	 */
	synchronized boolean addSocketChannel(BaseSocketChannel sc, Object attachment) throws IOException {
		if (!selector.isOpen() || sc == null)
			return false;
		replaceChannel = true;
		try {
			SelectionKey key;
			AttachmentHolder holder = null;

			// Pulls the selector out of select so it is not holding its key set while this thread
			// registers.
			selector.wakeup();
			key = sc.keyFor(selector);

			if ((key != null) && (key.isValid())) {
				holder = (AttachmentHolder) key.attachment();
				if (holder == null) {
					holder = new AttachmentHolder(sc);
				}
				if (attachment != null)
					holder.add(attachment);
				// The old key is cancelled and flushed with selectNow because registering a
				// channel whose cancelled key is not yet deregistered throws
				// CancelledKeyException.
				key.cancel();
				selector.selectNow();
			} else {
				holder = new AttachmentHolder(sc, attachment);
			}
			sc.register(selector, SelectionKey.OP_READ, holder);

			SessionInfo sInfo = getSessionInfo(sc);
			if (sInfo != null)
				sInfo.status = "Read";

		} finally {
			replaceChannel = false;
		}
		// Wakes the loop if it is waiting on replaceChannel.
		this.notify();
		return true;
	}

	/**
	 * Only cancels the key; the channel stays open. Returns false when sc has no key on this
	 * selector or the selector is closed.
	 */
	synchronized boolean removeSocketChannel(BaseSocketChannel sc) {
		if (!selector.isOpen())
			return false;
		SelectionKey sk = sc.keyFor(selector);
		if (sk != null) {
			replaceChannel = true;
			try {
				sk.cancel();
				selector.wakeup();
			} finally {
				replaceChannel = false;
			}
			this.notify();
			return true;
		} else
			return false;
	}

	/**
	 * One non-blocking read. Returns true when the buffer is full. At end of stream it closes the
	 * session and returns false. On a partial read it re-registers with the buffer attached and
	 * returns false, so the next readable event resumes it; e.g. 2 of 4 header bytes leave
	 * position 2 for the next job.
	 */
	private boolean readFully(BaseSocketChannel sc, ByteBuffer buffer) throws IOException {
		
		int readLen = sc.read(buffer);
		if (readLen < 0) {
			closeSocketChannelNoException(sc, "ReadClosed");
			return false;
		}

		if (!buffer.hasRemaining())
			return true;
		addSocketChannel(sc, buffer);
		return false;
	}

	/**
	 * Marks the session as writing and sends a response frame. A closed channel also closes the
	 * session before the exception is rethrown.
	 */
	void write(BaseSocketChannel sc, String jobCode, String callId, Object[] data) throws IOException {

		try {
			SessionInfo sInfo = getSessionInfo(sc);
			if (sInfo != null)
				sInfo.status = "Write";
			IOUtil.writeResponse(sc, jobCode, callId, data);


		} catch (ClosedChannelException e) {
			closeSocketChannelNoException(sc, "WriteClosed");
			throw e;
		}
	}


	void writeRequest(BaseSocketChannel sc, String jobCode, String callId, Object[] sendData) throws IOException {
		try {
			SessionInfo sInfo = getSessionInfo(sc);
			if (sInfo != null)
				sInfo.status = "Write";
			IOUtil.writeRequest(sc, jobCode, callId, sendData);
		} catch (ClosedChannelException e) {
			closeSocketChannelNoException(sc, "WriteClosed");
			throw e;
		}
	}

	public void closeSocketChannel(BaseSocketChannel sc, String reason) throws IOException {
		closeSocketChannel(sc, true, reason);
	}

	/**
	 * Removes the session first, so a concurrent second call finds none and skips the teardown.
	 * Then it drops the server's notification elements owned by this session, calls closed when
	 * doFinish is set, always reports to server.closed and interrupts the session's works. The
	 * channel itself is closed in the finally block even when no session was found.
	 */
	void closeSocketChannel(BaseSocketChannel sc, boolean doFinish, String reason) throws IOException {
		SessionInfo sInfo = null;

		try {
			sInfo = clientMap.remove(sc);
			if (sInfo != null) {
				try {
					NotificationElement[] nes = null;
					// A copy is taken under the lock so removeNotificationElement can change the
					// list while this loop runs.
					synchronized (server.notiElementList) {
						nes = server.notiElementList.toArray(new NotificationElement[server.notiElementList.size()]);
					}
					if (nes != null && nes.length > 0) {
						for (int i = 0; i < nes.length; i++) {
							NotificationElement notificationElement = nes[i];
							if (notificationElement != null && notificationElement.client == sInfo)
								server.removeNotificationElement(notificationElement);
						}
					}
					if (doFinish)
						sInfo.closed();
				} finally {
					try {
						server.closed(sInfo);
					} catch (EnCanceledException e) {
					} catch (Throwable e) {
						if (server.isLogOn()) {
							server.printLog(Messages.getString("SelectorThread.closeChannelFail",
									new Object[] { EnUtility.getObjectID(sInfo), sInfo }), e);
						}
					}
				}
				sInfo.interruptWorks();
				if (server.isLogOn()) {
					server.printLog(Messages.getString("SelectorThread.closeChannel",
							new Object[] { EnUtility.getObjectID(sInfo), sInfo, Integer.valueOf(getClientCount()), reason }));
				}
			}
		} finally {
			if (sc != null)
				sc.close(reason);

			if (sInfo != null)
				sInfo.socketChannel = null;
		}
	}

	public void closeSocketChannelNoException(BaseSocketChannel sc, String reason) {
		closeSocketChannelNoException(sc, true, reason);
	}

	/**
	 * Deregisters the key and then closes, ignoring every error; used on paths that must not
	 * throw.
	 */
	void closeSocketChannelNoException(BaseSocketChannel sc, boolean doFinish, String reason) {
		try {
			removeSocketChannel(sc);
		} catch (Throwable e) {
		}

		try {
			closeSocketChannel(sc, doFinish, reason);
		} catch (Throwable e) {
		}
	}

	/**
	 * Each pass waits out registration changes, selects, accepts new clients, turns readable keys
	 * into ReadWorkers, dispatches them, and closes idle "C" sessions. Any unexpected Throwable
	 * stops the server and ends the loop; close runs after the loop.
	 */
	@Override
	public void run() {
		int count;		
		server.printLog(Messages.getString("SelectorThread.selectorThreadStart"));

		while (true) {
			if (stop) {
				break;
			}

			try {
				synchronized (this) {
					if (replaceChannel) {
						try {
							wait(2000);
						} catch (InterruptedException e) {
						}
						continue;
					}
				}
				
				
				// Continue goes back to the top, where the stop check breaks out.
				if (stop) {
					continue;
				}

				count = selector.select(SELECT_INTERVAL);

				// When select returns with nothing ready, as after a wakeup, a 1 ms sleep keeps
				// repeated wakeups from spinning the loop.
				if ((count == 0) && (!replaceChannel)) {

					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}

				if ((isInterrupted()) || (stop)) {
					break;
				}

				// Reads are collected while holding the monitor and dispatched after it is
				// released, so workers calling addSocketChannel are not held up by the dispatch.
				Map<Work, BaseSocketChannel> actionMap = new LinkedHashMap<Work, BaseSocketChannel>();
				synchronized (SelectorThread.this) {
					Set selSet = selector.selectedKeys();
					for (Iterator i = selSet.iterator(); i.hasNext();) {

						final SelectionKey sk = (SelectionKey) i.next();
						// Removed from the selected set so the key is not handled again on the
						// next pass.
						i.remove();

						if (!sk.isValid()) {
							continue;
						}

						if (sk.isAcceptable()) {

							SocketChannel sc = null;
							BaseSocketChannel bsc = null;
							ServerSocketChannel ssc = (ServerSocketChannel) sk
									.channel();
							try {
								// A failed accept, such as one out of file descriptors, is dropped here
								// instead of stopping the server; the key stays ready for the next pass.
								sc = ssc.accept();
								if (sc != null) {									
									
									bsc = new BaseSocketChannel(sc);
									
									// An accepted channel starts in blocking mode, so the TLS
									// handshake completes here, on the selector thread, before the
									// channel is made non-blocking and registered.
									if (server.isTlsUse()) {
										
										String tlsVer = server.getTlsVersion();
										String type = server.getTlsType();										
										String passwd = server.getCertificatePassword();
										byte[] certificate = server.getCertificate();
										
										server.printLog(Messages.getString("SelectorThread.startSslHandshaking", type, EnUtility.isBlank(tlsVer) ? "-" : tlsVer));										
										SSLEngineWrapper sslEngineWrapper = new SSLEngineWrapper(tlsVer, type, passwd, certificate);
										sslEngineWrapper.setUseClientMode(false);
										bsc.setSslEngineWrapper(sslEngineWrapper.handshake(bsc, false));
										server.printLog(Messages.getString("SelectorThread.startSslHandshakDone", sslEngineWrapper.isHandshakeFinished()));
									}
									
									sc.configureBlocking(false);
									// The session is created only after registration succeeds; if
									// registration fails, the new channel is closed as AddFail.
									if (addSocketChannel(bsc, null)) {										
										SessionInfo sessionInfo = server.makeSessionInfo(SelectorThread.this, bsc);
										clientMap.put(bsc, sessionInfo);
										
										if (server.isLogOn()) {											
											server.printLog(Messages.getString("SelectorThread.addClient",
																		sc.socket().getInetAddress() + ":" + sc.socket().getPort(),
																		EnUtility.getObjectID(sessionInfo), 
																		Integer.valueOf(getClientCount())
																		));											
										}
									} else {										
										closeSocketChannelNoException(bsc, "AddFail");
									}
								}

							} catch (Throwable e) {
								if (bsc != null) {
									closeSocketChannelNoException(bsc, "AcceptFail");
								}
							}

							continue;
						}

						AttachmentHolder attachment = (AttachmentHolder) sk.attachment();
						BaseSocketChannel bsc = attachment != null ? attachment.channel : null;
						final BaseSocketChannel sc = bsc; 
						try {
							final SessionInfo sessionInfo = clientMap.get(sc);

							if (sk.isReadable()) {
								// Cancelling stops the selector from reporting this channel again
								// while its worker reads; the worker re-registers through
								// addSocketChannel.
								sk.cancel();
								
								if ((sessionInfo != null)) {
									sessionInfo.lastIOTime = System.currentTimeMillis();
								}
								actionMap.put(new ReadWorker(sessionInfo, attachment == null ? null
										: attachment.read, sc), sc);
							}
						} catch (CancelledKeyException e) {
							if (sc != null) {
								closeSocketChannelNoException(sc, "CancelledKey");
							}
						}
					}
				}

				// Flushes the keys cancelled above so workers can re-register those channels
				// without CancelledKeyException.
				if (!actionMap.isEmpty())
					selector.selectNow();

				for (Iterator iter = actionMap.keySet().iterator(); iter
						.hasNext();) {
					Work action = (Work) iter.next();
					boolean added = server.executeJob(action, true);
					// The pool refused the read job. A separate WorkThread closes the session
					// without calling closed on it; the closeThread check under the session lock
					// makes sure only one such thread starts per session.
					if (!added) {
						final BaseSocketChannel sc = actionMap.get(action);
						if (sc != null) {
							final SessionInfo sessionInfo[] = { null };
							synchronized (clientMap) {
								sessionInfo[0] = (SessionInfo) clientMap.get(sc);
							}
							if (sessionInfo[0] != null) {

								synchronized (sessionInfo[0]) {

									if (sessionInfo[0].closeThread == null) {
										Work closeAction = new Work() {
											public void run() {
												server.printLog(Messages.getString("SelectorThread.serverIsBusy",
																		new Object[] { EnUtility.getObjectID(sessionInfo[0]), 
																					   sessionInfo[0],
																					   server.getWorkThreadCount()}));
												closeSocketChannelNoException(sc, false, "ServerBusy");
											}
										};

										WorkThread wt = new WorkThread(WorkThreadPool.THREAD_GROUP);
										wt.setJob(closeAction);
										sessionInfo[0].closeThread = wt;
										wt.start();
									}
								}
							}
						}
					}
				}

				int maxIdleTime = server.getSessionExpireTime();


				// A value of 0 or less turns expiry off. Example: expire time 60000, last I/O at
				// t; at t+60000 the session is kept, at t+60001 a close is queued. Sessions that
				// have never done I/O (lastIOTime 0) are skipped.
				if (maxIdleTime > 0) {
					long now = System.currentTimeMillis();

					BaseSocketChannel[] channels = clientMap.keySet().toArray(new BaseSocketChannel[0]);

					if (null != channels) {
						int size = channels.length;

						for (int j = 0; j < size; j++) {
							final BaseSocketChannel socketChannel = channels[j];
							final SessionInfo sessionInfo = (SessionInfo) this.clientMap
									.get(socketChannel);
							if ((sessionInfo == null)
									|| (sessionInfo.lastIOTime <= 0L)
									|| (now - sessionInfo.lastIOTime <= maxIdleTime)) {
								continue;
							}

							String clientType = sessionInfo.clientType;
							if (("C".equals(clientType))) {


								// The job checks clientMap again because the session may have
								// closed between this scan and the job running.
								Work action = new Work() {
									public void run() {
										synchronized (socketChannel) {
											synchronized (clientMap) {
												if (!clientMap
														.containsKey(socketChannel)) {
													return;
												}
											}

											if (!socketChannel.socket()
													.isClosed()) {
												server.printLog(Messages
														.getString(
																"SelectorThread.tooIdleAgentClose",
																EnUtility
																		.getObjectID(socketChannel),
																sessionInfo));
												closeSocketChannelNoException(
														socketChannel, "Idle");
											}
										}
									}
								};


								server.executeJob(action, false);
							}
						}
					}
				}
			} catch (Throwable e) {
				server.printLog(BaseLogger.makeErrorMessage(Messages.getString("SelectorThread.unknwnError"), e), e);
				server.stop(true);
				break;
			}
		}
		
		close();

		server.printLog(Messages.getString("SelectorThread.threadEnd"));

	}

	/**
	 * Reads one frame for one channel on a pool thread, then executes it as a request or routes it
	 * as a response.
	 */
	private class ReadWorker extends Work {
		
		private SessionInfo sessionInfo = null;
		
		private Object attachment;		
		private BaseSocketChannel sc;

		private ReadWorker(SessionInfo sessionInfo, Object attachment, BaseSocketChannel sc) {
			this.sessionInfo = sessionInfo;
			this.attachment = attachment;
			this.sc = sc;
		}

		public void run() {
			// Reads for one channel are serialized on the session's readMonitor, or on the channel
			// itself when there is no session.
			Object readMonitor = sc;
			
			if (sessionInfo != null) {
				sessionInfo.addWork(this);
				readMonitor = sessionInfo.readMonitor;
			}

			try {
				// A null attachment starts a new frame with a 4-byte header; a ByteBuffer
				// continues a header or body left partial by readFully.
				if (attachment == null || (attachment instanceof ByteBuffer)) {

					ByteBuffer localBuffer = null;
					synchronized (readMonitor) {
						localBuffer = (ByteBuffer) attachment;

						if (localBuffer == null)
							localBuffer = ByteBuffer.allocate(4);

						if (!readFully(sc, localBuffer))
							return;
						
						// The first four bytes are either a foreign protocol prefix or the packet length
						if (localBuffer.capacity() == 4) {
							// Trimmed, the 4 bytes are compared with HTTP method prefixes, e.g.
							// "GET " becomes "GET". On a match the rewound buffer is handed to
							// otherProtocolProcess and the channel is not re-registered here.
							String protocol = getOtherProtocol(new String(
									localBuffer.array()).trim());
							if (protocol != null) {
								localBuffer.rewind();
								
								server.otherProtocolProcess(protocol, sc, localBuffer);
								return;
							}

							localBuffer.rewind();
							// ByteBuffer reads big-endian by default: bytes 00 00 01 00 give 256,
							// so a 256-byte body buffer follows.
							int len = localBuffer.getInt();

							if ((len <= 0) || (len >= MAX_REQ_SIZE)) {
								throw new IOException(
										Messages
												.getString("SelectorThread.invalidPacketLength",
														Integer.valueOf(len), EnUtility.getObjectID(sessionInfo)));
							}

							localBuffer = ByteBuffer.allocate(len);

							if (!readFully(sc, localBuffer))
								return;
						}
					}

					if ((sessionInfo == null)
							|| (sessionInfo.isInvalidSession())) {
						closeSocketChannelNoException(sc, "InvalidSession");
						return;
					}

					// Re-registered before the frame is processed, so the channel's next frame can
					// be read while this one executes.
					addSocketChannel(sc, null);

					byte[] data = localBuffer.array();


					// Until a session that must log in has done so, its frames may hold strings alone.
					IOUtil.ReadResult readResult = IOUtil.read(data,
							ClassLoader.getSystemClassLoader(), !sessionInfo.isLogined() && !EnUtility.isBlank(server.getUserId()));

					if (readResult.isRequest()) {


						String jobCode = readResult.getJobCode();
						String callId = readResult.getCallId();

						Object result = server.execute(jobCode, callId,
								readResult, sessionInfo);


						// The result goes back as a one-element array under the same job code and
						// call id. If the session turned invalid while writing, the channel is
						// closed; otherwise the server is told the call finished.
						write(sc, jobCode, callId, new Object[] { result });

						if (sessionInfo.isInvalidSession())
							closeSocketChannel(sc, "WriteFail");
						else {
							server.executed(sessionInfo);
						}
					} else if (readResult.isResponse()) {


						String jobCode = readResult.getJobCode();
						final String callId = readResult.getCallId();

						// Dispatches to the first element whose objectName equals the notification
						// source, whose listenerId is null or equals the call id, and whose filter
						// is null or accepts it. Either way the method returns without touching
						// returnValueMap.
						if (JOB_CODE_NOTIFICATION.equals(jobCode)) {

							final Notification notification = (Notification) readResult
									.getObject();
							final Object hanbak = readResult.getObject();
							final ObjectName objName = (ObjectName) notification.getSource();
							
							synchronized (notiElementList) {

								int count = notiElementList.size();



								for (int i = 0; i < count; i++) {

									final NotificationElement element = (NotificationElement) notiElementList
											.get(i);

									if ((element == null)
											|| (element.objectName == null)
											|| (!element.objectName
													.equals(objName))) {
										continue;
									}
									
									if ((element.listenerId == null)
											|| (element.listenerId.equals(callId))) {

										if ((element.filter == null)
												|| (element.filter.isNotificationEnabled(notification))) {
											

											final NotificationElement elementFinal = element;
											
											Work work = new Work() {
												public void run() {
													elementFinal.listener.handleNotification(notification, hanbak);
												}
											};
											
											boolean added = server.executeJob(work, true);
											if (!added) {
												server.printLog(Messages.getString("SelectorThread.notificationAddFail", notification, hanbak));
											}
											
											return;
										}
									}
								}
								return;
							}
						}

						// If decoding the reply throws, the Throwable itself is stored, so the
						// waiting caller receives it as the value.
						Object returnValue = null;

						try {
							returnValue = readResult.getObject();
						} catch (Throwable e) {

							returnValue = e;
						}

						
						synchronized (returnValueMap) {
							// Only ids still registered are filled; a reply arriving after its
							// caller timed out or gave up is dropped.
							if (returnValueMap.containsKey(callId)) {
								returnValueMap.put(callId, returnValue);
								returnValueMap.notifyAll();
							}
						}
					} else {
						// Neither a request nor a response: the first byte and a hex dump are
						// logged and the channel is closed.
						String hexDump = EnUtility.hexaDump(data,
								new StringBuilder("Length: ").append(
										data.length).toString());
						server.printLog(Messages.getString(
								"SelectorThread.invalidJobCode",
								new Object[] { data[0] + "", EnUtility.getObjectID(sc) })
								+ "\n" + hexDump);
						closeSocketChannelNoException(sc, "InvalidJob");
					}
				} else {
					server.printLog(Messages.getString("SelectorThread.invalidProtocol", EnUtility.getObjectID(sessionInfo), EnUtility.getObjectText(attachment)));
					closeSocketChannelNoException(sc, "InvalidProtocol");
				}
			} catch (ClosedChannelException e) {
				closeSocketChannelNoException(sc, "Closed(R)");
			} catch (CancelledKeyException e) {
				closeSocketChannelNoException(sc, "ClosedKey(R)");
			} catch (Throwable e) {
				server.printLog(Messages.getString("SelectorThread.readFail", EnUtility.getObjectID(sessionInfo), sessionInfo, e.getMessage()), e);
				closeSocketChannelNoException(sc, "Error(R)");
			} finally {
				// Runs on every path, including the early returns.
				if (sessionInfo != null)
					sessionInfo.removeWork(this);
			}
		}
	}

	int getClientCount() {
		return clientMap.size();
	}

	BaseSocketChannel[] getAllSocketChannel() {
		return (BaseSocketChannel[]) clientMap.keySet().toArray(
				new BaseSocketChannel[0]);
	}

	SessionInfo getSessionInfo(BaseSocketChannel sc) {
		return (SessionInfo) clientMap.get(sc);
	}

	/**
	 * Clearing the map and calling notifyAll makes every waiting getReturnValue find its id gone
	 * and return a Null; then every channel is closed.
	 */
	void closeAllClientSession() {


		synchronized (returnValueMap) {
			returnValueMap.clear();
			returnValueMap.notifyAll();
		}

		BaseSocketChannel[] channels = getAllSocketChannel();

		if (channels != null) {
			for (BaseSocketChannel channel : channels) {
				closeSocketChannelNoException(channel, "CloseAll");
			}
		}

	}

	/**
	 * Example: prefix "R" with the counter moving from 25 to 26 gives "R1a". The id is registered
	 * with a null value, so a later reply for it will be stored.
	 */
	String makeCallId(String prefix) {
		String id = null;

		synchronized (returnValueMap) {
			callId++;
			id = prefix + Long.toHexString(callId);
			returnValueMap.put(id, null);
		}

		return id;
	}

	boolean removeReturnWait(String callId) {
		synchronized (returnValueMap) {
			if (returnValueMap.containsKey(callId)) {
				returnValueMap.remove(callId);
				returnValueMap.notifyAll();
				return true;
			} else {
				return false;
			}
		}
	}

	boolean cancel(Thread thread) {
		boolean re = false;
		synchronized (waitingThreadList) {
			re = waitingThreadList.remove(thread);
		}
		return re;
	}

	/**
	 * Waits until the reply for callId arrives. Returns a Null if the id is removed or cleared, or
	 * null on timeout, e.g. 5000 ms minus a 3000 ms wake-up for another id leaves 2000. A timeout
	 * of 0 or less waits without limit. stop and cancel are only seen between waits. The finally
	 * block always unregisters the id and the thread.
	 */
	Object getReturnValue(String callId, int timeout) throws InterruptedException {

		Thread thread = Thread.currentThread();
		Object returnValue = null;

		long remaindTime;

		synchronized (waitingThreadList) {
			waitingThreadList.add(thread);
			remaindTime = timeout;
		}

		try {
			while (!stop) {

				synchronized (waitingThreadList) {
					if (!waitingThreadList.contains(thread))
						break;
				}

				synchronized (returnValueMap) {
					if (!returnValueMap.containsKey(callId)) {
						return returnValue = new Null();
					}

					returnValue = returnValueMap.get(callId);

					if (returnValue == null) {
						if (timeout > 0) {
							long time = System.currentTimeMillis();
							returnValueMap.wait(remaindTime);
							time = System.currentTimeMillis() - time;
							remaindTime -= time;
							if (remaindTime <= 0)
								return returnValue;
						} else {
							returnValueMap.wait();
						}
					} else {
						break;
					}
				}

			}

			return returnValue;
		} finally {
			synchronized (returnValueMap) {
				returnValueMap.remove(callId);
			}

			synchronized (waitingThreadList) {
				waitingThreadList.remove(thread);
			}

		}
	}

	void addNotificationElement(NotificationElement notiElement) {
		synchronized (notiElementList) {
			notiElementList.add(notiElement);
		}
	}

	/**
	 * Removes elements whose objectName equals name and whose non-null listenerId equals
	 * listenerId; going backwards keeps the indexes still to visit valid after each removal.
	 */
	void removeNotificationElement(ObjectName name, String listenerId) {
		synchronized (notiElementList) {
			int count = notiElementList.size();
			for (int i = count - 1; i >= 0; i--) {
				NotificationElement element = (NotificationElement) notiElementList
						.get(i);
				if ((element.objectName != null)
						&& (element.objectName.equals(name))) {
					if ((element.listenerId != null)
							&& (element.listenerId.equals(listenerId))) {
						notiElementList.remove(element);
					}
				}
			}
		}
	}

	/**
	 * Matches by identity, so only the same listener instance is removed.
	 */
	void removeNotificationListener(NotificationListener listener) {
		synchronized (notiElementList) {
			int count = notiElementList.size();
			for (int i = count - 1; i >= 0; i--) {
				NotificationElement element = (NotificationElement) (notiElementList
						.get(i));
				if (element.listener == listener) {
					notiElementList.remove(element);
				}
			}
		}
	}
	
	public int getPort() {
		return port;
	}

	public ServerSocketChannel getServerSocketChennel() {
		return serverSocketChennel;
	}

	/**
	 * Only 4 bytes are read, so "OPTI", "DELE", "TRAC" and "CONN" stand for OPTIONS, DELETE, TRACE
	 * and CONNECT. Anything else returns null and is read as a length prefix.
	 */
	private static String getOtherProtocol(String code) {
		if ("GET".equals(code) || "POST".equals(code) || "HEAD".equals(code)
				|| "PUT".equals(code) || "OPTI".equals(code)
				|| "DELE".equals(code) || "TRAC".equals(code)
				|| "CONN".equals(code)) {
			return "HTTP";
		} 
		
		
		return null;
	}

}
