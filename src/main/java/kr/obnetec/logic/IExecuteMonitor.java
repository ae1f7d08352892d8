package kr.obnetec.logic;

/**
 * Logic를 수행중 생기는 여러가지 이벤트(작업로그, 예외, 중지등)를 처리한다.
 * 
 *
 * 
 */
public interface IExecuteMonitor {

	// 작업로그 관련 상수 --------------------start-------------------------
	public static final int LOG_MODE_NONE = 0;

	/**
	 * Log modes are ordered, and a level is enabled when getLogMod is at or above it. NONE (0)
	 * disables all output and TRACE (5) enables all.
	 */
	public static final int LOG_MODE_ERROR = 1;

	public static final int LOG_MODE_WARN = 2;

	public static final int LOG_MODE_INFO = 3;

	public static final int LOG_MODE_DEBUG = 4;

	public static final int LOG_MODE_TRACE = 5;

	/**
	 * These characters are passed to printLog to mark the level of each message.
	 */
	public static final char LOG_CHAR_ERROR = 'E';

	public static final char LOG_CHAR_WARN = 'W';

	public static final char LOG_CHAR_INFO = 'I';

	public static final char LOG_CHAR_DEBUG = 'D';

	public static final char LOG_CHAR_TRACE = 'T';
	
	// 에러 발생시 이벤트 레벨 설정
	public static final int LEVEL_INFORMATION = 0x0001;
	
	/**
	 * These event levels are passed to sendEvent and are ordered numerically from INFORMATION (1)
	 * to FATAL (4).
	 */
	public static final int LEVEL_WARNING = 0x0002;
	
	public static final int LEVEL_CRITICAL = 0x0003;

	public static final int LEVEL_FATAL = 0x0004;
	
	// 작업로그 관련 상수 --------------------end-------------------------

	/**
	 * Logic 중지 여부를 확인
	 * 
	 * @return 중지되면 true , 아니면 false
	 */
	public boolean isStoped();

	/**
	 * Logic이 일시 정지 상태 인지 확인
	 * 
	 * @return 일사 중지 상태이면 true , 아니면 false
	 */
	public boolean isPaused();

	/**
	 * LogicElement가 수행되기 전에 호출 된다.
	 * 
	 * @param logicElement
	 *            수행하려는 LogicElement
	 */
	public void executeStart(LogicElement logicElement);

	/**
	 * LogicElement 수행 되후에 호출 된다.
	 * 
	 * @param logicElement
	 *            수행한 LogicElement
	 * @param etime
	 *            현재 수행한 LogicElement 수행시간
	 * @param t
	 *            수행중 발생한 예외 ,아니면 null
	 */
	public void executeEnd(LogicElement logicElement, long etime, Throwable t);

	/**
	 * Logic 로그 모드를 가져온다.
	 * 
	 * @return
	 */
	public int getLogMod();

	/**
	 * 작업 로그를 출력한다.
	 * 
	 * @param logMod
	 *            로그 모드
	 * @param message
	 *            메시지
	 * @param exception
	 *            예외
	 */
	public void printLog(char logMod, String message, Throwable exception);

	/**
	 * Logic 완료되는 시점(100%)을 설정한다.
	 * 
	 * @param max
	 */
	public void setJobMax(long max);

	/**
	 * 현재 Logic이 어느 정도 진행되는지 설정한다.(set값)
	 * 
	 * @param work
	 */
	public void setWorked(long work);

	/**
	 * 이벤트 발생시 처리한다.
	 * 
	 * @param level
	 *            이벤트 레벨
	 * @param title
	 *            이벤트 발생 타이틀
	 * @param body
	 *            구체적인 이벤트 발생 내용
	 * @param type
	 *            이벤트 타입
	 */
	public void sendEvent(int level, String title, String body, String type);

	public ClassLoader getContextClassLoader();
	
}
