/*
 * Builds a JAR archive on an output stream, in memory by default. Every addEntry form ends in the
 * ZipEntry/byte[] one, which stamps the CRC, writes the data and counts the entry. toByteArray
 * finishes the archive and returns its bytes, and close releases both streams.
 */
package kr.obnetec.jar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 동적으로 Jar 파일을 만드는 유틸리티 클래스
 * 
 */
public class JarFileMaker {
	private int entryCount = 0;
	private JarOutputStream jarOut;
	private OutputStream os;
	private boolean compress = true;
	/**
	 * Set by toByteArray so that close does not finish the archive a second time.
	 */
	private boolean jarClosed = false;

	public JarFileMaker() throws IOException {
		this(new ByteArrayOutputStream());
	}

	public JarFileMaker(OutputStream os) throws IOException {
		this(true, os);
	}

	public JarFileMaker(boolean compressData, OutputStream os) throws IOException {
		this.compress = compressData;
		this.os = os;
		jarOut = new JarOutputStream(this.os);
		jarOut.setMethod(compress ? ZipOutputStream.DEFLATED : ZipOutputStream.STORED);
	}

	public void addEntry(String name, byte[] data) throws IOException {
		addEntry(name, data, compress);
	}
	
	public void addEntry(String name, byte[] data, boolean compress) throws IOException {
		long systime = System.currentTimeMillis();
		ZipEntry entry = new ZipEntry(name);
		entry.setMethod(compress ? ZipOutputStream.DEFLATED : ZipOutputStream.STORED);
		// Size here and the CRC in the next overload are set up front because a STORED entry needs
		// both before putNextEntry.
		entry.setSize(data.length);
		entry.setTime(systime);

		addEntry(entry, data);
	}

	public void addEntry(ZipEntry entry, InputStream inputStream) throws IOException {
	}

	public void addEntry(ZipEntry entry, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(data);
		entry.setCrc(crc.getValue());

		jarOut.putNextEntry(entry);
		jarOut.write(data);
		jarOut.flush();
		jarOut.closeEntry();
		
		entryCount++;
	}

	public void close() throws IOException {
		if(entryCount > 0 && !jarClosed)
			jarOut.finish();
		jarOut.close();
		os.close();
	}

	public byte[] toByteArray() throws IOException {
		// Returns null when nothing was added or the target is a caller's stream. Otherwise the
		// stream is closed here, so only close should follow.
		if(entryCount > 0 && os instanceof ByteArrayOutputStream) {
			jarOut.finish();
			jarOut.close();
			jarClosed = true;

			os.flush();
			return ((ByteArrayOutputStream)os).toByteArray();
		} else
			return null;
	}

	public int getEntryCount() {
		return entryCount;
	}
}
