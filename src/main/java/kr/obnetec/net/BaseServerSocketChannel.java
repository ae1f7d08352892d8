/*
 * Wraps a server socket channel and keeps a synchronized list of accepted client channels. Clients
 * enter through addClient, which can first run an SSL handshake and then gives them the server's
 * read timeout and the server itself as parent. They leave through removeClient, through
 * chkChildren sweeping out closed, dead, failing or idle ones, or through clear when the server
 * closes. getNextClient hands clients out round-robin. Loops run over the array snapshot from
 * getClients, so entries can be removed while iterating.
 */
package kr.obnetec.net;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.util.EnUtility;

/**
 * ServerSocket 클래스.
 * 
 * ServerSocket에서 accept 된 client 채널 목록을 관리한다.
 * 
 */
public class BaseServerSocketChannel extends BaseChannel {
	/**
	 * Set to null by closeProc, which makes later closeProc calls return early.
	 */
	private ServerSocketChannel socketChannel;
	
	/** ServerSocket 에서 accept 된 client. */
	protected final List<BaseSocketChannel> clientList = Collections.synchronizedList(new ArrayList<BaseSocketChannel>());
	
	/** client 리스트를 순회하면서 next element 를 순회하기 위한 인덱스. */
	private int nextElementIdx = -1;
	/** 클라이언트 Accept이후 read 발생시까지의 최대응답대기시간. (초) */
	private int readTimeoutSecond = 60;
	
	/** <code>true</code> 일 경우, 서버소켓채널이 종료된 것이다. */
	protected boolean closed = false;
	
	public BaseServerSocketChannel(ServerSocketChannel socketChannel) {
		this(socketChannel, null);
	}
	
	/**
	 * The selector may be null, in which case closeProc skips the wakeup; selector and startTime
	 * are inherited fields.
	 */
	public BaseServerSocketChannel(ServerSocketChannel socketChannel, Selector selector) {
		this.socketChannel = socketChannel;
		this.selector = selector;
		this.startTime = System.currentTimeMillis();
	}
	
	/** client list에서 next element를 순차적으로 뽑아낸다. */
	public BaseSocketChannel getNextClient() {
		synchronized (clientList) {
			if (clientList.isEmpty())
				return null;
			// The index starts at -1, so the first call returns element 0. It wraps to 0 past the
			// end, which also covers the list shrinking after removals: with 3 clients, successive
			// calls give 0, 1, 2, 0.
			nextElementIdx++;
			if (nextElementIdx >= clientList.size())
				nextElementIdx = 0;
			return clientList.get(nextElementIdx);
		}
	}
	
	/** 해당채널을 client list에 추가한다. */
	public boolean addClient(BaseSocketChannel channel) throws Exception {
		return addClient(channel, false);
	}
	
	/** 해당채널을 client list에 추가한다. */
	public boolean addClient(BaseSocketChannel channel, boolean sslHandshake) throws Exception {
		// Handshakes only when both SSL and the flag are set, with this server's certificate
		// settings. A ClosedChannelException leaves the channel unadded and returns false; other
		// exceptions propagate.
		if (isSsl() && sslHandshake) {
			// The client inherits this server's TLS version and certificate settings before the
			// handshake.
			channel.setSsl(true);
			channel.setTlsVersion(getTlsVersion());
			channel.setCertificateType(getCertificateType());
			channel.setCertificatePassword(getCertificatePassword());
			channel.setCertificate(getCertificate());
			try {
				channel.sslHandshake();
			} catch (ClosedChannelException ignore) {
				return false;
			}
		}
		// A client is listed only after any handshake succeeds. The timeout is copied now, and
		// later changes reach it through setReadTimeoutSecond.
		this.clientList.add(channel);
		channel.setReadTimeoutSecond(this.readTimeoutSecond);
		channel.setParentChannel(this);
		return true;
	}
	
	/** 해당채널을 client list에서 제거한다. */
	public void removeClient(BaseSocketChannel channel) {
		this.clientList.remove(channel);
	}
	
	/** 해당채널을 client list에서 제거한다. */
	public BaseSocketChannel removeClient(int idx) {
		// An out-of-range index throws as List.remove does.
		return this.clientList.remove(idx);
	}
	
	/** 등록된 client 개수를 반환한다. */
	public int getClientCount() {
		return this.clientList.size();
	}
	
	/** 지정된 채널이 client 채널인지 체크한다. */
	public boolean isClient(BaseSocketChannel channel) {
		for (BaseSocketChannel e : getClients()) {
			// Matching is by identity, not equals.
			if (e != null && e == channel)
				return true;
		}
		return false;
	}
	
	public BaseSocketChannel getClient(int idx) {
		return this.clientList.get(idx);
	}
	
	/** 현재 접속 클라이언트 steam 객체를 배열로 반환한다. */
	public BaseSocketChannel[] getClients() {
		synchronized (this.clientList) {
			// The snapshot is taken under the list lock, so changes made afterwards are not
			// reflected in it.
			return this.clientList.toArray(new BaseSocketChannel[this.clientList.size()]);
		}
	}
	
	/** 현재 생성된 모든 socket의 영속 유효성을 체크한다. */
	public void chkChildren(long idleTime) {
		ILogger logger = BaseLogger.getContextLogger();
		for (BaseSocketChannel channel : getClients()) {
			try {
				// Each client goes through these stages in order: null or already closed
				// (dropped), failing isAlive (closed as "IsNotAlive"), throwing during the check
				// (closed as "CheckError"), then the idle test.
				if (channel == null || channel.isClosed()) {
					if (logger != null && logger.isInfo()) {
						logger.info(Messages.getString("EnServerSocketChannel.closedSessionClose", this, channel != null ? channel.toChannelString() : null));
                    }
					this.clientList.remove(channel);
					continue;
				}
				if (channel.isAlive(50) == false) {
					if (logger != null && logger.isInfo()) {
						logger.info(Messages.getString("EnServerSocketChannel.notaliveSessionClose", this, channel.toChannelString()));
                    }
					channel.close("IsNotAlive", 0);
					this.clientList.remove(channel);
					continue;
				}
			} catch (Throwable e) {
				if (channel != null) {
					if (logger != null && logger.isWarn()) {
						logger.warn(BaseLogger.makeErrorMessage(Messages.getString("EnServerSocketChannel.clientChkError", this, channel.toChannelString()), e), e);
                    }
					try {
						channel.close("CheckError", 0);
					} catch (Exception ioe) {
						if (logger != null)
							logger.warn(ioe);
					}
					this.clientList.remove(channel);
					continue;
				}
			}
			// Age is measured in milliseconds from the last activity timestamp, and idleTime of 0
			// or less disables the check. With idleTime 30000 and activity 45000 ms ago, the
			// client is closed as "Idle" and removed.
			if (idleTime > 0 && idleTime < (System.currentTimeMillis() - channel.getLastTimestamp())) {
				if (logger != null && logger.isInfo()) {
					logger.info(Messages.getString("EnServerSocketChannel.idleSessionClose", this, channel.toChannelString(), EnUtility.time2String(idleTime, true)));
                }
				try {
					channel.close("Idle", 0);
				} catch (Exception e) {
					if (logger != null)
						logger.warn(e);
				}
				this.clientList.remove(channel);
			}
		}
	}
	
	public void setSocketChannel(ServerSocketChannel socketChannel) {
		this.socketChannel = socketChannel;
	}
	
	public ServerSocketChannel getSocketChannel() {
		return socketChannel;
	}
	
	/** 채널 종료 */
	public void closeProc(final String reason, int timeout) throws IOException {
		ILogger logger = BaseLogger.getContextLogger();
		try {
			String address = toChannelString();
			if (logger != null && logger.isTrace()) {
				logger.trace(Messages.getString("EnServerSocketChannel.closeStart", reason,
						EnUtility.getObjectID(this), address, getClientCount(),
						EnUtility.getObjectID(this.socketChannel)));
			}
			// A missing socket means closing has already happened or nothing was set, so the
			// closed flag is not touched.
			if (socketChannel == null) {
				return;
			}
			// The flag is set before the wakeup, so a thread blocked in select returns and can
			// already read isClosed().
			closed = true;
			if (selector != null) {
				selector.wakeup();
			}
			socketChannel.close();
			setSocketChannel(null);
			// Every client is closed together with the server.
			clear();
			if (logger != null && logger.isDebug()) {
				logger.debug(Messages.getString("EnServerSocketChannel.close", reason, EnUtility.getObjectID(this), address));
			}
		} catch (Throwable e) {
			if (logger != null && logger.isWarn()) {
				logger.warn(BaseLogger.makeErrorMessage(Messages.getString("EnServerSocketChannel.closeFail", EnUtility.getObjectID(this), reason), e), e);
			}
		}
	}
	
	/** 모든 client 채널을 제거한다. */
	public int clear() {
		int count = 0;
		// The parent link is removed before each close, and the list is emptied even if some
		// closes fail. The count covers only clean closes: with 3 clients where one close throws,
		// the method returns 2 and the list ends empty.
		synchronized (clientList) {
			for (BaseSocketChannel sc : getClients()) {
				try {
					sc.setParentChannel(null);
					sc.close("Clear", 0);
					count++;
				} catch (Exception e) {
					ILogger logger = BaseLogger.getContextLogger();
					if (logger != null && logger.isWarn())
						logger.warn(e);
				}
			}
			clientList.clear();
		}
		return count;
	}
	
	public String toString() {
		return new StringBuilder()
		.append( socketChannel != null ? toStringSocket(socketChannel) : "ServerSocketChannel")
		.append( "[").append(EnUtility.getObjectID(this)).append("]")
		.toString();
	}
	
	public String toChannelString() {
		return socketChannel != null ? toStringSocket(socketChannel) : "";
	}
	
	public String getAddressString() {
		return toChannelString();
	}
	
	/** 클라이언트 Accept이후 read 발생시까지의 최대응답대기시간. (초) */
	public synchronized void setReadTimeoutSecond(int value) {
		this.readTimeoutSecond = value;
		// Besides storing the default for future clients, the new timeout is pushed to every
		// current client.
		for (BaseSocketChannel client : getClients())
			client.setReadTimeoutSecond(value);
	}
	
	public List<BaseSocketChannel> getClientList() {
		// This is the live synchronized list, so callers iterating it must synchronize on it
		// themselves.
		return this.clientList;
	}
	public boolean isClosed() {
		return this.closed;
	}
}
