/*
 * Runs two jobs on ProcJobManager threads: one ends after reporting its work, the other blocks
 * until it is cancelled. Each end is seen through JobActionCallback.jobEnd, which stores a per-id
 * outcome and counts down a latch. The test waits on latches and polls getJobList(true) rather
 * than sleeping for fixed times. Ids are given in order of addJob, and the user shown for a job is
 * the Client thread-local id at the moment it was added.
 */
package kr.obnetec.framework.job;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.jupiter.api.Test;

import kr.obnetec.acl.Client;
import kr.obnetec.common.EnCanceledException;
import kr.obnetec.log.Logger;

/**
 * ProcJobManager running jobs on their own threads: one that ends, one that is cancelled.
 */
public class ProcJobManagerTest {

	/** Counts to 3, then waits until it is cancelled when wait is set. */
	static class CountJob extends Job {
		/**
		 * When set, action keeps sleeping after its work until the job is cancelled.
		 */
		final boolean wait;
		/**
		 * Released once the work is reported, so the test knows the job is running before it
		 * cancels it.
		 */
		final CountDownLatch started = new CountDownLatch(1);
		/**
		 * Written on the job thread and read by the test thread, hence volatile.
		 */
		volatile String thread;

		CountJob(boolean wait) {
			this.wait = wait;
		}

		public String getTitle() {
			return wait ? "waiting" : "counting";
		}

		protected void action(JobMonitor monitor) throws Exception {
			thread = Thread.currentThread().getName();
			monitor.setMaxWork(3);
			monitor.worked(3);
			started.countDown();
			// A wake-up that is not a cancellation goes back to sleep; only a cancelled monitor
			// ends the loop, by throwing EnCanceledException.
			while (wait) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					if (monitor.isCanceled()) throw new EnCanceledException();
				}
			}
		}
	}

	@Test
	void jobsRunOnThreadsAndCancel() throws Exception {
		Logger.init(); // as the runtime does first
		ProcJobManager manager = new ProcJobManager();
		manager.init();
		Map<String, Object> ends = new ConcurrentHashMap<String, Object>();
		CountDownLatch ended = new CountDownLatch(2);
		JobActionCallback callback = new JobActionCallback() {
			public void jobStart(Job job) {
			}

			public void jobEnd(Job job, Throwable error) {
				ends.put(job.getJobId(), error == null ? "ok" : error);
				ended.countDown();
			}
		};
		CountJob counting = new CountJob(false), waiting = new CountJob(true);
		counting.setJobActionCallback(callback);
		waiting.setJobActionCallback(callback);

		// This thread-local id is what later shows as User "kim" for the first job; it is cleared
		// so the second job is added with no user.
		Client.getThreadLocalData().setId("kim"); // the caller that adds the first job
		assertEquals("1", manager.addJob(counting));
		Client.getThreadLocalData().clear();
		assertEquals("2", manager.addJob(waiting));
		// Adding the same job instance a second time is refused.
		assertThrows(DuplicateJobException.class, () -> manager.addJob(waiting));
		assertTrue(waiting.started.await(5, TimeUnit.SECONDS));
		waitForRunning(manager, 1); // the counting job ends on its own
		assertEquals(1, manager.getJobList(true).size());

		assertTrue(manager.cancel("2"));
		assertTrue(ended.await(5, TimeUnit.SECONDS));
		// The cancelled job is also recorded as "ok": jobEnd received a null error even though
		// action ended by throwing EnCanceledException.
		assertEquals(Map.of("1", "ok", "2", "ok"), ends);
		assertEquals("JobThread#1", counting.thread);
		waitForRunning(manager, 0);
		TabularData all = manager.getJobList(false);
		assertEquals(2, all.size());
		// Rows are keyed by their index, so index 0 is the first job added.
		CompositeData first = all.get(new Object[] { 0 });
		assertEquals("counting", first.get("Title"));
		assertEquals("kim", first.get("User"));
		assertEquals(Boolean.FALSE, first.get("Alive"));

		// A job that has already ended cannot be cancelled again, but it can be removed, which
		// shrinks the full list to one.
		assertFalse(manager.cancel("2"));
		assertTrue(manager.removeJob("2"));
		assertEquals(1, manager.getJobList(false).size());
		manager.destroy();
	}

	/**
	 * Polls every 20 ms for up to 5 seconds and returns silently on timeout, leaving the following
	 * assertion to fail.
	 */
	private static void waitForRunning(ProcJobManager manager, int count) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; manager.getJobList(true).size() > count && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
	}
}
