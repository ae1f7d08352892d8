package kr.obnetec.meta;

import java.io.Serializable;

/**
 * 버전 파일(.ver)의 머리 정보
 * 버전 파일은 머리 정보의 길이, 직렬화한 머리 정보, 이전 내용 순으로 저장된다.
 */
public class VersionFileHeader implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 버전 ID (저장 시각, millis) */
	public long id;

	/** 변경 사유 */
	public byte[] reason;

	/** 이전 내용의 길이 */
	public long length;

	/** 변경한 사용자 */
	public String user;

	/** 버전 파일의 경로 (읽을 때 채운다) */
	public String filePath;
}
