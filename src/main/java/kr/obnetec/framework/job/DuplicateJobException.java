package kr.obnetec.framework.job;

/**
 * This exception is thrown when a duplicate <code>Job</code> is submitted.<br>
 */
public class DuplicateJobException extends Exception {

	private static final long	serialVersionUID	= -1520555215802953822L;

	/**
	 * The message carries the new job's title and the id of the existing job.
	 */
	DuplicateJobException(String title, String oldId) {
		super(Messages.getString("JobManager.jobDupException", new Object[] { title, oldId }));
	}
}
