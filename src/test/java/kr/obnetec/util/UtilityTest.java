/*
 * Covers small helpers: running a shell command and filtering its output lines, parsing properties
 * text, normalising a path, substituting an unclosed tag, reading a field of a Map.Entry, sending
 * mail to a local GreenMail SMTP server, and printing the VM information log.
 */
package kr.obnetec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import kr.obnetec.common.Substitution;

class UtilityTest {
	@Test
	void execReturnsOutputLines() throws Exception {
		// echo prints one line, so exec returns exactly that line.
		assertEquals("hello world", EnUtility.exec("echo hello world"));
		// With a filter, the line containing beta is kept; zzz matches nothing and gives an empty
		// string.
		assertEquals("alpha beta", EnUtility.exec("echo alpha beta", "beta"));
		assertEquals("", EnUtility.exec("echo alpha", "zzz"));
	}

	@Test
	void propertiesTextWithApostrophes() {
		// Apostrophes stay literal, and all three lines become properties.
		Properties p = EnUtility.stringToProperties("a=it's\nb=don't\nc=x");
		assertEquals(3, p.size());
		assertEquals("it's", p.getProperty("a"));
	}

	@Test
	void normalizePathKeepsLeadingParent() {
		// A leading .. has nothing to resolve against and is kept, joined with the platform
		// separator.
		assertEquals(".." + File.separator + "a", EnUtility.normalizePath("../a"));
	}

	@Test
	void substitutionKeepsUnclosedTagAsText() {
		assertEquals("a${x", new Substitution("a${x").getText(new HashMap<>()));
	}

	@Test
	void fieldValueOfAMapEntry() throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("k", 1);
		// The property name key resolves to the entry's key.
		assertEquals("k", EnBeanUtility.getFieldValue(map.entrySet().iterator().next(), "key"));
	}

	@Test
	void sendMailArrives() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so GreenMail can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			// An empty recipient makes sendMail return false.
			assertFalse(MailUtil.sendMail("127.0.0.1", port, null, null, "a@test.local", "", "s", "t"));
			assertTrue(MailUtil.sendMail("127.0.0.1", port, null, null, "a@test.local", "b@test.local", "Report 7", "Body text"));
			// Waits up to 5000 ms for one message to arrive.
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			MimeMessage m = mail.getReceivedMessages()[0];
			assertEquals("Report 7", m.getSubject());
			assertEquals("b@test.local", m.getAllRecipients()[0].toString());
			assertEquals("Body text", GreenMailUtil.getBody(m).trim());
		} finally {
			mail.stop();
		}
	}

	/** The VM block names the time zone even in a JVM that has not used one yet. */
	@Test
	void vmInfoNamesTheTimeZone() {
		String zone = System.getProperty("user.timezone");
		try {
			// Clearing the default zone and the user.timezone property makes the JVM work out the
			// zone again when next asked.
			TimeZone.setDefault(null);
			System.clearProperty("user.timezone");
			// Resetting this flag makes printVMInfoLog write the block again.
			EnLogUtility.vmInfoPrinted = false;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			EnLogUtility.printVMInfoLog(new PrintStream(out, true), null, null, false, false);
			assertTrue(out.toString().contains("(" + TimeZone.getDefault().getID() + ")"), out.toString());
		} finally {
			// Restores the property and drops the cached zone, so later tests see the original.
			if (zone != null) System.setProperty("user.timezone", zone);
			TimeZone.setDefault(null);
		}
	}
}
