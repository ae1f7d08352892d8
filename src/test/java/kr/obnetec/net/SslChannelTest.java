package kr.obnetec.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SslChannelTest {

	/** An SSL client reaches an SSL server channel (AcceptAction's settings) on the default TLS, and requests and replies go each way. */
	@Test
	void sslClientAndAcceptedChildEcho(@TempDir Path dir) throws Exception {
		Path ks = dir.resolve("test.p12");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "changeit",
				"-keypass", "changeit", "-ext", "san=ip:127.0.0.1,dns:localhost").inheritIO().start();
		p.waitFor(30, TimeUnit.SECONDS);
		assertEquals(0, p.exitValue());
		// The client trusts the platform's trust store only, so the test points it at the test keystore.
		String[] keys = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
		String[] old = new String[keys.length];
		String[] values = { ks.toString(), "changeit", "PKCS12" };
		for (int i = 0; i < keys.length; i++) old[i] = System.setProperty(keys[i], values[i]);
		// Five exchanges with each of two formatters, each on a new connection whose client writes
		// as soon as it has connected: a request that comes with the handshake's last flight must be
		// read before the socket is.
		Formatter[] formatters = { new LineFormatter(), Loopback.make(new StreamFormatter(), "length", "4", "discardHeader", "true") };
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			for (Formatter f : formatters) {
				for (int i = 0; i < 5; i++) {
					try (Loopback lb = new Loopback()) {
						lb.server.setSsl(true);
						lb.server.setCertificateType("PKCS12");
						lb.server.setCertificatePassword("changeit");
						lb.server.setCertificate(Files.readAllBytes(ks));
						lb.client.setSsl(true);
						String ping = "ping" + i;
						Future<Boolean> sent = ex.submit(() -> {
							lb.client.connect((InetSocketAddress) lb.ssc.getLocalAddress(), null, 0, 0, true, 5000);
							f.packetWrite(lb.client, ping);
							return true;
						});
						lb.child = new BaseSocketChannel(lb.ssc.accept());
						assertTrue(lb.server.addClient(lb.child, true));
						assertEquals(ping, new String((byte[]) f.packetRead(lb.child).content).trim());
						assertTrue(sent.get(10, TimeUnit.SECONDS));
						f.packetWrite(lb.child, "pong" + i);
						assertEquals("pong" + i, new String((byte[]) f.packetRead(lb.client).content).trim());
					}
				}
			}
		} finally {
			ex.shutdownNow();
			for (int i = 0; i < keys.length; i++) {
				if (old[i] == null) System.clearProperty(keys[i]);
				else System.setProperty(keys[i], old[i]);
			}
		}
	}
}
