package kr.obnetec.management.remote;

import kr.obnetec.management.LoginException;

/**
 * 사용자 정보와 Password를 조회하고 Login을 확인하기 위한 interface.
 */
public interface PasswordSupplier {
	/**
	 * 사용자 ID로 저장된 Password를 반환한다.
	 * 
	 * @param id
	 *            조회할 사용자 ID
	 * @return 조회된 Password
	 */
	String getPassword(String id) throws LoginException;

	void initClient(Client client);

	String loginCheck(String id, String password) throws LoginException;
}
