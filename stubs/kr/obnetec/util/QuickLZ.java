/*
 * A stand-in for QuickLZ (outside code that no registry serves): the same two calls, compressing
 * with java.util.zip instead of the QuickLZ format. Both ends of the wire use it, so they agree.
 * Format: 4-byte big-endian original length, then the deflate stream.
 */
package kr.obnetec.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class QuickLZ {

	/**
	 * compress data
	 * 
	 * @param data
	 *            bytes to compress
	 * @param level
	 *            compression level (Deflater level)
	 * @return original length (4 bytes) followed by the compressed bytes
	 */
	public static byte[] compress(byte[] data, int level) {
		Deflater deflater = new Deflater(level);
		try {
			deflater.setInput(data);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
			int length = data.length;
			out.write(length >>> 24);
			out.write(length >>> 16);
			out.write(length >>> 8);
			out.write(length);
			byte[] buffer = new byte[8192];
			while (!deflater.finished()) {
				int n = deflater.deflate(buffer);
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/**
	 * decompress data made by compress
	 * 
	 * @param data
	 *            compressed bytes
	 * @return original bytes
	 * @throws IOException
	 *             data is not what compress made
	 */
	public static byte[] decompress(byte[] data) throws IOException {
		if (data.length < 4) throw new IOException("compressed data too short");
		int length = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		if (length < 0) throw new IOException("bad compressed length");
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data, 4, data.length - 4);
			byte[] result = new byte[length];
			int offset = 0;
			while (offset < length) {
				int n = inflater.inflate(result, offset, length - offset);
				if (n == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) break;
				offset += n;
			}
			if (offset != length) throw new IOException("corrupt compressed data");
			return result;
		} catch (DataFormatException e) {
			throw new IOException(e);
		} finally {
			inflater.end();
		}
	}
}
