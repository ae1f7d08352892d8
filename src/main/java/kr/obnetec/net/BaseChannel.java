/*
 * Abstract base for network channels. It holds SSL and certificate settings, the selector and
 * selection key, one list of callbacks for close and unlock events, a lock-owner tag, and I/O
 * statistics exposed as MBean attributes and operations. close wakes the selector and cancels the
 * key while holding the channel monitor, then calls the subclass's closeProc and fires the close
 * callbacks. Statistics are kept here under the channel monitor unless a parent IOStatistics is
 * set. In that case every increment goes to the parent, and the counters here are not updated.
 * Subclasses supply isClosed, closeProc, the string forms and the read timeout.
 */
package kr.obnetec.net;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanOperation;

public abstract class BaseChannel implements IOStatistics {

	/**
	 * Passed to closeProc by close(reason) and closeChannel; closeChannelImmediately and finalize
	 * pass 0 instead.
	 */
	protected static final int DEFAULT_CLOSE_TIMEOUT = 10000;
	
    /**
     * 마지막 작업(read, write)를 시작한 시간을 기록한다.
     */
    protected long startTime;

    /**
     * 마지막 작업(read, write) 시간
     */
    protected long lastTime = System.currentTimeMillis();

    /**
     * Also used for unlock notification. The firing loops copy the list to an array first, so a
     * callback can add or remove entries without disturbing the loop in progress.
     */
    protected final List<ChannelCallback> closedCallbackList = Collections.synchronizedList(new ArrayList<ChannelCallback>());

    protected Selector selector;

    protected boolean ssl;
    
    protected String tlsVersion;

    protected String certificateType;

    protected String certificatePassword;

    protected byte[] certificate;
	protected SelectionKey selectKey;

	/**
	 * When set, increaseCount, incReadLength and incWriteLength forward to it, and the getters
	 * here keep returning this object's own counters.
	 */
	private IOStatistics parentStatistics;

	/**
	 * Reset by clearChannelStatisticsAt to the timestamp it is given.
	 */
	private long channelStatisticsStartTimestamp = System.currentTimeMillis();

	private long lastChannelIoTimestamp;

	private long channelCallCount;

	private long channelErrorCount;

	/**
	 * Running total of the eTime values given to increaseCount.
	 */
	private long channelCallETime;

	private long channelCallMaxETime;

	private long lastChannelErrorTimestamp;

	private Throwable lastChannelException;

	private long readLength;

	private long writeLength;

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }
    public String getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    public String getCertificatePassword() {
        return certificatePassword;
    }

    public void setCertificatePassword(String certificatePassword) {
        this.certificatePassword = certificatePassword;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

	protected static void printErrorLog(ILogger logger, final Throwable e) {
		// The noti flag set to true logs the throwable directly, so no message is needed.
		printErrorLog(logger, null, e, true);
	}

	protected static void printErrorLog(ILogger logger, final String msg,
			final Throwable e, boolean noti) {
		// Falls back to the context logger; if that is also null, nothing is logged.
		if (logger == null) {
			logger = BaseLogger.getContextLogger();
		}
		if (logger != null && logger.isWarn()) {
			if (noti) {
				logger.warn(e);
			} else {
				// With noti false, the message and the stack trace are written into one warning.
				final StringWriter sw = new StringWriter();
				sw.append(msg);
				if (e != null) {
					sw.append("\n");
					final PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
				}
				logger.warn(sw.toString());
			}
		}
	}
	
    public final void close(final String reason) throws IOException {
    	close(reason, DEFAULT_CLOSE_TIMEOUT);
    }
    
    public final void close(final String reason, final int timeout) throws IOException {
        try {
            // Waking the selector lets a thread blocked in select return before the key is
            // cancelled; the key is cancelled only when a selector is set.
            synchronized (this) {
                try {
                    if (selector != null) {
                    	selector.wakeup();
                    	if(this.selectKey != null){
                    		this.selectKey.cancel();
                    	}
                    }
                } catch (Throwable e) {
                    printErrorLog(null, e);
                }
            }
        } finally {
        	// Runs after the selector step whatever its outcome; if closeProc throws, the
        	// exception propagates and the close callbacks are not fired.
        	this.closeProc(reason, timeout);
        	fireCloseCallback();
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
        try {
            boolean closed = isClosed();
            if (!closed) {
                // Uses a timeout of 0. Errors from close are logged and do not propagate out of
                // finalize.
                close("Finalize", 0);
            }
        } catch (Throwable e) {
            printErrorLog(null, e);
        }

    }

    protected abstract boolean isClosed();
    protected abstract void closeProc( String reason, int timeout ) throws IOException;

    /**
     * Guards against re-entry: a callback that closes or unlocks this channel does not fire
     * callbacks again. The flag is per thread, so unlocking during close callbacks on the same
     * thread fires no unlock callbacks.
     */
    private final ThreadLocal<Boolean> eventProcessing = new ThreadLocal<Boolean>();

    void fireCloseCallback() {
        // Skips firing when this thread is already inside a close or unlock callback.
        if (eventProcessing.get() != null)
            return;
        eventProcessing.set(Boolean.TRUE);
        try {
            for (final ChannelCallback ele : closedCallbackList.toArray(new ChannelCallback[0])) {
                try {
                    // A failing callback is logged, and the remaining callbacks still run.
                    ele.closed(this);
                } catch (Throwable e) {
                	printErrorLog(null, e);
                }
            }
        } finally {
            eventProcessing.remove();
        }
    }



    public void removeCloseCallback(final ChannelCallback closeCallback) {
        closedCallbackList.remove(closeCallback);
    }

    public void addCloseCallback(final ChannelCallback closeCallback) {
        closedCallbackList.add(closeCallback);
    }

    public static final String toStringSocket(final SocketChannel sc, boolean connect) {
        if (sc == null)
            return null;
        // Produces "localAddress:localPort->remoteAddress:remotePort" when connect is true, with
        // "<-" otherwise; an address that is null prints as empty.
        return BaseChannel.toStringSocket(sc.socket(), connect);
    }
    
    public static final String toStringSocket(final Socket s, boolean connect) {
        if (s == null)
            return null;
        final InetAddress addr = s.getInetAddress();
        final InetAddress lAddr = s.getLocalAddress();
        return new StringBuilder(lAddr != null ? lAddr.getHostAddress() : "").append(":").append(s.getLocalPort()).append(connect ? "->" : "<-")
                .append(addr != null ? addr.getHostAddress() : "").append(":").append(s.getPort()).toString();
    }
    
    public static final String toStringSocket(final ServerSocketChannel sc) {
        // Unlike the client overloads, a null here yields "" rather than null; the text is only
        // the local port.
        if (sc == null)
            return "";
        return BaseChannel.toStringSocket(sc.socket());
    }

    public static final String toStringSocket(final ServerSocket s) {
        if (s == null)
            return "";
        return new StringBuilder().append(s.getLocalPort()).toString();
    }

   public abstract String toChannelString();
    public abstract String getAddressString();

	public SelectionKey getSelectKey() {
		return selectKey;
	}
	
	public void setSelectKey(SelectionKey selectKey) {
		this.selectKey = selectKey;
	}
	
	public void increaseCount(Throwable error, long eTime) {
		if(parentStatistics != null){
			// The parent takes over all counting, so nothing here changes.
			parentStatistics.increaseCount(error, eTime);
		} else {
			synchronized (this) {
				// A ClosedChannelException still counts as a call but not as an error. Example:
				// calls with eTime 5 and then 12 give a count of 2, an eTime total of 17 and a
				// maximum of 12.
				if(error != null && !(error instanceof ClosedChannelException)){
					lastChannelErrorTimestamp = System.currentTimeMillis();
					channelErrorCount += 1;
					lastChannelException = error;
				}
				this.lastChannelIoTimestamp = System.currentTimeMillis();
				channelCallCount  += 1;
				channelCallETime += eTime;
				channelCallMaxETime = Math.max(channelCallMaxETime, eTime);
			}
		}
	}
	
	public void incReadLength(int length) {
		if(parentStatistics!=null){
			parentStatistics.incReadLength(length);
		}else{
			synchronized (this) {
				this.readLength += length;
			}
		}
	}
	
	public void incWriteLength(int length) {
		if(parentStatistics!=null){
			parentStatistics.incWriteLength(length);
		}else{
			synchronized (this) {
				this.writeLength += length;
			}
		}
	}

	@MBeanOperation
	public synchronized void clearChannelStatisticsAt(long timeStamp) {
		this.lastChannelIoTimestamp = 0;
		this.channelCallCount = 0;
		this.channelErrorCount = 0;
		this.channelCallETime = 0;
		this.channelCallMaxETime = 0;
		this.readLength = 0;
		this.writeLength = 0;
		channelStatisticsStartTimestamp = timeStamp;
	}
	@MBeanOperation
	public synchronized void clearChannelError() {
		this.lastChannelErrorTimestamp = 0;
		this.lastChannelException = null;
	}
	@MBeanOperation
	public void clearChannelStatistics() {
		clearChannelStatisticsAt(System.currentTimeMillis());
	}

	@MBeanAttributeMethod
	public long getLastChannelIoTimestamp() {
		return lastChannelIoTimestamp;
	}

	@MBeanAttributeMethod
	public long getChannelCallCount() {
		return channelCallCount;
	}

	@MBeanAttributeMethod
	public long getChannelStatisticsStartTimestamp() {
		return channelStatisticsStartTimestamp;
	}
	
	@MBeanAttributeMethod
	public long getChannelErrorCount() {
		return channelErrorCount;
	}
	
	@MBeanAttributeMethod
	public long getChannelCallETime() {
		return channelCallETime;
	}
	
	@MBeanAttributeMethod
	public long getChannelCallMaxETime() {
		return channelCallMaxETime;
	}
	
	@MBeanAttributeMethod
	public long getLastChannelErrorTimestamp() {
		return lastChannelErrorTimestamp;
	}
	
	@MBeanAttributeMethod
	public String getLastChannelErrorMessage() {
		// Null when no error has been recorded since the last clearChannelError.
		return lastChannelException!=null? lastChannelException.getMessage(): null;
	}
	
	@MBeanAttributeMethod
	public String getLastChannelErrorTrace() {
		if(lastChannelException == null){
			return null;
		}
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		lastChannelException.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}

	@MBeanAttributeMethod
	public long getReadLength() {
		return readLength;
	}
	
	@MBeanAttributeMethod
	public long getWriteLength() {
		return writeLength;
	}
	
	public IOStatistics getParentStatistics() {
		return parentStatistics;
	}

	public void setParentStatistics(IOStatistics parentStatistics) {
		this.parentStatistics = parentStatistics;
	}
	
	@MBeanOperation
	public void closeChannel() throws Exception {
		close("ByUser", DEFAULT_CLOSE_TIMEOUT);
	}
	
	public void closeChannelImmediately() throws Exception {
	    close("ByUser", 0);
	}
	
	@MBeanOperation
	public void connectChannel() throws Exception {
		// Always throws, so this channel type cannot be connected through the management
		// interface.
		throw new Exception(Messages.getString("EnChannel.notSupportOperation"));
	}
	public abstract void setReadTimeoutSecond(int readTimeout);
	
	private long lockTimestamp;

	private String locker;

	public synchronized boolean isLocked(){
		// The channel counts as locked exactly when a locker name is set.
		if(locker!=null){
			return true;
		}else{
			return false;
		}
	}
	public String getLocker(){
		return locker;
	}
	
	public synchronized void lock(String locker){
		// A null locker is ignored, so lock(null) does not release the lock; a non-null locker
		// replaces any current owner without a check.
		if(locker == null){
			return;
		}
		this.locker = locker;
		this.lockTimestamp = System.currentTimeMillis();
		ILogger logger = BaseLogger.getContextLogger();
		if(logger!=null && logger.isDebug()){
			logger.debug(Messages.getString("EnChannel.lockChannel", this.toString(), locker));
		}
	}
	
	public long getLockTimestamp(){
		return lockTimestamp;
	}
	
	public synchronized void unLock(){
		// Fires before the locker is cleared, so callbacks still see the old owner in getLocker.
		// They run while this thread holds the channel monitor, and they fire even when the
		// channel was not locked.
		fireUnlockCallback();
		String oldLocker= this.locker;
		this.locker = null;
		this.lockTimestamp = 0;
		if(oldLocker!=null){
			ILogger logger = BaseLogger.getContextLogger();
			if(logger!=null && logger.isDebug()){
				logger.debug(Messages.getString("EnChannel.unLockChannel", this.toString(), oldLocker));
			}	
		}
	}

    void fireUnlockCallback() {
        // Shares the per-thread flag with fireCloseCallback, so unlocking from inside a close
        // callback on the same thread notifies no one.
        if (eventProcessing.get() != null)
            return;
        eventProcessing.set(Boolean.TRUE);
        try {
            for (final ChannelCallback ele : closedCallbackList.toArray(new ChannelCallback[0])) {
                try {
                    ele.unlock(this);
                } catch (Throwable e) {
                	printErrorLog(null, e);
                }
            }
        } finally {
            eventProcessing.remove();
        }
    }
    

	public Selector getSelector() {
		return selector;
	}
	
	public void setSelector(Selector selector) {
        this.selector = selector;
    }

	@MBeanAttributeMethod
	public long getStartTimestamp() {
		return this.startTime;
	}
	
	@MBeanAttributeMethod
	public String getStartTime() {
		// Null while startTime is unset (zero or negative); otherwise formatted to the
		// millisecond.
		return this.startTime<=0? null: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(this.startTime));
	}
	
	@MBeanAttributeMethod
	public long getLastTimestamp() {
		return this.lastTime;
	}
	
	@MBeanAttributeMethod
	public String getLastTime() {
		return this.lastTime<=0? null: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(this.lastTime));
	}

	public String getTlsVersion() {
		return tlsVersion;
	}

	public void setTlsVersion(String tlsVersion) {
		this.tlsVersion = tlsVersion;
	}
}
