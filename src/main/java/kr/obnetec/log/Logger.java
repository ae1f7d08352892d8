package kr.obnetec.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import kr.obnetec.common.CriticalException;
import kr.obnetec.common.CriticalRuntimeException;
import kr.obnetec.common.Shutdownable;
import kr.obnetec.event.Event;
import kr.obnetec.event.EventManager;
import kr.obnetec.util.EnUtility;

/*******************************************************************************
 * 파일로 로그를 남기기 위한 클래스.<br>
 * <br>
 * <b>Logger Name</b><br>
 * 각각의 클래스에서 로깅을 위해서 로거명을 정해줌으로써, 그 문장들이 어떤 로거에 의해서 로깅된 것인지 쉽게 찾을 수 있도록<br>
 * 하기 위함임.<br>
 * 이렇게 해서 로거명이 설정되면 각각의 로거에 대해서 별도로 로깅레벨을<br>
 * 조정할 수 있다. 로거명의 길이나, 중복등에 대해서<br>
 * 체크않음(그대로 다 파일에 씀)<br>
 * <br>
 * 
 * <b>로그 로테이션 방식 : </b><br>
 * <ol>
 * <li>No Rolling : 이름을 넣어준 파일에 계속 append함. 최대 용량에 달하면 기존 파일을 백업하고 새로 만든다.</li>
 * <li>Time Rolling : 매시 단위로 롤링함(기록중인 시간이 바뀌면....)</li>
 * <li>Date Rolling : 일별 단위로 롤링함</li>
 * <li>Month Rolling : 월별 단위로 롤링함</li>
 * <li>Year Rolling : 년별 단위로 롤링함</li>
 * </ol>
 * 백업 파일수가 maxFileCount를 넘으면 오래된 백업 파일부터 지워진다.
 ******************************************************************************/
public class Logger extends BaseLogger {
	/**
	 * loggerName 패딩을 위한 기본 길이
	 */
	public static final int DEFAULT_LOGGER_NAME_LENGTH = 13;

	/**
	 * 로그 로테이션 하지않음 라운딩레벨을 나타냄.
	 */
	public static final int ROLLING_TYPE_NONE = 0;

	/**
	 * 로그 로테이션 시간단위 라운딩레벨을 나타냄
	 */
	public static final int ROLLING_TYPE_TIME = 1;

	/**
	 * 로그 로테이션 일단위 라운딩레벨을 나타냄
	 */
	public static final int ROLLING_TYPE_DATE = 2;

	/**
	 * 로그 로테이션 월단위 라운딩레벨을 나타냄
	 */
	public static final int ROLLING_TYPE_MONTH = 3;

	/**
	 * 로그 로테이션 년단위 라운딩레벨을 나타냄
	 */
	public static final int ROLLING_TYPE_YEAR = 4;

	private String loggerName;

	/**
	 * 외부에서 프로퍼티 테이블을 셋팅한다. 반드시 셋팅할 필요는 없다. 목적은 logFilePath 설정시 파람으로 됨. logFilePath 설정전에
	 * 설정해놓으면 된다.
	 */
	public static Map<String, Object> properties;

	/**
	 * 전체 로그의 로그레벨임. 해당 로거별로 별도의
	 * 로거모드 설정하려면 setLoggerMode메소드를 사용한다.
	 */
	public static int logMode;

	/**
	 * true면 logFilePath설정시에 기존 파일이 있으면 여기에 붙임(append)
	 */
	public static boolean logAppend = true;

	/**
	 * 로그 파일명의 패스를 설정한다. 비어있으면 파일로 남기지 않고 표준에러로 출력한다.
	 */
	public static String logFilePath;

	/**
	 * 롤링 구분 방식
	 */
	public static int rollingType = 0;

	/**
	 * 이 크기 이상 로그가 기록된 상태면 이전 로그를 백업한 채로 새 로그파일을 만듦. 0 이하라면 이 기능 사용안함.
	 */
	public static int maxFileSize = 1024 * 1024 * 100;

	/**
	 * 최대 백업파일갯수를 지정한다. 이 값을 초과하면 이전 파일들은 지워진다. 0 이하라면 지우지 않는다.
	 */
	public static int maxFileCount = 14;

	/**
	 * Log-Buffer Size
	 */
	public static int bufferSize = 1024 * 1024;

	/**
	 * loggerName 패딩을 위한 길이
	 */
	public static int loggerNameLength = DEFAULT_LOGGER_NAME_LENGTH;

	/**
	 * 현재 로그파일의 롤링 확장자
	 */
	static String rollingExt;

	/**
	 * 로그파일 객체. null이면 표준에러로만 씀
	 */
	public static File logFile;

	/**
	 * 로거 이름 : LogMode 기존 로거정보
	 */
	public final static Map LOGGER_TABLE = Collections.synchronizedMap(new HashMap());

	/**
	 * 로깅 스트림객체
	 */
	public static OutputStream logStream;

	/**
	 * 로깅 스트림 동기화 객체
	 */
	private final static Object logWriterLock = new Object();

	/**
	 * 원래의 System.out 객체
	 */
	public static PrintStream sto = System.out;

	/**
	 * 원래의 System.err 객체
	 */
	public static PrintStream ste = System.err;

	/**
	 * Shutdownable를 지정하면, 로깅된 예외가 재기동 대상인지 비교해서 자동 재기동함.
	 */
	public static Shutdownable shutdownable;

	/**
	 * true이고 logStream이 null이거나 ste가 아니면 표준 스트림을 logStream으로 리다이렉션함. 그 외에는 sto/ste로 출력
	 * 됨
	 */
	private static boolean redirectSystem;

// 롤링쓰레드가 멈춤
	private static boolean rollingCheckThreadStoped;

// 롤링체크용 쓰레드
	private static Thread rollingCheckThread;

// 종료시 버퍼 flush용 쓰레드
	private static Thread shutdownHookThread;

	/*****************************************************************************
	 * 로거시스템 초기화(모든 설정이 다 처리된 후에 호출할 것)<br>
	 * 시스템 시작시에 한번만 호출한다.
	 ****************************************************************************/
	public static synchronized void init() throws Exception {
		// The finally block registers the flush hook even if building the file or stream throws.
		// The null check registers it only once.
		try {
			makeLogFile(null); // 로그파일 존재시 기존파일 백업 및 새롭게 생성
			makeWriter(); // 로그스트림 생성
		} finally {
			if (shutdownHookThread == null) {
				shutdownHookThread = new Thread() {
					public void run() { // 메모리버퍼에 쌓인 로그라인들의 버퍼비움 처리.
						flush();
					}
				};
				shutdownHookThread.setName("ShutdownHook");
				shutdownHookThread.setDaemon(true);
				Runtime runtime = Runtime.getRuntime();
				if (runtime != null) runtime.addShutdownHook(shutdownHookThread);
			}
		}

		//============================
		// 롤링체크용 쓰레드생성 및 기동...
		//============================
		rollingCheckThreadStoped = false;
		rollingCheckThread = new Thread() {
			public void run() {
				int plus = 0;
				while (true) {
					if (rollingCheckThreadStoped == true) return;
					//=====================================
					// 하는 일 : 로그파일 크기가 초과되거나 rollingExt가 변경되면
					// 새 로그파일을 만든다.
					//=====================================
					try {
						// A continue here still runs the finally block, so the thread waits one
						// second before checking again.
						if (logFile == null) continue;
						String rExt = null;
						boolean remake = false;
						long size = maxFileSize > 0 ? logFile.length() : 0; // 크기변경되었는지 체크
						// Size overflow wins over the rolling check. rExt stays null, so
						// makeLogFile recomputes the rolling extension itself.
						if (maxFileSize > 0 && maxFileSize < size) {
							remake = true;
						} else {
							rExt = makeRollingExt();
							// Both values null means rolling is off and nothing changes. Any other
							// difference means the period has changed and a new file is needed.
							remake = (rExt == null && rollingExt != null) || (rExt != null && !rExt.equals(rollingExt)); // 롤링 체크
						}
						if (remake) { // 신규 롤링파일 생성
							makeLogFile(rExt); // 로그파일 백업 및 새롭게 생성
							makeWriter(); // 로그스트림 생성
						}
						// Flush runs on every second tick, about every two seconds. The reset to 0
						// covers the int wrapping after overflow.
						plus++;
						if (plus < 0) plus = 0; // 방어코딩
						if (plus % 2 == 0) flush();
					} catch (Throwable e) {
						e.printStackTrace(); // 자바시스템에러이므로
					} finally {
						try {
							synchronized (this) {
								// Waits on the thread object itself, so destroy's interrupt ends
								// the wait early. The flag is checked again right after.
								this.wait(1000);
							}
						} catch (Throwable e) {
						}
						if (rollingCheckThreadStoped == true) return;
					}
				}
			}
		};
		rollingCheckThread.setName("EnLoggerRollingCheckThread");
		rollingCheckThread.setDaemon(true);
		rollingCheckThread.start();
	}

	/*****************************************************************************
	 * 로거시스템 사용 안함.<br>
	 ****************************************************************************/
	public static synchronized void destroy() {
		LOGGER_TABLE.clear();
		closeWriter();
		logFile = null;
		try {
			// 롤링 감지용 쓰레드 종료처리
			rollingCheckThreadStoped = true; // 스레드 종료를 위한 중요한 부분임
			rollingCheckThread.interrupt();
			rollingCheckThread = null;
		} catch (Throwable e) {
		}
	}

	//==========================>
	// 로거모듈 스태틱 모듈
	//==========================>

	/**************************************************************************
	 * 로거이름을 등록한다. 이 로거 이름으로 로거가 설정된다. 최초 로거의 default errorNoti는 true이다.
	 **************************************************************************/
	public static Logger addLogger(String name, String desc) {
		return addLogger(name, desc, true);
	}

	/**************************************************************************
	 * 로거이름을 등록한다. 이 로거 이름으로 로거가 설정된다. errorNoti값은 참고로 존재하는 로거는 설정값이 중복되지 않는다.
	 **************************************************************************/
	public static Logger addLogger(String name, String desc, boolean errorNoti) {
		return new Logger(name, desc, errorNoti);
	}

	/**************************************************************************
	 * 로거이름을 제거한다.
	 **************************************************************************/
	public static boolean removeLogger(String name) {
		// Existing Logger objects with this name keep working and fall back to the global logMode.
		if (LOGGER_TABLE.remove(name) != null) return true;
		return false;
	}

	/**************************************************************************
	 * 해당 로거가 등록되어 있는지 확인한다.
	 **************************************************************************/
	public static boolean existLogger(String name) {
		return LOGGER_TABLE.containsKey(name);
	}

	/**************************************************************************
	 * 해당 로거의 목록을 가져온다.
	 **************************************************************************/
	public static String[] getLoggerNames() {
		return (String[]) LOGGER_TABLE.keySet().toArray(new String[LOGGER_TABLE.size()]);
	}

	/**************************************************************************
	 * 해당 로거명에 대한 로깅모드를 가져온다.
	 **************************************************************************/
	public static int getLoggerMode(String name) {
		LogMode mode = (LogMode) LOGGER_TABLE.get(name);
		// Unlike getMode, this returns 0 for an unknown name rather than the global logMode.
		if (mode == null) return 0;
		return mode.mode;
	}

	/**************************************************************************
	 * 해당 로거명에 대한 설명을 가져온다.
	 **************************************************************************/
	public static String getLoggerDesc(String name) {
		LogMode mode = (LogMode) LOGGER_TABLE.get(name);
		if (mode == null) return null;
		return mode.desc;
	}

	/**************************************************************************
	 * 해당 로거명에 대한 로거 생성 여부를 가져온다.
	 **************************************************************************/
	public static boolean isLoggerExist(String name) {
		LogMode mode = (LogMode) LOGGER_TABLE.get(name);
		if (mode == null) return false;
		return mode.exist;
	}

	/**************************************************************************
	 * 해당 로거명에 대한 로깅모드를 설정한다.
	 **************************************************************************/
	public static boolean setLoggerMode(String name, int mode) {
		boolean added = false;
		LogMode logMode = null;
		// Lookup and insert share one lock, so concurrent callers end up with the same entry. The
		// mode itself is assigned outside the lock.
		synchronized (LOGGER_TABLE) {
			logMode = (LogMode) LOGGER_TABLE.get(name);
			if (logMode == null) {
				logMode = new LogMode();
				LOGGER_TABLE.put(name, logMode);
				added = true;
			}
		}
		logMode.mode = mode;
		// True only when this call created the entry.
		return added;
	}

	//==========================>
	// 로그관련 스태틱 모듈
	//==========================>

	/*****************************************************************************
	 * 로깅라이터를 닫는다.<br>
	 ****************************************************************************/
	static void closeWriter() {
		// The standard streams are never closed, only dropped.
		synchronized (logWriterLock) {
			if (logStream != null && logStream != System.out && logStream != System.err && logStream != ste && logStream != sto) try {
				logStream.close();
			} catch (Throwable e) {
			}
			logStream = null;
		}
	}

	/*****************************************************************************
	 * 로깅라이터를 생성한다. 로그파일이 없으면 표준에러로 쓴다.<br>
	 ****************************************************************************/
	static void makeWriter() {
		synchronized (logWriterLock) {
			closeWriter(); // 닫고...
			if (logFile != null) {
				try {
					// 디렉토리 없는 부분은 처리해줌(안정성을 위해서)
					// 중간 디렉토리 없는 형태도 쉽게 처리하기 위해서, mkdirs로 처리함....
					File pFile = logFile.getParentFile();
					if (pFile != null && !pFile.exists()) pFile.mkdirs(); // 기타 로그화일 생성처리
					// Lines are held in a buffer of bufferSize bytes until flushed, which is why
					// the periodic flush and the shutdown hook exist. With logAppend false the
					// file is truncated.
					logStream = new BufferedOutputStream(new FileOutputStream(logFile, logAppend), bufferSize);
				} catch (Throwable ex) {
					ex.printStackTrace(ste);
				}
			}
			// Falls back to the System.err captured at class load whenever there is no file or
			// opening it failed.
			if (logStream == null) logStream = ste;
			// Keeps redirected standard streams pointing at the current log stream.
			if (redirectSystem) redirectSystem();
		}
	}

	/*****************************************************************************
	 * 시스템 Std/Err 스트림을 리다이렉션 처리한다.<br>
	 ****************************************************************************/
	private static void redirectSystem() {
		if (redirectSystem == true) {
			// When logging goes to the original stderr, the original streams are restored instead
			// of being wrapped.
			if (logStream == null || logStream == ste) {
				System.setOut(sto);
				System.setErr(ste);
			} else {
				// Wraps the stream current at this call with autoflush, so both System.out and
				// System.err write into the log.
				PrintStream ps = new PrintStream(logStream, true);
				System.setOut(ps);
				System.setErr(ps);
			}
		} else {
			System.setOut(sto);
			System.setErr(ste);
		}
	}

	/*****************************************************************************
	 * 시스템 Std/Err 스트림을 리다이렉션 처리한다.<br>
	 ****************************************************************************/
	public static void redirect() {
		redirectSystem = true;
		redirectSystem();
	}

	/*****************************************************************************
	 * 시스템 Std/Err 스트림을 리다이렉션 하지 않고 원래대로 처리한다.<br>
	 ****************************************************************************/
	public static void noRedirect() {
		redirectSystem = false;
		redirectSystem();
	}

	/*****************************************************************************
	 * 로그 파일을 백업한다.<br>
	 * 
	 * @param ext 예를 들어, 200508111515와 같은 확장자
	 * @return boolean 성공 여부
	 ****************************************************************************/
	private final static synchronized boolean backup(String ext) {
		if (logFile == null) return false;
		closeWriter(); // 닫고...
		// Example name: app.log.yyyyMMddHHmmss. If the rename fails, the original file stays and
		// result is false.
		File newFile = new File(logFile.getAbsolutePath() + "." + ext); // 참고로 백업해봐야 원래 파일은 바로 다시 만들어짐....{다시 덮지않음}
		boolean result = logFile.renameTo(newFile);

		//
		// 파일수가 설정 허용수보다 크다면 지워라.
		//
		if (maxFileCount > 0) {
			File dir = logFile.getAbsoluteFile().getParentFile();
			String[] names = dir.list();
			LinkedList targets = new LinkedList();
			for (int i = 0; i < names.length; i++) {
				// Any other file in the directory whose name starts with the log file's name is
				// counted as a backup and can be deleted.
				if (!names[i].equals(logFile.getName()) && names[i].startsWith(logFile.getName())) targets.add(names[i]);
			}
			names = (String[]) targets.toArray(new String[targets.size()]);
			// Backup suffixes are yyyyMMddHHmmss, so name order is time order and the oldest
			// backups come first.
			Arrays.sort(names);
			// Keeps maxFileCount - 1 backups so that, with the live file, maxFileCount files
			// remain. With 14 and 20 backups, 20 - 13 = 7 of the oldest are removed; a zero or
			// negative count removes nothing.
			int count = names.length - (maxFileCount - 1);
			for (int i = 0; i < count; i++) {
				File f = new File(dir, names[i]);
				// A file that can't be deleted now is queued for removal when the JVM exits.
				if (f.delete() == false) f.deleteOnExit();
			}
		}
		return result;
	}

	/*****************************************************************************
	 * 로그파일명을 체크해서 유효할 경우 로그파일객체를 생성한다. logFilePath에 로그포멧가이드에 대한 형태를 설정할 수 있다.
	 * <br>
	 * (동기화처리 주의...)
	 ****************************************************************************/
	public static synchronized void makeLogFile(String currentExt) {
		SimpleDateFormat dFormat = null;
		//=============================
		// 기존 로깅화일 존재시 백업
		//=============================
		if (logFile != null) {
			dFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			// Renames the current file with the current time as suffix before the path is resolved
			// again.
			backup(dFormat.format(new Date()));
		}

		// 로그파일명 지정
		if (!EnUtility.isBlank(logFilePath)) { // 이경우 파일로그인 경우임.
			if (dFormat == null) dFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String realLogFIlePath = EnUtility.getRealString(logFilePath, properties); // path의 프로퍼티 치환
			logFile = new File(realLogFIlePath);
			// At startup a leftover file is moved aside, using its own modification time as the
			// suffix, but only when rolling is on. With no rolling it is appended to.
			if (logFile.exists() && rollingType != 0) {
				backup(dFormat.format(new Date(logFile.lastModified())));
			}
			// Uses the extension the caller already computed, so a period boundary crossed between
			// the check and this call doesn't skip a roll.
			rollingExt = (currentExt == null) ? makeRollingExt() : currentExt;
		} else {
			logFile = null;
		}
	}

	/*****************************************************************************
	 * RollingExt 확장자문자열을 생성한다. null이면, 로테이션하지 않고 지속적으로 한개파일로만 유지함.
	 ****************************************************************************/
	private static String makeRollingExt() {
		// Suffix grows with the period: year, then year+month, year+month+day, and
		// year+month+day+hour. An unknown type value yields the year only.
		if (rollingType == ROLLING_TYPE_NONE) return null;
		StringBuffer buffer = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		buffer.append(cal.get(Calendar.YEAR));
		int num;
		// Calendar months start at 0, so 1 is added. A month of 3 gives "03".
		if (rollingType == Logger.ROLLING_TYPE_MONTH || rollingType == Logger.ROLLING_TYPE_DATE || rollingType == Logger.ROLLING_TYPE_TIME) {
			num = cal.get(java.util.Calendar.MONTH) + 1;
			buffer.append(num < 10 ? "0" + num : num + "");
		}
		if (rollingType == Logger.ROLLING_TYPE_DATE || rollingType == Logger.ROLLING_TYPE_TIME) {
			num = cal.get(java.util.Calendar.DAY_OF_MONTH);
			buffer.append(num < 10 ? "0" + num : num + "");
		}
		if (rollingType == Logger.ROLLING_TYPE_TIME) {
			num = cal.get(java.util.Calendar.HOUR_OF_DAY);
			buffer.append(num < 10 ? "0" + num : num + "");
		}
		return buffer.toString();
	}

	/*****************************************************************************
	 * 현재 쓰레드의 ID를 가져온다.<br>
	 ****************************************************************************/
	public static String getThreadIDLong() {
		return getThreadIDLong(Thread.currentThread());
	}

	/*****************************************************************************
	 * 해당 쓰레드의 ID를 가져온다.<br>
	 ****************************************************************************/
	public static String getThreadIDLong(Thread thread) {
		if (thread == null) return "";
		// Uses the identity hash of the Thread object in hex, not Thread.getId(), so two threads
		// may share a value.
		return EnUtility.fixLength(Integer.toHexString(System.identityHashCode(thread)), 8, '0', false);
	}

	/*****************************************************************************
	 * 현재시간을 문자열로 리턴해준다.<br>
	 ****************************************************************************/
	static String getTimeString() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int milliSecond = calendar.get(Calendar.MILLISECOND);
		// Example: 9:05:03 and 7 ms gives "09:05:03.007". Milliseconds are padded to three digits.
		StringBuffer buffer = new StringBuffer(23);
		if (hour < 10) buffer.append("0");
		buffer.append(hour).append(":");
		if (minute < 10) buffer.append("0");
		buffer.append(minute).append(":");
		if (second < 10) buffer.append("0");
		buffer.append(second).append(".");
		if (milliSecond < 10) buffer.append("00");
		else if (milliSecond < 100) buffer.append("0");
		buffer.append(milliSecond);
		return buffer.toString();
	}

	/*****************************************************************************
	 * 현재 날짜와 시간을 문자열로 리턴해준다.<br>
	 ****************************************************************************/
	public static String getDateString() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int milliSecond = calendar.get(Calendar.MILLISECOND);
		// Same padding as getTimeString, with a yyyy-MM-dd date in front.
		StringBuffer buffer = new StringBuffer(50);
		buffer.append(year).append("-");
		if (month < 10) buffer.append("0");
		buffer.append(month).append("-");
		if (day < 10) buffer.append("0");
		buffer.append(day).append(" ");
		if (hour < 10) buffer.append("0");
		buffer.append(hour).append(":");
		if (minute < 10) buffer.append("0");
		buffer.append(minute).append(":");
		if (second < 10) buffer.append("0");
		buffer.append(second).append(".");
		if (milliSecond < 10) buffer.append("00");
		else if (milliSecond < 100) buffer.append("0");
		buffer.append(milliSecond);
		return buffer.toString();
	}

	/*****************************************************************************
	 * 로그 스트림을 다시 생성한다.<br>
	 ****************************************************************************/
	public static void resetLogWriter() {
		makeWriter();
	}

	/*****************************************************************************
	 * 전체 로그모드를 가져온다.<br>
	 ****************************************************************************/
	public static int getLogMode() {
		return logMode;
	}

	/*****************************************************************************
	 * 전체 로그모드를 설정한다.<br>
	 ****************************************************************************/
	public static void setLogMode(int mode) {
		logMode = mode;
	}

	/*****************************************************************************
	 * 로그파일 append 여부를 가져온다.<br>
	 ****************************************************************************/
	public static boolean isLogAppend() {
		return logAppend;
	}

	/*****************************************************************************
	 * 로그파일 append 여부를 설정한다.<br>
	 ****************************************************************************/
	public static void setLogAppend(boolean append) {
		logAppend = append;
	}

	/*****************************************************************************
	 * 실제 치환된 로그파일 경로를 가져온다.<br>
	 ****************************************************************************/
	public static String getRealLogFilePath() {
		return EnUtility.getRealString(logFilePath, properties);
	}

	/*****************************************************************************
	 * 로그파일 경로를 가져온다.<br>
	 ****************************************************************************/
	public static String getLogFilePath() {
		return logFilePath;
	}

	/*****************************************************************************
	 * 로그파일 경로를 변경한다.<br>
	 ****************************************************************************/
	public static void setLogFilePath(String path) throws Exception {
		logFilePath = path;
		// Always backs up the current file before switching, even if the path is unchanged.
		makeLogFile(null); // 로그파일 설정
		makeWriter();
	}

	/*****************************************************************************
	 * 롤링모드를 가져온다.<br>
	 ****************************************************************************/
	public static int getRollingType() {
		return rollingType;
	}

	/*****************************************************************************
	 * 롤링모드를 변경한다.<br>
	 ****************************************************************************/
	public static void setRollingType(int type) {
		int old = rollingType;
		rollingType = type;
		// Rebuilds the file and stream only on an actual change, backing up the current file
		// first.
		if (old != rollingType) {
			makeLogFile(null); // 로그파일 설정
			makeWriter();
		}
	}

	/*****************************************************************************
	 * 로거에 대한 외부전송 설정 속성을 가져온다.<br>
	 ****************************************************************************/
	public static boolean isLoggerExternal(String name) {
		LogMode mode = (LogMode) LOGGER_TABLE.get(name);
		if (mode == null) return false;
		return mode.external;
	}

	/*****************************************************************************
	 * 기본 생성자
	 ****************************************************************************/
	public Logger() {
	}

	/*****************************************************************************
	 * 로거를 설정한다.
	 ****************************************************************************/
	private Logger(String loggerName, String desc, boolean errorEvent) {
		this.loggerName = loggerName;
		this.errorEvent = errorEvent;
		LogMode mode = null;
		// Registering an existing name reuses its entry. The mode and external flag are kept,
		// while desc is overwritten.
		synchronized (LOGGER_TABLE) {
			mode = (LogMode) LOGGER_TABLE.get(loggerName);
			if (mode == null) {
				mode = new LogMode();
				LOGGER_TABLE.put(loggerName, mode);
			}
		}
		mode.exist = true;
		mode.desc = desc;
	}

	/*****************************************************************************
	 * 로거 이름을 가져온다.<br>
	 ****************************************************************************/
	public String getLoggerName() {
		return loggerName;
	}

	/*****************************************************************************
	 * 해당 로거에 대한 로깅모드를 설정한다.<br>
	 ****************************************************************************/
	public void setLogMod(int value) {
		setLoggerMode(loggerName, value);
	}

	/*****************************************************************************
	 * 줄바꿈을 붙여 로그라인을 남긴다.<br>
	 ****************************************************************************/
	protected void printLog(char logMod, String message, Throwable exception, boolean notify) {
		print(logMod, message, exception, true, notify);
	}

	/*****************************************************************************
	 * 실제 로그파일에 로그라인을 남긴다.<br>
	 ****************************************************************************/
	protected void print(char modeChar, String msg, Throwable e, boolean newLine, boolean notify) {
		try {
			if (notify) {
				String message = msg;
				if (EnUtility.isBlank(message) && e != null) {
					message = e.getMessage();
				}
				// 3:에러, 2:경고, 1:정보
				int level = 0;
				if (modeChar == MODE_CHAR_ERROR) {
					level = Event.LEVEL_CRITICAL;
				} else if (modeChar == MODE_CHAR_WARN) {
					level = Event.LEVEL_WARNING;
				} else if (modeChar == MODE_CHAR_INFO) {
					level = Event.LEVEL_INFORMATION;
				}

				// An unknown mode character with an exception maps to LEVEL_CRITICAL for the two
				// critical exception types and LEVEL_WARNING otherwise. With no exception it maps to
				// LEVEL_INFORMATION.
				if (level == 0 && e != null) {
					level = (e instanceof CriticalException || e instanceof CriticalRuntimeException) ? Event.LEVEL_CRITICAL : Event.LEVEL_WARNING;
				}

				if (level == 0) level = Event.LEVEL_INFORMATION;
				// The event is raised before the line is written.
				EventManager.event(level, message, e, Event.TYPE_INTERNAL, null);
			}
			String str = makeLogLine(loggerName, modeChar, msg, e, newLine);
			// Encodes with the platform default charset.
			byte[] binarry = str.getBytes(); // 배열변환
			synchronized (logWriterLock) {
				OutputStream os;
				// Re-entering the same lock is allowed. Holding it covers both the stream lookup
				// and the write, so a line is never split by a stream swap.
				synchronized (logWriterLock) {
					os = logStream;
					// Before makeWriter or after destroy there is no stream; the line then goes to
					// the System.err captured at class load, as makeWriter does without a file.
					if (os == null) os = ste;
					os.write(binarry);
				}
			}
			//=================================>>
			// 재기동 대상 예외 체크처리........
			//=================================>>
			if (e != null && shutdownable != null && shutdownable.isRestartException(e)) {
				shutdownable.restart();
			}
		} catch (Throwable e1) {
		}
	}

	/*****************************************************************************
	 * 출력버퍼를 비우도록 한다.<br>
	 ****************************************************************************/
	public static void flush() {
		synchronized (logWriterLock) {
			OutputStream os = logStream;
			if (os != null) {
				try {
					os.flush();
				} catch (Exception e) {
				}
			}
		}
	}

	/*****************************************************************************
	 * 로그라인 문자열을 만들어 리턴한다. 예외가 있으면 스택트레이스를 붙인다.<br>
	 ****************************************************************************/
	public static String makeLogLine(String loggerName, char modeChar, String msg, Throwable e, boolean newLine) {
		String str = null;
		if (e != null) {
			StringWriter sw = new StringWriter();
			PrintWriter out = new PrintWriter(sw);
			// With an exception, a null message falls back to the exception's message. The stack
			// trace follows the header line, and a final newline is ensured when newLine is set.
			if (msg == null) msg = e.getMessage();
			out.println(makeMessage(loggerName, modeChar, (msg == null ? "" : msg)));
			e.printStackTrace(out);
			str = sw.toString();
			if (newLine && !str.endsWith("\n")) str += "\n";
		} else {
			if (newLine) {
				// With no exception and a null message, the line is just the header and a newline.
				if (msg == null) msg = "\n";
				else msg = msg + "\n";
			}
			str = makeMessage(loggerName, modeChar, (msg == null ? "" : msg));
		}
		return str;
	}

	/*****************************************************************************
	 * 실제 로그파일로 남기기 위한 로그라인을 만들어 리턴한다.<br>
	 ****************************************************************************/
	private static String makeMessage(String loggerName, char modeChar, String message) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[").append(getDateString()).append("]");
		buffer.append("[").append(getThreadIDLong(Thread.currentThread())).append("]");
		buffer.append("[").append(EnUtility.fixLength(loggerName, loggerNameLength, ' ', true)).append("(").append(modeChar).append(")").append("]");
		if (message != null) buffer.append(message);
		return buffer.toString();
	}

	/*****************************************************************************
	 * 해당 로거에 대한 로깅모드를 가져온다.<br>
	 ****************************************************************************/
	public int getMode() {
		// Any table entry overrides the global level, even one created by the constructor whose
		// mode was never set. The global level applies only when no entry exists.
		int mode = logMode; // 전체 로깅레벨부터 확인함.
		LogMode lm = (LogMode) LOGGER_TABLE.get(loggerName);
		if (lm != null) mode = lm.mode;
		return mode;
	}

	/*****************************************************************************
	 * 외부로 정보전송 여부를 확인하도록 한다.<br>
	 ****************************************************************************/
	public boolean isExternal() {
		LogMode mode = (LogMode) LOGGER_TABLE.get(loggerName);
		if (mode == null) return false;
		return mode.external;
	}

	/*****************************************************************************
	 * 외부로 정보전송 여부를 설정하도록 한다.<br>
	 ****************************************************************************/
	public void setExternal(boolean external) {
		LogMode mode = (LogMode) LOGGER_TABLE.get(loggerName);
		// Has no effect on a name with no table entry.
		if (mode == null) return;
		mode.external = external;
	}

	/*****************************************************************************
	 * 디버그가능하면 참을 리턴한다.
	 ****************************************************************************/
	public boolean isDebugEnabled() {
		return isDebug();
	}

}
