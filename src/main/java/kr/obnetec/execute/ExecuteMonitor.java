/*
 * ExecuteMonitor forwards each IExecuteMonitor call to a wrapped monitor. On top of that it adds
 * level-filtered logging helpers that compare the wrapped monitor's log mode against the LOG_MODE_
 * thresholds before calling printLog. The constructor is protected, so it is used through
 * subclasses that override only what they need.
 */
package kr.obnetec.execute;

/**
 * 어플리케이션에서 IExecuteMonitor 인터페이스 구현하지 않고 일부 메소드만을 필요로 할때 편리하게 사용할 수 있도록 유틸리티 클래스를 제공한다.  
 */
public class ExecuteMonitor implements IExecuteMonitor {
	/**
	 * Every forwarding method dereferences this, so it must be set before any call.
	 */
	protected IExecuteMonitor monitor;
	
	/**
	 * monitor 인스턴스를 파라메터로 받아 내부변수 저장한다.
	 * @param monitor 인스턴스
	 */
	protected ExecuteMonitor( IExecuteMonitor monitor ) {
		this.monitor = monitor;
	}	
	
	public boolean isStoped() {
		return monitor.isStoped();		
	}
	
	public boolean isPaused() {
		return monitor.isPaused();	
	}
	
	public int getLogMod() {
		return monitor.getLogMod();
	}
	
	public void printLog( char logMod, String msg, Throwable exception ) {
		monitor.printLog( logMod, msg, exception );
	}
	
	/**
	 * Modes rise from NONE 0 to TRACE 5, and a mode admits its own level and every lower one. With
	 * mode INFO 3, isLogModWarn is true (3 >= 2) and isLogModDebug is false (3 < 4). NONE turns
	 * every helper off.
	 */
	public boolean isLogModTrace() {
		if( getLogMod() >= LOG_MODE_TRACE )
			return true;
		return false;
	}
	
	public boolean isLogModDebug() {
		if( getLogMod() >= LOG_MODE_DEBUG )
			return true; 
		return false;
	}
	
	public boolean isLogModInfo() {
		if( getLogMod() >= LOG_MODE_INFO )
			return true; 
		return false;
	}
	
	public boolean isLogModWarn() {
		if( getLogMod() >= LOG_MODE_WARN )
			return true; 
		return false;
	}
	
	public boolean isLogModError() {
		if( getLogMod() >= LOG_MODE_ERROR )
			return true; 
		return false;
	}
	
	/**
	 * The mode is read again on each call, so a change in the wrapped monitor takes effect at
	 * once.
	 */
	public void trace( String msg, Throwable exception ) {
		if( isLogModTrace() )		
			printLog( LOG_CHAR_TRACE, msg, exception );
	}
	
	/**
	 * The single-argument forms pass a null exception to printLog.
	 */
	public void trace( String msg ) {
		if( isLogModTrace() )			
			printLog( LOG_CHAR_TRACE, msg, null );
	}
	
	public void debug( String msg, Throwable exception ) {
		if( isLogModDebug() )
			printLog( LOG_CHAR_DEBUG, msg, exception );
	}
	
	public void debug( String msg ) {
		if( isLogModDebug() )
			printLog( LOG_CHAR_DEBUG, msg, null );
	}
	
	
	public void info( String msg, Throwable exception ) {
		if( isLogModInfo() )
			printLog( LOG_CHAR_INFO, msg, exception );
	}
	
	public void info( String msg ) {
		if( isLogModInfo() )
			printLog( LOG_CHAR_INFO, msg, null );
	}
	
	public void warn( String msg, Throwable exception ) {
		if( isLogModWarn() )
			printLog( LOG_CHAR_WARN, msg, exception );
	}
	
	public void warn( String msg ) {
		if( isLogModWarn() )
			printLog( LOG_CHAR_WARN, msg, null );
	}
	
	public void error( String msg, Throwable exception ) {
		if( isLogModError() ) 
			printLog( LOG_CHAR_ERROR, msg, exception );
	}
	
	public void error( String msg ) {
		if( isLogModError() ) 
			printLog( LOG_CHAR_ERROR, msg, null );
	}	

	public void setJobMax( long max ) {
		monitor.setJobMax( max );
	}
	
	public void setWorked( long work ) {
		monitor.setWorked( work );		
	}
	
	/**
	 * Events are forwarded whatever the log mode, unlike the logging helpers above.
	 */
	public void sendEvent( int level, String title, String body, String type ) {
		monitor.sendEvent( level, title, body, type );
	}	
	
	public ClassLoader getContextClassLoader() {
		return monitor.getContextClassLoader();
	}	
}
