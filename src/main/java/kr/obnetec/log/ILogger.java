/*
 * Defines the numeric log levels, their one-letter and display-name tables, and the contract
 * shared by the loggers: level checks plus four overloads per level.
 */
package kr.obnetec.log;

public interface ILogger {
    /**
     * Higher numbers mean more verbose output; a logger at a given mode also emits every level
     * with a smaller number.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_ERROR = 1;
    public static final int MODE_WARN = 2;
    public static final int MODE_INFO = 3;
    public static final int MODE_DEBUG = 4;
    public static final int MODE_TRACE = 5;

    public static final char MODE_CHAR_UNKNOWN = ' ';
    public static final char MODE_CHAR_ERROR = 'E';
    public static final char MODE_CHAR_WARN = 'W';
    public static final char MODE_CHAR_INFO = 'I';
    public static final char MODE_CHAR_DEBUG = 'D';
    public static final char MODE_CHAR_TRACE = 'T';

    /**
     * Indexed by mode value, so MODE_CHARS[MODE_WARN] is 'W'; BaseLogger's char and mode
     * converters rely on this ordering.
     */
    public static final char[] MODE_CHARS = new char[] {
        MODE_CHAR_UNKNOWN,
        MODE_CHAR_ERROR,
        MODE_CHAR_WARN,
        MODE_CHAR_INFO,
        MODE_CHAR_DEBUG,
        MODE_CHAR_TRACE
    };

    /**
     * Display names in the same index order, read through Messages when the interface is
     * initialised.
     */
    public static final String[] MODE_NAMES = new String[] {
        Messages.getString("Logger.0"),
        Messages.getString("Logger.1"),
        Messages.getString("Logger.2"),
        Messages.getString("Logger.3"),
        Messages.getString("Logger.4"),
        Messages.getString("Logger.5")
    };

    public int getMode();

    public boolean isTrace();

    public boolean isDebug();

    public boolean isInfo();

    public boolean isWarn();

    public boolean isError();

    public boolean isOn();

    public void trace(String msg);

    public void trace(String msg, Throwable e);

    /**
     * The event flag is passed through unchanged to the implementation's output routine.
     */
    public void trace(String msg, Throwable e, boolean event);

    public void trace(Throwable e);

    public void debug(String msg);

    public void debug(String msg, Throwable e);

    public void debug(String msg, Throwable e, boolean event);

    public void debug(Throwable e);

    public void info(String msg);

    public void info(String msg, Throwable e);

    public void info(String msg, Throwable e, boolean event);

    public void info(Throwable e);

    public void warn(String msg);

    public void warn(String msg, Throwable e);

    public void warn(String msg, Throwable e, boolean event);

    public void warn(Throwable e);

    public void error(String msg);

    public void error(String msg, Throwable e);

    public void error(String msg, Throwable e, boolean event);

    public void error(Throwable e);
}
