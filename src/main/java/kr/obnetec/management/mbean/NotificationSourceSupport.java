/*
 * Keeps a set of registered senders and passes each notification on to every one of them. Adding
 * an equal sender twice keeps it once, since the HashSet goes by equals and hashCode.
 */
package kr.obnetec.management.mbean;

import java.util.HashSet;

public class NotificationSourceSupport implements NotificationSource {
	private final HashSet<NotificationSender> senderSet = new HashSet<NotificationSender>();

	public void addNotificationSender(NotificationSender sender) {
		senderSet.add(sender);
	}

	public void removeNotificationSender(NotificationSender sender) {
		senderSet.remove(sender);
	}

	protected void sendNotification(String eventType, String message, Object userData) {
		for (NotificationSender sender : senderSet) {
			sender.sendNotification(eventType, message, userData);
		}
	}
}
