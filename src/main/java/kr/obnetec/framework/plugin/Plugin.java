package kr.obnetec.framework.plugin;

import kr.obnetec.framework.BaseConfig;
import kr.obnetec.framework.Component;
import kr.obnetec.framework.Framework;
import kr.obnetec.log.Logger;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanOperation;

/**
 * <pre>
 * 컨테이너 내에서 동작하는 하는 거의 독립적인 Plugin. 
 * 자신만의 스레드를 가질 수 있으며, 자신의 이름 속성을 가진다.<br>
 * 
 * </pre>
 * <pre>
 * 기본 속성 <BR>
 * -priority : Plugin 스레드의 기동 우선 순위 <BR>
 * </pre>
 * 
 * <pre>
 * The plugin provide service at the same time. The plugin has own thread and own name property. 
 * <br>
 * Basic properties of plugin <BR>
 * -priority : start-up priority of plugin thread <BR>
 * </pre>
 *
 */
public abstract class Plugin extends Component implements Runnable {
	/**
	 * Plugin 에 사용되는 쓰레드 그룹.<br>
	 * Thread group used by the plugin.
	 */
	public static final ThreadGroup PLGIN_THREAD_GROUP = new ThreadGroup("Plugins"); //$NON-NLS-1$
	/**
	 * 쓰레드 우선순위.<BR>
	 * Thread priority.
	 */
	private int priority = Thread.NORM_PRIORITY;
	/**
	 * 쓰레드.<br>
	 * Thread
	 */
	protected Thread thread;
	/**
	 * 쓰레드 중지 여부.<br>
	 * Flag for Stopping thread
	 */
	protected volatile boolean stoped;
	/**
	 * The thread that stop() last asked to end. It may still be finishing its loop.
	 */
	private Thread stopedThread;
	
	/**
	 *<li>플러그인에 사용할 로거를 생성한다.
	 * {@link #getLoggerName()}을 사용하여 로거 이름을 얻어오고, 로거 설명은 플러그인 이름으로 치환된
	 * 메시지 파일의 내용을 사용한다.</br>
	 * <li>{@link Component#init(Logger)} 메소드를 호출하여 초기화를 진행한다. 
	 * 
	 * <li>Creating a logger related to the plugin. The logger name is taken from {@link #getLoggerName()}
	 * and its description from the message file, substituted with the plugin name.
	 * <li>Initialization continues by invoking {@link Component#init(Logger)} method.
	 */
	@Override
	public void init(Logger logger) throws Exception {
		// The logger passed in is replaced by one named by getLoggerName(), and that logger is
		// what the superclass receives.
		logger = Logger.addLogger(getLoggerName(), Messages.getString("Plugin.loggerDesc", new Object[]{getName()})); //$NON-NLS-1$
		if(logger != null && logger.isDebug()) {
			logger.debug(Messages.getString("Plugin.inited", new Object[]{getName()}));	// [%s] plugin inited //$NON-NLS-1$
		}
		
		super.init(logger);
	}
	
	/**
	 *<li>인스턴스를 삭제한다,
	 *<li>Destroying an instance. 
	 */
	@Override
	public void destroy() {
		if(logger != null && logger.isDebug()) {
			logger.debug(Messages.getString("Plugin.destroy", new Object[]{getName()})); //$NON-NLS-1$
		}
		
		super.destroy();
	}
	
	/**
	 *<li>Plugin에서 사용하는 이벤트 로거 이름을 반환한다.
	 *<li>Return event logger name used by plugin. 
	 * @return Logger name
	 */
	protected String getLoggerName() {
		return getName();
	}
	
	/**
	 * <li>플러그인 쓰레드를 시작한다.
	 * 기존 쓰레드가 존재하는 경우 false를 반환한다. 
	 * 쓰레드는 본 클래스가 구현한 <b>Runnable</b>을 대상으로 한다. {@link #run()}을 참조할 것.
	 * 쓰레드 그룹은 {@link #PLGIN_THREAD_GROUP}을 사용한다.<br>
	 * 
	 * <li>Staring a plugin thread. False will be return if previous thread is exist. 
	 * The thread runs this object as its <b>Runnable</b>. 
	 * See also {@link #run()}. Thread group {@link #PLGIN_THREAD_GROUP} is used. 
	 *   
	 * 
	 * @return 쓰레드 시작이 성공적이면 true
	 */
	@MBeanOperation()
	public synchronized boolean start() {
		// isStarted is true only for an alive thread, so a thread object that has ended is
		// replaced by a new one. A stopped thread that is still finishing also counts, since
		// resetting the flag below would keep it running beside the new one.
		if(isStarted() || (stopedThread != null && stopedThread.isAlive())) return false;
		
		// No thread is created unless action is true, and start then returns false.
		if (action) {
			thread = new Thread(PLGIN_THREAD_GROUP, this, "Plugin{" + getName() + "}"); //$NON-NLS-1$ //$NON-NLS-2$
			// Daemon, so plugin threads do not keep the JVM running.
			thread.setDaemon(true);
			thread.setPriority(getPriority());
			// Reset before the thread starts so run() does not see a stop flag left over from an
			// earlier stop().
			stoped = false;
			
			if(logger.isInfo()) {
				logger.info(Messages.getString("Plugin.started", new Object[]{getName(), Integer.toHexString(System.identityHashCode(thread)), thread.getName()}));	//[%s] plugin started, [%s] hashcode, [%s] thread name //$NON-NLS-1$
			}
			
			thread.start();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Stopping the plugin thread. Only alive thread will be stopped.
	 * @return true if stoped. Otherwise, thread not alive.  
	 */
	@MBeanOperation()
	public synchronized boolean stop() {
		// Drops a reference to a thread that has already ended.
		if(!isStarted()) {
			thread = null;
			return false;
		}
		
		if(logger.isInfo()) {
			logger.info(Messages.getString("Plugin.stoped", new Object[]{getName()})); //[%s] plugin stoped //$NON-NLS-1$
		}
		
		// The flag is set before the interrupt so a loop woken by it sees the request. stop() does
		// not wait for the thread to end, so isStarted() is false at once even while the old
		// thread finishes; start() waits for that end.
		stoped = true;
		thread.interrupt();
		stopedThread = thread;
		thread = null;
		
		return true;
	}
	
	
	/**
	 * Check if thread is started and alive
	 * @return true if thread is alive
	 */
	@MBeanAttributeMethod()
	public final synchronized boolean isStarted() {
		if (thread != null) {
			if (thread.isAlive()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Return thread id. Thread ID is generated by {@link Framework#runtime}
	 * 
	 * @return Thread ID
	 */
	@MBeanAttributeMethod()
	public final synchronized String getThreadID() {
		return Framework.runtime.getTID(thread);
	}
	
	
	/**
	 * Return thread priority. See {@link Thread} for more info.
	 * @return Thread priority.
	 */
	@MBeanAttributeMethod()
	public int getPriority() {
		return priority;
	}
	
	/**
	 * Thread priority
	 * @param newPriority
	 */
	@MBeanAttributeMethod()
	public void setPriority(int newPriority) {
		priority = newPriority;
	}
	
	/**
	 * Return container(plugin manager)
	 * 
	 * @return Manager.
	 */
	public final PluginManager getManager() {
		// Throws ClassCastException if the container is not a PluginManager.
		return (PluginManager)container;
	}
	
	/**
	 * Find another plugin using plugin name from same plugin container
	 * @param name Plugin name
	 * @return Plugin.
	 */
	public final Plugin findPlugin(String name) {
		// Returns null both when no component has that name and when the component is not a
		// Plugin.
		Component component = container.getComponent(name);
		
		if(component instanceof Plugin) {
			return (Plugin)component;
		}
		
		return null;
	}
	
	/**
	 * Return is thread stopped.
	 * @return stopped
	 */
	public boolean isStoped() {
		return stoped;
	}
	
	/**
	 * Configuration of the plugin
	 * @return Configuration of the plugin
	 */
	protected BaseConfig getConfig() {
		PluginManager manager = getManager();
		
		if(manager == null) return null;
		
		return manager.getConfig();
	}
	
	/**
	 * Check if the mode of configuration mode is development.
	 * @return true if development mode
	 */
	protected boolean isDevelopmentMode() {
		BaseConfig config = getConfig();
		
		// Without a manager or config, both isDevelopmentMode and isProductionMode report false.
		if(config == null) return false;
		
		return config.isDevelopmentMode();
	}
	
	/**
	 * Check if the mode of configuration mode is production.
	 * @return true if production mode
	 */
	protected boolean isProductionMode() {
		BaseConfig config = getConfig();
		
		if(config == null) return false;
		
		return config.isProductionMode();
	}
}
