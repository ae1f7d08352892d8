/*
 * A stand-in for the central management server's agent relay (a server that commands other
 * machines; it is not rebuilt): one DynamicMBean per agent session of a JMXConnectServer, whose
 * operations are the MBeanServerConnection methods, each called by name and signature on the
 * agent's SessionInfo. MBeanServerConnectionWrapper, which a client URL with a path uses, calls it.
 * The relay emits notifications: a listener added by id listens on the agent and sends each of its
 * notifications on from the relay, wrapped as the wrapper unpacks them.
 */
package kr.obnetec.management.remote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;

import kr.obnetec.management.mbean.NotificationListenerProxy;

public class AgentRelay extends NotificationBroadcasterSupport implements DynamicMBean {
	public static final String PREFIX = "kr.obnetec:type=Javaagent,type1=agent,name=";

	private final SessionInfo session;

	/** The listener added on the agent for each client listener id. */
	private final Map<String, NotificationListenerProxy> listeners = new ConcurrentHashMap<String, NotificationListenerProxy>();

	public AgentRelay(SessionInfo session) {
		this.session = session;
	}

	/** Registers a relay in mbeanServer for each agent session (type not "C") of server that has none. */
	public static void registerAgents(JMXConnectServer server, MBeanServer mbeanServer) throws JMException {
		SessionInfo[] sessions = server.getAllSessionInfo();
		if (sessions == null) return;
		for (SessionInfo session : sessions) {
			if (session.clientType == null || "C".equals(session.clientType)) continue;
			ObjectName name = new ObjectName(PREFIX + session.clientName);
			if (!mbeanServer.isRegistered(name)) mbeanServer.registerMBean(new AgentRelay(session), name);
		}
	}

	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		if (actionName.endsWith("NotificationListener") && signature != null && signature.length == 4
				&& String.class.getName().equals(signature[1])) {
			try {
				relayNotifications(actionName.startsWith("add"), (ObjectName) params[0], (String) params[1], (NotificationFilter) params[2], params[3]);
				return null;
			} catch (Exception e) {
				throw new MBeanException(e);
			}
		}
		try {
			Class<?>[] types = new Class<?>[signature == null ? 0 : signature.length];
			for (int i = 0; i < types.length; i++) types[i] = Class.forName(signature[i]);
			return MBeanServerConnection.class.getMethod(actionName, types).invoke(session, params);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) throw new MBeanException((Exception) cause);
			throw new RuntimeErrorException((Error) cause);
		} catch (Exception e) {
			throw new ReflectionException(e);
		}
	}

	/** Adds, or removes, the agent-side listener for a client listener id. */
	private void relayNotifications(boolean add, ObjectName name, final String id, NotificationFilter filter, Object handback) throws Exception {
		if (!add) {
			NotificationListenerProxy listener = listeners.remove(id);
			if (listener != null) session.removeNotificationListener(name, listener, filter, handback);
			return;
		}
		NotificationListenerProxy listener = new NotificationListenerProxy(id) {
			@Override
			public void handleNotification(Notification notification, Object agentHandback) {
				Notification relayed = new Notification(notification.getType(), AgentRelay.this, notification.getSequenceNumber(),
						notification.getTimeStamp(), notification.getMessage());
				relayed.setUserData(new Object[] { NotificationListenerProxy.USER_DATA_PREFIX, notification.getSource(), id, notification.getUserData() });
				sendNotification(relayed);
			}
		};
		session.addNotificationListener(name, listener, filter, handback);
		listeners.put(id, listener);
	}

	public MBeanInfo getMBeanInfo() {
		Method[] methods = MBeanServerConnection.class.getMethods();
		MBeanOperationInfo[] operations = new MBeanOperationInfo[methods.length];
		for (int i = 0; i < methods.length; i++) operations[i] = new MBeanOperationInfo(methods[i].getName(), methods[i]);
		return new MBeanInfo(getClass().getName(), session.clientName, null, null, operations, null);
	}

	public Object getAttribute(String attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException(attribute);
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException(attribute.getName());
	}

	public AttributeList getAttributes(String[] attributes) {
		return new AttributeList();
	}

	public AttributeList setAttributes(AttributeList attributes) {
		return new AttributeList();
	}
}
