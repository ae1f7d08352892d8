/*
 * Presents several MBeanServers as one. Creation, registration and instantiation go to the
 * primary. A call naming one MBean goes through findServer to the first server in the servers
 * array that has that name. Queries, domains and counts merge the answers of every server. The
 * array is fixed when the object is built and is only read afterwards, so the list of servers
 * cannot change later.
 */
package kr.obnetec.management.mbean;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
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
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

/**
 * JvmMBeanServer
 * 
 * One MBeanServer over several: register, create and instantiate go to the primary server, a call
 * that names an ObjectName goes to the first server where that name is registered (the primary when
 * none has it), and queries, domains and counts cover every server.
 */
public class JvmMBeanServer implements MBeanServer {
	/**
	 * Gets every new MBean, and gives the default domain and the class loader repository.
	 */
	private MBeanServer primary;
	/**
	 * Lookup order for findServer and the merge order for queries. If the primary is not null it
	 * is always at index 0, and no server appears twice.
	 */
	private MBeanServer[] servers;
	
	/**
	 * @param primary
	 *            server that registers, creates and instantiates
	 * @param all
	 *            every server to look in (may hold the primary, may be null)
	 */
	public JvmMBeanServer(MBeanServer primary, MBeanServer[] all){
		this.primary = primary;
		// Puts the primary first, so it wins any name that more than one server has. For example,
		// primary P and all {A, P, null, B} give servers [P, A, B]: the null is dropped, and the
		// second P is skipped by contains.
		ArrayList<MBeanServer> list = new ArrayList<MBeanServer>();
		if(primary != null) list.add(primary);
		if(all != null){
			for(MBeanServer server : all){
				if(server != null && !list.contains(server)) list.add(server);
			}
		}
		this.servers = list.toArray(new MBeanServer[list.size()]);
	}
	
	/**
	 * first server where name is registered, or the primary
	 */
	private MBeanServer findServer(ObjectName name){
		// Each call is one isRegistered round trip per server until a match is found. A null name
		// skips the search and falls through to the primary.
		if(name != null){
			for(MBeanServer server : servers){
				if(server.isRegistered(name)) return server;
			}
		}
		// An unknown name still reaches a server, so the caller gets that server's own
		// InstanceNotFoundException or false, not a null.
		return primary;
	}

	public ObjectInstance createMBean(String className, ObjectName name)
	throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException{
		return primary.createMBean(className, name);
	}

	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
	throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException{
		return primary.createMBean(className, name, loaderName);
	}

	public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature)
	throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException{
		return primary.createMBean(className, name, params, signature);
	}

	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature)
	throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException{
		return primary.createMBean(className, name, loaderName, params, signature);
	}

	public ObjectInstance registerMBean(Object object, ObjectName name)
	throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException{
		// Goes to the primary even if another server already holds the name. Later calls by that
		// name then reach the primary's MBean, because the primary is searched first.
		return primary.registerMBean(object, name);
	}

	public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException{
		// Removes the MBean only from the first server that holds the name. A copy of the same
		// name in a later server stays registered.
		findServer(name).unregisterMBean(name);
	}

	public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException{
		return findServer(name).getObjectInstance(name);
	}

	public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query){
		// LinkedHashSet keeps server order and collapses equal ObjectInstances, meaning the same
		// name and class, that more than one server returns.
		Set<ObjectInstance> result = new LinkedHashSet<ObjectInstance>();
		for(MBeanServer server : servers){
			result.addAll(server.queryMBeans(name, query));
		}
		return result;
	}

	public Set<ObjectName> queryNames(ObjectName name, QueryExp query){
		// A name registered in two servers is listed once.
		Set<ObjectName> result = new LinkedHashSet<ObjectName>();
		for(MBeanServer server : servers){
			result.addAll(server.queryNames(name, query));
		}
		return result;
	}

	public boolean isRegistered(ObjectName name){
		// True when any server has the name. Otherwise the answer comes from the primary.
		return findServer(name).isRegistered(name);
	}

	public Integer getMBeanCount(){
		// Adds each server's count with no de-duplication. If P holds 20 MBeans and A holds 15,
		// the result is 35, even where the two share a name that queryNames would list once.
		int count = 0;
		for(MBeanServer server : servers){
			count += server.getMBeanCount().intValue();
		}
		return Integer.valueOf(count);
	}

	public Object getAttribute(ObjectName name, String attribute)
	throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException{
		// The attribute calls, invoke and the listener calls below all use the one server chosen
		// by name. An MBean is never looked for in a second server after the first server fails.
		return findServer(name).getAttribute(name, attribute);
	}

	public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException{
		return findServer(name).getAttributes(name, attributes);
	}

	public void setAttribute(ObjectName name, Attribute attribute)
	throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException{
		findServer(name).setAttribute(name, attribute);
	}

	public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException{
		return findServer(name).setAttributes(name, attributes);
	}

	public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
	throws InstanceNotFoundException, MBeanException, ReflectionException{
		return findServer(name).invoke(name, operationName, params, signature);
	}

	public String getDefaultDomain(){
		// Only the primary's default domain is reported, although getDomains covers every server.
		return primary.getDefaultDomain();
	}

	public String[] getDomains(){
		Set<String> result = new LinkedHashSet<String>();
		for(MBeanServer server : servers){
			String[] domains = server.getDomains();
			// A server that returns a null array adds nothing, rather than stopping the merge.
			// Domains shared by servers appear once, in first-seen order.
			if(domains != null) for(String domain : domains) result.add(domain);
		}
		return result.toArray(new String[result.size()]);
	}

	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
	throws InstanceNotFoundException{
		// The listener is added on the server that holds the MBean, so any listener given by
		// ObjectName is resolved within that server.
		findServer(name).addNotificationListener(name, listener, filter, handback);
	}

	public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback)
	throws InstanceNotFoundException{
		findServer(name).addNotificationListener(name, listener, filter, handback);
	}

	public void removeNotificationListener(ObjectName name, ObjectName listener)
	throws InstanceNotFoundException, ListenerNotFoundException{
		findServer(name).removeNotificationListener(name, listener);
	}

	public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback)
	throws InstanceNotFoundException, ListenerNotFoundException{
		findServer(name).removeNotificationListener(name, listener, filter, handback);
	}

	public void removeNotificationListener(ObjectName name, NotificationListener listener)
	throws InstanceNotFoundException, ListenerNotFoundException{
		findServer(name).removeNotificationListener(name, listener);
	}

	public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
	throws InstanceNotFoundException, ListenerNotFoundException{
		findServer(name).removeNotificationListener(name, listener, filter, handback);
	}

	public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException{
		return findServer(name).getMBeanInfo(name);
	}

	public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException{
		return findServer(name).isInstanceOf(name, className);
	}

	public Object instantiate(String className) throws ReflectionException, MBeanException{
		// Instantiate calls never look at the other servers. A loaderName must be registered in
		// the primary.
		return primary.instantiate(className);
	}

	public Object instantiate(String className, ObjectName loaderName) throws ReflectionException, MBeanException, InstanceNotFoundException{
		return primary.instantiate(className, loaderName);
	}

	public Object instantiate(String className, Object[] params, String[] signature) throws ReflectionException, MBeanException{
		return primary.instantiate(className, params, signature);
	}

	public Object instantiate(String className, ObjectName loaderName, Object[] params, String[] signature)
	throws ReflectionException, MBeanException, InstanceNotFoundException{
		return primary.instantiate(className, loaderName, params, signature);
	}

	@Deprecated
	public ObjectInputStream deserialize(ObjectName name, byte[] data) throws InstanceNotFoundException, OperationsException{
		// Chosen by the MBean name, so the stream uses the class loader of the server that holds
		// that MBean.
		return findServer(name).deserialize(name, data);
	}

	@Deprecated
	public ObjectInputStream deserialize(String className, byte[] data) throws OperationsException, ReflectionException{
		// Loads className through the primary's class loader repository.
		return primary.deserialize(className, data);
	}

	@Deprecated
	public ObjectInputStream deserialize(String className, ObjectName loaderName, byte[] data)
	throws InstanceNotFoundException, OperationsException, ReflectionException{
		// Routed by loaderName, not by className, so the loader's own server resolves the class.
		return findServer(loaderName).deserialize(className, loaderName, data);
	}

	public ClassLoader getClassLoaderFor(ObjectName mbeanName) throws InstanceNotFoundException{
		// Asks the server holding the MBean for that MBean's class loader.
		return findServer(mbeanName).getClassLoaderFor(mbeanName);
	}

	public ClassLoader getClassLoader(ObjectName loaderName) throws InstanceNotFoundException{
		return findServer(loaderName).getClassLoader(loaderName);
	}

	public ClassLoaderRepository getClassLoaderRepository(){
		// Only the primary's repository is returned. Loaders registered in other servers are
		// reached through getClassLoader instead.
		return primary.getClassLoaderRepository();
	}
}
