/*
 * Starts a real FTP, FTPS or SFTP server on a free local port with start, runs flows of ftp
 * actions against it, and checks the server folder, the local folders and the variables
 * afterwards; stop shuts it down in finally. server, action and prop build the flow XML, and the
 * port reaches the flow through the ${port} variable, so the flow file can be written before the
 * server is running. start and stop are also called from EtlActionsTest.
 */
package kr.obnetec.logic.action.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.nativefs.NativeFileSystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kr.obnetec.logic.LogicHandler;

/**
 * The ftp actions in one flow against an FTP, FTPS and SFTP server on 127.0.0.1: upload by
 * wildcard (also a bare pattern in the working folder, and without remoteDir), download of a listed pattern, copy between
 * two connections, and rename, exist and delete each over a connection of its own.
 */
@Timeout(value = 120, threadMode = ThreadMode.SEPARATE_THREAD)
public class FtpActionsTest {
	private static final String P = "kr.obnetec.logic.action.ftp.";

	@TempDir
	Path dir;

	@ParameterizedTest
	@ValueSource(strings = { "FTP", "FTPS", "SFTP" })
	void actionsRunInFlow(String type) throws Exception {
		Path srv = Files.createDirectories(dir.resolve("srv"));
		Files.createDirectories(dir.resolve("in"));
		Files.writeString(dir.resolve("in/a.txt"), "alpha");
		Files.writeString(dir.resolve("in/b.txt"), "bravo");
		Files.writeString(dir.resolve("in/c.dat"), "x");
		// The bare file lives in the process working folder, not under dir, so upb's pattern has
		// no folder part; inserting * after the eighth character of the name still matches this
		// file, with * standing for nothing.
		File bare = File.createTempFile("ftpflow", ".up", new File("").getAbsoluteFile());
		String s = server(type, "pass");
		Files.writeString(dir.resolve("ftp.lgc"), "<logic><start id='start' nextId='conn'/>"
				+ action("conn", "ConnectAction", "up", s)
				+ action("up", "UploadAction", "upb", "<property name='connName' value='conn'/>"
						+ prop("localPath", "${dir}/in/*.txt") + prop("remoteDir", "up"))
				+ action("upb", "UploadAction", "upr", s + prop("localPath", bare.getName().substring(0, 8) + "*" + bare.getName().substring(8))
						+ prop("remoteDir", "up") + prop("remove", "true"))
				+ action("upr", "UploadAction", "down", "<property name='connName' value='conn'/>" + prop("localPath", "${dir}/in/*.dat"))
				+ action("down", "DownloadAction", "conn2", "<property name='connName' value='conn'/>"
						+ prop("remotePath", "up/*.txt") + prop("localDir", "${dir}/out"))
				+ action("conn2", "ConnectAction", "cp", s)
				+ action("cp", "CopyAction", "ren", prop("fromConnName", "conn") + prop("toConnName", "conn2")
						+ prop("from", "up/*.txt") + prop("to", "copy"))
				+ action("ren", "RenameAction", "ex", s + prop("from", "copy/a.txt") + prop("to", "copy/z.txt"))
				+ action("ex", "ExistFileAction", "missing", s + prop("remotePath", "copy/z.txt") + prop("existNextId", "del"))
				+ "<error id='missing'><code code='NOFILE'><message content='no file'/></code></error>"
				+ action("del", "DeleteFileAction", "end", s + prop("remotePath", "up/*.txt"))
				+ "<end id='end' returnVar='cp.targetCount'/></logic>");

		// The server starts only after the flow file is written; its port goes into the variables
		// for ${port}.
		Object[] running = start(type, srv, "pass");
		Map<String, Object> vars = new LinkedHashMap<String, Object>(Map.of("dir", dir.toString(), "port", running[1]));
		try {
			assertEquals(2, new LogicHandler(dir.toFile(), "ftp.lgc").execute(vars, null));
		} finally {
			stop(running[0]);
			bare.delete();
		}
		// down keeps the remote folder in the local path: up/a.txt arrives at out/up/a.txt.
		assertEquals("alpha", Files.readString(dir.resolve("out/up/a.txt")));
		assertEquals("bravo", Files.readString(dir.resolve("out/up/b.txt")));
		// With no remoteDir, upr put c.dat at the top of the server's home folder.
		assertEquals("x", Files.readString(srv.resolve("c.dat")));
		assertEquals("alpha", Files.readString(srv.resolve("copy/z.txt")));
		assertEquals("bravo", Files.readString(srv.resolve("copy/b.txt")));
		assertFalse(Files.exists(srv.resolve("copy/a.txt")));
		// del removed both .txt files from up, so only the bare upload is left there.
		assertArrayEquals(new String[] { bare.getName() }, srv.resolve("up").toFile().list());
		assertFalse(bare.exists());
		// ex stores the size of copy/z.txt, the 5 bytes of "alpha", as a long.
		assertEquals(5L, vars.get("ex"));
		// del also reports 2 targets, the same count cp returned as the flow's result.
		assertEquals(2, ((Map<?, ?>) vars.get("del")).get("targetCount"));
	}

	/** A bare pattern lists the login folder, which on this SFTP server is the test's working folder, not "/". */
	@Test
	void sftpBarePatternFromLoginFolder() throws Exception {
		// The file is made in the working folder, where the SFTP login lands; the download puts it
		// under dir with the same name, which the final assertion reads.
		File bare = File.createTempFile("sftpflow", ".dn", new File("").getAbsoluteFile());
		Files.writeString(bare.toPath(), "delta");
		Files.writeString(dir.resolve("dn.lgc"), "<logic><start id='start' nextId='down'/>"
				+ action("down", "DownloadAction", "end", server("SFTP", "pass") + prop("remotePath", "sftpflow*.dn") + prop("localDir", "${dir}"))
				+ "<end id='end' returnVar='1'/></logic>");
		// A null home makes start use the native file system instead of a virtual one rooted at a
		// folder.
		Object[] running = start("SFTP", null, "pass");
		try {
			new LogicHandler(dir.toFile(), "dn.lgc").execute(new LinkedHashMap<String, Object>(Map.of("dir", dir.toString(), "port", running[1])), null);
		} finally {
			stop(running[0]);
			bare.delete();
		}
		assertEquals("delta", Files.readString(dir.resolve(bare.getName())));
	}

	@Test
	void wrongPasswordGoesToExceptionInfo() throws Exception {
		// The wrong password makes ConnectAction fail with LogicException, and exceptionInfo
		// routes control to failed, so the flow returns 2 instead of end's 1.
		Files.writeString(dir.resolve("bad.lgc"), "<logic><start id='start' nextId='conn'/>"
				+ "<action id='conn' handler='" + P + "ConnectAction' nextId='end'>" + server("FTP", "wrong")
				+ "<exceptionInfo className='kr.obnetec.logic.LogicException' nextId='failed'/></action>"
				+ "<end id='end' returnVar='1'/><end id='failed' returnVar='2'/></logic>");
		Object[] running = start("FTP", Files.createDirectories(dir.resolve("srv")), "pass");
		Map<String, Object> vars = new LinkedHashMap<String, Object>(Map.of("port", running[1]));
		try {
			assertEquals(2, ((Number) new LogicHandler(dir.toFile(), "bad.lgc").execute(vars, null)).intValue());
		} finally {
			stop(running[0]);
		}
		// The caught exception's message is stored under the action's id and must contain the
		// bundle text filled with the address and user.
		String message = (String) ((Map<?, ?>) vars.get("conn")).get("message");
		assertTrue(message.contains(Messages.getString("FtpAction.cannotConnectServer", "127.0.0.1", "user")), message);
	}

	/** The connection properties of a flow action. */
	private static String server(String type, String password) {
		return prop("serverAddress", "127.0.0.1") + prop("serverPort", "${port}") + prop("userId", "user")
				+ prop("password", password) + prop("connectionType", type) + prop("passiveMode", "true");
	}

	private static String action(String id, String handler, String next, String props) {
		return "<action id='" + id + "' handler='" + P + handler + "' nextId='" + next + "'>" + props + "</action>";
	}

	private static String prop(String name, String value) {
		return "<property name='" + name + "' value='" + value + "'/>";
	}

	/**
	 * Starts a server for type on 127.0.0.1 with a free port, user "user" with password under home
	 * (SFTP without home: the whole file system, logged in at the working folder).
	 * Returns the server and its port.
	 */
	public static Object[] start(String type, Path home, String password) throws Exception {
		// Port 0 asks for any free port, read back after start; the host key is generated by the
		// provider, and login passes only for user "user" with the given password.
		if ("SFTP".equals(type)) {
			SshServer sshd = SshServer.setUpDefaultServer();
			sshd.setHost("127.0.0.1");
			sshd.setPort(0);
			sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
			sshd.setPasswordAuthenticator((u, p, session) -> "user".equals(u) && password.equals(p));
			sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
			// A virtual file system roots the session at home; with no home, the native file
			// system exposes the whole disk.
			sshd.setFileSystemFactory(home == null ? new NativeFileSystemFactory() : new VirtualFileSystemFactory(home));
			sshd.start();
			return new Object[] { sshd, sshd.getPort() };
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		if ("FTPS".equals(type)) {
			// The FTPS key pair is made with keytool from the running JDK, in home's parent folder
			// rather than the served folder; home must not be null for FTP or FTPS, since it is
			// used here and below.
			File keystore = new File(home.toFile().getParentFile(), "ftps.p12");
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftps",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
					"-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
			// waitFor with a timeout returns false if keytool hangs, so the assertion fails
			// instead of waiting forever, and exitValue is read only after the process has ended.
			assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0, "keytool failed");
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(keystore);
			ssl.setKeystorePassword("secret");
			ssl.setKeystoreType("PKCS12");
			listener.setSslConfiguration(ssl.createSslConfiguration());
			// Implicit SSL is off, so clients start in plain FTP and switch to TLS on the same
			// port.
			listener.setImplicitSsl(false);
		}
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword(password);
		user.setHomeDirectory(home.toString());
		// WritePermission grants the write access that the upload, rename, copy and delete steps
		// need.
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		// The port is read from the listener after start because 0 was requested.
		return new Object[] { server, factory.getListener("default").getPort() };
	}

	/**
	 * server is the first element of start's array; anything that is not an SshServer is cast to
	 * FtpServer.
	 */
	public static void stop(Object server) throws Exception {
		if (server instanceof SshServer) {
			((SshServer) server).stop(true);
		} else {
			((FtpServer) server).stop();
		}
	}
}
