package kr.obnetec.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kr.obnetec.io.ByteReWriter;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.util.EnUtility;

/**
 * 
 * <p>
 * Socket을 매개로 한 IO 제어를 처리하기 위한 클래스
 * </p>
 * 
 *
 */
public class BaseSocketChannel extends BaseChannel implements IOChannel {

	/****************************************************
	 * 기본 수신 패킷 교대 시간(ms) <br/>
	 ****************************************************/
	private static final int DEFAULT_SELECT_TIMEOUT = 1000;
	
	/****************************************************
	 * 기본 송신시 교대 시간(ms) <br/>
	 ****************************************************/
	private static final int DEFAULT_WRITE_TIMEOUT = 30 * 60 * 1000;
	
	/****************************************************
	 * CR(0D) <br/>
	 ****************************************************/
	private static final byte CHAR_0D = 13;
	
	/****************************************************
	 * LF(0A) <br/>
	 ****************************************************/
	private static final byte CHAR_0A = 10;

	/****************************************************
	 * Selector 재이용 여부(기본: false) <br/>
	 ****************************************************/
	private static final boolean isSelectorReuse = "true".equals(System.getProperty("kr.obnetec.net.selectorReuse"));
	
	/****************************************************
	 * 수신용 SelectorThread <br/>
	 ****************************************************/
	static SelectorThread READ_SELECTOR;

	/****************************************************
	 * 송신용 SelectorThread <br/>
	 ****************************************************/
	static SelectorThread WRITE_SELECTOR;
	
	/****************************************************
	 * 접속용 SelectorThread <br/>
	 ****************************************************/
	static SelectorThread CONNECT_SELECTOR;
	
	
	static {
		// The shared selector threads exist only when the system property
		// kr.obnetec.net.selectorReuse is "true". Otherwise they stay null and every wait below
		// opens a temporary Selector.
		if (isSelectorReuse) {
			READ_SELECTOR = new SelectorThread(SelectionKey.OP_READ);
			WRITE_SELECTOR = new SelectorThread(SelectionKey.OP_WRITE);
			CONNECT_SELECTOR = new SelectorThread(SelectionKey.OP_CONNECT);
		}
	}
	
	

	protected SocketChannel channel;

	protected String channelAddress;

	protected InetSocketAddress address;
	
	protected boolean blocking;

	protected boolean closed = false;
	
	/**
	 * 수신 단위 버퍼
	 */
	private int bufferSize = 8192;

	/**
	 * 수신 타임 아웃(ms)
	 */
	private int readTimeout = 50000;

	/**
	 * select 대기시간(ms)
	 */
	private int selectTimeout = DEFAULT_SELECT_TIMEOUT;

	/**
	 * Selector
	 */
	protected Selector selector;

	/**
	 * 상위 채널
	 */
	private BaseServerSocketChannel parentChannel;

	/**
	 * 세션 객체
	 */
	private Map<String, Object> session;

	/**
	 * 수신 처리 동기화 객체
	 */
	private final Object readLock = new Object();

	/**
	 * 송신 처리 동기화 객체
	 */
	private final Object writeLock = new Object();

	/**
	 * 수신 버퍼 객체(버퍼에 데이터가 남아 있으면 읽기 처리)
	 */
	private ByteBuffer readBuffer;

	/**
	 * SSL 처리용 엔진
	 */
	private SSLEngineWrapper sslEngineWrapper;

	/**
	 * <p>
	 * 컨스트럭터
	 * </p>
	 * 
	 * @param blocking
	 *            블로킹 여부
	 */
	public BaseSocketChannel(boolean blocking) {
		this.blocking = blocking;
	}

	/**
	 * <p>
	 * 컨스트럭터
	 * </p>
	 * 
	 * @param blocking
	 *            블로킹 여부
	 * @param selector
	 *            Selector
	 */
	public BaseSocketChannel(boolean blocking, Selector selector) {

		this.blocking = blocking;
		this.selector = selector;
	}

	/**
	 * <p>
	 * 컨스트럭터
	 * </p>
	 * 
	 * @param channel
	 *            채널 객체
	 * @param readBuffer
	 *            사전 수신 데이터를 저장한 버퍼
	 */
	public BaseSocketChannel(SocketChannel channel, ByteBuffer readBuffer) {

		// The pre-read buffer must already be in read mode (flipped): readFromReadBuffer consumes
		// it from position to limit before the socket is read.
		this(channel);
		this.readBuffer = readBuffer;
	}
	
	/**
	 * <p>
	 * 컨스트럭터
	 * </p>
     * <blockquote><pre>{@code
     *     BaseSocketChannel sc = new BaseSocketChannel();
     *     sc.connect(new InetSocketAddress("localhost", 7));
     *     ...
     * }</pre></blockquote>
	 * 
	 */
	public BaseSocketChannel() {

		this(true);
	}
	
	/**
	 * <p>
	 * 컨스트럭터
	 * </p>
	 * {@link ServerSocketChannel#accept()} 의 호출 결과를 매개로, 
	 * {@link SocketChannel}을 생성하는 경우의 컨스트럭터입니다. 
	 * 
	 * <blockquote><pre>{@code
	 *     ServerSocketChannel ssc = ServerSocketChannel.open();
	 *     ssc.bind(new InetSocketAddress("localhost", 7));
	 *     while (true) {
	 *         BaseSocketChannel sc = new BaseSocketChannel(ssc.accept());
	 *         ...
	 *     }
	 * }</pre></blockquote>
	 * 
	 * @param channel {@link SocketChannel}
	 */
	public BaseSocketChannel(SocketChannel channel) {

		// Only the flag is set to non-blocking here; the accepted channel's own mode is left as it
		// is.
		this(false);
		setChannel(channel);
	}

	/**
	 * <p>
	 * Selector를 지정하는 논 블로킹 모드의 컨스트럭터
	 * </p>
	 * 
	 * @param channel 채널 객체
	 * @param selector Selector 
	 */
	public BaseSocketChannel(SocketChannel channel, Selector selector) {

		this(false);
		this.selector = selector;
		this.setChannel(channel);
	}
	
	
	/**
	 * <p>
	 * connection 완료 반환
	 * </p>
	 * 
	 * @param channel 접속 중인 채널
	 * @return SocketChannel 사용 가능 여부 반환
	 * @throws IOException 처리중 예외 발생 처리 
	 */
	public boolean finishConnect(SocketChannel channel) throws IOException {
		
		boolean re = channel.finishConnect();
		if (re) {
			
			ILogger logger = BaseLogger.getContextLogger();

			try {
				// Attached first so the TLS handshake can read and write through this object; on
				// failure it is detached again.
				setChannel(channel);

				if (isSsl()) {
					long etime = System.currentTimeMillis();
					if (logger != null && logger.isDebug()) {
						logger.debug(Messages.getString("BaseSocketChannel.initSslClient", channel));
					}

					String tlsVer = getTlsVersion();
					String type = getCertificateType();
					String passwd = getCertificatePassword();
					byte[] certificate = getCertificate();

					SSLEngineWrapper sslEngineWrapper = new SSLEngineWrapper(channel, tlsVer, type, passwd, certificate);
					sslEngineWrapper.setUseClientMode(true);
					this.sslEngineWrapper = sslEngineWrapper.handshake(this, true);

					if (logger != null && logger.isDebug()) {
						logger.debug(Messages.getString("BaseSocketChannel.initSslClientDone", channel,
								EnUtility.time2String(System.currentTimeMillis() - etime, true)));
					}
				}
			} catch (Exception e) {
				setChannel(null);
				
				if (logger != null && logger.isWarn()) {
					logger.warn(BaseLogger.makeErrorMessage(Messages.getString("EnSocketChannel.makeSslSessionFail", channel), e), e);
				}
				// The caller gets only a generic IOException without the cause; the underlying
				// exception is in the warn log above.
				throw new IOException(Messages.getString("EnSocketChannel.makeSslSessionFail2"));
			}
		}
		return re;
	}

	/**
	 * <p>
	 * SocketChannel 설정(생성자 지정)
	 * </p>
	 * 
	 * @param channel
	 *            채널 객체
	 */
	public void setChannel(SocketChannel channel) {

		this.channel = channel;
		if (channel != null) {
			startTime = System.currentTimeMillis();
			channelAddress = toStringSocket(channel.socket(), true);
		} else {
			channelAddress = null;
		}
	}

	/**
	 * <p>
	 * 상위 채널 취득
	 * </p>
	 * 
	 * @return 상위 채널
	 */
	public BaseServerSocketChannel getParentChannel() {

		return parentChannel;
	}

	/**
	 * <p>
	 * 상위 채널 설정
	 * </p>
	 * 
	 * @param parentChannel
	 *            상위 채널
	 */
	public void setParentChannel(BaseServerSocketChannel parentChannel) {

		this.parentChannel = parentChannel;
		SocketChannel c = channel;
		if (c != null) {
			// Recomputed because the address text depends on whether a parent is set.
			channelAddress = toStringSocket(c.socket(), parentChannel == null);
		}
	}

	@Override
	public SocketChannel getChannel() {

		return channel;
	}

	@Override
	public boolean isClosed() {

		return closed;
	}

	/**
	 * <p>
	 * 수신 타임아웃 시간 설정(millisecond)
	 * </p>
	 * 
	 * @param sec
	 *            타임아웃(초)
	 */
	@Override
	public void setReadTimeoutSecond(int sec) {
		// Seconds are converted to ms. For example, 50 gives 50000; values above 2147483 overflow
		// int.
		this.readTimeout = sec * 1000;

		// 소켓 타임 아웃 설정(블로킹 모드의 경우에만 적용)
		SocketChannel c = this.channel;
		// SO_TIMEOUT applies only to blocking reads; non-blocking reads are bounded by
		// waitForReadable.
		if (c != null && c.isBlocking()) {
			try {
				Socket socket = c.socket();
				if (socket != null) {
					socket.setSoTimeout(this.readTimeout);
				}
			} catch (SocketException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * <p>
	 * 처리 Timeout 설정
	 * </p>
	 * 
	 * @param timeout
	 *            Socket 처리 Timeout
	 */
	public void setTimeout(int timeout) {

		this.selectTimeout = timeout;
	}

	/**
	 * <p>
	 * 채널 종료 대기 처리
	 * </p>
	 * 
	 * @param timeout
	 *            Socket 처리 Timeout
	 */
	private void closeWait(int timeout)  {

		Selector selector = null;
		ILogger logger = BaseLogger.getContextLogger();
		try {
			SocketChannel c = channel;		
			long time = System.currentTimeMillis();
			Socket s = c.socket();
			if (s == null) {
				return;
			}
			String address = channelAddress;
			
			if (logger != null && logger.isTrace()) {
				logger.trace(Messages.getString("EnSocketChannel.closeWaitStart", EnUtility.getObjectID(this), address, EnUtility.getObjectID(c)));
			}

			// Sends FIN first so the peer sees end of stream. Then it waits up to timeout ms for
			// the peer's data or close before the full close.
			s.shutdownOutput();
			
			boolean readable = false;
			if (isSelectorReuse && READ_SELECTOR != null) {
				readable = READ_SELECTOR.isAccessible(c, timeout);
				
			} else {
				selector = Selector.open();
				SelectionKey key = c.register(selector, SelectionKey.OP_READ);
				int count = selector.select(timeout);
				// A cancelled key stays registered until the next selection operation. selectNow()
				// flushes it so the channel is free to change blocking mode or register elsewhere.
				key.cancel();
				selector.selectNow();
				readable = (count > 0);
			}

			if (readable) {

				if (logger != null && logger.isDebug()) {
					logger.debug(Messages.getString("EnSocketChannel.closeWaitEnd", EnUtility.getObjectID(this), address,
							EnUtility.time2String(System.currentTimeMillis() - time, true)));
				}
			} else {
				
				if (logger != null && logger.isWarn()) {
					logger.warn(Messages.getString("EnSocketChannel.closeWaitTimeout", EnUtility.getObjectID(this), address,
							EnUtility.time2String(System.currentTimeMillis() - time, true)));
				}
			}

		} catch (Throwable e) {
			if (logger != null && logger.isWarn()) {
				logger.warn(BaseLogger.makeErrorMessage(Messages.getString("EnSocketChannel.closeWaitFail", EnUtility.getObjectID(this)), e), e);
			}
		
		} finally {
			
			try {
				if (selector != null) {
					selector.close();
				}
			} catch (Throwable e) {
				printErrorLog(logger, e);
			}
		}
	}

	/**
	 * <p>
	 * 닫힌 채널의 클로즈 처리 후 {@link ClosedChannelException} 발생
	 * </p>
	 */
	void closedClose() throws ClosedChannelException {

		try {
			// Closes without the half-close wait; this method always ends by throwing
			// ClosedChannelException.
			close("Closed", 0);
		} catch (Throwable e) {
			printErrorLog(null, e);
		}
		throw new ClosedChannelException();
	}

	/**
	 * <p>
	 * 채널 해제 처리
	 * </p>
	 * 
	 * @param reason
	 *            클로즈하는 이유
	 * @param timeout
	 *            half-close Timeout(0보다 크면 half-close 처리 실시)
	 */
	@Override
	public void closeProc(String reason, int timeout) throws IOException {

		ILogger logger = BaseLogger.getContextLogger();
		try {
			long time = System.currentTimeMillis();
			SocketChannel c = channel;
			if (c == null) {
				return;
			}
			
			String address = channelAddress;
			if (logger != null && logger.isTrace()) {
				logger.trace(Messages.getString("EnSocketChannel.closeStart", reason, EnUtility.getObjectID(this), address, EnUtility.getObjectID(c)));
			}
			
			// 클로즈 플래그 설정
			closed = true;
			// Half-close waiting needs a Selector, which only a non-blocking channel can register
			// with, so blocking channels are closed at once.
			if (timeout > 0 && !c.isBlocking()) {
				closeWait(timeout);
			}
			c.close();
			setChannel(null);
			
			if (logger != null && logger.isDebug()) {
				logger.debug(Messages.getString("EnSocketChannel.close", reason, EnUtility.getObjectID(this), address,
						EnUtility.time2String(System.currentTimeMillis() - time, true)));
			}

			SSLEngineWrapper sslWrapper = this.sslEngineWrapper;
			if (sslWrapper != null) {
				try {
					sslWrapper.close();

				} catch (Exception ex) {
					if (logger != null && logger.isWarn()) {
						logger.warn(BaseLogger.makeErrorMessage(Messages.getString("EnSocketChannel.sslEngineCloseFail", sslEngineWrapper.getEngineId()), ex), ex);
					}
				}
				sslEngineWrapper = null;
			}
		
		} catch (Throwable ex) {
			if (logger != null && logger.isWarn()) {
				logger.warn(BaseLogger.makeErrorMessage(Messages.getString("EnSocketChannel.closeFail", EnUtility.getObjectID(this), reason), ex), ex);
			}
			
		} finally {
			// Runs even when closing failed, so the client is always dropped from the parent's
			// list and the link is cleared.
			BaseServerSocketChannel pc = this.parentChannel;
			if (pc != null) {
				pc.removeClient(this);
			}
			this.parentChannel = null;
		}
	}
	
	
	/**
	 * <p>
	 * 서버 접속 처리
	 * </p>
	 * 
	 * @param host
	 *            접속 호스트
	 * @param port
	 *            접속 포트
	 * @return 소켓 사용 가능 여부
	 */
	public boolean connect(String host, int port) {

		SocketAddress socketAddress = new InetSocketAddress(host, port);
		return connect(socketAddress);
	}

	/**
	 * <p>
	 * 서버 접속 처리
	 * </p>
	 * 
	 * @param socketAddress
	 *            접속 IP주소
	 * @return 소켓 사용 가능 여부
	 */
	public boolean connect(SocketAddress socketAddress) {

		try {
			return connect(socketAddress, null, 0, 0, false, 0);

		} catch (Throwable ex) {
			ILogger logger = BaseLogger.getContextLogger();
			if (logger != null && logger.isError()) {
				logger.error(BaseLogger.makeErrorMessage(Messages.getString("EnSocketChannel.connectFail", EnUtility.getObjectID(this), socketAddress), ex), ex);
			}
			
			return false;
		}
	}
	
	/**
	 * <p>
	 * 서버 접속 처리
	 * </p>
	 * 블로킹 모드의 경우 접속이 처리 완료된 경우에 true를 반환합니다. <br/>
	 * 논 블로킹 모드의 경우 접속 대기 중이면 접속 완료(finishConnect)까지 대기합니다.<br/>
	 * SSL 설정이 되어 있으면 접속 후 핸드쉐이크를 수행합니다.<br/>
	 * 
	 * @param socketAddress 접속 IP주소
	 * @param localAddress 로컬 소켓 주소
	 * @param sendBufferSize 송신 버퍼 사이즈
	 * @param recvBufferSize 수신 버퍼 사이즈
	 * @param reuseAddr 주소 재이용 여부
	 * @param timeout 타임아웃
	 * @return 소켓 사용 가능 여부
	 */
	public synchronized boolean connect(SocketAddress socketAddress, InetSocketAddress localAddress, int sendBufferSize, int recvBufferSize, boolean reuseAddr, int timeout)
			throws IOException {
		
		// A channel is attached only after a successful connect, so a second connect on the same
		// object is rejected.
		if (channel != null) {
			throw new IOException(Messages.getString("EnSocketChannel.connectAlreadyConnected", EnUtility.getObjectID(this), channelAddress));
		}
		
		ILogger logger = BaseLogger.getContextLogger();
		boolean result = false;
		SocketChannel sc = null;
		try {
			if (logger != null && logger.isDebug()) {
				logger.debug(Messages.getString("EnSocketChannel.connectStart", EnUtility.getObjectID(this), 
						socketAddress, localAddress, sendBufferSize, recvBufferSize, reuseAddr, 
						timeout, blocking));
			}
			long time = System.currentTimeMillis();
			sc = SocketChannel.open();
			
			Socket socket = sc.socket();
			if (socket != null) {
				try {
					if (sendBufferSize > 0) {
						socket.setSendBufferSize(sendBufferSize);
					}
					
					if (recvBufferSize > 0) {
						socket.setReceiveBufferSize(recvBufferSize);
					}
					
					socket.setReuseAddress(reuseAddr);
					
					if (timeout > 0) {
						// A connect timeout also becomes the read SO_TIMEOUT of the new socket.
						socket.setSoTimeout(timeout);
					}
					
					if (localAddress != null) {
						if (logger != null && logger.isDebug()) {
							logger.debug(Messages.getString("EnSocketChannel.socketBind", EnUtility.getObjectID(this), localAddress));
						}
						
						socket.bind(localAddress);
					}
				} catch (Throwable e) {
					if (logger != null && logger.isError()) {
						logger.error(e);
					}
					throw e;
				}
			}

			// The connect wait is twice the socket timeout. For example, timeout 3000 gives reads
			// a 3000 ms SO_TIMEOUT and the connect up to 6000 ms. With timeout 0 in non-blocking
			// mode, the pending loop makes a single round of up to 1000 ms before giving up.
			int connectTimeout = timeout * 2;
			if (!this.blocking) {
				sc.configureBlocking(this.blocking);
				result = sc.connect(socketAddress);
				
			} else {
				
				// Connect timeout 처리
				if (timeout <= 0) {
					sc.connect(socketAddress);
				} else {
					sc.socket().connect(socketAddress, connectTimeout);
				}
				result = true;
			}
			
			long startTime = this.lastTime = System.currentTimeMillis();
			if (sc.isConnectionPending()) {
				Selector selector = null;
				try {
					do {
						if (isSelectorReuse && CONNECT_SELECTOR != null) {
							CONNECT_SELECTOR.isAccessible(sc, DEFAULT_SELECT_TIMEOUT);
							
						} else {
							try {
								if (selector == null) {
									selector = Selector.open();
								}
								SelectionKey key = sc.register(selector, SelectionKey.OP_CONNECT);
								int count = selector.select(DEFAULT_SELECT_TIMEOUT);
								// Sleeps 10 ms when select wakes without the key, so the loop does
								// not spin.
								if (count != 1) {
									EnUtility.sleepForce(10);
								}
								
								// Same flush as in closeWait: the cancelled key is removed by
								// selectNow() so the channel can be registered again on the next
								// pass.
								key.cancel();
								selector.selectNow();
								
							} catch (Exception e) {
								if (logger != null && logger.isError()) {
									logger.error(e);
								}
								
								if (selector != null) {
									try {
										selector.close();
									} catch (Exception e1) {
									}
									
									selector = null;
								}
								
								EnUtility.sleepForce(10);
							}
						}
						
						// finishConnect throws when the peer refuses; the exception leaves the
						// loop and the finally below closes sc.
						if (sc.finishConnect()) {
							result = true;
							break;
						}
						
						long gap = System.currentTimeMillis() - startTime;
						// gap < 0 covers the wall clock moving backwards, which would otherwise
						// keep the loop alive.
						if (gap >= connectTimeout || gap < 0) {
							result = false;
							break;
						}
						
					} while (true);
				} finally {
					
					if (selector != null) {
						try {
							selector.close();
						} catch (Exception e) {
							printErrorLog(logger, e);
						}
					}
				}
			}

			if (result) {
				try {
					// The channel is attached before the handshake because handshake(this, true)
					// does its I/O through this object.
					setChannel(sc);
					
					// [BEGIN] SSL 처리
					if (isSsl()) {
						long etime = System.currentTimeMillis();
						if (logger != null && logger.isDebug()) {
							logger.debug(Messages.getString("BaseSocketChannel.initSslClient", sc));
						}

						String tlsVer = getTlsVersion();
						String type = getCertificateType();
						String passwd = getCertificatePassword();
						byte[] certificate = getCertificate();

						SSLEngineWrapper sslEngineWrapper = new SSLEngineWrapper(sc, tlsVer, type, passwd, certificate);
						sslEngineWrapper.setUseClientMode(true);
						this.sslEngineWrapper = sslEngineWrapper.handshake(this, true);

						if (logger != null && logger.isDebug()) {
							logger.debug(Messages.getString("BaseSocketChannel.initSslClientDone", sc,
									EnUtility.time2String(System.currentTimeMillis() - etime, true)));
						}
					}
					// [END] SSL 처리
					
				} catch (Exception e) {
					result = false;
					setChannel(null);
					if (logger != null && logger.isWarn()) {
						logger.warn(BaseLogger.makeErrorMessage(Messages.getString("EnSocketChannel.makeSslSessionFail", sc), e), e);
					}
					throw new IOException(Messages.getString("EnSocketChannel.makeSslSessionFail2"));
				}
			} else {
				setChannel(null);
			}
			
			if (logger != null && logger.isInfo()) {
				logger.info(Messages.getString("EnSocketChannel.connected", EnUtility.getObjectID(this), channelAddress, result, 
						EnUtility.time2String(System.currentTimeMillis() - time)));
			}
			
		} finally {
			
			// Any outcome other than success, including exceptions from open, connect or the
			// handshake, closes the raw channel here; this.channel has already been reset to null
			// by then.
			if (!result && sc != null) {
				try {
					sc.close();
				} catch (Throwable e) {
					printErrorLog(logger, e);
				}
			}
		}
		return result;
	}


	/**
	 * <p>
	 * 통신 채널을 등록
	 * </p>
	 * 
	 * @param sel
	 *            등록 대상 Selector
	 * @param ops
	 *            처리 방식 (SelectionKey : OP_READ,OP_CONNECT,OP_WRITE)
	 * @param att
	 *            Attachment 부여 객체
	 * @return 처리 키
	 */
	public SelectionKey register(Selector sel, int ops, Object att) {

		SocketChannel c = channel;
		if (c == null) {
			return null;
		}
		try {
			// Registration errors are logged and reported as null instead of thrown.
			return c.register(sel, ops, att);

		} catch (Throwable ex) {
			printErrorLog(null, ex);
			return null;
		}
	}

	/**
	 * <p>
	 * 통신 채널을 등록
	 * </p>
	 * 
	 * @param sel
	 *            등록 대상 Selector
	 * @param ops
	 *            처리 방식 (SelectionKey : OP_READ,OP_CONNECT,OP_WRITE)
	 * @return 처리 키
	 */
	public SelectionKey register(Selector sel, int ops) {

		SocketChannel c = channel;
		if (c == null) {
			return null;
		}
		try {
			return c.register(sel, ops);

		} catch (Throwable ex) {
			printErrorLog(null, ex);
			return null;
		}
	}

	/**
	 * <p>
	 * 등력된 Selector에 의한 처리 키
	 * </p>
	 * 
	 * @param sel
	 *            대상 Selector
	 * @return 처리 키
	 */
	public SelectionKey keyFor(Selector sel) {

		return (channel != null ? channel.keyFor(sel) : null);
	}

	/**
	 * <p>
	 * 블로킹 여부 반환
	 * </p>
	 * 
	 * @return 블로킹 여부
	 */
	@Override
	public boolean getBlocking() {

		return blocking;
	}

	/**
	 * <p>
	 * 블로킹 상태 설정
	 * </p>
	 * 
	 * @param blocking
	 *            블로킹 여부
	 * @return 처리 성공 시 true, 처리 실패시 false
	 */
	public boolean configureBlocking(boolean blocking) {

		return setBlocking(blocking);
	}

	/**
	 * <p>
	 * 블로킹 상태 설정
	 * </p>
	 * 
	 * @param blocking
	 *            블로킹 여부
	 * @return 처리 성공 시 true, 처리 실패시 false
	 */
	@Override
	public boolean setBlocking(boolean blocking) {

		SocketChannel c = this.channel;
		// Without a channel nothing is changed; the flag is updated only after the channel accepts
		// the new mode.
		if (c == null) {
			return false;
		}

		if (this.blocking != blocking || c.isBlocking() != blocking) {
			try {
				c.configureBlocking(blocking);
				this.blocking = blocking;

			} catch (Exception ex) {
				printErrorLog(null, ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * <p>
	 * 수신 버퍼 사이즈 설정 설정
	 * </p>
	 * 
	 * @param size
	 *            버퍼 사이즈
	 */
	public void setBuffer(int size) {

		bufferSize = size;
	}

	/**
	 * <p>
	 * 연결되어 있는 채널로부터 ByteBuffer에 수신 처리를 수행합니다.<br/>
	 * 즉시 수신 가능한 데이터만 수신하는 버퍼입니다.
	 * </p>
	 * 
	 * @param buffer 수신 버퍼
	 * @return 읽기처리의 버퍼에 입력된 수신 데이터 사이즈
	 */
	@Override
	public int readNoWait(ByteBuffer buffer) throws IOException {

		synchronized (readLock) {
			SocketChannel c = this.channel;
			if (c == null) {
				throw new ClosedChannelException();
			}
			// An empty target returns 0 without touching the socket or readBuffer.
			if (!buffer.hasRemaining()) {
				return 0;
			}
			
			ILogger logger = null;
			long now = System.currentTimeMillis();
			// Pre-read bytes are consumed first; if they fill the target, the socket is not read
			// at all.
			int totalLength = readFromReadBuffer(buffer);
			if (!buffer.hasRemaining()) {
				return totalLength;
			}
			
			int length = (sslEngineWrapper == null ? c.read(buffer) : sslEngineWrapper.read(c, buffer));
			if (length > 0) {
				
				incReadLength(length);
				logger = BaseLogger.getContextLogger();

				if (logger != null && logger.isDebug()) {
					String msg = Messages.getString("EnSocketChannel.readNowaitDone", length, channelAddress, EnUtility.time2String(System.currentTimeMillis() - now, true));
					if (logger.isTrace()) {
						int position = buffer.position();

						try {
							byte[] temp = new byte[length];
							// Steps back over the bytes just read to copy them for the trace, then
							// restores position in finally.
							buffer.position(buffer.position() - length);
							buffer.get(temp);
							msg += (", " + Messages.getString("EnSocketChannel.ioData", new String(temp)));

						} catch (Throwable e) {
							msg += (", " + Messages.getString("EnSocketChannel.ioDataError", e.toString()));

						} finally {
							buffer.position(position);
						}
						logger.trace(msg);
					} else {
						logger.debug(msg);
					}
				}
				totalLength += length;
			} else if (length < 0) {
				// End of stream closes this channel and throws ClosedChannelException, so -1 is
				// never returned.
				closedClose();
			}
			return totalLength;
		}
	}


	@Override
	public int read() throws IOException {
		
		byte[] buff = new byte[1];
		return (read(buff) > 0 ? buff[0] & 0xFF : -1);
	}
	
	/**
	 * <p>
	 * 연결되어 있는 채널로부터 byte 배열에 수신 처리를 수행합니다.<br/>
	 * 지정된 배열의 크기만큼 버퍼 내에 존재하는 수신 응답 크기가 되면 리턴합니다.<br/>
	 * </p>
	 * 
	 * @param buff 수신 버퍼
	 * @return 수신한 데이터 길이
	 */
	@Override
	public int read(byte[] buff) throws IOException {
		
		// An empty array returns 0 without reading.
		return this.read(buff, 0, buff.length);
	}
	
	/**
	 * <p>
	 * 연결되어 있는 채널로부터 byte 배열에 수신 처리를 수행합니다.<br/>
	 * 지정된 배열의 크기만큼 버퍼 내에 존재하는 수신 응답 크기가 되면 리턴합니다.<br/>
	 * </p>
	 * 
	 * @param buff 수신 버퍼
	 * @param off 버퍼의 오프셋
	 * @param len 버퍼의 길이
	 * @return 수신한 데이터 길이
	 */
	@Override
	public int read(byte[] buff, int off, int len) throws IOException {

		return this.readInternal(ByteBuffer.wrap(buff, off, len));
	}

	/**
	 * <p>
	 * 연결되어 있는 채널로부터 ByteBuffer에 수신 처리를 수행합니다.<br/>
	 * 지정된 배열의 크기만큼 버퍼 내에 존재하는 수신 응답 크기가 되면 리턴합니다.<br/>
	 * </p>
	 * 
	 * @param buffer 수신 버퍼
	 * @return 읽기처리의 버퍼에 입력된 수신 데이터 사이즈
	 */
	public int read(ByteBuffer buffer) throws IOException {

		return this.readInternal(buffer);
	}

	/**
	 * <p>
	 * 연결되어 있는 채널로부터 ByteBuffer에 수신 처리를 수행합니다.
	 * </p>
	 * 
	 * @param buffer 수신 버퍼
	 * @return buffer에 설정된 데이터 길이 (limit - position)
	 */
	private int readInternal(ByteBuffer buffer) throws IOException {

		synchronized (readLock) {
			
			final int off = buffer.position();
			int len = buffer.limit() - off;
			final long now = System.currentTimeMillis();
			Throwable error = null;
			
			ILogger logger = BaseLogger.getContextLogger();
			try {
				if (logger != null && logger.isDebug()) {
					logger.debug(Messages.getString("BaseSocketChannel.readStart", len, channelAddress));
				}
				int bufferLength = this.readFromReadBuffer(buffer);	//기존 버퍼에 남은 데이터가 있는 경우 읽어온다.
				if (bufferLength > 0) {
					
					len -= bufferLength;
				}

				int ioMaxLength = buffer.remaining();
				int ioLength = 0;
				// Unlike readNoWait, this loops until the target buffer is full. A short read
				// therefore never returns; it ends in a full buffer, ClosedChannelException or
				// SocketTimeoutException.
				while (buffer.hasRemaining()) {
					
					SocketChannel c = this.channel;
					this.lastTime = System.currentTimeMillis();
					if (c == null) {
						if (ioLength > 0) {
							String msg = Messages.getString("EnSocketChannel.closedReadingChannel", this.toChannelString(), ioLength, len);
							if (logger != null && logger.isWarn()) {
								logger.warn(msg);
							}
							
							this.setIOLastError(msg);
						}
						
						// 채널 클로즈후 예외 발생 처리
						throw new ClosedChannelException();
					}
					
					int length = (sslEngineWrapper == null ? c.read(buffer) : sslEngineWrapper.read(c, buffer));
					if (length > 0) {
						if (logger != null && logger.isDebug()) {
							String msg = Messages.getString("EnSocketChannel.readDone", 
									length, channelAddress, EnUtility.time2String(System.currentTimeMillis() - now, true), buffer.remaining());
							
							if (logger.isTrace()) {
								
								try {
									int position = buffer.position();
									try {
										int offset = position - length;
										buffer.position(offset);
										byte[] buff = new byte[length];
										buffer.get(buff);
										msg += (", " + Messages.getString("EnSocketChannel.ioData", new String(buff)));
										
									} finally {
										buffer.position(position);
									}
								} catch (Throwable e) {
									msg += (", " + Messages.getString("EnSocketChannel.ioDataError", e.toString()));
								}
								
								logger.trace(msg);
							} else {
								logger.debug(msg);
							}
						}
						ioLength += length;
						
						
					} else if (length == 0) {
						
						// 수신 가능할 때까지 대기
						this.waitForReadable(logger, ioMaxLength, ioLength, now);
						
					} else if (length < 0) {
						if (ioLength > 0) {
							String msg = Messages.getString("EnSocketChannel.closedReadingChannel", this.toChannelString(), ioLength, len);
							if (logger != null && logger.isWarn()) {
								logger.warn(msg);
							}
							
							this.setIOLastError(msg);
						}
						
						// 읽기 시도중 채널이 닫힌 상태: 무조건 채널을 클로즈 처리한다.
						closedClose();
					}
				}
				this.incReadLength(ioLength);

				// Counts both pre-buffered and socket bytes, while incReadLength above counted
				// only the socket bytes.
				return bufferLength + ioLength;				
			} catch (Throwable e) {
				error = e;
				if (e instanceof IOException) {
					throw (IOException)e;
				} else if (e instanceof RuntimeException) {
					throw (RuntimeException)e;
				} else {
					throw new RuntimeException(e);
				}
			} finally {
				// Runs on success and failure alike, so every read is counted with its elapsed
				// time and any error.
				long etime = System.currentTimeMillis() - now;
				this.increaseCount(error, etime);
			}
		}
	}

	/**
	 * <p>
	 * 버퍼에 남아 있는 데이터 길이
	 * </p>
	 * 
	 * @return 버퍼 데이터 길이
	 */
	public int getBufferedLength() {

		return (readBuffer != null ? readBuffer.remaining() : 0);
	}

	/**
	 * <p>
	 * 수신 버퍼에서부터 수신처리를 수행합니다.
	 * </p>
	 * 
	 * @param buffer 수신 버퍼
	 * @return 읽기처리의 버퍼에 입력된 수신 데이터 사이즈
	 */
	private int readFromReadBuffer(ByteBuffer buffer) {

		int length = 0;
		if (readBuffer != null && readBuffer.hasRemaining()) {
			int position = readBuffer.position();

			length = Math.min(buffer.remaining(), readBuffer.remaining());
			// Copies straight from the backing array, so readBuffer must be array-backed. Buffers
			// from ByteBuffer.allocate are.
			buffer.put(readBuffer.array(), position, length);

			readBuffer.position(position + length);
		}
		return length;
	}

	/**
	 * 
	 * <p>
	 * 읽을 수 없을 때 대기시간 처리
	 * </p>
	 * 
	 * @param logger 로깅 객체
	 * @param maxLength 최대 길이
	 * @param readLength 읽은 데이터 길이
	 * @param startTimestamp 수신 시작 시간
	 */
	private void waitForReadable(ILogger logger, int maxLength, int readLength, long startTimestamp) throws IOException {

		
        if (logger != null && logger.isDebug()) {
			logger.debug(Messages.getString("EnSocketChannel.read", readLength, maxLength, channelAddress));
		}

        // Only a select that finds nothing checks the timeout. It is measured from the start of
        // the whole read call, not from the last byte received. readTimeout <= 0 waits without
        // limit.
        if (!this.isReadable(this.selectTimeout)) {

			// 리드 타임아웃 처리
			long eTime = System.currentTimeMillis() - startTimestamp;
			if (readTimeout > 0 && eTime >= readTimeout) {
				throw new SocketTimeoutException(Messages.getString("EnSocketChannel.readTimeout", EnUtility.time2String(eTime, true), readLength, maxLength));
			}
		}
		
	}

	/**
	 * <p>
	 * 처리수·시간·예외 갱신
	 * </p>
	 * 
	 * @param error
	 *            예외
	 * @param eTime
	 *            걸린 시간(ms)
	 */
	@Override
	public void increaseCount(Throwable error, long eTime) {

		super.increaseCount(error, eTime);
		
		BaseServerSocketChannel pc = this.parentChannel;
		if (pc != null) {
			// Counts are forwarded to the parent server channel as well.
			pc.increaseCount(error, eTime);
		}
	}

	/**
	 * 
	 * <p>
	 * 수신 길이 갱신
	 * </p>
	 * 
	 * @param length
	 *            길이
	 */
	@Override
	public  void incReadLength(int length) {
		
		super.incReadLength(length);
		
		BaseServerSocketChannel pc = this.parentChannel;
		if (pc != null) {
			pc.incReadLength(length);
		}
		
		Thread thread = Thread.currentThread();
		// Also counted per thread when running on an IOThread.
		if (thread instanceof IOThread) {
			((IOThread)thread).incReadLength(length);
		}
	}

	/**
	 * 
	 * <p>
	 * 송신갱신
	 * </p>
	 * 
	 * @param length
	 *            길이
	 */
	@Override
	public void incWriteLength(int length) {
		
		super.incWriteLength(length);
		
		BaseServerSocketChannel pc = this.parentChannel;
		if (pc != null) {
			pc.incWriteLength(length);
		}
		
		Thread thread = Thread.currentThread();
		if (thread instanceof IOThread) {
			((IOThread)thread).incWriteLength(length);
		}
	}

	/**
	 * 
	 * <p>
	 * 에러메시지 설정
	 * </p>
	 * 
	 * @param message
	 *            업무 메시지
	 */
	private void setIOLastError(String message) {
		
		Thread thread = Thread.currentThread();
		if (thread instanceof IOThread) {
			((IOThread)thread).setIOLastError(message);
		}
	}
	
	/**
	 * <p>
	 * 버퍼에 데이터를 읽어들이기 위한 메서드
	 * </p>
	 * 
	 * @return 버퍼에 기록된 길이
	 */
	private int fillReadBuffer() throws IOException {

		synchronized (readLock) {
			SocketChannel c = this.channel;
			if (c == null) {
				throw new ClosedChannelException();
			}
			
			Throwable error = null;
			long now = System.currentTimeMillis();
			try {
				if (readBuffer == null) {
					readBuffer = ByteBuffer.allocate(bufferSize);

				} else {
					// Unread bytes are never discarded: the buffer is refilled only after it has
					// been fully consumed.
					if (readBuffer.hasRemaining()) {
						return 0;
					}
					// Reallocated when setBuffer changed the size since the last fill; otherwise
					// the same array is reused.
					if (readBuffer.capacity() != bufferSize) {
						readBuffer = ByteBuffer.allocate(bufferSize);
					} else {
						readBuffer.clear();
					}
				}
				ILogger logger = BaseLogger.getContextLogger();
				int maxLength = readBuffer.remaining();
				while (true) {
					
					int length = (sslEngineWrapper == null ? c.read(readBuffer) : sslEngineWrapper.read(c, readBuffer));
					if (length > 0) {
						if (logger != null && logger.isDebug()) {
							String msg = Messages.getString("EnSocketChannel.bufferReadDone", 
									length, channelAddress, EnUtility.time2String(System.currentTimeMillis() - now, true));
							if (logger.isTrace()) {
								
								int bufferPosition = readBuffer.position();
								try {
									// flip() is used only to copy the received bytes for the trace
									// message. Restoring position leaves limit at the data end, so
									// the flip below still yields exactly those bytes.
									readBuffer.flip();
									byte[] temp = new byte[readBuffer.remaining()];
									readBuffer.get(temp);
									msg += (", " + Messages.getString("EnSocketChannel.ioData", new String(temp)));

								} catch (Throwable e) {
									msg += (", " + Messages.getString("EnSocketChannel.ioDataError", e.toString()));
							
								} finally {
									
									readBuffer.position(bufferPosition);
								}
								
								logger.trace(msg);
								
							} else {
								logger.debug(msg);
							}
						}
						// readBuffer is kept in read mode: position is the next unread byte and
						// limit is the end of data. The method returns after the first non-empty
						// read, which may fill only part of the buffer.
						readBuffer.flip();
						this.incReadLength(length);
						return length;
						
					} else if (length < 0) {
						String msg = Messages.getString("EnSocketChannel.closedReadingChannel", this.toChannelString(), 0, maxLength);
						if (logger != null && logger.isWarn()) {
							logger.warn(msg);
						}
						
						this.setIOLastError(msg);
						
						// 채널 클로즈 후 예외처리
						this.closedClose();
						
					} else if (length == 0) {
						this.waitForReadable(logger, maxLength, 0, now);
					}
				}
				
			} catch (Throwable e) {
				error = e;
				if (readBuffer != null) {
					readBuffer.limit(readBuffer.position());
				}
				if (e instanceof IOException) {
					throw (IOException)e;
				} else if (e instanceof RuntimeException) {
					throw (RuntimeException)e;
				} else {
					throw new RuntimeException(e);
				}
			} finally {
				long etime = System.currentTimeMillis() - now;
				this.increaseCount(error, etime);
			}
		}
	}

	/**
	 * <p>
	 * 버퍼에 데이터 채움
	 * </p>
	 */
	public void prepareReadBuffer() throws IOException {

		synchronized (readLock) {
			// Refills only when nothing unread remains.
			if (readBuffer == null || !readBuffer.hasRemaining()) {
				this.fillReadBuffer();
			}
		}
	}

	/**
	 * <p>
	 * 1행을 읽어들인다 (행 구분자: LF=0A 또는 CR=0D+LF=0A)
	 * </p>
	 * 
	 * @param includeSepa 행 구분자 포함 여부
	 * @return 읽기 버퍼
	 */
	@Override
	public byte[] readLine(boolean includeSepa) throws IOException {

		ByteReWriter reWriter = ByteReWriter.allocate();
		this.readLine(reWriter, includeSepa);
		byte[] data = reWriter.toByteArray();
		int length = reWriter.position();
		// toByteArray may be longer than the written length, so it is trimmed when they differ.
		if (data.length == length) {
			return data; 
		} else {
			byte[] lineData = new byte[length];
			System.arraycopy(data, 0, lineData, 0, length);
			return lineData;
		}
	}

	/**
	 * <p>
	 * 1행을 읽어들인다 (행 구분자: LF=0A 또는 CR=0D+LF=0A)
	 * </p>
	 * 
	 * @param reWriter 리 라이터 객체
	 * @param includeSepa 행 구분자 포함 여부
	 */
	private void readLine(ByteReWriter reWriter, boolean includeSepa) throws IOException {

		synchronized (readLock) {
			int b = 0;
			int crB = 0;
			while (true) {
				this.prepareReadBuffer();
				// Each pass takes one byte from readBuffer and refills it only once it is empty,
				// so bytes after the LF stay buffered for the next read. A CR is held back and
				// emitted only if a byte other than LF follows. For example, "ab\r\n" gives "ab",
				// or "ab\r\n" with includeSepa, and "a\rb\n" gives "a\rb". A line is returned only
				// once its LF arrives; end of stream surfaces as ClosedChannelException from the
				// refill.
				b = readBuffer.get();
	
				if (b == CHAR_0A) {
					if (includeSepa) {
						if (crB == CHAR_0D) {
							reWriter.put((byte) crB);
						}
						reWriter.put((byte) b);
					}
					break;
					
				} else if (b == CHAR_0D) {
					crB = b;
					
				} else {
					if (crB == CHAR_0D) {
						reWriter.put((byte) crB);
					}
					crB = 0;
					reWriter.put((byte) b);
				}
			}
		}
	}

	/**
	 * <p>
	 * 1행을 읽어들인다 (행 구분자: LF=0A 또는 CR=0D+LF=0A)
	 * </p>
	 * 
	 * @param encoding 문자 인코딩(미지정시 기본 인코딩)
	 */
	@Override
	public String readLine(String encoding) throws IOException {

		ByteReWriter reWriter = ByteReWriter.allocate();
		this.readLine(reWriter, false);
		// A blank encoding falls back to the platform default charset.
		if (!EnUtility.isBlank(encoding)) {
			return new String(reWriter.toByteArray(), 0, reWriter.position(), encoding);
		} else {
			return new String(reWriter.toByteArray(), 0, reWriter.position());
		}
	}

	/**
	 * <p>
	 * 통신 연결 상태를 확인(접속 확립 및 계속 사용 가능 여부)
	 * </p>
	 * 
	 * @param timeout 타임아웃(ms)
	 * @return true 연결 상태, false 미연결 상태
	 */
	public boolean isAlive(int timeout) {

		SocketChannel ch = this.channel;
		if (ch == null) {
			return false;
		}

		// 블로킹 모드에서 채널이 열려 있으면 연결 상태로 판단
		if (ch.isBlocking() && ch.isOpen()) {
			return true;
		}
		

		boolean result = false;
		Selector selector = null;
		try {
			if (isSelectorReuse && READ_SELECTOR != null) {
				READ_SELECTOR.isAccessible(ch, timeout);
			} else {
				selector = Selector.open();
				// The key is not cancelled here; closing the selector in finally deregisters it.
				ch.register(selector, SelectionKey.OP_READ);
				selector.select(timeout);		
			}
			
			// True whenever the wait finishes without error, whether or not data arrived; a closed
			// channel gives false.
			result = true;
		} catch (ClosedChannelException ex) {
			
		} catch (Throwable ex) {
			printErrorLog(null, ex);
			
		} finally {
			try {
				if (selector != null) {
					selector.close();
				}
			} catch (Throwable e) {
				printErrorLog(null, e);
			}
		}

		return result;
	}

	/**
	 * <p>
	 * 수신할 수 있는 데이터가 있는가를 확인
	 * </p>
	 */
	public boolean isReadable() throws IOException {

		return this.isReadable(this.selectTimeout);
	}

	/**
	 * <p>
	 * 수신용 데이터 존재 여부 결과 판독
	 * </p>
	 * 
	 * @param timeout
	 *            타임아웃(ms)
	 * @return 수신 데이터 존재 시 true
	 */
	public boolean isReadable(int timeout) throws IOException {

		SocketChannel c = this.channel;
		if (c == null) {
			return false;
		}

		Socket socket = c.socket();
		if (socket == null || socket.isClosed()) {
			return false;
		}
		
		// Thread.interrupted() clears the flag. The channel is closed before
		// ClosedByInterruptException is thrown, so an interrupt ends the connection.
		if (Thread.interrupted()) {
			try {
				close("Interrupted", 0);

			} catch (Exception e) {
				printErrorLog(null, e);
			}

			throw new ClosedByInterruptException();
		}
		
		
		// The shared selector decides readiness even for blocking channels and returns before the
		// blocking check.
		if (isSelectorReuse && READ_SELECTOR != null) {
			return READ_SELECTOR.isAccessible(c, timeout);
		} else {
			// A blocking channel cannot be registered with a Selector
			// (IllegalBlockingModeException). So without the shared selector it is reported
			// readable at once, and the following read blocks, bounded by SO_TIMEOUT.
			if (c.isBlocking()) {
				return true;
			}
		}
		
		boolean result = false;
		Selector selector = null;
		Set selectedKeys = null;
		Iterator iter = null;
		SelectionKey selected = null;

		try {
			selector = Selector.open();
			c.register(selector, SelectionKey.OP_READ);

			if (selector.select(timeout) > 0) {
				selectedKeys = selector.selectedKeys();
				iter = selectedKeys.iterator();
				if (iter.hasNext()) {
					selected = (SelectionKey) iter.next();
					iter.remove();

					if (selected.isReadable()) {
						result = true;
					}
				}
			}
			
		} catch (ClosedChannelException ex) {
			result = false;
		} catch (Throwable ex) {
			result = false;
			printErrorLog(null, ex);
		
		} finally {
			try {
				if (selected != null) {
					selected.cancel();
				}
			} catch (Throwable e) {
				printErrorLog(null, e);
			}
			
			try {
				if (selectedKeys != null) {
					selectedKeys.clear();
				}
			} catch (Throwable e) {
				printErrorLog(null, e);
			}
			
			try {
				if (selector != null) {
					selector.close();
				}
			} catch (Throwable e) {
				printErrorLog(null, e);
			}
		}

		return result;
	}

	/**
	 * <p>
	 * 지정한 바이트를 쓰기 (블로킹)
	 * </p>
	 * 
	 * @param data
	 *            쓰기 데이터
	 */
	@Override
	public void write(int data) throws IOException {
		
		byte[] buff = new byte[1];
		buff[0] = (byte) data;
		this.write(buff, 0, 1);
	}

	/**
	 * <p>
	 * 지정한 바이트 배열을 쓰기 (블로킹)
	 * </p>
	 * 
	 * @param buff
	 *            쓰기 버퍼
	 */
	@Override
	public void write(byte[] buff) throws IOException {

		this.write(buff, 0, buff.length);
	}

	/**
	 * <p>
	 * 지정한 바이트 배열을 쓰기 (블로킹)<br/>
	 * SSL 처리가 설정되어 있으면, SSL 엔진으로 변환한 데이터를 송신합니다.
	 * </p>
	 * 
	 * @param buff 쓰기 버퍼
	 * @param off 버퍼 내 시작 위치
	 * @param len 쓰기 길이
	 */
	@Override
	public void write(byte[] buff, int off, int len) throws IOException {

		// The lock covers both wrap and send, so records reach the socket in the same order they
		// were wrapped.
		synchronized (writeLock) {
			if (sslEngineWrapper != null) {
				// When wrap returns null, nothing is sent.
				buff = sslEngineWrapper.wrap(buff, off, len);
				if (buff == null) {
					return;
				}
				off = 0;
				len = buff.length;
			}
			this.writeInternal(ByteBuffer.wrap(buff, off, len));
		}
	}

	/**
	 * <p>
	 * 지정한 버퍼를 쓰기 (블로킹)<br/>
	 * SSL 처리가 설정되어 있으면, SSL 엔진으로 변환한 데이터를 송신합니다.
	 * </p>
	 * 
	 * @param buffer 쓰기 버퍼
	 */
	public void write(ByteBuffer buffer) throws IOException {

		synchronized (writeLock) {
			ByteBuffer tempBuffer = buffer;
			if (sslEngineWrapper != null) {
				tempBuffer = sslEngineWrapper.wrap(buffer);
				if (tempBuffer == null) {
					return;
				}
			}
			writeInternal(tempBuffer);
		}
	}

	/**
	 * <p>
	 * 지정한 버퍼를 쓰기 (블로킹)
	 * </p>
	 * 
	 * @param buffer 쓰기 버퍼
	 */
	private void writeInternal(ByteBuffer buffer) throws IOException {
		
		ILogger logger = BaseLogger.getContextLogger();
		Throwable error = null;
		Selector selector = null;
		long now = System.currentTimeMillis();
		long etime;
		int len = buffer.remaining();
		
		try {
			int totalLength = 0;
			while (buffer.hasRemaining()) {
				SocketChannel c = this.channel;
				if (c == null) {
					throw new ClosedChannelException();
				}
			
				this.lastTime = System.currentTimeMillis();
				int length = c.write(buffer);
				if (length > 0) {
					totalLength += length;
					
					if (logger != null && logger.isDebug()) {
						String msg = Messages.getString("EnSocketChannel.writeDone", length, channelAddress, EnUtility.time2String(System.currentTimeMillis() - now, true));
						if (logger.isTrace()) {
							
							try {
								int position = buffer.position();
								try {
									int offset = position - length;
									buffer.position(offset);
									byte[] buff = new byte[length];
									buffer.get(buff);
									msg += (", " + Messages.getString("EnSocketChannel.ioData", new String(buff)));
									
								} finally {
									buffer.position(position);
								}
							} catch (Throwable e) {
								msg += (", " + Messages.getString("EnSocketChannel.ioDataError", e.toString()));
							}
							
							logger.trace(msg);
						} else {
							logger.debug(msg);
						}
						
					}
					
				} else if (length < 0) {
					if (totalLength > 0) {
						String msg = Messages.getString("EnSocketChannel.closedWritingChannel", this.toChannelString(), totalLength, len);
						if (logger != null && logger.isWarn()) {
							logger.warn(msg);
						}
						
						this.setIOLastError(msg);
					}
					
					closedClose();
					
				} else if (length == 0) {

					if (buffer.hasRemaining()) {
						if (logger != null && logger.isDebug()) {
							logger.debug(Messages.getString("EnSocketChannel.write", totalLength, len, channelAddress));
						}

						etime = System.currentTimeMillis() - now;
						// The 30 minute limit counts from the start of this call, not from the
						// last progress.
						if (etime >= DEFAULT_WRITE_TIMEOUT) {
							throw new IOException(Messages.getString("EnSocketChannel.writeTimeout", EnUtility.time2String(etime, true), buffer.position()));
						}
						
						if (Thread.interrupted()) {
							try {
								close("Interrupted", 0);

							} catch (Exception e) {
								printErrorLog(null, e);
							}

							throw new ClosedByInterruptException();
						}
						
						if (isSelectorReuse && WRITE_SELECTOR != null) {
							WRITE_SELECTOR.isAccessible(c, DEFAULT_SELECT_TIMEOUT);
						} else {
							
							try {
								if (selector == null) {
									selector = Selector.open();
								}
								SelectionKey key = c.register(selector, SelectionKey.OP_WRITE);
								int count = selector.select(DEFAULT_SELECT_TIMEOUT);
								if (count != 1) {
									// An interrupt during this sleep is rethrown and leaves the
									// method wrapped in a RuntimeException.
									Thread.sleep(10);
								}
								key.cancel();
								selector.selectNow();

							} catch (InterruptedException e) {
								throw e;
								
							} catch (Exception e) {
								if (logger != null && logger.isError()) {
									logger.error(e);
								}
								if (selector != null) {
									try {
										selector.close();
									} catch (Exception e1) {
									}
									selector = null;
								}
								EnUtility.sleepForce(10);
							}
						}
					}
				}
			}
			// Counts bytes actually written to the socket, which under TLS is the wrapped length,
			// not the caller's length.
			this.incWriteLength(totalLength);
			
		} catch (Throwable e) {
			error = e;
			if (e instanceof IOException) {
				throw (IOException)e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new RuntimeException(e);
			}
		} finally {
			try {
				if (selector != null) {
					selector.close();
				}
			} catch (Exception e) {
				printErrorLog(logger, e);
			}

			etime = System.currentTimeMillis() - now;
			this.increaseCount(error, etime);
		}
	}

	/**
	 * <p>
	 * 문자열 취득
	 * </p>
	 * 
	 * @return 문자열 형식
	 */
	@Override
	public String toChannelString() {

		if (channelAddress != null) {
			return channelAddress;
		}
		
		SocketChannel c = channel;
		if (c != null) {
			return toStringSocket(c, parentChannel == null);
		}

		return "Closed[" + EnUtility.getObjectID(this) + "]" + (address != null ? "(" + address + ")" : "");
	}
	
	/**
	 * <p>
	 * 원격지 호스트 이름 취득
	 * </p>
	 * 
	 * @return 원격지 호스트 문자열 형식
	 */
	public String getRemoteHostName() {

		SocketChannel c = channel;
		if (c == null) {
			return null;
		}
		
		Socket s = c.socket();
		if (s == null) {
			return null;
		}
		
		InetAddress addr = s.getInetAddress();
		return (addr != null ? addr.getHostName() : "-") + ":" + s.getPort();
	}
	
	/**
	 * <p>
	 * 원격지 호스트 주소 문자열 취득 
	 * </p>
	 * 
	 * @return 원격지 호스트 주소 문자열 형식
	 */
	public String getRemoteAddressString() {

		SocketChannel c = channel;
		if (c == null) {
			return null;
		}
		
		Socket s = c.socket();
		if (s == null) {
			return null;
		}
		
		InetAddress addr = s.getInetAddress();
		return (addr != null ? addr.getHostAddress() : "-") + ":" + s.getPort();
	}
	
	/**
	 * <p>
	 * 로컬 호스트 주소 문자열 취득 
	 * </p>
	 * 
	 * @return 로컬 호스트 주소 문자열 형식
	 */
	public String getLocalAddressString() {

		SocketChannel c = channel;
		if (c == null) {
			return null;
		}
		
		Socket s = c.socket();
		if (s == null) {
			return null;
		}
		
		InetAddress addr = s.getLocalAddress();
		return (addr != null ? addr.getHostAddress() : "-") + ":" + s.getLocalPort();
	}
	
	@Override
	public String getAddressString() {
		
		// Without a parent the local address is shown; for a channel with a parent, the remote
		// one.
		if (parentChannel == null) {
			return getLocalAddressString();
		} else {
			return getRemoteAddressString();
		}
	}
	
	/**
	 * <p>
	 * 문자열 취득
	 * </p>
	 * 
	 * @return 문자열 형식
	 */
	@Override
	public String toString() {

		String channelStr = (channel != null ? "[" + EnUtility.getObjectID(channel) + "]" : "");
		String thisStr = "[" + EnUtility.getObjectID(this) + "]";
		return (EnUtility.isBlank(channelAddress) ? "SocketChannel" + thisStr + channelStr : channelAddress + thisStr + channelStr);
	}
	
	/**
	 * <p>
	 * 세션 취득·필요에 따라 생성
	 * </p>
	 * 
	 * @return 세션 객체
	 */
	@Override
	public synchronized Map<String, Object> getSession() {

		if (session == null) {
			// Created lazily under this object's monitor; the map itself is synchronized for
			// concurrent access.
			session = Collections.synchronizedMap(new HashMap<String, Object>());
		}
		return session;
	}
	

	/**
	 * <p>
	 * 수신 동기화 객체 반환
	 * </p>
	 * 
	 * @return 수신 동기화 객체
	 */
	@Override
	public Object getReadLock() {

		return readLock;
	}

	/**
	 * <p>
	 * 송신 동기화 객체 반환
	 * </p>
	 * 
	 * @return 송신 동기화 객체
	 */
	@Override
	public Object getWriteLock() {

		return writeLock;
	}
	
	/**
	 * <p>
	 * SSL설정 취득
	 * </p>
	 * 
	 * @return SSL엔진 객체
	 */
	public SSLEngineWrapper getSslEngineWrapper() {
		
		return sslEngineWrapper;
	}
	
	/**
	 * <p>
	 * SSL설정
	 * </p>
	 * 
	 * @param sslEngineWrapper the sslEngineWrapper to set
	 */
	public void setSslEngineWrapper(SSLEngineWrapper sslEngineWrapper) {
		
		this.sslEngineWrapper = sslEngineWrapper;
	}

	/**
	 * <p>
	 * readBuffer 취득
	 * </p>
	 * 
	 * @return readBuffer
	 */
	public ByteBuffer getReadBuffer() {

		return this.readBuffer;
	}
	

	@Override
	public byte[] readUntilClosed() throws IOException {
		
		synchronized (readLock) {
			
			ByteBuffer buffer = ByteBuffer.allocate(8192);
			
			long sTime = System.currentTimeMillis();
			do {
				int readLength = -1;
				try {
					// End of stream reaches here as ClosedChannelException from readNoWait,
					// leaving readLength at -1 so the collected bytes are returned.
					readLength = readNoWait(buffer);
				} catch (ClosedChannelException e) {
				}
				if (readLength < 0) {
					
					buffer.flip();
					byte[] data = new byte[buffer.limit()];
					buffer.get(data);
					return data;
				}
				if (!buffer.hasRemaining()) {
					
					// Capacity doubles when full: 8192, 16384, 32768 and so on.
					ByteBuffer temp = ByteBuffer.allocate(buffer.capacity() * 2);
					buffer.flip();
					temp.put(buffer);
					
					buffer = temp;
				}
				
				if (readLength == 0) {
					EnUtility.sleepForce(10);
				}
				
				long eTime = System.currentTimeMillis() - sTime;
				// The limit covers the whole transfer from the start of the call. With the default
				// 50000 ms, the peer must finish and close within 50 s.
				if (this.readTimeout > 0 && eTime >= this.readTimeout) {
					
					throw new SocketTimeoutException(Messages.getString(
							"EnSocketChannel.readTimeout2", EnUtility.time2String(eTime, true), readLength));						
				}
			} while (true);
		}
	}

	/**
	 * <p>
	 * 서버 측 SSL handshake 처리<br/>
	 * 이미 SSL 엔진이 설정되어 있으면 false를 반환합니다.<br/>
	 * </p>
	 * 
	 * @return handshake 수행 시 true
	 */
	public synchronized boolean sslHandshake() throws Exception {
		
		// Server-side handshake runs only once; an existing engine makes this return false.
		if (this.getSslEngineWrapper() != null) {
			return false;
		}
		long etime = System.currentTimeMillis();
		String tlsVer = getTlsVersion();
		String type = getCertificateType();
		String passwd = getCertificatePassword();
		byte[] certificate = getCertificate();

		ILogger logger = BaseLogger.getContextLogger();
		if (logger != null && logger.isDebug()) {
			logger.debug(Messages.getString("BaseServerSocketChannel.initSslClient", this, type));
		}

		// Server mode; the handshake does its I/O through this object.
		SSLEngineWrapper sslEngineWrapper = new SSLEngineWrapper(tlsVer, type, passwd, certificate);
		sslEngineWrapper.setUseClientMode(false);
		this.setSslEngineWrapper(sslEngineWrapper.handshake(this, false));

		if (logger != null && logger.isDebug()) {
			logger.debug(Messages.getString("BaseServerSocketChannel.initSslClientDone", this, type,
					EnUtility.time2String(System.currentTimeMillis() - etime, true)));
		}
		return true;
	}
	
	public Socket socket() {
		
		return (channel != null ? channel.socket() : null);
	}
	
	public boolean isOpen() {
		
		return (channel != null ? channel.isOpen() : false);
	}
	
	public boolean isConnected() {
		
		return (channel != null ? channel.isConnected() : false);
	}
}
