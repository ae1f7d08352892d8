/*
 * Runs a logic flow from files written into a temporary directory. An accept action waits for a
 * client on a free port, and a packet action reads that client's line through the 'rec' layout and
 * answers with fields mapped from it. A connect action then reaches a local peer, and a text
 * action sends it a line and reads the reply, which the end node returns. Two background tasks
 * play the client and the peer while the handler runs, so the accept and connect steps have
 * someone to talk to.
 */
package kr.obnetec.logic.action.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.obnetec.logic.LogicHandler;
import kr.obnetec.net.Loopback;

/**
 * The net actions in one flow on 127.0.0.1: accept a client and answer its packet through a
 * layout, then connect to a peer and exchange a text line.
 */
public class NetActionsTest {

	@TempDir
	Path dir;

	@Test
	void netActionsRunInFlow() throws Exception {
		// Prefixed by 'recv.' or 'send.', this tail completes a property element that sets
		// LineFormatter as the formatter class, so both directions of both connections frame data
		// as text lines.
		String fmt = "formaterClassName' value='kr.obnetec.net.LineFormatter'/>";
		// The layout takes 10 characters: code is the first 4, amount the next 6 digits padded
		// with '0'. For example, "AB  001234" reads as code "AB  " and amount 1234.
		Files.writeString(dir.resolve("rec.pck"), "<packet><string name='code' length='4'/>"
				+ "<number name='amount' length='6' padding='0'/></packet>");
		// ${port} and ${peer} are filled from the vars map given to execute. The actions strings
		// order the steps: pio receives the client's packet and then answers ('RS'), and txt sends
		// and then receives ('SR').
		Files.writeString(dir.resolve("net.lgc"), "<logic><start id='start' nextId='acc'/>"
				+ "<action id='acc' handler='kr.obnetec.logic.action.net.AcceptAction' nextId='pio'>"
				+ "<property name='host' value='127.0.0.1'/><property name='port' value='${port}'/>"
				+ "<property name='singleClient' value='true'/></action>"
				+ "<action id='pio' handler='kr.obnetec.logic.action.net.PacketIoAction' nextId='con'>"
				+ "<property name='connName' value='acc'/><property name='actions' value='RS'/>"
				+ "<property name='recv." + fmt + "<property name='send." + fmt
				+ "<property name='_COMPARE_.ids' value='G'/><property name='_COMPARE_.G.__p__' value='rec'/>"
				+ "<property name='sendPacketPath' value='rec'/><property name='_MAPPING_code' value=\"'OK'\"/>"
				+ "<property name='_MAPPING_amount' value='pio.data.amount + 1'/></action>"
				+ "<action id='con' handler='kr.obnetec.logic.action.net.ConnectAction' nextId='txt'>"
				+ "<property name='host' value='127.0.0.1'/><property name='port' value='${peer}'/><property name='timeout' value='5000'/></action>"
				+ "<action id='txt' handler='kr.obnetec.logic.action.net.TextIoAction' nextId='end'>"
				+ "<property name='connName' value='con'/><property name='actions' value='SR'/>"
				+ "<property name='recv." + fmt + "<property name='send." + fmt
				+ "<property name='sendData' value='hello ${pio.data.code}'/></action>"
				+ "<end id='end' returnVar='txt.data'/></logic>");
		LogicHandler handler = new LogicHandler(dir.toFile(), "net.lgc");

		// The port is only known to be free at this moment; the accept action binds it later, so
		// the client task below retries its connection.
		int port = Loopback.freePort();
		// Port 0 lets the system pick the peer's port, which the flow gets as ${peer}.
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The peer reads one line and answers with "echo:" before it and CRLF after it, so the
			// LineFormatter on the txt connection can find the end of the reply.
			CompletableFuture<Void> echo = CompletableFuture.runAsync(() -> {
				try (Socket s = peer.accept()) {
					String in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
					s.getOutputStream().write(("echo:" + in + "\r\n").getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			CompletableFuture<String> client = CompletableFuture.supplyAsync(() -> {
				// Connection refusals are retried every 50 ms for up to 10 s, because the accept
				// action may not have bound the port yet; any other failure ends the task at once.
				for (long end = System.currentTimeMillis() + 10000;;) {
					try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
						s.setSoTimeout(10000);
						OutputStream out = s.getOutputStream();
						out.write("AB  001234\r\n".getBytes(StandardCharsets.US_ASCII));
						return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
					} catch (java.net.ConnectException e) {
						if (System.currentTimeMillis() > end) {
							throw new RuntimeException(e);
						}
						java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			Map<String, Object> vars = new LinkedHashMap<String, Object>(Map.of("port", port, "peer", peer.getLocalPort()));
			// The flow runs on a separate thread and is abandoned after 20 s, so a hung accept or
			// read fails the test instead of stalling it.
			Object result = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> handler.execute(vars, null));

			// The text sent is "hello " plus the code "AB  ", so the peer returns "echo:hello AB
			// " and trim removes the trailing pad.
			assertEquals("echo:hello AB", result.toString().trim());
			// The code mapping 'OK' is padded to "OK  ", and the amount 1234 + 1 = 1235 is padded
			// to "001235".
			assertEquals("OK  001235", client.get(10, TimeUnit.SECONDS));
			// Waiting on the peer task surfaces any exception thrown inside it.
			echo.get(10, TimeUnit.SECONDS);
		}
	}
}
