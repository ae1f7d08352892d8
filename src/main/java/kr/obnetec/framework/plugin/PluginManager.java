package kr.obnetec.framework.plugin;

import javax.management.ObjectName;

import kr.obnetec.framework.BaseConfig;
import kr.obnetec.framework.Component;
import kr.obnetec.framework.Container;
import kr.obnetec.log.Logger;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanOperation;

/**
 * <pre>
 * 플러그인 타입의 컴포넌트를 관리하기 위한 컨테이너 
 * 
 * 플러그인은 컨테이너 내부에서 그 자신이 주체가 되어 독립적으로 업무를 수행하며,
 * 자신의 내부에 스레드를 독립적으로 생성하여 처리한다. 
 * </pre>
 * <pre>
 * Container to manage plugin type component.
 * Plugins handle its works independently and it also generate threads if necessary.
 * </pre>
 * 
 *
 */

public class PluginManager extends Container {
	/**
	 * Mbean type
	 */
	public static final String MBEAN_TYPE_NAME = "plugins"; //$NON-NLS-1$
	
	/**
	 * Plugin container
	 * @param cfg Configuration
	 */
	public PluginManager(BaseConfig cfg) {
		super(MBEAN_TYPE_NAME, cfg);
	}
	
	/**
	 * Initialization
	 */
	public void init() throws Exception {
		Logger logger = Logger.addLogger(MBEAN_TYPE_NAME, Messages.getString("PluginContainer.loggerDesc")); //$NON-NLS-1$
		init(logger, true);
	}


	/**
	 * Remove plugin from container. Plugin is named matched to <var>name</var> will be removed.
	 * @param name plugin name
	 * @return true if removed.
	 */
	@MBeanOperation()
	public boolean removePlugin(String name) {
		return deleteComponent(name);
	}
	
	/**
	 * Adding new plugin to the container
	 * @param idx Index of plugin in the container
	 * @param name Plugin name
	 * @param classname Plugin class name
	 * @return <var>name</var> Plugin's ObjectName instance on success
	 * @throws Exception on error
	 */
	@MBeanOperation()
	public ObjectName addPlugin(int idx, String name, String classname) throws Exception {
		return addComponent(idx, name, classname, true);
	}

	/**
	 * Change plugin name
	 * @param oldName previous plugin name
	 * @param newName new plugin name
	 * @return new plugin's object name
	 * @throws Exception on error
	 */
	@MBeanOperation()
	public ObjectName renamePlugin(String oldName, String newName) throws Exception {
		Component component = getComponent(oldName);
		if (component == null) {
			throw new IllegalArgumentException(Messages.getString("PluginManager.pluginNotFound", oldName));
		}
		component.setName(newName);
		
		printModifyLog("Name", oldName, newName); //$NON-NLS-1$
		
		// The MBean is rebuilt after the rename so its ObjectName reflects the new name.
		component.destroyMBean();
		component.initMBean();
		
		return component.getMBean().getObjectName();
	}

	/**
	 * Reloads the plugin.
	 * @param name plugin name
	 * @return true if plugin is reloaded
	 * @throws Exception on error
	 */
	@MBeanOperation()
	public boolean reloadPlugin(String name) throws Exception {
		return reloadComponent(name);
	}
	
	/**
	 * Changing order of plugin in container
	 * 
	 * @param order new plugin order string
	 * @return ok
	 * @throws Exception on error
	 */
	@MBeanOperation()
	public boolean reorderPlugin(String order) throws Exception {
		return reorderComponent(order);
	}
	
	/**
	 * Plugin list 
	 * @return Plugin list
	 */
	@MBeanAttributeMethod()
	public String getPluginLineText() {
		return getComponentLineText();
	}
	
	/**
	 * Number of plugin 
	 * 
	 * @return count of plugins
	 */
	@MBeanAttributeMethod()
	public int getPluginCount() {
		return getComponentCount();
	}
	
	/**
	 * Plugin names
	 * @return Plugin names
	 */
	@MBeanAttributeMethod()
	public String[] getPluginNames() {
		return getComponentNames();
	}

	/**
	 * Return plugin object type plugin.
	 * @param name Plugin name
	 * @return Plugin object if exists. Otherwise null
	 */
	public Plugin getPlugin(String name) {
		// Unlike Plugin.findPlugin, a component that is not a Plugin raises ClassCastException
		// here instead of returning null.
		return (Plugin)getComponent(name);
	}
	
	/**
	 * Staring plugin. 
	 */
	@MBeanOperation()
	public void start() {
		Component[] components = getAllComponents();
		
		// A null or empty component array is a no-op.
		if(components == null || components.length <= 0) {
			return;
		}
		for(int i=0; i < components.length; i++) {
			Component component = components[i];
			// Non-plugin components are skipped. A false result from Plugin.start, for an already
			// started or inactive plugin, is ignored.
			if(component instanceof Plugin) {
				((Plugin)component).start();
			}
		}
	}
	
	/**
	 * Stopping plugin. 
	 */
	@MBeanOperation()
	public void stop() {
		Component[] components = getAllComponents();
		
		if(components == null || components.length <= 0) {
			return;
		}
		for(int i=0; i < components.length; i++) {
			Component component = components[i];
			// Each plugin's stop only interrupts its thread and does not wait for it, so this
			// returns before the threads have ended.
			if(component instanceof Plugin) {
				((Plugin)component).stop();
			}
		}
	}
	
	/**
	 * Adds a default plugin to the plugin manager
	 * @param idx index of plugin
	 * @param id plugin name
	 * @param className plugin class name
	 */
	public void addDefaultPlugin(int idx, String id, String className) {
		try {
			// A default is added only when no component with that name exists, so an already
			// configured plugin of the same name is kept.
			if (getComponent(id) == null) {
				addComponent(idx, id, className, false);
			}
		} catch (Exception e) {
			// Failures are logged, not rethrown, so one bad default plugin does not stop the
			// caller from adding others.
			if (logger != null) {
				logger.error(Logger.makeErrorMessage(Messages.getString("Plugin.cannotAddPlugin", new Object[]{id}), e), e); //$NON-NLS-1$
			}
		}
	}
}
