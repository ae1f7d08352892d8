/*
 * A stand-in for the central management server's agent relay (a server that commands other
 * machines; it is not rebuilt): one DynamicMBean per agent session of a JMXConnectServer, whose
 * operations are the MBeanServerConnection methods, each called by name and signature on the
 * agent's SessionInfo. MBeanServerConnectionWrapper, which a client URL with a path uses, calls it.
 */
package kr.obnetec.management.remote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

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
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;

public class AgentRelay implements DynamicMBean {
	public static final String PREFIX = "kr.obnetec:type=Javaagent,type1=agent,name=";

	private final SessionInfo session;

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
