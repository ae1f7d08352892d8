/*
 * Lets a notification producer take on and drop NotificationSender targets.
 */
package kr.obnetec.management.mbean;

public interface NotificationSource {
	/**
	 * NotificationSender를 등록한다.
	 */
	void addNotificationSender(NotificationSender sender);

	/**
	 * NotificationSender를 해제한다.
	 */
	void removeNotificationSender(NotificationSender sender);
}
