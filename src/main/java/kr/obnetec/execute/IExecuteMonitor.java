package kr.obnetec.execute;

/**
 * Execute 컨텍스에서 모니터 정보를 정의하는 인터페이스이다.
 * 클라이언트가 이 인스턴스를 해당 객체에 전달하지 않으면 서버에서 기본적으로 제공되는 IExecuteMonitor 인스턴스가 전달된다.
 * 또한, 이 메소드를 통해 개발자가 정의한 IExecuteMonitor 인스턴스를 해당 객체에 전달할 수 있다.
 *   
 */
public interface IExecuteMonitor {
	/**
	  * LOG 출력없음 정의한다. 
	  */
	 int LOG_MODE_NONE = 0;
	 /**
	  * ERROR 레벨 출력정의한다.
	  */
	 int LOG_MODE_ERROR = 1;
	 /**
	  * WARN 레벨 출력정의한다.
	  */
	 int LOG_MODE_WARN = 2;
	 /**
	  * INFO 레벨 출력정의한다.
	  */
	 int LOG_MODE_INFO = 3;	
	 /**
	  * DEBUG 레벨 출력정의한다.
	  */
	 int LOG_MODE_DEBUG = 4;
	 /**
	  * TRACE 레벨 출력정의한다. 
	  */
	 int LOG_MODE_TRACE = 5;
	 
	 /**
	  * ERROR LOG 출력 레벨 정의한다. 
	  */
	 char LOG_CHAR_ERROR = 'E';
	 /**
	  * WARN LOG 출력 레벨 정의한다.
	  */
	 char LOG_CHAR_WARN = 'W';
	 /**
	  * INFO LOG 출력 레벨 정의한다.
	  */
	 char LOG_CHAR_INFO = 'I';
	 /**
	  * DEBUG LOG 출력 레벨 정의한다.
	  */
	 char LOG_CHAR_DEBUG = 'D';
	 /**
	  * TRACE LOG 출력 레벨 정의한다.
	  */
	 char LOG_CHAR_TRACE = 'T';
	 
	 /**
	  * Same values as Event.LEVEL_INFORMATION to LEVEL_FATAL, so a level given to sendEvent maps
	  * to the same Event level names. Change both together.
	  */
	 int LEVEL_INFORMATION = 1;
	 int LEVEL_WARNING = 2;
	 int LEVEL_CRITICAL = 3;
	 /**
	  * Highest level; Event maps anything above it to Unknown.
	  */
	 int LEVEL_FATAL = 4;	 
	 
	/**
	 * EXECUTE 정보의 중단 상태를 체크한다. 
	 * @return true : 중지, false : 진행
	 */
	public boolean isStoped();
	
	/**
	 * EXECUTE 정보의 중지 상태를 체크한다. 
	 * @return true : 중지, false : 진행
	 */
	public boolean isPaused();
	
	/**
	 * EXECUTE 정보의 로그 모드를 반환한다. 
	 * @return EXECUTE 로그 모드
	 */
	public int getLogMod();
	
	/**
	 * EXECUTE 정보의 로그 메시지를 출력한다.
	 * @param level
	 * LOG 출력 레벨 문자 (LOG_CHAR_ERROR | LOG_CHAR_WARN | LOG_CHAR_INFO | LOG_CHAR_DEBUG | LOG_CHAR_TRACE)
	 * @param msg EXECUTE 정보의 로그 메시지 
	 */
	public void printLog( char level, String msg, Throwable exception );

	/**
	 * EXECUTE 정보의 진행율 최대값을 설정한다.
	 * @param max  EXECUTE 정보의 진행율 최대값
	 */
	public void setJobMax( long max );
	
	/**
	 * EXECUTE 정보의 진행율 진행 워크 단위를 설정한다. 
	 * @param work EXECUTE 정보의 진행 워크 단위
	 */
	public void setWorked( long work );

	/**
	 * 이벤트를 Alert 창이 아닌 시스템 이벤트로 탑제한다.  
	 * @param level
	 * EXECUTE 레벨값 (IExecute.LEVEL_INFORMATION | LEVEL_WARNING | LEVEL_CRITICAL | LEVEL_FATAL)
	 * @param title 이벤트 제목
	 * @param body 이벤트 추가 메세지
	 * @param type 이벤트 타입값
	 */
	public void sendEvent( int level, String title, String body, String type );	
	
	/**
	 * 서버 클래스 로더를 반환한다. 
	 * @return 서버 클래스 로더
	 */	
	public ClassLoader getContextClassLoader();	
}
