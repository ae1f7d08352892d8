package kr.obnetec.management.remote;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

import kr.obnetec.common.Closable;
import kr.obnetec.common.EnCanceledException;
import kr.obnetec.common.Null;
import kr.obnetec.management.MBeanUtility;
import kr.obnetec.management.NotificationElement;
import kr.obnetec.management.Work;
import kr.obnetec.management.WorkThread;
import kr.obnetec.management.mbean.NotificationListenerProxy;
import kr.obnetec.net.BaseSocketChannel;
import kr.obnetec.util.EnUtility;

/**
 * SessionInfo is representative of Client. It represents SelectorThread for communication with client.
 */
public class SessionInfo extends Client implements MBeanServerConnection
{
	static final int LENGTH_OF_LENGTH = 4;
	public String status;
	public int callTimeout;
	private SelectorThread selectorThread;
	BaseSocketChannel socketChannel;
	public final Object readMonitor = new Object();
	private boolean invalidSession;
	private final List callIdList = Collections.synchronizedList(new LinkedList());
	private final List workList = Collections.synchronizedList(new LinkedList());
	public final Map<String, Object> attributeMap = Collections.synchronizedMap(new HashMap());
	public long loginTime;
	WorkThread closeThread;
	
	public SessionInfo(SelectorThread selectorThread, BaseSocketChannel socketChannel, int callTimeout)
	{
		this.started = System.currentTimeMillis();
		this.selectorThread = selectorThread;
		this.socketChannel = socketChannel;
		this.callTimeout = callTimeout;
		// The remote address is read once, at construction, for use in toString().
		if (socketChannel != null)
			try {clientAddress = getRemoteSocketAddress();}catch(Throwable thr){}
	}
	
	/**
	 * This releases everything tied to the session once its channel is gone. Each step catches its
	 * own Throwable so that one failure does not skip the later steps.
	 */
	protected void closed()
	{
		List list;
		
		// The closables are copied and closed while the list lock is held. A failing close() is
		// ignored so the remaining closables are still closed. The list is cleared afterwards, so
		// a second call closes nothing again.
		if ((list=closableList) != null)try{synchronized(list)
		{
			Closable[] closables = (Closable[])list.toArray(new Closable[list.size()]);
			
			for(int i = 0; i < closables.length; i++)if (closables[i] != null)
			try
			{
				closables[i].close();
			}catch(Throwable thr){}
			
			list.clear();
		}}catch(Throwable thr){}
		
		CallInfo[] callInfos = null;
		
		try
		{
			// The pending calls are snapshotted and the list is emptied under one lock, so no call
			// is dropped between copy and clear. Each call id's return wait is then removed from
			// the selector thread.
			list = callIdList;
			
			synchronized(list)
			{
				callInfos = (CallInfo[])list.toArray(new CallInfo[list.size()]);
				list.clear();
			}
		}catch(Throwable thr){}
		
		try
		{
			for(int i = 0; i < callInfos.length; i++)
			{
				String callID = callInfos[i].id;
				
				selectorThread.removeReturnWait(callID);
			}
		}catch(Throwable thr){}
		// Session attributes are cleared last, after closables and pending calls are handled.
		attributeMap.clear();
	}
	
	void interruptWorks()
	{
		// size() and toArray() are two calls on the synchronized list. Holding its lock keeps them
		// consistent with each other while works are added or removed.
		try{synchronized(workList)
		{
			Work[] works = (Work[])workList.toArray(new Work[workList.size()]);
			
			for(int i = 0; i < works.length; i++)works[i].interrupt();
		}}catch(Throwable thr){}
	}
	
	/**
	 * It cancels a assigned thread.
	 * 
	 * @param thread	a thread
	 */
	public synchronized boolean cancel(Thread thread)
	{
		return selectorThread.cancel(thread);
	}
	
	/**
	 * It cancels request to MBeanServerConnection.
	 * 
	 * @param callId	call ID
	 */
	public synchronized boolean cancel(String callId)
	{
		if (callId == null) return false;
		
		boolean removed = selectorThread.removeReturnWait(callId);
		
		if ((removed) && (socketChannel != null))
			try{selectorThread.writeRequest(socketChannel, "Cancel", callId, null);}catch(Throwable thr){}
		
		return removed;
	}
	
	/**
	 * It cancels request sent by a client.
	 * 
	 * @param clientId	client ID
	 */
	public synchronized int cancelClient(String clientId)
	{
		// The snapshot is taken under the list lock. The cancels run after the lock is released,
		// because cancel() goes through the selector thread. cancel() is synchronized on this
		// object too, which is allowed because the lock is re-entrant.
		CallInfo[] callInfos = null;
		
		synchronized(callIdList)
		{
			callInfos = (CallInfo[])callIdList.toArray(new CallInfo[callIdList.size()]);
		}
		
		int count = 0;
		
		for(int i = 0; i < callInfos.length; i++)
		{
			// Calls without a client name never match, and a null clientId matches nothing. The
			// count is the number of matching calls, not the number whose cancel returned true.
			if ((callInfos[i].client == null) || (!callInfos[i].client.equals(clientId))) continue;
			
			cancel(callInfos[i].id);
			count++;
		}
		
		return count;
	}
	
	public String getChannelId()
	{
		return EnUtility.getObjectID(socketChannel);
	}
	
	public String toString()
	{
		// Builds "user@client(address)[type(role)]" and leaves out the missing parts. For example
		// userId "u", clientName "c" and clientType "t" without a role give "u@c(addr)[t]". Only
		// clientName "c" with no type gives "c(addr)".
		String userText = null;
		
		if (userId != null) userText = userId;
		if (clientName != null)
		{
			if (userText == null)userText = clientName;
			else userText += "@" + clientName;
		}
		
		String clientTypeText = "";
		
		if (clientType != null) clientTypeText = "[" + clientType + (clientRole != null ? ("(" + clientRole + ")") : "") + "]";
		
		return (userText != null ? userText : "") + "(" + clientAddress + ")" + clientTypeText;
	}
	
	/**
	 * One pending remote call. The id is unique per call from the selector thread and is prefixed
	 * with the peer's socket address plus ':' when a socket exists, or with "" otherwise.
	 */
	private class CallInfo
	{
		private String id;
		private String client;
		
		private CallInfo()
		{
			String prefix = "";
			
			if (socketChannel != null)
			{
				Socket s = socketChannel.socket();
				
				if (s != null) prefix = s.getRemoteSocketAddress() + ":";
			}
			
			id = selectorThread.makeCallId(prefix);
			// The client name is taken from the thread-local data of the thread that builds the
			// CallInfo, that is, the caller of call(). cancelClient matches on this value.
			client = getThreadLocalData().clientName;
		}
	}
	
	/**
	 * It invokes an operation and handles invocation data.
	 * 
	 * @param methodName	method name
	 * @param jobParams		method parameter
	 * @param synch			synchronization flag
	 * @return return value
	 * @throws Throwable exception
	 */
	private Object call(String methodName, Object[] jobParams, boolean synch)
	throws Throwable
	{
		// A missing channel is reported as ClosedChannelException, an IOException, so every
		// wrapper below rethrows it unchanged instead of wrapping it.
		if (socketChannel == null) throw new ClosedChannelException();
		
		CallInfo callInfo = new CallInfo();
		String callId = callInfo.id;
		
		// The request is written before the call is registered. For an asynchronous call nothing
		// is ever registered or awaited, and the caller gets null at once.
		selectorThread.writeRequest(this.socketChannel, methodName, callId, jobParams);
		
		try
		{
			if (!synch) return null;
			
			// Only synchronous calls enter callIdList. That list is what cancelClient and closed()
			// walk, so it holds just the calls whose reply is still awaited.
			synchronized (callIdList)
			{
				callIdList.add(callInfo);
			}
			
			int callTimeout = getCallTimeoutT();
			Object result = selectorThread.getReturnValue(callId, callTimeout);
			
			// The else binds to the inner if. A null result with a positive timeout is a timeout.
			// A null result with a zero or negative timeout means the wait ended without a reply,
			// so it is treated as a cancel.
			if (result == null)if (callTimeout > 0)throw new Exception(Messages.getString("MBeanServerConnectionProxy.timeout", toString(), methodName, Long.valueOf(callTimeout)));
			else throw new EnCanceledException();
			
			// A Null marker stands for a real null return value. It keeps that case apart from the
			// plain null used above for "no reply". A Throwable reply is thrown here so its own
			// type reaches the typed catch clauses of the MBeanServerConnection wrappers.
			if ((result instanceof Null)) return null;
			else if ((result instanceof Throwable)) throw (Throwable)result;
			
			return result;
		}
		catch(InterruptedException ie)
		{
			throw new EnCanceledException();
		}
		finally
		{
			// This runs on every path, including the asynchronous return. In that case remove()
			// finds nothing and does nothing.
			synchronized (callIdList)
			{
				callIdList.remove(callInfo);
			}
		}
	}
	
	/**
	 * It invokes an operation and handles invocation data.
	 * 
	 * @param jobParams	method parameter
	 * @param synch		synchronization flag
	 * @return return value
	 * @throws Throwable exception
	 */
	private Object callMBean(Object[] jobParams, boolean synch)
	throws Throwable
	{
		return call("MBeanCall", jobParams, synch);
	}
	
	/**
	 * This always throws, so nothing after a call to it runs. The "return null" lines that follow
	 * it in the wrappers only satisfy the Java rule that a non-void method must return on every
	 * path.
	 */
	private void processUnknownException(Throwable thr)
	{
		throw new RuntimeException(Messages.getString("JMX-000009", EnUtility.getObjectID(this), this), thr);
	}
	
	/**
	 * It adds the NotificationListener that listens on NotificationBroadcaster emission.
	 * 
	 * @param name			Object Name
	 * @param listener		notification listener
	 * @param filter		notification filter
	 * @param handback		hand back
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws IOException
	 */
	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
	throws InstanceNotFoundException, IOException
	{
		// Each MBeanServerConnection method below follows one pattern. It sends the method name,
		// the signature class names and the arguments as an "MBeanCall" and waits for the reply.
		// It rethrows EnCanceledException and the checked exceptions the method declares as they
		// are. Any other Throwable is wrapped in a RuntimeException.
		try
		{
			String listenerId = null;
			
			// A NotificationListenerProxy keeps its own id, so the same listener can later be
			// removed by id. Any other listener gets a fresh id that is stored only in the local
			// notification element.
			if ((listener instanceof NotificationListenerProxy)) listenerId = ((NotificationListenerProxy)listener).getId();
			if (listenerId == null)listenerId = NotificationListenerProxy.makeNewListenerId();
		
			// the filter is kept locally in the notification element, not sent to the remote side
			callMBean(new Object[]{"addNotificationListener", new String[] {ObjectName.class.getName(), NotificationListener.class.getName(), NotificationFilter.class.getName(), Object.class.getName() }, new Object[] {name, listenerId, null, handback }}, true);
			// The local element is registered only after the remote call returned normally. If the
			// remote add fails, no local entry is left behind.
			NotificationElement notiElement = new NotificationElement();
			notiElement.objectName = name;
			notiElement.listener = listener;
			notiElement.listenerId = listenerId;
			notiElement.filter = filter;
			notiElement.handbak = handback;
			selectorThread.addNotificationElement(notiElement);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException inf)
		{
			throw inf;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
	}

	/**
	 * It adds the NotificationListener that listens on NotificationBroadcaster emission.
	 * 
	 * @param name			object name
	 * @param listener		notification listener
	 * @param filter		notification filter
	 * @param handback		hand back
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws IOException
	 */
	public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback)
	throws InstanceNotFoundException, IOException
	{
		try
		{
			callMBean(new Object[]{"addNotificationListener", new String[] {ObjectName.class.getName(), ObjectName.class.getName(), NotificationFilter.class.getName(), Object.class.getName() }, new Object[] {name, listener, filter, handback }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException inf)
		{
			throw inf;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
	}
	
	/**
	 * It removes the NotificationListener that listens on NotificationBroadcaster emission.
	 * 
	 * @param on		object name
	 * @param listener	notification listener
	 * @param filter	notification filter
	 * @param handback	hand back
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws ListenerNotFoundException exception
	 * @throws IOException
	 */
	public void removeNotificationListener(ObjectName on, NotificationListener listener, NotificationFilter filter, Object handback)
	throws InstanceNotFoundException, ListenerNotFoundException, IOException
	{
		try
		{
			String listenerId = null;
			
			if ((listener instanceof NotificationListenerProxy)) listenerId = ((NotificationListenerProxy)listener).getId();
			// Without a proxy id there is nothing to match on the remote side, so the method
			// returns without doing anything. A plain listener added above can therefore not be
			// removed through this overload.
			if (listenerId == null) return;
			
			callMBean(new Object[]{"removeNotificationListener", new String[] {ObjectName.class.getName(), NotificationListener.class.getName(), NotificationFilter.class.getName(), Object.class.getName() }, new Object[] {on, listenerId, filter, handback }}, true);
			// The local element is dropped only after the remote removal succeeded. On failure
			// both sides keep the listener.
			selectorThread.removeNotificationElement(on, listenerId);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException inf)
		{
			throw inf;
		}
		catch(ListenerNotFoundException inf)
		{
			throw inf;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
	}

	/**
	 * It removes the NotificationListener that listens on NotificationBroadcaster emission.<br>
	 * Once it is removed, it doesn't receive the Notification.
	 * 
	 * @param listener	notification listener
	 */
	public void removeNotificationListener(NotificationListener listener)
	{
		// This acts only on the selector thread's local listener data. No remote call is made.
		selectorThread.removeNotificationListener(listener);
	}

	/**
	 * It removes the NotificationListener that listens on NotificationBroadcaster emission.
	 * 
	 * @param on		object name
	 * @param listener	notification listener
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws ListenerNotFoundException  exception
	 * @throws IOException
	 */
	public void removeNotificationListener(ObjectName on, NotificationListener listener)
	throws InstanceNotFoundException, ListenerNotFoundException, IOException
	{
		try
		{
			String listenerId = null;
			
			if ((listener instanceof NotificationListenerProxy)) listenerId = ((NotificationListenerProxy)listener).getId();
			if (listenerId == null) return;
			
			callMBean(new Object[]{"removeNotificationListener", new String[] {ObjectName.class.getName(), NotificationListener.class.getName() }, new Object[] {on, listenerId }}, true);
			selectorThread.removeNotificationElement(on, listenerId);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException inf)
		{
			throw inf;
		}
		catch(ListenerNotFoundException inf)
		{
			throw inf;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
	}
	
	/**
	 * It removes the NotificationListener that listens on NotificationBroadcaster emission.
	 * 
	 * @param on			object name
	 * @param listenerName	object name which has notification listener
	 * @param filter		notification filter
	 * @param handback		hand back
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws ListenerNotFoundException  exception
	 * @throws IOException
	 */
	public void removeNotificationListener(ObjectName on, ObjectName listenerName, NotificationFilter filter, Object handback)
	throws InstanceNotFoundException, ListenerNotFoundException, IOException
	{
		try
		{
			callMBean(new Object[]{"removeNotificationListener", new String[] {ObjectName.class.getName(), ObjectName.class.getName(), NotificationFilter.class.getName(), Object.class.getName() }, new Object[] {on, listenerName, filter, handback }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException inf)
		{
			throw inf;
		}
		catch(ListenerNotFoundException inf)
		{
			throw inf;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
	}
	
	/**
	 * It removes the NotificationListener that listens on NotificationBroadcaster emission.
	 * 
	 * @param on			object name
	 * @param listenerName	object name which has notification listener
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws ListenerNotFoundException  exception
	 * @throws IOException
	 */
	public void removeNotificationListener(ObjectName on, ObjectName listenerName) throws InstanceNotFoundException, ListenerNotFoundException, IOException
	{
		try
		{
			callMBean(new Object[]{"removeNotificationListener", new String[] {ObjectName.class.getName(), ObjectName.class.getName() }, new Object[] {on, listenerName }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException inf)
		{
			throw inf;
		}
		catch(ListenerNotFoundException inf)
		{
			throw inf;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
	}
	
	/**
	 * It creates MBean. Parameters are described.<br>
	 * <ul>
	 *  <li>className</li>
	 *  <li>objectName</li>
	 *  <li>objectName of loaderName</li>
	 *  <li>parameters</li>
	 *  <li>signature</li>
	 * </ul>
	 */
	public ObjectInstance createMBean(String className, ObjectName objectname, Object[] parameters, String[] signature)
	throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException
	{
		try
		{
			return (ObjectInstance)callMBean(new Object[]{"createMBean", new String[] {String.class.getName(), ObjectName.class.getName(), Object[].class.getName(), String[].class.getName() }, new Object[] {className, objectname, parameters, signature}}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(ReflectionException re)
		{
			throw re;
		}
		catch(InstanceAlreadyExistsException ie)
		{
			throw ie;
		}
		catch(MBeanRegistrationException mbre)
		{
			throw mbre;
		}
		catch(MBeanException mbe)
		{
			throw mbe;
		}
		catch(NotCompliantMBeanException ncmbe)
		{
			throw ncmbe;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
			return null;
		}
	}
	
	public ObjectInstance createMBean(String className, ObjectName objectname, ObjectName loaderName, Object[] parameters, String[] signature)
	throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException
	{
		try
		{
			return (ObjectInstance)callMBean(new Object[]{"createMBean", new String[] {String.class.getName(), ObjectName.class.getName(), ObjectName.class.getName(), Object[].class.getName(), String[].class.getName() }, new Object[] {className, objectname, loaderName, parameters, signature}}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(ReflectionException re)
		{
			throw re;
		}
		catch(InstanceAlreadyExistsException ie)
		{
			throw ie;
		}
		catch(MBeanRegistrationException mbre)
		{
			throw mbre;
		}
		catch(MBeanException mbe)
		{
			throw mbe;
		}
		catch(NotCompliantMBeanException ncmbe)
		{
			throw ncmbe;
		}
		catch(InstanceNotFoundException inf)
		{
			throw inf;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
			return null;
		}
	}
	
	public ObjectInstance createMBean(String className, ObjectName objectname, ObjectName loaderName)
	throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException
	{
		try
		{
			return (ObjectInstance)callMBean(new Object[]{"createMBean", new String[] {String.class.getName(), ObjectName.class.getName(), ObjectName.class.getName() }, new Object[] {className, objectname, loaderName }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(ReflectionException re)
		{
			throw re;
		}
		catch(InstanceAlreadyExistsException ie)
		{
			throw ie;
		}
		catch(MBeanRegistrationException mbre)
		{
			throw mbre;
		}
		catch(MBeanException mbe)
		{
			throw mbe;
		}
		catch(NotCompliantMBeanException ncmbe)
		{
			throw ncmbe;
		}
		catch(InstanceNotFoundException inf)
		{
			throw inf;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
			return null;
		}
	}

	public ObjectInstance createMBean(String className, ObjectName objectname) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException
	{
		try
		{
			return (ObjectInstance)callMBean(new Object[]{"createMBean", new String[] {String.class.getName(), ObjectName.class.getName() }, new Object[] {className, objectname }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(ReflectionException re)
		{
			throw re;
		}
		catch(InstanceAlreadyExistsException ie)
		{
			throw ie;
		}
		catch(MBeanRegistrationException mbre)
		{
			throw mbre;
		}
		catch(MBeanException mbe)
		{
			throw mbe;
		}
		catch(NotCompliantMBeanException ncmbe)
		{
			throw ncmbe;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
			return null;
		}
	}

	/**
	 * It returns the value of the specified attribute of the MBean.
	 * 
	 * @param objectname	object name
	 * @param attribute		attribute
	 * @return attribure value
	 * @throws MBeanException exception
	 * @throws AttributeNotFoundException exception if there is not attribute
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws ReflectionException	exception
	 * @throws IOException
	 */
	public Object getAttribute(ObjectName objectname, String attribute)
	throws MBeanException, AttributeNotFoundException,
		InstanceNotFoundException, ReflectionException, IOException
	{
		try
		{
			return callMBean(new Object[]{"getAttribute", new String[] {ObjectName.class.getName(), String.class.getName() }, new Object[] {objectname, attribute }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(MBeanException mbe)
		{
			throw mbe;
		}
		catch(AttributeNotFoundException nfe)
		{
			throw nfe;
		}
		catch(InstanceNotFoundException ine)
		{
			throw ine;
		}
		catch(ReflectionException re)
		{
			throw re;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
			return null;
		}
	}
	
	/**
	 * It returns the values of specified attribute list of the MBean.
	 * 
	 * @param objectname	object name
	 * @param attributes	attributes
	 * @return attribute list
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws ReflectionException	exception
	 * @throws IOException
	 */
	public AttributeList getAttributes(ObjectName objectname, String[] attributes) throws InstanceNotFoundException, ReflectionException, IOException
	{
		try
		{
			return (AttributeList)callMBean(new Object[]{"getAttributes", new String[] {ObjectName.class.getName(), String[].class.getName() }, new Object[] {objectname, attributes }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException ine)
		{
			throw ine;
		}
		catch(ReflectionException re)
		{
			throw re;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
			return null;
		}
	}
	
	/**
	 * It returns the default domain name.
	 * 
	 * @return domain name
	 * @throws IOException
	 */
	public String getDefaultDomain() throws IOException
	{
		try
		{
			return (String)callMBean(new Object[]{"getDefaultDomain", new String[] { }, new Object[] { }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
			return null;
		}
	}
	
	/**
	 * It returns the registered domains.
	 * 
	 * @return domain name
	 * @throws IOException
	 */
	public String[] getDomains() throws IOException
	{
		try
		{
			return (String[])callMBean(new Object[]{"getDomains", new String[] { }, new Object[] { }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
			return null;
		}
	}
	
	/**
	 * It returns the registered MBean count.
	 * 
	 * @return MBean count
	 * @throws IOException
	 */
	public Integer getMBeanCount() throws IOException
	{
		try
		{
			return (Integer)callMBean(new Object[]{"getMBeanCount", new String[] { }, new Object[] { }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
			return null;
		}
	}
	
	/**
	 * It returns the MBeanInfo of the specified MBean.
	 * 
	 * @param objectname	object name
	 * @return MBeanInfo
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws IntrospectionException	cannot provide the requested information
	 * @throws ReflectionException	exception
	 * @throws IOException
	 */
	public MBeanInfo getMBeanInfo(ObjectName objectname) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException
	{
		try
		{
			return (MBeanInfo)callMBean(new Object[]{"getMBeanInfo", new String[] {ObjectName.class.getName() }, new Object[] {objectname }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException ine)
		{
			throw ine;
		}
		catch(IntrospectionException ie)
		{
			throw ie;
		}
		catch(ReflectionException re)
		{
			throw re;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
			return null;
		}
	}
	
	/**
	 * It returns ObjectInstance of an MBean which has a target object name.
	 * 
	 * @param objectname	object name
	 * @return object instance
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws IOException
	 */
	public ObjectInstance getObjectInstance(ObjectName objectname) throws InstanceNotFoundException, IOException
	{
		try
		{
			return (ObjectInstance)callMBean(new Object[]{"getObjectInstance", new String[] {ObjectName.class.getName() }, new Object[] {objectname }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException ine)
		{
			throw ine;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
			return null;
		}
	}
	
	/**
	 * It invokes the specified operation of the MBean of target object name.
	 * 
	 * @param objectname	object name
	 * @param operationName	operation name
	 * @param parameters	parameters
	 * @param signature	signatures
	 * @return return value
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws MBeanException	exception
	 * @throws ReflectionException	exception
	 * @throws IOException
	 */
	public Object invoke(ObjectName objectname, String operationName, Object[] parameters, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException, IOException
	{
		try
		{
			return callMBean(new Object[]{"invoke", new String[] {ObjectName.class.getName(), String.class.getName(), Object[].class.getName(), String[].class.getName() }, new Object[] {objectname, operationName, parameters, signature }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException ine)
		{
			throw ine;
		}
		catch(MBeanException me)
		{
			throw me;
		}
		catch(ReflectionException re)
		{
			throw re;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
		return null;
	}
	
	/**
	 * It returns whether the specified object name's MBean is instances of a class.
	 * 
	 * @param objectname	object name
	 * @param className	class name
	 * @return true if it is instances
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws IOException
	 */
	public boolean isInstanceOf(ObjectName objectname, String className) throws InstanceNotFoundException, IOException
	{
		try
		{
			Boolean bValue = (Boolean)callMBean(new Object[]{"isInstanceOf", new String[] {ObjectName.class.getName(), String.class.getName() }, new Object[] {objectname, className }}, true);
			
			// A null reply, meaning the remote value was null, counts as false.
			if ((bValue != null)&&(bValue.booleanValue())) return true;
			return false;
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException ine)
		{
			throw ine;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
		return false;
	}
	
	/**
	 * It returns whether the specified object name's MBean is registered.
	 * 
	 * @param objectname	object name
	 * @return true if it registered
	 * @throws IOException
	 */
	public boolean isRegistered(ObjectName objectname) throws IOException
	{
		try
		{
			Boolean bValue = (Boolean)callMBean(new Object[]{"isRegistered", new String[] {ObjectName.class.getName() }, new Object[] {objectname }}, true);
			
			// A null reply counts as false, as in isInstanceOf.
			if ((bValue != null)&&(bValue.booleanValue())) return true;
			return false;
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
		return false;
	}
	
	/**
	 * It returns the Set of ObjectInstance's matching the object name pattern and the query.
	 * 
	 * @param objectname	object name
	 * @param query		query
	 * @return result set
	 * @throws IOException
	 */
	public Set queryMBeans(ObjectName objectname, QueryExp query) throws IOException
	{
		try
		{
			return (Set)callMBean(new Object[]{"queryMBeans", new String[] {ObjectName.class.getName(), QueryExp.class.getName() }, new Object[] {objectname, query }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
		return null;
	}
	
	/**
	 * It returns the Set of ObjectName's matching the object name pattern and the query.
	 * 
	 * @param objectname	object name
	 * @param query		query
	 * @return result set
	 * @throws IOException
	 */
	public Set queryNames(ObjectName objectname, QueryExp query) throws IOException
	{
		try
		{
			return (Set)callMBean(new Object[]{"queryNames", new String[] {ObjectName.class.getName(), QueryExp.class.getName() }, new Object[] {objectname, query }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
		return null;
	}
	
	/**
	 * It sets the specified attribute of the MBean.
	 * 
	 * @param objectname	object name
	 * @param attribute	attribute
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws AttributeNotFoundException	exception if there is not attribute
	 * @throws InvalidAttributeValueException	exception if attribute value is not valid
	 * @throws MBeanException	exception
	 * @throws ReflectionException	exception
	 * @throws IOException
	 */
	public void setAttribute(ObjectName objectname, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException, IOException
	{
		try
		{
			callMBean(new Object[]{"setAttribute", new String[] {ObjectName.class.getName(), Attribute.class.getName() }, new Object[] {objectname, attribute }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException ine)
		{
			throw ine;
		}
		catch(AttributeNotFoundException anfe)
		{
			throw anfe;
		}
		catch(InvalidAttributeValueException iave)
		{
			throw iave;
		}
		catch(MBeanException me)
		{
			throw me;
		}
		catch(ReflectionException re)
		{
			throw re;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
	}
	
	/**
	 * It sets the specified attribute list of the MBean.
	 * 
	 * @param objectname	object name
	 * @param attributes	attribute list
	 * @return attribute list
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws ReflectionException	exception
	 * @throws IOException
	 */
	public AttributeList setAttributes(ObjectName objectname, AttributeList attributes) throws InstanceNotFoundException, ReflectionException, IOException
	{
		try
		{
			return (AttributeList)callMBean(new Object[]{"setAttributes", new String[] {ObjectName.class.getName(), AttributeList.class.getName() }, new Object[] {objectname, attributes }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException ine)
		{
			throw ine;
		}
		catch(ReflectionException re)
		{
			throw re;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
		return null;
	}
	
	/**
	 * It unregisters MBean expressed in the target object name.
	 * 
	 * @param objectname	object name
	 * @throws InstanceNotFoundException	exception if there is no exact name
	 * @throws MBeanRegistrationException	exception
	 * @throws IOException
	 */
	public void unregisterMBean(ObjectName objectname) throws InstanceNotFoundException, MBeanRegistrationException, IOException
	{
		try
		{
			callMBean(new Object[]{"unregisterMBean", new String[] {ObjectName.class.getName() }, new Object[] {objectname }}, true);
		}
		catch(EnCanceledException ece)
		{
			throw ece;
		}
		catch(InstanceNotFoundException ine)
		{
			throw ine;
		}
		catch(MBeanRegistrationException mbre)
		{
			throw mbre;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(Throwable thr)
		{
			processUnknownException(thr);
		}
	}

	public boolean isInvalidSession() 
	{
		return invalidSession;
	}

	public void setInvalidSession(boolean invalidSession) 
	{
		this.invalidSession = invalidSession;
	}

	
	/**
	 * It closes Client.
	 * 
	 * @return true : if it closes successfully
	 * @throws IOException
	 */
	public synchronized boolean close() throws IOException
	{
		return close("CloseSession");
	}

	/**
	 * It closes the client.
	 * 
	 * @param reason	reason
	 * @return true : if it closes successfully
	 * @throws IOException
	 */
	public synchronized boolean close(String reason) throws IOException
	{
		if ((selectorThread == null)||(socketChannel == null)) return false;
		
		selectorThread.closeSocketChannel(socketChannel, reason);
		return true;
	}

	/**
	 * Only a null channel counts as closed. The state of the socket is not checked.
	 */
	public boolean isClosed()
	{
		if (socketChannel == null) return true;
		return false;
	}

	/**
	 * Returns "" when there is no channel and null when the channel has no socket. Otherwise it
	 * returns the text form of the peer address. The constructor ignores any failure here and
	 * leaves clientAddress unset.
	 */
	public String getRemoteSocketAddress()
	{
		if (socketChannel == null) return "";
		
		Socket socket = socketChannel.socket();
		
		return socket != null ? new StringBuilder().append(socket.getRemoteSocketAddress()).toString() : null;
	}
	
	/**
	 * These go through the list's own lock so that a concurrent interruptWorks() snapshot sees
	 * either the whole add or the whole remove.
	 */
	void addWork(Work work){synchronized(workList){workList.add(work);}}
	void removeWork(Work work){synchronized(workList){workList.remove(work);}}
	int getWorkCount(){synchronized(workList){return workList.size();}}
	
	/**
	 * It returns the call timeout of the current thread if set, otherwise the session's call timeout.
	 * 
	 * @return call timeout
	 */
	private int getCallTimeoutT()
	{
		int callTimeout = (MBeanUtility.getThreadLocalData()).callTimeout;
		
		if (callTimeout > 0) return callTimeout;
		return getCallTimeout();
	}
	
	/**
	 * It returns the call timeout.
	 * 
	 * @return CallTimeout
	 */
	public int getCallTimeout()
	{
		return callTimeout;
	}

	/**
	 * It changes the call timeout.
	 */
	public void setCallTimeout(int callTimeout)
	{
		this.callTimeout = callTimeout;
	}

	/**
	 * Counts as logged in only when loginTime is greater than zero, so the default 0 means not
	 * logged in.
	 */
	public boolean isLogined()
	{
		if (loginTime > 0) return true;
		return false;
	}
}
