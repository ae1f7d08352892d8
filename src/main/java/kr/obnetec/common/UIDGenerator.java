package kr.obnetec.common;

import java.net.InetAddress;

import kr.obnetec.util.EnUtility;

/**
 * UID를 생성한다.
 */
public class UIDGenerator {
	private static int nid;  // Node IP
	private static int pid;  // Process ID
	private static int seq;  // Sequence
	private static String idStr;  // 최종산출용 NID+PID

	/**
	 * 내부 계산용 문자열을 초기화한다. nid,pid가 바뀔때마다 호출되어야 한다.
	 */
	private static final void initIdStr(){
		// Eight hex digits of nid followed by eight of pid, 16 characters in all.
		idStr = EnUtility.deTrim(Integer.toHexString(nid), 8, '0', true) + EnUtility.deTrim(Integer.toHexString(pid), 8, '0', true);
	}

	/**
	 * NID를 설정한다.
	 */
	public static final synchronized void setNID(byte[] address){
		if(address != null && address.length >= 4)
			nid = ((address[0] & 0xff) << 24) + ((address[1] & 0xff) << 16) + ((address[2] & 0xff) << 8) + ((address[3] & 0xff) << 0);
		initIdStr();
	}

	/**
	 * PID를 설정한다.
	 */
	public static final synchronized void setPID(int pid){
		UIDGenerator.pid = pid;
		initIdStr();
	}

	static {
		// Runs at class load; if the local address cannot be obtained, the error is swallowed.
		try{
			setNID(InetAddress.getLocalHost().getAddress());
		}catch(Throwable t){}
	}

	/**
	 * 유일한 ID를 생성한다.
	 */
	public static final synchronized String newIDShort(){
		// 1970년 1월 1일부터 경과한 시간초를 구한다. 이 값은 8자리 헥사로 줄어들 수 있다.
		int t = (int)(System.currentTimeMillis() / 1000L);
		String tStr = Integer.toHexString(t);
		if(tStr.length() < 8) tStr = EnUtility.deTrim(tStr, 8, '0', true);  // 여덟자리로 맞춘다.

		// Hex형태로 각각의 부분을 문자열화 한다.
		StringBuffer buff = new StringBuffer(16);
		buff.append(tStr);
		// seq is shared with newID and incremented under the class lock, so concurrent callers
		// within one second get distinct values. Result: 8 hex seconds plus 8 hex sequence, 16
		// characters.
		buff.append(EnUtility.deTrim(Integer.toHexString(seq++), 8, '0', true));

		return buff.toString().toUpperCase();
	}

	/**
	 * 유일한 ID를 생성한다.
	 */
	public static final synchronized String newID(){
		// 1970년 1월 1일부터 경과한 시간초를 구한다. 이 값은 8자리 헥사로 줄어들 수 있다.
		int t = (int)(System.currentTimeMillis() / 1000L);
		String tStr = Integer.toHexString(t);
		if(tStr.length() < 8) tStr = EnUtility.deTrim(tStr, 8, '0', true);  // 여덟자리로 맞춘다.

		// Hex형태로 각각의 부분을 문자열화 한다.
		StringBuffer buff = new StringBuffer(32);
		// Layout is seconds, nid, pid, sequence, eight hex digits each: 32 characters.
		buff.append(tStr);
		buff.append(idStr);
		buff.append(EnUtility.deTrim(Integer.toHexString(seq++), 8, '0', true));

		return buff.toString().toUpperCase();
	}

	public static int getNid() {
		return nid;
	}

	public static int getPid() {
		return pid;
	}

	public static int getSeq() {
		return seq;
	}

	public static String getIdStr() {
		return idStr;
	}
}
