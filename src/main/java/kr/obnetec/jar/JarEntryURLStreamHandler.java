package kr.obnetec.jar;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kr.obnetec.util.EnUtility;

/**
 * JAR 내의 파일을 읽어들일 수 있는 URL StreamHandler
 * URL 의 형식
 *  jarentry://JAR파일경로!/JAR내파일경로
 * 
 */
public class JarEntryURLStreamHandler extends URLStreamHandler {
	public final static String PROTOCOL_STR = "jarentry";
	public final static char ENTRY_SEPER = '!';

	/**
	 * URLConnection 을 돌려 준다.
	 *
	 * @param url URL
	 * @return URLConnection URLConnection
	 * @throws IOException 프로토콜이 다른 경우
	 */
	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		String protocol = url.getProtocol();
		if(!protocol.equals(PROTOCOL_STR))
			throw new IOException(Messages.getString("JarEntryURLStreamHandler.notSupportedProtocol", protocol));
		
		String pathStr = url.getPath();
		String jarPath = null, entryPath = null;
		String[] path = EnUtility.splitString(pathStr, ENTRY_SEPER);
		if(path.length == 2) {
			jarPath = path[0];
			entryPath = path[1];
		} else if(path.length > 2) {
			entryPath = path[path.length - 1];
			// 마지막 항목을 제외한 나머지를 구분자로 다시 이어 JAR 경로로 사용
			jarPath = path[0];
			for(int i = 1; i < path.length - 1; i++) {
				jarPath += ENTRY_SEPER + path[i];
			}
		} else {
			jarPath = path[0];
		}
		
		// A path with no '!' leaves entryPath null and is rejected here.
		if(jarPath == null || entryPath == null)
			throw new IOException(Messages.getString("JarEntryURLStreamHandler.invalidEntryPath", pathStr));

		// The JarFile is handed to the connection, not closed here; a missing entry is passed on
		// as null.
		JarFile jarFile = new JarFile(jarPath);
		JarEntry jarEntry = jarFile.getJarEntry(entryPath);
		return new JarEntryURLConnection(jarFile, jarEntry);
	}
}
