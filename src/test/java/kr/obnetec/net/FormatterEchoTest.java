/*
 * Checks the net formatters over a Loopback pair of connected channels. Each formatter's write is
 * read back by the same formatter, and the exact bytes some of them put on the wire are compared,
 * including a header with a length and a code field. Further tests cover padding of short
 * fixed-length writes, content read from a stream that returns short reads, and a 0xFF byte
 * returned as data. Another covers reading over plain socket streams, where a body arrives in two
 * parts and the peer closes mid-body. Each test runs on a separate thread and fails after 30 s.
 */
package kr.obnetec.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FormatterEchoTest {

	/** Client writes, the child reads and writes back what it read, the client reads the echo. */
	static String echo(Formatter f, String text) throws Exception {
		// The same formatter frames both directions, and the child writes back exactly the content
		// it decoded.
		try (Loopback lb = Loopback.open()) {
			f.packetWrite(lb.client, text);
			NetData got = f.packetRead(lb.child);
			f.packetWrite(lb.child, got.content);
			return new String((byte[]) f.packetRead(lb.client).content, "UTF-8");
		}
	}

	/** A 4-digit length field LEN and a 3-character CODE (A01 when writing) before the body. */
	static Formatter headerFormatter() throws Exception {
		// The length field counts the body alone: writing "world!" (6 bytes) yields
		// "0006A01world!".
		return Loopback.make(new StreamHeaderFormatter(), "fieldNames", "LEN^CODE", "_HEADER_LEN", "4^LEN^^R^0",
				"_HEADER_CODE", "3^CODE^A01", "lengthFieldName", "LEN");
	}

	@Test
	void eachFormatterEchoes() throws Exception {
		assertEquals("hello", echo(Loopback.make(new LineFormatter()), "hello").trim());
		assertEquals("hello world", echo(Loopback.make(new VLengthFormatter()), "hello world"));
		assertEquals("ABCDEFG", echo(Loopback.make(new StreamFormatter(), "length", "4", "discardHeader", "true"), "ABCDEFG"));
		assertEquals("ABCDE", echo(Loopback.make(new StreamFixedFormatter(), "length", "5"), "ABCDE"));
		String big = "x".repeat(300);
		// 300 bytes would not fit one length byte, so the 2-byte binary length is exercised.
		assertEquals(big, echo(Loopback.make(new StreamBinFormatter(), "length", "2", "discardHeader", "true"), big));
	}

	@Test
	void lengthAndHeaderFieldsOnTheWire() throws Exception {
		try (Loopback lb = Loopback.open()) {
			Loopback.make(new StreamFormatter(), "length", "4", "discardHeader", "true").packetWrite(lb.client, "ABCDEFG");
			Loopback.make(new StreamBinFormatter(), "length", "2", "discardHeader", "true").packetWrite(lb.client, "x".repeat(300));
			// 11 bytes are the 4-digit length "0007" plus "ABCDEFG", and 2 more are the binary
			// length of the next packet.
			byte[] wire = new byte[11 + 2];
			lb.child.read(wire);
			assertEquals("0007ABCDEFG", new String(wire, 0, 11));
			// 300 = 1 × 256 + 44, so the binary length is written high byte first.
			assertArrayEquals(new byte[] { 1, 44 }, new byte[] { wire[11], wire[12] });
			// The 300 body bytes are drained.
			lb.child.read(new byte[300]);

			Formatter header = headerFormatter();
			// Length 0005 covers "hello", and code B02 is what the reader must report even though
			// writes use A01.
			lb.client.write("0005B02hello".getBytes());
			NetData got = header.packetRead(lb.child);
			assertEquals("hello", new String((byte[]) got.content));
			assertEquals("0005", got.getHeader("LEN"));
			assertEquals("B02", got.getHeader("CODE"));
			header.packetWrite(lb.child, new NetData("world!", false));
			byte[] reply = new byte[13];
			lb.client.read(reply);
			assertEquals("0006A01world!", new String(reply));
		}
	}

	@Test
	void fixedFormatterPadsShortDataToItsLength() throws Exception {
		try (Loopback lb = Loopback.open()) {
			Loopback.make(new StreamFixedFormatter(), "length", "5").packetWrite(lb.client, "ABC");
			byte[] wire = new byte[5];
			lb.child.read(wire);
			// Three bytes of data are followed by two NUL bytes to reach the length of 5.
			assertEquals("ABC\0\0", new String(wire));
		}
	}

	/** A stream that hands out two bytes at a time still fills the whole content length. */
	@Test
	void streamContentIsReadToItsLength() throws Exception {
		InputStream twoAtATime = new FilterInputStream(new ByteArrayInputStream("abcdef".getBytes())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Each read is capped at 2 bytes, so filling 6 bytes takes three reads.
				return super.read(b, off, Math.min(len, 2));
			}
		};
		NetData data = new NetData(6, NetData.CONTENT_TYPE_BINARY, null, null, twoAtATime);
		assertEquals("abcdef", new String((byte[]) data.convertStreamToObject()));
	}

	@Test
	void readReturnsByteFFAsData() throws Exception {
		try (Loopback lb = Loopback.open()) {
			lb.client.write(new byte[] { (byte) 0xFF, 0x41 });
			// The first read gives 255 rather than -1, so a 0xFF byte is not taken as end of
			// stream.
			assertEquals(0xFF, lb.child.read());
			assertEquals(0x41, lb.child.read());
		}
	}

	/**
	 * Over a socket's streams a body sent in two parts is read whole; a peer that closes mid-body
	 * ends the read with ClosedChannelException, as over a BaseSocketChannel.
	 */
	@Test
	void streamChannelReadsWholeBodies() throws Exception {
		Formatter header = headerFormatter();
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket peer = new Socket(ss.getInetAddress(), ss.getLocalPort());
				Socket accepted = ss.accept()) {
			StreamBaseIOChannel channel = new StreamBaseIOChannel(accepted.getInputStream(), accepted.getOutputStream());
			OutputStream out = peer.getOutputStream();
			String body = "0123456789".repeat(900);
			// The header's 9000 equals the body length (900 × 10). Only the first 4500 bytes go
			// now, and the rest follow after 300 ms, so the read must wait for them.
			out.write(("9000A01" + body.substring(0, 4500)).getBytes());
			new Thread(() -> {
				try {
					Thread.sleep(300);
					out.write(body.substring(4500).getBytes());
					// This second header claims 10 body bytes, but only "abc" follows before
					// output is shut down, so the next read ends mid-body.
					out.write("0010A01abc".getBytes());
					peer.shutdownOutput();
				} catch (Exception ignore) {
				}
			}).start();

			assertEquals(body, new String((byte[]) header.packetRead(channel).content));
			assertThrows(ClosedChannelException.class, () -> header.packetRead(channel));
		}
	}
}
