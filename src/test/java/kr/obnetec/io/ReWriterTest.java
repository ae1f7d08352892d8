/*
 * Round-trips values through the growable ByteReWriter and through the buffered file writer and
 * reader. The cases are built so that data crosses buffer boundaries and so that bytes still
 * pending in the buffer meet a position change.
 */
package kr.obnetec.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReWriterTest {

	/**
	 * Values straddle the end of the 32-byte starting buffer, so it has to grow.
	 */
	@Test
	void byteReWriterGrowsAndReadsBack() throws Exception {
		String text = "a text longer than the first buffer";
		ByteReWriter w = ByteReWriter.allocate();
		w.putInt(7);
		w.putString(text, "UTF-8");
		w.putLong(-2L);

		// A reader wrapping the written bytes must return the values in the order they were put.
		ByteReWriter r = ByteReWriter.wrap(w.getByteArray());
		assertEquals(7, r.getInt());
		assertEquals(text, r.getString("UTF-8"));
		assertEquals(-2L, r.getLong());
	}

	/**
	 * Bytes still buffered when the position moves stay where they were written.
	 */
	@Test
	void bufferedWriterSetPositionKeepsPendingBytes(@TempDir Path dir) throws Exception {
		File file = dir.resolve("data.bin").toFile();
		// A 16-byte buffer: the three ints take 12 bytes and are still pending when the position
		// jumps to 100.
		BufferByteFileDataWriter w = new BufferByteFileDataWriter(file, 16, false);
		w.open();
		w.putInt(1);
		w.putInt(2);
		w.putInt(3);
		w.setPosition(100);
		w.putInt(4);
		assertEquals(104, w.getPosition());
		w.close();

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		// The file length is 104, the last int at 100 plus its 4 bytes; the bytes from 12 to 99
		// are left as a gap.
		assertEquals(104, b.limit());
		assertEquals(1, b.getInt(0));
		assertEquals(3, b.getInt(8));
		assertEquals(4, b.getInt(100));

		// With a 6-byte buffer the second int straddles a refill, and setPosition must discard
		// what is buffered.
		BufferByteFileDataReader r = new BufferByteFileDataReader(file, 6, false);
		r.open();
		assertEquals(1, r.getInt());
		assertEquals(2, r.getInt());
		r.setPosition(100);
		assertEquals(4, r.getInt());
		r.close();
	}
}
