package kr.obnetec.exec;

/**
 * Used by a Watchdog class, when an InterruptedException is thrown when waiting
 * for a timeout, the Watchdog will notify the Observer so that it can handle
 * the way the timeout request is handled (ie: not kill a process after all...)
 *
 * 
 */
public interface TimeoutObserver {

    /**
     * This method is invoked when a timeout request occures.
     * It is only invoked if the thread handling the timeout is
     * interrupted.
     * @param w the watchdog
     * 
     */
    void timeoutOccured(Watchdog w);

}
