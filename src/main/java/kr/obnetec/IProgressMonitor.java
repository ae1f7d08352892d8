/*
 * Defines the callbacks and the UNKNOWN constant for reporting task progress, naming tasks and
 * subtasks, and checking or setting cancellation.
 */
package kr.obnetec;

/**
 * <pre>
 * progress indicator interface.
 * </pre>
 *
 */
public interface IProgressMonitor {

    public static final int UNKNOWN = -1;

    public void beginTask(String name, int totalWork);

    public void done();

    public boolean isCanceled();

    public void setCanceled(boolean value);

    public void internalWorked(double work);

    public void setTaskName(String name);

    public void subTask(String name);

    public void worked(int work);
}
