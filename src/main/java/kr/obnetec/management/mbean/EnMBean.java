/*
 * Extends DynamicMBean with the type, name and key properties EnMBeanFactory builds an ObjectName
 * from, callbacks the factory calls after registering or removing a bean, and notification
 * sending.
 */
package kr.obnetec.management.mbean;

import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.Notification;
import javax.management.ObjectName;

public interface EnMBean extends DynamicMBean{
	public ObjectName getObjectName();
	public String getType();
	public String getName();
	public Map<String, String> getObjectNameKeyValue();
	public void mBeanRegistered(EnMBeanFactory mBeanFactory, ObjectName objectName);
	public void mBeanDeregistered();
	public void sendNotification(String msgType, String message, Object userData);
	public void sendNotification(Notification notification);
}
