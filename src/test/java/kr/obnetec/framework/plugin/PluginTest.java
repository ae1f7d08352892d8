/*
 * Checks that stopping a plug-in and starting it again while its previous run is still inside a
 * 200 ms round never lets two runs of the same plug-in overlap. RoundPlugin counts active runs in
 * running and keeps the highest count seen in most.
 */
package kr.obnetec.framework.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class PluginTest {
	/** Its loop finishes a 200 ms round, interrupted or not, before it looks at the stop flag. */
	static class RoundPlugin extends Plugin {
		final AtomicInteger running = new AtomicInteger();
		final AtomicInteger most = new AtomicInteger();

		@Override
		public String[] getUsedPropertyNames() {
			return new String[0];
		}

		@Override
		public void run() {
			// Raises most to the number of runs active at this moment, so any overlap leaves it
			// above 1.
			most.accumulateAndGet(running.incrementAndGet(), Math::max);
			while (!isStoped()) {
				long end = System.currentTimeMillis() + 200;
				while (System.currentTimeMillis() < end) {
					Thread.onSpinWait();
				}
			}
			running.decrementAndGet();
		}
	}

	@Test
	void aRestartBeforeTheOldLoopEndsRunsOneThread() throws Exception {
		RoundPlugin plugin = new RoundPlugin();
		plugin.setName("roundTest");
		plugin.init(null);
		try {
			assertTrue(plugin.start());
			Thread.sleep(50);
			assertTrue(plugin.stop());
			// Restarted about 50 ms into a round, while the old loop is still spinning; 600 ms
			// later most must still be 1.
			plugin.start();
			Thread.sleep(600);
			assertEquals(1, plugin.most.get());
		} finally {
			plugin.stop();
			plugin.destroy();
		}
	}
}
