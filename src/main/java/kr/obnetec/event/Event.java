/*
 * Event is a serializable record of one occurrence: an id, creation time, numeric level, language,
 * message, trace, type, parameter and source. The level tables turn levels 1 to 4 into code
 * strings and into display names from Messages, with index 0 as the fallback for any other number.
 * The transient fields are not serialized, and the cached Date is rebuilt from timestamp when
 * needed. getEventLinkInfo reads parameter as a "name:parameter" pair through EventLinkInfo.
 */
package kr.obnetec.event;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.obnetec.util.EnUtility;

public class Event implements Serializable {
	static final long serialVersionUID = -2752651343598406868L;

	public static final String TYPE_INTERNAL = "INTERNAL";

	public static final int LEVEL_INFORMATION = 1;
	public static final int LEVEL_WARNING = 2;
	public static final int LEVEL_CRITICAL = 3;
	public static final int LEVEL_FATAL = 4;

	public static final String LEVEL_CODE_UNKNOWN = "Unknown";
	public static final String LEVEL_CODE_INFORMATION = "Information";
	public static final String LEVEL_CODE_WARNING = "Warning";
	public static final String LEVEL_CODE_CRITICAL = "Critical";
	public static final String LEVEL_CODE_FATAL = "Fatal";

	/**
	 * The index of each entry equals its LEVEL_ constant, and index 0 is Unknown, so the order
	 * must stay as it is.
	 */
	public static final String[] LEVEL_TEXTS = new String[] { LEVEL_CODE_UNKNOWN, LEVEL_CODE_INFORMATION, LEVEL_CODE_WARNING, LEVEL_CODE_CRITICAL, LEVEL_CODE_FATAL };
	/**
	 * Holds the same order as LEVEL_TEXTS, so one level number picks the matching entry in both
	 * arrays.
	 */
	public static final String[] LEVEL_NAMES = new String[] { Messages.getString("Event.unknown"), Messages.getString("Event.info"), //$NON-NLS-1$ //$NON-NLS-2$
			Messages.getString("Event.warning"), Messages.getString("Event.critical"), //$NON-NLS-1$ //$NON-NLS-2$
			Messages.getString("Event.fatal") }; //$NON-NLS-1$

	/** 이벤트 ID. */
	public String id;
	/** 이벤트 발생 시각. */
	public long timestamp;
	/** 이벤트 레벨. */
	public int level;
	/** 로케일 정보. */
	public String lang;
	/** 추가 메시지 정보. */
	public String message;
	/** 추가 스텍 트레이스 정보. */
	public String trace;
	/** 이벤트 타입 */
	public String type;
	/** 이벤트 설명 */
	public String parameter;
	/** 이벤트 Source */
	public String source;

	/**
	 * Built lazily by getDate, and never serialized.
	 */
	private transient Date date;

	/** Foregin Object 저장용 */
	public transient Object linkObject;
	/** Foregin Object 저장용 */
	public transient String elementId;

	/** 메시지를 발생 인스턴스 정보 */
	public transient String instance;

	/**
	 * Levels 0, negative, or 5 and up fall back to entry 0. For example, 3 gives the critical name
	 * and 7 gives the unknown name.
	 */
	public static String getLevelName(int level) {
		if (level > 0 && level < LEVEL_NAMES.length) {
			return LEVEL_NAMES[level];
		}
		return LEVEL_NAMES[0];
	}

	/**
	 * Reverse of getLevelCode, with a case-sensitive match: "Warning" gives 2, "warning" gives 0,
	 * and null also gives 0.
	 */
	public static int getLevel(String type) {
		for (int i = 0; i < LEVEL_TEXTS.length; i++) {
			if (LEVEL_TEXTS[i].equals(type)) {
				return i;
			}
		}
		return 0; // Unknown
	}

	public static String getLevelCode(int level) {
		if (level > 0 && level < LEVEL_TEXTS.length) {
			return LEVEL_TEXTS[level];
		}
		return LEVEL_TEXTS[0];
	}

	public Event() {
	}

	/**
	 * The language is taken from the default locale when the event is built.
	 */
	public Event(String id, int level, String message, String trace, String type, String parameter) {
		this(id, level, Locale.getDefault().getLanguage(), message, trace, type, parameter);
	}

	public Event(String id, int level, String lang, String message, String trace, String type, String parameter) {
		this.id = id;
		// The time is always stamped here, not passed in. The no-arg constructor leaves timestamp
		// at 0.
		this.timestamp = System.currentTimeMillis();
		this.level = level;
		this.lang = lang;
		this.message = message;
		this.trace = trace;
		this.type = type;
		this.parameter = parameter;
	}

	public String getLevelName() {
		return getLevelName(level);
	}

	public Date getDate() {
		// A timestamp of 0 or less gives null, and a positive one is converted only once.
		if (date == null && timestamp > 0L) {
			date = new Date(timestamp);
		}
		return date;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(Messages.getString("Event.id")).append(id); //$NON-NLS-1$
		buffer.append(Messages.getString("Event.time")) //$NON-NLS-1$
				.append((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date(this.timestamp))); //$NON-NLS-1$
		buffer.append(Messages.getString("Event.source")).append(source == null ? "-" : source); //$NON-NLS-1$ //$NON-NLS-2$
		buffer.append(Messages.getString("Event.type")).append(type); //$NON-NLS-1$
		buffer.append(Messages.getString("Event.level")).append(level); //$NON-NLS-1$
		buffer.append(Messages.getString("Event.message")).append(message); //$NON-NLS-1$
		return buffer.toString();
	}

	/*
	 * 링크타입 이름
	 */
	public EventLinkInfo getEventLinkInfo() {
		// Blank gives null. A value with no colon still gives an EventLinkInfo whose fields are
		// null.
		if (EnUtility.isBlank(parameter)) {
			return null;
		}
		return new EventLinkInfo(parameter);
	}
}
