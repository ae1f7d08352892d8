/*
 * Holds the parts of one JMX notification listener registration on a named MBean, so that it can
 * be kept in hashed collections and later removed from an MBean server connection. Equality and
 * the hash use only objectName and listenerId; listener, filter, handbak and client do not affect
 * them.
 */
package kr.obnetec.management;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class NotificationElement {
	public ObjectName objectName;
	
	public String listenerId;
	
	public NotificationListener listener;
	
	public NotificationFilter filter;
	
	public Object handbak;
	
	public Object client;
	
	/**
	 * 동등비교
	 * 
	 * @param obj 비교객체
	 * @return 동등여부
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		else if (! (obj instanceof NotificationElement)) {
			return false;
		}
		final NotificationElement target = (NotificationElement) obj;
		// A null objectName or listenerId makes this element unequal to any other instance, even
		// one holding the same nulls.
		if (objectName != null
			&& objectName.equals(target.objectName)
			&& listenerId != null
			&& listenerId.equals(target.listenerId)) {

			return true;
		}
		return false;
	}
	
	/**
	 * 해시코드 생성
	 * 
	 * @return 해시코드
	 */
	public int hashCode() {
		return (objectName + " " + listenerId).hashCode();
	}
	
	/**
	 * remove Listener
	 * 
	 * @param mbeanServer
	 * @throws Exception
	 */
	public void removeListener(MBeanServerConnection mbeanServer) throws Exception {
		try {
			if (filter != null) {
				mbeanServer.removeNotificationListener(objectName, listener, filter, handbak);
			} else {
				// Without a filter, this two-argument form removes every registration of the
				// listener on objectName. A ListenerNotFoundException is swallowed, so removing an
				// element again does not fail.
				mbeanServer.removeNotificationListener(objectName, listener);
			}
		} catch (ListenerNotFoundException e) {
			// ignore
		}
	}
	
	/**
	 * 값 String 전환
	 * 
	 * @return String 전환값
	 */
	public String toString() {
		return new StringBuilder().append("(").append(objectName).append(")").append(listenerId).toString();
	}
}
