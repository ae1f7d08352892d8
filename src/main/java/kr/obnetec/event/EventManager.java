package kr.obnetec.event;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kr.obnetec.common.UIDGenerator;
import kr.obnetec.util.EnUtility;

/**
 * Static registry that dispatches events to every registered listener.
 */
public class EventManager {

	/**
	 * A synchronized list, but compound steps still need its own lock.
	 */
	private static final List listenerList = Collections.synchronizedList(new LinkedList());

	/**
	 * Only changed inside synchronized newID. It wraps negative after Integer.MAX_VALUE, and
	 * toHexString then gives eight digits, such as "80000000".
	 */
	private static int idSeq;

	/**
	 * 고유의 ID를 갖는 메시지를 생성한다.
	 * 내부용이므로 알파뉴메릭 문자열만 포함한다.
	 * 
	 * @return 생성된 ID 문자열
	 */
	public static final synchronized String newID() {
		// Seconds, not milliseconds, so IDs made within the same second share this prefix and
		// differ only in the later parts.
		int time = (int) (System.currentTimeMillis() / 1000L);
		String tStr = Integer.toHexString(time);
		if (tStr.length() < 8) {
			// Padded with '0' to 8 characters so the time part has a fixed width. For example,
			// 0x1f becomes "0000001f".
			tStr = EnUtility.deTrim(tStr, 8, '0', true);
		}
		StringBuffer buffer = new StringBuffer(32);
		buffer.append(tStr);
		buffer.append(UIDGenerator.getIdStr());
		// Post-increment, so the first ID ends in "00000000".
		buffer.append(EnUtility.deTrim(Integer.toHexString(idSeq++), 8, '0', true));
		return buffer.toString();
	}

	/**
	 * 이벤트 리스너를 등록한다. 이벤트는 등록이 된 시점부터 이벤트 핸들을 호출한다.
	 * 
	 * @param listener 등록할 이벤트 리스너 파리미터가 null이면 아무일도 발생하지 않는다.
	 */
	public static void addListener(EventListener listener) {
		// contains and add run under the list's lock so two concurrent calls cannot register the
		// same listener twice.
		synchronized (listenerList) {
			if (!listenerList.contains(listener)) {
				listenerList.add(listener);
			}
		}
	}

	/**
	 * 이벤트 리스너를 삭제한다. 등록되지 않은 리스너를 삭제하거나, null 파라미터일 경우 아무일도 발생하지 않는다.
	 * 
	 * @param listener 삭제할 이벤트 리스너.
	 */
	public static void removeListener(EventListener listener) {
		// Removes the first equal entry; an unregistered listener is a no-op.
		listenerList.remove(listener);
	}

	/**
	 * 인자로 전달받은 Throwable을 그 트레이스 정보와 함께 로그에 기록한다.
	 * 
	 * @param level 기록할 이벤트 레벨
	 * @param title 기록할 이벤트의 타이틀. 메시지의 주 요지
	 * @param t 기록할 이벤트의 구체적인 설명을 위한 예외
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void event(int level, String title, Throwable t, String type, String parameter) {
		String body = null;
		if (t != null) {
			// The stack trace is rendered to text because listeners only receive strings. A null
			// throwable leaves the body null.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			body = sw.toString();
		}
		event(level, title, body, type, parameter);
	}

	/**
	 * 지정된 로그 레벨에 타이틀, 메시지를 기록한다.
	 * 
	 * @param level 기록할 로그 레벨
	 * @param title 로그 타이틀
	 * @param body 로그 추가 메시지
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void event(int level, String title, String body, String type, String parameter) {
		// One ID per event, shared by all listeners. It is generated even when no listener is
		// registered.
		String id = newID();
		// The snapshot lets listeners add or remove listeners during dispatch without
		// ConcurrentModificationException. Listeners added meanwhile miss this event.
		EventListener[] listeners = (EventListener[]) listenerList.toArray(new EventListener[0]);
		for (int i = 0; i < listeners.length; i++) {
			try {
				if (listeners[i] != null) {
					listeners[i].event(level, id, title, body, type, parameter);
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * 정보 레벨로 Throwable 기록한다.
	 * 
	 * @param title 기록할 이벤트의 타이틀. 메시지의 주 요지
	 * @param t 기록할 이벤트의 구체적인 설명을 위한 예외
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void information(String title, Throwable t, String type, String parameter) {
		event(Event.LEVEL_INFORMATION, title, t, type, parameter);
	}

	/**
	 * 정보 레벨로 타이틀, 메시지를 기록한다.
	 * 
	 * @param title 로그 타이틀
	 * @param body 로그 추가 메시지
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void information(String title, String body, String type, String parameter) {
		event(Event.LEVEL_INFORMATION, title, body, type, parameter);
	}

	/**
	 * 정보 레벨로 타이틀을 기록한다.
	 * 
	 * @param title 로그 타이틀
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void information(String title, String type, String parameter) {
		// The cast selects the String overload; a bare null would be ambiguous with the Throwable
		// overload.
		event(Event.LEVEL_INFORMATION, title, (String) null, type, parameter);
	}

	/**
	 * 정보 레벨로 타이틀을 기록한다.
	 * 
	 * @param title 로그 타이틀
	 * @param type 이벤트 타입
	 */
	public static void information(String title, String type) {
		event(Event.LEVEL_INFORMATION, title, (String) null, type, (String) null);
	}

	/**
	 * 정보 레벨로 타이틀을 기록한다.
	 * 
	 * @param title 로그 타이틀
	 */
	public static void information(String title) {
		event(Event.LEVEL_INFORMATION, title, (String) null, (String) null, (String) null);
	}

	/**
	 * 경고 레벨로 Throwable 기록한다.
	 * 
	 * @param title 기록할 이벤트의 타이틀. 메시지의 주 요지
	 * @param t 기록할 이벤트의 구체적인 설명을 위한 예외
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void warning(String title, Throwable t, String type, String parameter) {
		event(Event.LEVEL_WARNING, title, t, type, parameter);
	}

	/**
	 * 경고 레벨로 타이틀, 메시지를 기록한다.
	 * 
	 * @param title 로그 타이틀
	 * @param body 로그 추가 메시지
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void warning(String title, String body, String type, String parameter) {
		event(Event.LEVEL_WARNING, title, body, type, parameter);
	}

	/**
	 * 경고 레벨로 타이틀을 기록한다.
	 * 
	 * @param title 로그 타이틀
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void warning(String title, String type, String parameter) {
		event(Event.LEVEL_WARNING, title, (String) null, type, parameter);
	}

	/**
	 * 경고 레벨로 타이틀을 기록한.
	 * 
	 * @param title 로그 타이틀
	 * @param type 이벤트 타입
	 */
	public static void warning(String title, String type) {
		event(Event.LEVEL_WARNING, title, (String) null, type, (String) null);
	}

	/**
	 * 경고 레벨로 타이틀을 기록한다.
	 * 
	 * @param title 로그 타이틀
	 */
	public static void warning(String title) {
		event(Event.LEVEL_WARNING, title, (String) null, (String) null, (String) null);
	}

	/**
	 * 위험 레벨로 Throwable 기록한다.
	 * 
	 * @param title 기록할 이벤트의 타이틀. 메시지의 주 요지
	 * @param t 기록할 이벤트의 구체적인 설명을 위한 예외
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void critical(String title, Throwable t, String type, String parameter) {
		event(Event.LEVEL_CRITICAL, title, t, type, parameter);
	}

	/**
	 * 위험 레벨로 타이틀, 메시지를 기록한다.
	 * 
	 * @param title 로그 타이틀
	 * @param body 로그 추가 메시지
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void critical(String title, String body, String type, String parameter) {
		event(Event.LEVEL_CRITICAL, title, body, type, parameter);
	}

	/**
	 * 위험 레벨로 타이틀을 기록한다.
	 * 
	 * @param title 로그 타이틀
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void critical(String title, String type, String parameter) {
		event(Event.LEVEL_CRITICAL, title, (String) null, type, parameter);
	}

	/**
	 * 위험 레벨로 타이틀을 기록한다.
	 * 
	 * @param title 로그 타이틀
	 * @param type 이벤트 타입
	 */
	public static void critical(String title, String type) {
		event(Event.LEVEL_CRITICAL, title, (String) null, type, (String) null);
	}

	/**
	 * 위험 레벨로 타이틀을 기록한.
	 * 
	 * @param title 로그 타이틀
	 */
	public static void critical(String title) {
		event(Event.LEVEL_CRITICAL, title, (String) null, (String) null, (String) null);
	}

	/**
	 * 심각 레벨로 Throwable 기록한다.
	 * 
	 * @param title 기록할 이벤트의 타이틀. 메시지의 주 요지
	 * @param t 기록할 이벤트의 구체적인 설명을 위한 예외
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void fatal(String title, Throwable t, String type, String parameter) {
		event(Event.LEVEL_FATAL, title, t, type, parameter);
	}

	/**
	 * 심각 레벨로 타이틀, 메시지를 기록한다.
	 * 
	 * @param title 로그 타이틀
	 * @param body 로그 추가 메시지
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void fatal(String title, String body, String type, String parameter) {
		event(Event.LEVEL_FATAL, title, body, type, parameter);
	}

	/**
	 * 심각 레벨로 타이틀을 기록한다.
	 * 
	 * @param title 로그 타이틀
	 * @param type 이벤트 타입
	 * @param parameter 이벤트 추가 설명
	 */
	public static void fatal(String title, String type, String parameter) {
		event(Event.LEVEL_FATAL, title, (String) null, type, parameter);
	}

	/**
	 * 심각 레벨로 타이틀을 기록한다.
	 * 
	 * @param title 로그 타이틀
	 * @param type 이벤트 타입
	 */
	public static void fatal(String title, String type) {
		event(Event.LEVEL_FATAL, title, (String) null, type, (String) null);
	}

	/**
	 * 심각 레벨로 타이틀을 기록한.
	 * 
	 * @param title 로그 타이틀
	 */
	public static void fatal(String title) {
		event(Event.LEVEL_FATAL, title, (String) null, (String) null, (String) null);
	}
}
