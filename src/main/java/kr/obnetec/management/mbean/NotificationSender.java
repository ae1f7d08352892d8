package kr.obnetec.management.mbean;

public interface NotificationSender {
	/**
	 * Notification을 보낸다.
	 * 
	 * @param eventType
	 *            발생한 event에 대한 형태 기술
	 * @param message
	 *            Message
	 * @param userData
	 *            User 정의 Data
	 */
	void sendNotification(String eventType, String message, Object userData);
}
