/*
 * Supplies a do-nothing parser monitor: it never reports a stop or pause, returns log mode 0 and a
 * null class loader, and discards all log messages, progress counts and events.
 */
package kr.obnetec.parse;

/**
 * 파서 실행 모니터 기본 클래스 <br>
 * 아무런 동작 없음
 *
 */
public class BaseParserExecuteMonitor implements IParserExecuteMonitor {

    public boolean isStoped() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public int getLogMod() {
        return 0;
    }

    public void printLog(char logMod, String message, Throwable exception) {
    }

    public void setJobMax(long max) {
    }

    public void setWorked(long work) {
    }

    public void sendEvent(int level, String title, String body, String type) {
    }

    public ClassLoader getContextClassLoader() {
        return null;
    }

}
