/*
 * Registers listeners with the static EventManager and checks that events reach them and fill
 * EventProcessorManager's cache. Because EventManager's listeners are static, finally removes
 * every listener, the processor included, and destroys the processor so nothing carries into later
 * tests.
 */
package kr.obnetec.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import kr.obnetec.framework.event.EventProcessorManager;

/**
 * Events from EventManager reaching a listener and EventProcessorManager's cache.
 */
public class EventTest {

	@Test
	void eventReachesListenerAndProcessorCache() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<String>();
		// The throwing listener comes first, so the later listener still receiving every event
		// shows one failure does not stop delivery.
		EventListener failing = (level, id, title, body, type, parameter) -> {
			throw new IllegalStateException("listener failure");
		};
		EventListener listener = (level, id, title, body, type, parameter) -> {
			if ("TEST".equals(type)) seen.add(level + "|" + title + "|" + (body != null && body.contains("boom")) + "|" + parameter);
		};
		EventProcessorManager processor = new EventProcessorManager(null);
		EventManager.addListener(failing);
		EventManager.addListener(listener);
		// The same listener added twice still records each event once in seen.
		EventManager.addListener(listener);
		try {
			EventManager.warning("disk full", "TEST");
			EventManager.information("started", "TEST");
			EventManager.critical("down", new Exception("boom"), "TEST", "p1");
			assertEquals(List.of("2|disk full|false|null", "1|started|false|null", "3|down|true|p1"), seen);
			assertArrayEquals(new int[] { 1, 1, 0 }, processor.getCacheCount());

			// With the cap lowered to two, adding the fatal event leaves two cached events, the
			// critical one first; removing it leaves counts of 0, 0 and 1.
			processor._setCacheMaxCount(2);
			EventManager.fatal("gone", "TEST");
			Event[] cached = processor.getAllCachedEvent();
			assertEquals(2, cached.length);
			assertEquals("down", cached[0].message);
			assertTrue(processor.removeEvent(cached[0].id, false));
			assertArrayEquals(new int[] { 0, 0, 1 }, processor.getCacheCount());
		} finally {
			EventManager.removeListener(failing);
			EventManager.removeListener(listener);
			EventManager.removeListener(processor);
			processor.destroy();
		}
	}
}
