package kr.obnetec.meta;

import java.io.File;
import java.util.Map;

import kr.obnetec.util.EnUtility;

/**
 * 저장소의 항목(파일 또는 디렉토리) 하나
 * 
 * 접근 권한은 메타 정보의 owner, group, acl 로 정한다. acl 은 9 글자의 O/X 로
 * 소유자, 그룹, 그 밖의 사용자 순으로 읽기, 쓰기, 실행 권한을 나타낸다. (예: OOOXXXXXX)
 */
public class RepositoryElement {
	private static final String KEY_OWNER = "owner";
	private static final String KEY_GROUP = "group";
	private static final String KEY_ACL = "acl";

	private static final int READ = 0;
	private static final int WRITE = 1;

	private FileMetaRepository repository;
	private File file;
	public final String name;
	private Map properties;

	public RepositoryElement(FileMetaRepository repository, File file, String name, Map properties) {
		this.repository = repository;
		this.file = file;
		this.name = name;
		this.properties = properties;
	}

	/**
	 * user 가 읽을 수 있는지 여부
	 * acl 이 없거나, user 가 없거나(시스템 호출), user 가 관리자이면 허용한다.
	 */
	public static boolean isReadable(String user, String group, Map<String, String> properties, String adminUserId) {
		return isAllowed(user, group, properties, adminUserId, READ);
	}

	/**
	 * user 가 쓸 수 있는지 여부
	 * acl 이 없거나, user 가 없거나(시스템 호출), user 가 관리자이면 허용한다.
	 */
	public static boolean isWritable(String user, String group, Map<String, String> properties, String adminUserId) {
		return isAllowed(user, group, properties, adminUserId, WRITE);
	}

	private static boolean isAllowed(String user, String group, Map<String, String> properties, String adminUserId, int right) {
		if (properties == null) {
			return true;
		}
		String acl = properties.get(KEY_ACL);
		if (EnUtility.isBlank(acl) || EnUtility.isBlank(user) || user.equals(adminUserId)) {
			return true;
		}
		int idx;
		if (user.equals(properties.get(KEY_OWNER))) {
			idx = right;
		} else if (!EnUtility.isBlank(group) && group.equals(properties.get(KEY_GROUP))) {
			idx = 3 + right;
		} else {
			idx = 6 + right;
		}
		return idx < acl.length() && acl.charAt(idx) == 'O';
	}
}
