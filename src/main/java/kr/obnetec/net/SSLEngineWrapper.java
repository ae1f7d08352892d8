/*
 * Wraps an SSLEngine so that plain bytes can be turned into TLS records and received records back
 * into plain bytes, and drives the handshake over a BaseSocketChannel. The constructors build the
 * engine from a key store passed as bytes, either with no peer address or, for a SocketChannel,
 * with the remote host and port; another constructor takes an engine that is already built. Every
 * wrap and unwrap variant goes through the synchronized process loop, which keeps unconsumed input
 * in waitBuffer so that the next call puts it in front of the new input. handshake repeats read,
 * unwrap and write until process sees FINISHED, and read then unwraps application data, holding
 * plaintext that does not fit in readRemainderBuffer for later calls.
 */
package kr.obnetec.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.NumberFormat;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.util.EnUtility;

public class SSLEngineWrapper {
    /**
     * Null only when the SSLEngine-taking constructor is given null; process then returns its
     * input unchanged.
     */
    private SSLEngine             sslEngine;
    /**
     * Input bytes that the last process call left unconsumed, such as part of a record or records
     * that followed FINISHED; they are placed ahead of the next call's input and then cleared.
     */
    private java.nio.ByteBuffer   waitBuffer;
    /**
     * Set once process sees FINISHED and never cleared in this class, so handshake cannot be
     * repeated on the same wrapper.
     */
    private boolean               handshakeFinished;
    /**
     * Tags debug log lines; left null by the constructor that takes a ready engine.
     */
    private String                engineId;
    /**
     * Plaintext that was unwrapped by read but did not fit in the caller's buffer; it is returned
     * before the socket is read again.
     */
    private ByteBuffer            readRemainderBuffer;

    /**
     * Builds an engine with no peer host or port from the key store bytes, using the same store
     * for both key and trust managers. Peer certificates are therefore checked against the entries
     * in that store. A null password becomes an empty char array and opens both the store and its
     * keys. Client mode is not set here, so callers use setUseClientMode before the handshake.
     */
    public SSLEngineWrapper(String tlsVersion, String cerificateType, String cerificatePassword, byte[] cerificate) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
        long etime = System.currentTimeMillis();
        KeyStore ks = KeyStore.getInstance(cerificateType);
        char[] passphrase = null;
        if(cerificatePassword == null) {
            passphrase = new char[0];
        } else {
            passphrase = cerificatePassword.toCharArray();
        }
        ks.load(new ByteArrayInputStream(cerificate), passphrase);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, passphrase);
        KeyManager[] keyManagers = kmf.getKeyManagers();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);
        TrustManager[] trustManagers = tmf.getTrustManagers();
        // A blank protocol defaults to "SSL" here, while the SocketChannel constructor defaults to
        // "TLS".
        tlsVersion = EnUtility.isBlank(tlsVersion) ? "SSL" : tlsVersion;
        SSLContext sslCtx = SSLContext.getInstance(tlsVersion);
        // A null SecureRandom leaves the choice of randomness source to the platform.
        sslCtx.init(keyManagers, trustManagers, null);
        this.sslEngine = sslCtx.createSSLEngine();
        this.engineId  = EnUtility.getObjectID(this.sslEngine);
        ILogger logger = BaseLogger.getContextLogger();
        if(logger != null && logger.isDebug()) {
            logger.debug(Messages.getString("SSLEngineWrapper.engineCreated", this.engineId, tlsVersion, cerificateType, EnUtility.time2String(System.currentTimeMillis() - etime, true)));
        }
    }

    public SSLEngineWrapper(SocketChannel sc) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
        // With no key store, the engine gets no key managers, uses default trust and runs the
        // "TLS" protocol.
        this(sc, null, null, null, null);
    }

    public SSLEngineWrapper(SocketChannel sc, String tlsVersion, String cerificateType, String cerificatePassword, byte[] cerificate) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
        long etime = System.currentTimeMillis();
        KeyManagerFactory kmf = null;
        // The key store is loaded only when both a type and bytes are given; otherwise the context
        // gets no key managers.
        if(cerificateType != null && cerificate != null) {
            KeyStore     ks         = KeyStore.getInstance(cerificateType);
            char[]       passphrase = null;
            if(cerificatePassword == null) {
                passphrase = new char[0];
            } else {
                passphrase = cerificatePassword.toCharArray();
            }
            ks.load(new ByteArrayInputStream(cerificate), passphrase);
            kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, passphrase);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(ks);
        }
        tlsVersion = EnUtility.isBlank(tlsVersion) ? "TLS" : tlsVersion;
        SSLContext sslCtx = SSLContext.getInstance(tlsVersion);
        // null trust managers select the platform's default certificate validation
        sslCtx.init(kmf != null ? kmf.getKeyManagers() : null, null, new SecureRandom());
        // The channel must already have a remote address, since the cast result is dereferenced
        // without a null check.
        Socket socket = sc.socket();
        InetSocketAddress socAddress = (InetSocketAddress)socket.getRemoteSocketAddress();
        InetAddress inetAddress = socAddress.getAddress();
        // InetAddress.getHostName may perform a reverse name lookup, which can add delay to
        // construction.
        String host = inetAddress != null ? inetAddress.getHostName() : null;
        int port = socAddress.getPort();
        // Host and port are only advisory hints to the engine; when no name is known, an engine
        // without a peer is created.
        if(EnUtility.isBlank(host)) {
            this.sslEngine = sslCtx.createSSLEngine();
        } else {
            this.sslEngine = sslCtx.createSSLEngine(host, port);
        }
        this.engineId  = EnUtility.getObjectID(this.sslEngine);
        ILogger logger = BaseLogger.getContextLogger();
        if(logger != null && logger.isDebug()) {
            logger.debug(Messages.getString("SSLEngineWrapper.clientEngineCreated", this.engineId, tlsVersion, cerificateType, EnUtility.time2String(System.currentTimeMillis() - etime, true)));
        }
    }

    /**
     * Synchronized on this wrapper, as process is, so reads and wraps on other threads wait until
     * the handshake ends. It returns only after process has recorded FINISHED.
     */
    public synchronized SSLEngineWrapper handshake(BaseSocketChannel channel, boolean client) throws IOException {
        if(client) {
            // The client speaks first: wrap() with empty input makes the engine produce its
            // opening handshake record.
            channel.write(wrap());
        }
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        while(!isHandshakeFinished()) {
            // Records already received and left in waitBuffer are unwrapped before reading more,
            // since the peer may be waiting for the answer to them.
            int waiting = isWaitBufferExist() ? waitBuffer.remaining() : 0;
            if(waiting > 0) {
                byte[] temp = unwrap(new byte[0]);
                if(temp != null && temp.length > 0) channel.write(temp);
                // Socket reading is skipped while the pending bytes make progress, meaning output
                // was produced or the buffer emptied or shrank. For example, if 100 bytes are
                // waiting and unwrap returns null with 100 still left, the record is incomplete,
                // so more is read.
                if(temp != null || !isWaitBufferExist() || waitBuffer.remaining() < waiting) continue;
            }
            buffer.clear();
            int readLength = channel.readNoWait(buffer);
            // The channel's closedClose is called at end of stream and the loop then continues.
            if(readLength < 0) {
                channel.closedClose();
                continue;
            } else if(readLength == 0) {
                // When nothing has arrived, the result of isReadable is ignored and the loop
                // retries.
                channel.isReadable();
                continue;
            } else if(readLength > 0) {
                // The bytes are copied into a fresh array because process may keep a wrapper over
                // the input as waitBuffer, and the 8192-byte buffer is reused on the next pass.
                byte[] temp = new byte[readLength];
                buffer.flip();
                buffer.get(temp);
                temp = unwrap(temp);
                if(temp != null && temp.length > 0) {
                    channel.write(temp);
                }
            }
        }
        return this;
    }

    /**
     * Fills buffer with plaintext and returns the count. It returns 0 when a partial record was
     * only stored in waitBuffer, and the channel's own result when the socket read gives 0 or -1.
     */
    public synchronized int read(SocketChannel channel, ByteBuffer buffer) throws SSLException, IOException {
        int length = buffer.remaining();
        // Leftover plaintext is served first, without touching the socket. For example, 10
        // leftover bytes and 4 free bytes in buffer return 4 and leave 6.
        if(readRemainderBuffer != null && readRemainderBuffer.hasRemaining()) {
            int remaining = readRemainderBuffer.remaining();
            byte[] data = new byte[Math.min(length, remaining)];
            readRemainderBuffer.get(data);
            if(!readRemainderBuffer.hasRemaining()) {
                readRemainderBuffer = null;
            }
            buffer.put(data);
            return data.length;
        }
        // Records left in waitBuffer (such as those that came with the handshake's last flight) are
        // unwrapped before the socket is read, since the peer may send nothing more until answered.
        byte[] plain = isWaitBufferExist() ? unwrap(new byte[0]) : null;
        int readLength = 0;
        if(plain == null || plain.length == 0) {
            SSLSession   sslSession  = sslEngine.getSession();
            // The read size is the session's packet buffer size, so one read can hold a full
            // record.
            int          bufferMax   = sslSession.getPacketBufferSize();
            ByteBuffer   tempBuffer  = ByteBuffer.allocate(bufferMax);
            readLength = channel.read(tempBuffer);
            if(readLength <= 0) return readLength;
            byte[] data = new byte[readLength];
            // rewind rather than flip: position returns to 0 and exactly readLength bytes are
            // copied out.
            tempBuffer.rewind();
            tempBuffer.get(data);
            plain = unwrap(data);
        }
        // Socket bytes may have been consumed with no plaintext yet; they wait in waitBuffer until
        // the rest of the record comes.
        if(plain == null || plain.length == 0) {
            readLength = 0;
        } else if(plain.length <= length) {
            buffer.put(plain);
            readLength = plain.length;
        } else if(plain.length > length) {
            buffer.put(plain, 0, length);
            readRemainderBuffer = ByteBuffer.wrap(plain, length, plain.length - length);
            readLength = length;
        }
        return readLength;
    }

    /**
     * data must not be null, since its length is read. The result is null when nothing was
     * produced.
     */
    public byte[] unwrap(byte[] data) throws javax.net.ssl.SSLException, IOException {
        return process(data, 0, data.length, SSLEngineResult.HandshakeStatus.NEED_UNWRAP);
    }

    public byte[] unwrap(byte[] data, int offset, int length) throws javax.net.ssl.SSLException, IOException {
        return process(data, offset, length, SSLEngineResult.HandshakeStatus.NEED_UNWRAP);
    }

    /**
     * data must not be null; the result may hold several TLS records joined together.
     */
    public byte[] wrap(byte[] data) throws javax.net.ssl.SSLException, IOException {
        return process(data, 0, data.length, SSLEngineResult.HandshakeStatus.NEED_WRAP);
    }

    public byte[] wrap(byte[] data, int offset, int length) throws javax.net.ssl.SSLException, IOException {
        return process(data, offset, length, SSLEngineResult.HandshakeStatus.NEED_WRAP);
    }

    /**
     * Consumes buffer from position to limit. A null or empty buffer yields null without touching
     * the engine.
     */
    public ByteBuffer wrap(ByteBuffer buffer) throws javax.net.ssl.SSLException, IOException {
        if(buffer == null) return null;
        int position = buffer.position();
        int limit    = buffer.limit();
        int length   = limit - position;
        if(length <= 0) return null;
        byte[] data = new byte[limit - position];
        buffer.get(data);
        data = wrap(data);
        return ByteBuffer.wrap(data);
    }

    /**
     * Wraps empty input, which makes the engine emit any pending handshake or closing record.
     */
    public byte[] wrap() throws javax.net.ssl.SSLException, IOException {
        return wrap(null, 0, 0);
    }

    /**
     * Runs the engine in the requested direction and follows the engine's handshake status,
     * joining all produced bytes into one array. Unconsumed input is stored in waitBuffer. The
     * result is null when nothing was produced.
     */
    private synchronized byte[] process(byte[] data, int offset, int length, javax.net.ssl.SSLEngineResult.HandshakeStatus action) throws javax.net.ssl.SSLException, IOException {
        // Without an engine, the same array comes back, regardless of offset and length.
        if(sslEngine == null) return data;
        long etime = System.currentTimeMillis();
        NumberFormat  numberFormat    = NumberFormat.getInstance();
        String        startDataLength = data != null ? numberFormat.format(length) + "b" : "";
        ILogger       logger          = BaseLogger.getContextLogger();
        ByteBuffer    inBuffer        = null;
        // Pending bytes are copied first and new data after them into one fresh buffer, so a
        // record split across two reads is reassembled in order.
        if(waitBuffer != null && waitBuffer.hasRemaining()) {
            if(logger != null && logger.isDebug()) {
                logger.debug(Messages.getString("SSLEngineWrapper.ioBufferRestore", this.engineId, waitBuffer));
            }
            inBuffer = ByteBuffer.allocate(waitBuffer.remaining() + (data != null ? length : 0));
            inBuffer.put(waitBuffer);
            if(data != null) inBuffer.put(data, offset, length);
            inBuffer.flip();
        } else {
            // The caller's array is wrapped, not copied; if bytes remain, waitBuffer keeps
            // referring to that array, so it must not be reused by the caller.
            inBuffer = data != null ? ByteBuffer.wrap(data, offset, length) : ByteBuffer.allocate(0);
        }
        // Cleared at once because its bytes now live in inBuffer; if left set, they would be fed
        // to the engine twice.
        waitBuffer                                = null;
        // The requested direction, used to decide when to stop and to resume after the handshake
        // goes idle.
        HandshakeStatus               oldAction   = action;
        ByteArrayOutputStream         baos        = null;
        SSLSession                    sslSession  = sslEngine.getSession();
        int                           bufferMax   = sslSession.getPacketBufferSize();
        ByteBuffer                    tempBuffer  = ByteBuffer.allocate(bufferMax);
        // The loop ends on underflow, on CLOSED, on FINISHED, when the engine reports a status
        // other than wrap or unwrap, or at the same-direction check below.
        while(true) {
            if(logger != null && logger.isDebug()) {
                logger.debug(Messages.getString("SSLEngineWrapper.currentAction", this.engineId, action, inBuffer));
            }
            SSLEngineResult result = null;
            if(action == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                result = sslEngine.unwrap(inBuffer, tempBuffer);
            } else if(action == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                result = sslEngine.wrap(inBuffer, tempBuffer);
            } else {
                break;
            }
            if(logger != null && logger.isDebug()) {
                logger.debug(Messages.getString("SSLEngineWrapper.result", this.engineId, result.getStatus(), result.getHandshakeStatus(), result.bytesConsumed(),  result.bytesProduced(), inBuffer));
            }
            SSLEngineResult.Status status = result.getStatus();
            // Incomplete record or no input: stop and keep the bytes for the next call.
            if(status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                break;
            } else if(status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                // The output buffer grows to twice the packet size and the same step is retried;
                // the bytes from earlier steps are already saved in baos.
                tempBuffer = ByteBuffer.allocate(bufferMax * 2);
                continue;
            } else if(status == SSLEngineResult.Status.CLOSED) {
                break;
            } else if(status != SSLEngineResult.Status.OK) {
                continue;
            } else {
                int produced = result.bytesProduced();
                if(produced > 0) {
                    // Output from each step is appended to baos, so one call can return several
                    // records, such as a whole handshake flight.
                    tempBuffer.flip();
                    int wc = tempBuffer.limit() - tempBuffer.position();
                    byte[] resultData = new byte[wc];
                    tempBuffer.get(resultData);
                    if(baos == null) {
                        baos = new ByteArrayOutputStream();
                    }
                    baos.write(resultData);
                }
                HandshakeStatus handshakeStatus = result.getHandshakeStatus();
                if(handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    Runnable runnable = null;
                    // Delegated tasks run on the calling thread before the next status is read.
                    while((runnable = sslEngine.getDelegatedTask()) != null) {
                        runnable.run();
                    }
                } else if(handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED) {
                    // The loop stops at FINISHED even if input remains; those bytes go to
                    // waitBuffer, so handshake and read unwrap them before reading the socket.
                    this.handshakeFinished = true;
                    if(logger != null && logger.isDebug()) {
                        SSLSession sslSsn = sslEngine.getSession();
                        String cipherSuite = sslSsn != null ? sslSsn.getCipherSuite() : "-";
                        logger.debug(Messages.getString("SSLEngineWrapper.finishHandshake", this.engineId, cipherSuite));
                    }
                    break;
                }
                action = sslEngine.getHandshakeStatus();
                if(logger != null && logger.isDebug()) {
                    logger.debug(Messages.getString("SSLEngineWrapper.nextAction", this.engineId, action));
                }
                // Returns after output when the engine asks for the same direction again. For
                // example, a client wrap() that produces its first record gets NEED_UNWRAP, which
                // differs, so the loop unwraps empty input, underflows and returns those bytes.
                if(produced > 0 && (action == SSLEngineResult.HandshakeStatus.NEED_WRAP || action == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) && oldAction == action) break;
                // When the handshake is idle but input remains, such as several application
                // records in one read, the requested direction is restored so all of them are
                // processed; with no input left, the loop ends at the break above.
                if(action == HandshakeStatus.NOT_HANDSHAKING && inBuffer.hasRemaining()) {
                    action     = oldAction;
                }
            }
            // Empties the output buffer, since its bytes were copied into baos.
            tempBuffer.clear();
        }
        if(inBuffer.hasRemaining()) {
            this.waitBuffer = inBuffer;
            if(logger != null && logger.isDebug()) {
                logger.debug(Messages.getString("SSLEngineWrapper.ioBufferBackup", this.engineId, this.waitBuffer));
            }
        }
        byte[] newData = baos != null ? baos.toByteArray() : null;
        if(logger != null && logger.isDebug()) {
            String endLength = newData != null ? numberFormat.format(newData.length) + "b" : "";
            logger.debug(Messages.getString("SSLEngineWrapper.engineProcessed", this.engineId, oldAction, startDataLength, endLength, EnUtility.time2String(System.currentTimeMillis() - etime, true)));
        }
        return newData;
    }

    /**
     * The engine is used as given: engineId stays null and the handshake flag starts false.
     */
    public SSLEngineWrapper(SSLEngine engine) {
        this.sslEngine = engine;
    }

    public void setUseClientMode(boolean value) {
        if(sslEngine != null) this.sslEngine.setUseClientMode(value);
    }

    public boolean getUseClientMode() {
        if(sslEngine != null) return this.sslEngine.getUseClientMode();
        return false;
    }

    public SSLEngine getEngine() {
        return this.sslEngine;
    }

    /**
     * Exceptions are ignored; closeInbound throws if no close_notify was received. closeOutbound
     * only marks the engine, and the close_notify record comes from a later wrap call.
     */
    public void close() {
        if(this.sslEngine != null) {
            try {
                this.sslEngine.closeInbound();
            } catch (Exception ex) {
            }
            try {
                this.sslEngine.closeOutbound();
            } catch (Exception ex) {
            }
            ILogger logger = BaseLogger.getContextLogger();
            if(logger != null && logger.isDebug()) {
                logger.debug(Messages.getString("SSLEngineWrapper.engineClosed", this.engineId));
            }
        }
    }

    /**
     * Null when there is no engine.
     */
    public HandshakeStatus getHandshakeStatus() {
        if(this.sslEngine != null) {
            return this.sslEngine.getHandshakeStatus();
        }
        return null;
    }

    public boolean isHandshakeFinished() {
        return handshakeFinished;
    }

    public boolean isWaitBufferExist() {
        if(this.waitBuffer != null && this.waitBuffer.hasRemaining()) return true;
        else                                                          return false;
    }

    /**
     * Takes the pending input and clears it, so process will no longer put it in front of later
     * input; null when nothing is pending.
     */
    public byte[] getWaitBufferData() {
        java.nio.ByteBuffer buffer = this.waitBuffer;
        this.waitBuffer = null;
        if(buffer != null && buffer.hasRemaining()) {
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            return data;
        }
        return null;
    }

    public String getEngineId() {
        return engineId;
    }
}
