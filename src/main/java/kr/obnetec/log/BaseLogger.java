/*
 * Gives ILogger implementations level filtering and the short overloads, leaving subclasses to
 * supply getMode and the four-argument printLog. Each short overload fills in null or the default
 * event flag and ends in the three-argument method for its level. That method checks the level
 * against getMode and then calls printLog with the level's character. Static helpers also keep a
 * per-thread table of named loggers, convert between mode numbers and characters, and build error
 * texts.
 */
package kr.obnetec.log;

import java.util.HashMap;
import java.util.Map;

import kr.obnetec.util.EnUtility;

public abstract class BaseLogger implements ILogger {
    /**
     * Event flag used by the one- and two-argument error calls; the other levels always pass
     * false.
     */
    protected boolean errorEvent = true;

    public void printLog(char logMod, String message, Throwable exception) {
        printLog(logMod, message, exception, false);
    }

    protected abstract void printLog(char logMod, String message,
            Throwable exception, boolean event);

    public abstract int getMode();

    /**
     * Levels are ordered ints, so a mode enables its own level and every lower-numbered one: with
     * mode 3 (INFO), isInfo, isWarn and isError are true, isDebug and isTrace false.
     */
    public boolean isTrace() {
        return (getMode() >= MODE_TRACE) ? true : false;
    }

    public boolean isDebug() {
        return (getMode() >= MODE_DEBUG) ? true : false;
    }

    public boolean isInfo() {
        return (getMode() >= MODE_INFO) ? true : false;
    }

    public boolean isWarn() {
        return (getMode() >= MODE_WARN) ? true : false;
    }

    public boolean isError() {
        return (getMode() >= MODE_ERROR) ? true : false;
    }

    public boolean isOn() {
        return (getMode() > MODE_NONE) ? true : false;
    }

    public void trace(String msg) {
        trace(msg, null);
    }

    public void trace(Throwable e) {
        trace(null, e);
    }

    public void trace(String msg, Throwable e) {
        trace(msg, e, false);
    }

    public void trace(String msg, Throwable e, boolean event) {
        if (isTrace()) {
            printLog(MODE_CHAR_TRACE, msg, e, event);
        }
    }

    public void debug(String msg) {
        debug(msg, null);
    }

    public void debug(Throwable e) {
        debug(null, e);
    }

    public void debug(String msg, Throwable e) {
        debug(msg, e, false);
    }

    public void debug(String msg, Throwable e, boolean event) {
        if (isDebug()) {
            printLog(MODE_CHAR_DEBUG, msg, e, event);
        }
    }

    public void info(String msg) {
        info(msg, null);
    }

    public void info(Throwable e) {
        info(null, e);
    }

    public void info(String msg, Throwable e) {
        info(msg, e, false);
    }

    public void info(String msg, Throwable e, boolean event) {
        if (isInfo()) {
            printLog(MODE_CHAR_INFO, msg, e, event);
        }
    }

    public void warn(String msg) {
        warn(msg, null);
    }

    public void warn(Throwable e) {
        warn(null, e);
    }

    public void warn(String msg, Throwable e) {
        warn(msg, e, false);
    }

    public void warn(String msg, Throwable e, boolean event) {
        if (isWarn()) {
            printLog(MODE_CHAR_WARN, msg, e, event);
        }
    }

    public void error(String msg) {
        error(msg, null);
    }

    public void error(Throwable e) {
        error(null, e);
    }

    public void error(String msg, Throwable e) {
        // Unlike the other levels, plain error calls take their event flag from errorEvent.
        error(msg, e, errorEvent);
    }

    public void error(String msg, Throwable e, boolean event) {
        if (isError()) {
            printLog(MODE_CHAR_ERROR, msg, e, event);
        }
    }

    private static class ThreadLocalData {
        final private Map<String, ILogger> loggerTable = new HashMap<String, ILogger>();
    }

    /**
     * Each thread gets its own ThreadLocalData on its first get, so a logger set in one thread is
     * not visible from another.
     */
    private static ThreadLocal threadLocal = new ThreadLocal() {
        @Override
        protected synchronized Object initialValue() {
            return new ThreadLocalData();
        }
    };

    public static ILogger getContextLogger() {
        return getContextLogger("");
    }

    /**
     * A null name is treated as "", the same key the no-argument overloads use; returns null when
     * nothing is registered under that name.
     */
    public static ILogger getContextLogger(String name) {
        if (name == null) {
            name = "";
        }

        ThreadLocalData data = (ThreadLocalData) threadLocal.get();

        return data.loggerTable.get(name);
    }

    public static ILogger setContextLogger(ILogger logger) {
        return setContextLogger("", logger);
    }

    /**
     * Returns the logger previously held under the name, or null; passing a null logger removes
     * the entry instead of storing null.
     */
    public static ILogger setContextLogger(String name, ILogger logger) {
        if (name == null) {
            name = "";
        }

        ThreadLocalData data = (ThreadLocalData) threadLocal.get();

        if (logger != null) {
            return data.loggerTable.put(name, logger);
        } else {
            return data.loggerTable.remove(name);
        }
    }

    public static ILogger removeContextLogger(String name) {
        return setContextLogger(name, null);
    }

    final public static String makeErrorMessage(String msg, Throwable e) {
        return makeErrorMessage(msg, e, " - ");
    }

    /**
     * String.valueOf turns a null msg into "null"; the separator is added only when the exception
     * has a message, so "Load failed" with a "timeout" cause gives "Load failed - timeout".
     */
    final public static String makeErrorMessage(String msg, Throwable e,
            String sepa) {
        String errorMsg = (e != null) ? e.getLocalizedMessage() : null;

        return new StringBuilder(String.valueOf(msg)).append(
                (errorMsg == null) ? "" : sepa + errorMsg).toString();
    }

    public static char getLogModeChar(int mode) {
        // Out-of-range modes map to the blank unknown character rather than throwing.
        if (mode < 0 || mode >= MODE_CHARS.length) {
            return MODE_CHAR_UNKNOWN;
        }

        return MODE_CHARS[mode];
    }

    /**
     * Linear scan where the array index is the mode; an unknown character yields MODE_NONE, and so
     * does the blank character, which sits at index 0.
     */
    public static int getLogMode(char c) {
        for (int i = 0; i < MODE_CHARS.length; i++) {
            if (c == MODE_CHARS[i]) {
                return i;
            }
        }

        return MODE_NONE;
    }

    public static int getLogMode(String mode) {
        if (!EnUtility.isBlank(mode)) {
            // Only the first character counts, uppercased, so "debug" and "Dbg" both give 4 and
            // "warning" gives 2.
            return getLogMode(mode.toUpperCase().charAt(0));
        } else {
            return MODE_NONE;
        }
    }

    /**
     * Returns true once a level method was called even if that level is disabled; MODE_NONE and
     * unknown modes return false. The two-argument overloads are used, so error follows
     * errorEvent.
     */
    public static boolean print(ILogger logger, int mode, String message, Throwable t) {
        if (logger == null) {
            return false;
        }
        if (mode == MODE_DEBUG) {
            logger.debug(message, t);
        } else if (mode == MODE_INFO) {
            logger.info(message, t);
        } else if (mode == MODE_WARN) {
            logger.warn(message, t);
        } else if (mode == MODE_ERROR) {
            logger.error(message, t);
        } else if (mode == MODE_TRACE) {
            logger.trace(message, t);
        } else {
            return false;
        }

        return true;
    }

}
