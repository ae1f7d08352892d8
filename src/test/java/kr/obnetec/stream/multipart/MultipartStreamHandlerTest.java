/*
 * Round-trips multipart data over a Loopback socket pair. A MultipartStreamHandler in Assemble
 * mode writes parts with boundary abc to the client end, and one in Parse mode reads them from the
 * child end. Parts are taken in order with hasParse and parse, and each body is copied out with
 * getBody before the next part. The later tests write raw multipart bytes directly to check that
 * the parser waits for input split after a boundary and skips a preamble.
 */
package kr.obnetec.stream.multipart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kr.obnetec.net.Loopback;
import kr.obnetec.stream.multipart.MultipartStreamHandler.MultipartOutputStreamData;

/**
 * Parsing blocks on socket reads, so a timeout run in a separate thread ends a test that waits
 * forever for bytes.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MultipartStreamHandlerTest {

	/** A body of 4093 bytes puts the boundary across the parser's 4096-byte flush. */
	@Test
	void assembledBodyParsesBackWithPartHeaders() throws Exception {
		byte[] big = new byte[4093];
		Arrays.fill(big, (byte) 'z');
		try (Loopback lb = Loopback.open()) {
			MultipartStreamHandler out = new MultipartStreamHandler(MultipartType.Assemble, lb.client, "abc".getBytes());
			MultipartBinaryData text = new MultipartBinaryData("hello".getBytes(), "text/plain; charset=utf-8");
			text.addHeader("Content-Disposition", "form-data; name=\"a\"");
			out.add(text);
			// The stream-backed body sits between two byte-array parts, so boundaries frame it on
			// both sides.
			out.add(new MultipartInputStreamData(new ByteArrayInputStream(big), "application/octet-stream"));
			out.add(new MultipartBinaryData("<x/>".getBytes(), "text/xml"));
			// All parts are written before the parser is created on the same thread.
			out.assemble();

			MultipartStreamHandler in = new MultipartStreamHandler(MultipartType.Parse, lb.child, "abc".getBytes());
			String[] types = new String[3];
			byte[][] bodies = new byte[3][];
			MultipartOutputStreamData first = null;
			// hasParse decides whether another part follows; three parts are expected, matching
			// the array sizes.
			for (int i = 0; in.hasParse(); i++) {
				MultipartOutputStreamData part = in.parse();
				if (i == 0) first = part;
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// The body is copied out before the next parse call.
				part.getBody(body);
				types[i] = part.getHeaderValue("Content-Type");
				bodies[i] = body.toByteArray();
			}
			assertEquals("form-data; name=\"a\"", first.getHeaderValue("Content-Disposition"));
			assertArrayEquals(new String[] { "text/plain; charset=utf-8", "application/octet-stream", "text/xml" }, types);
			assertEquals("hello", new String(bodies[0]));
			assertArrayEquals(big, bodies[1]);
			assertEquals("<x/>", new String(bodies[2]));
		}
	}

	/** The closing "--" arrives after the boundary that ends the data read so far. */
	@Test
	void boundaryEndingAReadWaitsForTheNextBytes() throws Exception {
		try (Loopback lb = Loopback.open()) {
			// The input stops right after the boundary, with no closing -- or line end, so the
			// parser can't yet tell whether another part follows.
			lb.client.write("--abc\r\nX-A: 1\r\n\r\nbody\r\n--abc".getBytes());
			// The closing -- comes 500 ms later from another thread, while the main thread is
			// inside parse and getBody.
			CompletableFuture<Void> rest = CompletableFuture.runAsync(() -> {
				try {
					Thread.sleep(500);
					lb.client.write("--".getBytes());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			MultipartStreamHandler in = new MultipartStreamHandler(MultipartType.Parse, lb.child, "abc".getBytes());
			MultipartOutputStreamData part = in.parse();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			part.getBody(body);
			// join rethrows here any failure of the writer thread.
			rest.join();
			assertEquals("1", part.getHeaderValue("X-A"));
			assertEquals("body", body.toString());
			// Once -- has arrived, no further part is reported.
			assertFalse(in.hasParse());
		}
	}

	/** Text before the first boundary is skipped. */
	@Test
	void preambleBeforeFirstBoundaryIsSkipped() throws Exception {
		try (Loopback lb = Loopback.open()) {
			// The preamble comes before the first --abc, yet the one part still parses with its
			// header and body.
			lb.client.write("This is a preamble.\r\n--abc\r\nX-A: 1\r\n\r\nbody\r\n--abc--".getBytes());
			MultipartStreamHandler in = new MultipartStreamHandler(MultipartType.Parse, lb.child, "abc".getBytes());
			MultipartOutputStreamData part = in.parse();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			part.getBody(body);
			assertEquals("1", part.getHeaderValue("X-A"));
			assertEquals("body", body.toString());
		}
	}
}
