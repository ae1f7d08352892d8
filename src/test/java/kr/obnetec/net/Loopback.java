package kr.obnetec.net;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A client connected on 127.0.0.1 to a free port, and the child the caller accepted and added to
 * the server channel, as AcceptAction does. Server settings (SSL) are made before {@link #connect()}.
 */
public class Loopback implements AutoCloseable {
	/** The formatter with its properties given as name, value pairs. */
	public static <T extends Formatter> T make(T f, String... kv) throws Exception {
		Map<String, String> props = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) props.put(kv[i], kv[i + 1]);
		f.setProperties(props);
		return f;
	}

	/** A port free on 127.0.0.1 at the time of the call. */
	public static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}

	public final ServerSocketChannel ssc;
	public final BaseServerSocketChannel server;
	public final BaseSocketChannel client = new BaseSocketChannel(false);
	public BaseSocketChannel child;

	public Loopback() throws Exception {
		ssc = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		server = new BaseServerSocketChannel(ssc, null);
	}

	public static Loopback open() throws Exception {
		return new Loopback().connect();
	}

	/** Connects on another thread, because an SSL client and server handshake at the same time. */
	public Loopback connect() throws Exception {
		InetSocketAddress at = (InetSocketAddress) ssc.getLocalAddress();
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			Future<Boolean> connected = ex.submit(() -> client.connect(at, null, 0, 0, true, 5000));
			child = new BaseSocketChannel(ssc.accept());
			assertTrue(server.addClient(child, true));
			assertTrue(connected.get(10, TimeUnit.SECONDS));
		} finally {
			ex.shutdownNow();
		}
		return this;
	}

	@Override
	public void close() {
		for (BaseChannel c : new BaseChannel[] { client, child, server }) {
			try {
				if (c != null) c.close("test", 0);
			} catch (Exception ignore) {
			}
		}
		try {
			ssc.close();
		} catch (Exception ignore) {
		}
	}
}
