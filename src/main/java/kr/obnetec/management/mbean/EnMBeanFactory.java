/*
 * Registers EnMBean instances with a primary MBeanServer under names built from each bean's type,
 * name and extra key properties in one fixed domain. It keeps registered beans in a pool and calls
 * each bean back after registering or removing it. destroy removes every pooled bean, counting a
 * bean the server no longer knows as removed. getMbeanServer wraps the primary and extra servers
 * in a JvmMBeanServer.
 */
package kr.obnetec.management.mbean;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import kr.obnetec.util.EnUtility;

public class EnMBeanFactory {
	public static final String DOMAIN_NAME = "kr.obnetec";
	private MBeanServer mbeanServer;
	private MBeanServer[] mbeanServers;
	
	/**
	 * Guarded by synchronizing on the set itself; insertion order makes destroy remove beans in
	 * registration order.
	 */
	protected LinkedHashSet<EnMBean> mbeanPool = new LinkedHashSet<EnMBean>();
	
	public EnMBeanFactory(MBeanServer mbeanServer, MBeanServer[] mbeanServers){
		this.mbeanServer = mbeanServer;
		this.mbeanServers = mbeanServers;
	}
	
	public EnMBean registerMBean(EnMBean mBean)
	throws MalformedObjectNameException, NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException{
		if(mBean == null || mbeanServer == null) return null;
		
		ObjectName objName = makeObjectName(mBean.getType(), mBean.getName(), mBean.getObjectNameKeyValue());		
		// Registering with the server comes first, so if it throws, the bean is neither pooled nor
		// called back.
		if(mbeanServer != null)mbeanServer.registerMBean(mBean, objName);
		
		synchronized(mbeanPool){
			mbeanPool.add(mBean);
		}
		
		// Called outside the pool lock, after the bean is pooled, with the same name it was
		// registered under.
		mBean.mBeanRegistered(this, objName);
		
		return mBean;
	}
	
	
	public void deRegisterMBean(EnMBean mBean) throws MBeanRegistrationException, InstanceNotFoundException{
		if(mBean == null) return;
	
		ObjectName objName = mBean.getObjectName();
		// If unregistering throws, the pool removal and callback below are skipped; a bean with no
		// ObjectName is still removed from the pool and called back.
		if(objName != null && mbeanServer != null) mbeanServer.unregisterMBean(objName);
		
		synchronized(mbeanPool){
			mbeanPool.remove(mBean);
		}
		
		mBean.mBeanDeregistered();
	}
	
	public void init() throws Exception{
	}

	public void destroy() throws MBeanRegistrationException, InstanceNotFoundException{
		EnMBean[] mbeans;
		synchronized(mbeanPool){
			// The snapshot is taken under the lock so the loop can call deRegisterMBean, which
			// also locks and edits the pool, without holding the lock during server calls.
			mbeans = mbeanPool.toArray(new EnMBean[mbeanPool.size()]);
		}
		
		for(int i=0; i<mbeans.length; i++){
			try{
				deRegisterMBean(mbeans[i]);
			}catch(InstanceNotFoundException e){
				synchronized(mbeanPool){
					mbeanPool.remove(mbeans[i]);
				}
				mbeans[i].mBeanDeregistered();
			}
		}
	}
	
// helper
	public static ObjectName makeObjectName(String type, String name, Map nameProps)
	throws MalformedObjectNameException
	{		
		// Example: type "Cache", props {region=a}, name "main" gives
		// "kr.obnetec:type=Cache,region=a,name=main". Props follow the map's iteration order. With
		// all three blank or empty, "kr.obnetec:" is rejected with MalformedObjectNameException.
		StringBuffer nameBuffer = new StringBuffer();
		nameBuffer.append(DOMAIN_NAME);
		nameBuffer.append(':');
		if(!EnUtility.isBlank(type)) nameBuffer.append("type=").append(type);
		if(nameProps != null && !nameProps.isEmpty()){
			if(!EnUtility.isBlank(type)) nameBuffer.append(",");
			Iterator iter = nameProps.keySet().iterator();
			int idx = 0;
			while(iter.hasNext()){
				if(idx>0) nameBuffer.append(',');
				// Keys and values are cast to String, so a map holding other types throws
				// ClassCastException.
				String key = (String)iter.next();
				String value = (String)nameProps.get(key);
				nameBuffer.append(key).append('=').append(value);
				idx++;
			}
		}
		if(!EnUtility.isBlank(name)){			
			if(!EnUtility.isBlank(type) || (nameProps != null && !nameProps.isEmpty())) nameBuffer.append(",");
			nameBuffer.append("name=").append(name);		
		}
		
		return ObjectName.getInstance(nameBuffer.toString());
	}
	
	public MBeanServer getMbeanServer(){
		// Each call builds a new wrapper over the same servers.
		return new JvmMBeanServer(mbeanServer, mbeanServers);
	}
}
