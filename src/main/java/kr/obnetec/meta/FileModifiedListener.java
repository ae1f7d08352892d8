package kr.obnetec.meta;

import java.io.File;

/**
 * 저장소의 파일이 바뀌었을 때 알림을 받는다.
 */
public interface FileModifiedListener {

	/**
	 * @param path 저장소 안의 경로
	 * @param file 바뀐 파일
	 */
	public void modified(String path, File file);
}
