/*
 * Notification listener that does nothing with notifications itself but carries an id. Static
 * helpers recognize user-data arrays that hold the marker string in slot 0, and they can pull a
 * listener id from slot 2 of such an array.
 */
package kr.obnetec.management.mbean;

import javax.management.Notification;
import javax.management.NotificationListener;

public class NotificationListenerProxy implements NotificationListener {
	public static final String USER_DATA_PREFIX = "DazzleNotificationUserData";

	private static int listenerIdSeq = 0;

	/**
	 * An id is the current time in uppercase hex, a dot, then this class's counter in hex, so the
	 * first id ends in ".1" and the tenth in ".a"; synchronized keeps two callers from getting the
	 * same count.
	 */
	public static synchronized String makeNewListenerId() {
		String s = Long.toHexString(System.currentTimeMillis()).toUpperCase();
		s = s + '.' + Integer.toHexString(++listenerIdSeq);
		return s;
	}

	private String id;

	public NotificationListenerProxy(String id) {
		this.id = id;
	}

	public NotificationListenerProxy() {
		this(makeNewListenerId());
	}

	public String getId() {
		return id;
	}

	/**
	 * 실제 Notification이 발생하면 호출된다.
	 */
	@Override
	public void handleNotification(Notification notification, Object handback) {
	}

	public static String getListenerId(Object userData) {
		if (userData == null || !(userData instanceof Object[])) {
			return null;
		}
		Object[] array = (Object[]) userData;
		if (array.length == 0 || !USER_DATA_PREFIX.equals(array[0])) {
			return null;
		}
		// An array of length 2 or less, or a non-string at index 2, gives null even when the
		// marker matches.
		Object o = array.length > 2 ? array[2] : null;
		return o instanceof String ? (String) o : null;
	}

	public static boolean isInternalUserData(Object userData) {
		if (userData == null || !(userData instanceof Object[])) {
			return false;
		}
		Object[] array = (Object[]) userData;
		if (array.length == 0 || !USER_DATA_PREFIX.equals(array[0])) {
			return false;
		}
		return true;
	}
}
