/*
 * Exercises the HTTP and SOAP formatters over a Loopback pair, where lb.client and lb.child are
 * the two ends of one connection and Loopback.make applies key/value settings to a new formatter.
 * Each exchange writes on one end and reads on the other with a formatter set up for the opposite
 * role, so the request-side formatter also reads the replies. Header parsing, Basic authorization
 * and the output wrapper's backup file are checked beside the socket traffic. The class-wide
 * timeout runs each test on its own thread, so a read that never ends fails instead of hanging.
 */
package kr.obnetec.net.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import kr.obnetec.acl.Client;
import kr.obnetec.net.Formatter;
import kr.obnetec.net.Loopback;
import kr.obnetec.net.NetData;
import kr.obnetec.net.OutputStreamWrapper;
import kr.obnetec.net.StringLineProvider;
import kr.obnetec.net.http.auth.AuthUtility;
import kr.obnetec.net.http.auth.InvalidAuthorizationTypeException;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HttpFormatterTest {

	/** A JSON request goes out and its body comes back in a 404 response with the full reason phrase. */
	@Test
	void requestAndResponseEcho() throws Exception {
		try (Loopback lb = Loopback.open()) {
			// The request side names a URL and a JSON body; the response side below reads requests
			// and, through resultCode and resultMessage, sets the status of every reply it writes
			// to 404 Not Found.
			Formatter req = Loopback.make(new HttpPacketFormatter(), "headerType", "REQ", "url", "/api", "contentType", "JSON");
			Formatter res = Loopback.make(new HttpPacketFormatter(), "headerType", "RES", "contentType", "NOTASSIGNED",
					"resultCode", "404", "resultMessage", "Not Found");
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("a", "x");
			req.packetWrite(lb.client, new NetData(body, true));
			NetData got = res.packetRead(lb.child);
			// A request that carries a body is sent as POST, and the parsed header is kept on the
			// NetData under httpHeader.
			assertEquals("POST", ((HttpRequestHeader) got.getEtcData("httpHeader")).getProtocol());
			assertEquals("x", ((Map<?, ?>) got.content).get("a"));
			// The received NetData is written back as is, so the reply echoes the request body.
			res.packetWrite(lb.child, got);
			NetData back = req.packetRead(lb.client);
			HttpResponseHeader header = (HttpResponseHeader) back.getEtcData("httpHeader");
			assertEquals("404", header.getResultCode());
			assertEquals("Not Found", header.getResultMessage());
			assertEquals("x", ((Map<?, ?>) back.content).get("a"));

			// Without a configured resultCode the status comes from the message's own header.
			Formatter plain = Loopback.make(new HttpPacketFormatter(), "headerType", "RES", "contentType", "NOTASSIGNED");
			req.packetWrite(lb.client, new NetData(body, true));
			NetData fault = plain.packetRead(lb.child);
			// With no resultCode setting, the "code" header put on the message decides the status,
			// here 500.
			fault.putHeader("code", "500");
			plain.packetWrite(lb.child, fault);
			assertEquals("500", ((HttpResponseHeader) req.packetRead(lb.client).getEtcData("httpHeader")).getResultCode());
		}
	}

	/** A response goes out through a wrapper that has no session, and a wrapper without a backup file is done. */
	@Test
	void responseThroughSessionlessWrapper() throws Exception {
		try (Loopback lb = Loopback.open()) {
			// The wrapper is built on the child channel alone, with no backup file.
			OutputStreamWrapper out = new OutputStreamWrapper(lb.child);
			new HttpPacketFormatter("RES").packetWrite(out, new NetData("hi", false));
			// With no backup to keep, done(true) reports true.
			assertTrue(out.done(true));
			Formatter req = Loopback.make(new HttpPacketFormatter(), "headerType", "REQ", "url", "/");
			// The body arrives as raw bytes because the reading formatter has no content type set.
			assertEquals("hi", new String((byte[]) req.packetRead(lb.client).content));
		}
	}

	/** A backup of more than 8 KB stays readable after the wrapper is closed, until its reader is closed. */
	@Test
	void backupReaderOutlivesTheWrapper(@TempDir Path dir) throws Exception {
		try (Loopback lb = Loopback.open()) {
			File backup = dir.resolve("res.bak").toFile();
			OutputStreamWrapper out = new OutputStreamWrapper(lb.child, backup);
			// 9000 bytes is more than 8 KB (8192), the size this test is about.
			String body = "x".repeat(9000);
			new HttpPacketFormatter("RES").packetWrite(out, new NetData(body, false));
			// The stream is taken before close and read after it; it holds the whole response with
			// the headers first, so only its end is compared with the body.
			InputStream copy = out.getInputStream();
			out.close();
			assertTrue(new String(copy.readAllBytes()).endsWith(body));
			copy.close();
			// Closing the reader, not the wrapper, is what removes the backup file.
			assertFalse(backup.exists());
		}
	}

	@Test
	void readsQueryFormChunkedAndCloseDelimitedBodies() throws Exception {
		// The request line is split at the question mark into path and query string, and header
		// names match without regard to case, so HOST finds Host.
		HttpHeader parsed = HttpHeader.makeHttpHeader(new StringLineProvider("GET /a/b?x=1&y=2 HTTP/1.1\r\nHost: example\r\n\r\n"));
		assertEquals("/a/b", ((HttpRequestHeader) parsed).getUrlOnly());
		assertEquals("x=1&y=2", ((HttpRequestHeader) parsed).getQueryString());
		assertEquals("example", parsed.getHeaderValue("HOST"));
		// A space inside the path gives the request line an extra part, which is refused with an
		// IOException.
		assertThrows(java.io.IOException.class, () -> HttpHeader.makeHttpHeader(new StringLineProvider("GET /a b HTTP/1.1\r\n\r\n")));

		try (Loopback lb = Loopback.open()) {
			Formatter f = Loopback.make(new HttpPacketFormatter(), "contentType", "NOTASSIGNED");
			// Three requests go out in one write, so each packetRead must stop exactly at its own
			// message's end: the GET has no body, the form has Content-Length 11, the length of
			// "a=1&b=2&a=3", and the chunked one ends at its zero-size chunk.
			lb.client.write(("GET /q?name=kim&age=3 HTTP/1.1\r\nHost: h\r\n\r\n"
					+ "POST /f HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 11\r\n\r\na=1&b=2&a=3"
					+ "POST /c HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n").getBytes());
			Map<?, ?> query = (Map<?, ?>) f.packetRead(lb.child).content;
			assertEquals("kim", query.get("name"));
			NetData form = f.packetRead(lb.child);
			assertEquals(NetData.CONTENT_TYPE_FORM_DATA, form.contentType);
			// A repeated form key collects its values in order as an array, while a key seen once
			// stays a single string.
			assertArrayEquals(new String[] { "1", "3" }, (Object[]) ((Map<?, ?>) form.content).get("a"));
			assertEquals("2", ((Map<?, ?>) form.content).get("b"));
			// The chunked body comes back as a stream that joins the chunks, 5 plus 6 bytes giving
			// "hello world".
			assertEquals("hello world", new String(((InputStream) f.packetRead(lb.child).content).readAllBytes()));

			// A response with no length and no chunking is ended by closing the connection, so the
			// read returns every byte up to the close.
			lb.child.write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nbye".getBytes());
			lb.child.close("test", 0);
			assertEquals("bye", new String((byte[]) f.packetRead(lb.client).content));
		}
	}

	@Test
	void chunkedBodyReadByteByByteEndsAfterLastChunk() throws Exception {
		try (Loopback lb = Loopback.open()) {
			Formatter f = Loopback.make(new HttpPacketFormatter(), "contentType", "NOTASSIGNED");
			lb.client.write("POST /c HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n".getBytes());
			InputStream in = (InputStream) f.packetRead(lb.child).content;
			StringBuilder body = new StringBuilder();
			// Reading one byte at a time must return -1 right after the last chunk rather than
			// wait for more data, or the loop would run into the timeout.
			for (int ch; (ch = in.read()) != -1;)
				body.append((char) ch);
			assertEquals("hello", body.toString());
		}
	}

	@Test
	void basicAuthBothWaysAnd401() throws Exception {
		HttpRequestHeader header = new HttpRequestHeader();
		header.setAuthorizationHeader("user", "pa:ss");
		// The value is "Basic " followed by the Base64 of the id, a colon and the secret.
		assertEquals("Basic dXNlcjpwYTpzcw==", header.getHeaderValue("Authorization"));
		Client client = AuthUtility.parseAuthorization(header);
		assertEquals("user", client.getId());
		// The secret keeps its own colon, so the decoded pair is split at the first colon only.
		assertEquals("pa:ss", client.getSecret());
		header.setHeader("Authorization", "Bearer abc");
		// A Bearer value is refused, since the parser accepts the Basic scheme.
		assertThrows(InvalidAuthorizationTypeException.class, () -> AuthUtility.parseAuthorization(header));

		HttpResponseHeader unauthorized = AuthUtility.makeResponseHeader401("Basic", "realm1");
		assertEquals("401", unauthorized.getResultCode());
		// The realm is quoted inside the challenge.
		assertEquals("Basic realm=\"realm1\"", unauthorized.getHeaderValue("WWW-Authenticate"));
	}

	/** Each SOAP version's envelope is written, read back, answered and read again. */
	@Test
	void soapEnvelopesRoundTrip() throws Exception {
		// Each pair is a SOAP version setting and the envelope namespace that version must write.
		for (String[] v : new String[][] { { "1.1", "http://schemas.xmlsoap.org/soap/envelope/" },
				{ "1.2", "http://www.w3.org/2003/05/soap-envelope" } }) {
			try (Loopback lb = Loopback.open()) {
				Formatter req = Loopback.make(new SoapPacketFormatter(), "headerType", "REQ", "contentType", "XML", "soapVersion", v[0]);
				Formatter res = Loopback.make(new SoapPacketFormatter(), "headerType", "RES", "contentType", "XML", "soapVersion", v[0]);
				// Only the body element is passed; the formatter wraps it in the envelope.
				req.packetWrite(lb.client, "<m:getQuote xmlns:m=\"urn:q\"><sym>ABC</sym></m:getQuote>");
				NetData got = res.packetRead(lb.child);
				// The raw bytes hold the whole envelope with the version's namespace; the version
				// string is the failure message.
				assertTrue(new String(got.contentBinary).contains(v[1]), v[0]);
				// The parsed content is the body's element, not the envelope, so its root name
				// ends with getQuote whatever prefix it carries.
				assertTrue(((Document) got.content).getDocumentElement().getNodeName().endsWith("getQuote"));
				res.packetWrite(lb.child, got);
				Document back = (Document) req.packetRead(lb.client).content;
				// The reply echoes the request, so its root element's text is the symbol ABC.
				assertEquals("ABC", back.getDocumentElement().getTextContent());
			}
		}
	}
}
