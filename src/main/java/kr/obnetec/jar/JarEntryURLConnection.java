package kr.obnetec.jar;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * JAR 내의 파일 하나를 읽는 URLConnection
 * JarEntryURLStreamHandler 가 연결마다 JarFile 을 열어 넘겨 주며, 입력 스트림을 닫으면 JarFile 도 닫힌다.
 * 
 */
public class JarEntryURLConnection extends URLConnection {
	private JarFile jarFile;
	private JarEntry jarEntry;

	/**
	 * @param jarFile 열린 JAR 파일
	 * @param jarEntry 읽을 항목, 없으면 null
	 */
	public JarEntryURLConnection(JarFile jarFile, JarEntry jarEntry) {
		super(null);
		this.jarFile = jarFile;
		this.jarEntry = jarEntry;
	}

	/**
	 * 항목이 없으면 JarFile 을 닫고 FileNotFoundException 을 던진다.
	 */
	@Override
	public void connect() throws IOException {
		if(connected) return;
		if(jarEntry == null) {
			jarFile.close();
			throw new FileNotFoundException(jarFile.getName());
		}
		connected = true;
	}

	/**
	 * 항목의 내용을 돌려 준다.
	 * available() 은 남은 크기 전체를 알려 주고, close() 는 JarFile 까지 닫는다.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		connect();
		final long size = jarEntry.getSize();
		return new FilterInputStream(jarFile.getInputStream(jarEntry)) {
			private long read = 0;

			@Override
			public int read() throws IOException {
				int b = super.read();
				if(b >= 0) read++;
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if(n > 0) read += n;
				return n;
			}

			@Override
			public long skip(long n) throws IOException {
				long skipped = super.skip(n);
				if(skipped > 0) read += skipped;
				return skipped;
			}

			@Override
			public int available() throws IOException {
				if(size < 0) return super.available();
				return (int)Math.min(Integer.MAX_VALUE, Math.max(0, size - read));
			}

			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					jarFile.close();
				}
			}
		};
	}

}
