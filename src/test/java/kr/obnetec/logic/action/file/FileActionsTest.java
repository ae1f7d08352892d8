/*
 * Drives one flow in which each file action builds on the earlier ones, then checks the bytes of
 * the file that survives and the variables the actions stored. The rec.pck layout gives each
 * record a 4-character code and a 6-digit zero-padded amount, and the line formatter ends each
 * record with CRLF. A second test writes through a buffered wrapper directly and checks that
 * closing it keeps the bytes.
 */
package kr.obnetec.logic.action.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.obnetec.logic.LogicHandler;

/**
 * The file actions in one flow on a temporary folder: records written through a packet layout
 * and a line formatter (unbuffered, then appended through an opened "wr" file), read back, then
 * copied, moved, listed, checked and deleted.
 */
public class FileActionsTest {

	@TempDir
	Path dir;

	@Test
	void fileActionsRunInFlow() throws Exception {
		String p = "kr.obnetec.logic.action.file.";
		String line = "<property name='send.formaterClassName' value='kr.obnetec.net.LineFormatter'/>";
		Files.writeString(dir.resolve("rec.pck"), "<packet><string name='code' length='4'/>"
				+ "<number name='amount' length='6' padding='0'/></packet>");
		// Trace: w1 writes record AB with bufferSize 0 into a.dat; app opens a.dat for appending
		// under the name app, which w2 writes to by fileName with amount amt + 1; rd opens it for
		// reading, and r1 and r2 each read one record through the rec layout named in their
		// _COMPARE_ properties. cp copies a.dat to b.dat, mv renames b.dat to sub/c.dat, ls lists
		// sub with *.dat, del removes a.dat, and ex finds sub/c.dat and follows existNextId to
		// end, leaving the error element none unused.
		Files.writeString(dir.resolve("file.lgc"), "<logic><start id='start' nextId='w1'/>"
				+ "<action id='w1' handler='" + p + "FileWriteAction' nextId='app'><property name='filePath' value='${dir}/a.dat'/>"
				+ "<property name='bufferSize' value='0'/><property name='packetPath' value='rec'/>" + line
				+ "<property name='_MAPPING_code' value=\"'AB'\"/><property name='_MAPPING_amount' value='amt'/></action>"
				+ "<action id='app' handler='" + p + "FileOpenAction' nextId='w2'><property name='filePath' value='${dir}/a.dat'/>"
				+ "<property name='mode' value='wr'/><property name='append' value='true'/></action>"
				+ "<action id='w2' handler='" + p + "FileWriteAction' nextId='rd'><property name='fileName' value='app'/>"
				+ "<property name='packetPath' value='rec'/>" + line
				+ "<property name='_MAPPING_code' value=\"'CD'\"/><property name='_MAPPING_amount' value='amt + 1'/></action>"
				+ "<action id='rd' handler='" + p + "FileOpenAction' nextId='r1'><property name='filePath' value='${dir}/a.dat'/>"
				+ "<property name='mode' value='r'/></action>"
				+ read("r1", "r2") + read("r2", "cp")
				+ "<action id='cp' handler='" + p + "CopyAction' nextId='mv'><property name='from' value='${dir}/a.dat'/>"
				+ "<property name='to' value='${dir}/b.dat'/></action>"
				+ "<action id='mv' handler='" + p + "RenameAction' nextId='ls'><property name='from' value='${dir}/b.dat'/>"
				+ "<property name='to' value='${dir}/sub/c.dat'/></action>"
				+ "<action id='ls' handler='" + p + "ListFileAction' nextId='del'><property name='path' value='${dir}/sub'/>"
				+ "<property name='filter' value='*.dat'/></action>"
				+ "<action id='del' handler='" + p + "DeleteFileAction' nextId='ex'><property name='path' value='${dir}/a.dat'/></action>"
				+ "<action id='ex' handler='" + p + "ExistFileAction' nextId='none'><property name='path' value='${dir}/sub/c.dat'/>"
				+ "<property name='existNextId' value='end'/></action>"
				+ "<error id='none'><code code='NOFILE'><message content='no file'/></code></error>"
				+ "<end id='end' returnVar='r2.data.amount'/></logic>");

		Map<String, Object> vars = new LinkedHashMap<String, Object>(Map.of("dir", dir.toString(), "amt", 1234));
		Object result = new LogicHandler(dir.toFile(), "file.lgc").execute(vars, null);

		// r2 read the second record, whose amount was 1234 + 1 = 1235; going through its text into
		// a BigDecimal lets any numeric form the reader produced match.
		assertEquals(0, new BigDecimal(1235).compareTo(new BigDecimal(result.toString())));
		assertEquals("AB", ((Map<?, ?>) ((Map<?, ?>) vars.get("r1")).get("data")).get("code"));
		// Two records of 10 characters each, code padded with spaces and amount with zeros, each
		// followed by CRLF from the line formatter.
		assertEquals("AB  001234\r\nCD  001235\r\n", Files.readString(dir.resolve("sub/c.dat")));
		assertFalse(new File(dir.toFile(), "a.dat").exists());
		assertFalse(new File(dir.toFile(), "b.dat").exists());
		assertEquals("c.dat", ((Map<?, ?>) vars.get("ls")).get("file"));
		// 24 is the byte size ex stored for c.dat: two records of 10 characters plus 2 for each
		// CRLF.
		assertEquals(24L, vars.get("ex"));
	}

	@Test
	void closingABufferedWriteFileKeepsItsBytes() throws Exception {
		File file = dir.resolve("w.dat").toFile();
		// The 10 bytes are far below the 1024 buffer size, so they reach the file only if close
		// writes out what is still buffered.
		BaseFileWrapper wrapper = BaseFileWrapper.makeFileWrapper(file, "w", false, 1024);
		wrapper.write("AB  001234".getBytes());
		wrapper.close();
		assertEquals("AB  001234", Files.readString(file.toPath()));
	}

	private static String read(String id, String next) {
		// Both reads share the reader opened as rd, so each call takes the next record from the
		// same position.
		return "<action id='" + id + "' handler='kr.obnetec.logic.action.file.FileReadAction' nextId='" + next + "'>"
				+ "<property name='fileName' value='rd'/><property name='recv.formaterClassName' value='kr.obnetec.net.LineFormatter'/>"
				+ "<property name='_COMPARE_.ids' value='G'/><property name='_COMPARE_.G.__p__' value='rec'/></action>";
	}
}
