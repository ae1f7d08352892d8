package kr.obnetec.meta;

import java.io.IOException;

/**
 * 저장소 항목에 접근 권한이 없을 때 발생하는 예외
 */
public class AccessDeniedException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param path 항목 경로
	 * @param owner 요청한 사용자
	 * @param group 요청한 사용자의 그룹
	 */
	public AccessDeniedException(String path, String owner, String group) {
		super(new StringBuilder(String.valueOf(path)).append(" (").append(owner).append("/").append(group).append(")").toString());
	}
}
