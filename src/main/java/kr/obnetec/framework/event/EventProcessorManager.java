/*
 * Listens for framework events, keeps a bounded in-memory cache of those at level 2 and above, and
 * publishes each event and each change in cache counts as MBean notifications. The constructor
 * registers the listener at once, but notifications go out only after init has created the logger
 * and registered the MBean; before that, and after destroy, events are still cached but not sent.
 * The cache is a synchronized list, and reads and edits spanning several calls lock on the list
 * itself. Setters without the underscore also log the old and new value through the config when
 * one is present.
 */
package kr.obnetec.framework.event;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kr.obnetec.event.Event;
import kr.obnetec.event.EventListener;
import kr.obnetec.event.EventManager;
import kr.obnetec.framework.BaseConfig;
import kr.obnetec.framework.Framework;
import kr.obnetec.log.Logger;
import kr.obnetec.management.mbean.EnMBean;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanNotification;
import kr.obnetec.management.mbean.MBeanOperation;

public class EventProcessorManager implements EventListener {
	public static final String MBEAN_TYPE_NAME = "event";

	public static final String EVENT_TYPE_EVENT = "EVENT_OCCURRENCE";

	public static final String EVENT_TYPE_EVENT_COUNT = "EVENT_COUNT_MODIFIED";

	/**
	 * When false, incoming events are dropped entirely: they are neither cached nor sent.
	 */
	protected boolean action = true;

	protected Logger logger;

	protected EnMBean mBean;

	protected BaseConfig config;

	/**
	 * A value of zero or less turns caching off, but events are still sent as notifications.
	 */
	private int cacheMaxCount = 100;

	private final List<Event> eventList = Collections.synchronizedList(new LinkedList<Event>());

	public EventProcessorManager(BaseConfig config) {
		this.config = config;
		EventManager.addListener(this);
	}

	public void init() throws Exception {
		this.logger = Logger.addLogger(MBEAN_TYPE_NAME, Messages.getString("EventProcessor.loggerDesc"));

		this.mBean = Framework.registerMBean(Framework.makeMBean(this, MBEAN_TYPE_NAME,
				null, Messages.getString("EventProcessor.ContainerMBeanName")));
	}

	public void destroy() {
		this.eventList.clear();
		if (this.mBean != null) {
			Framework.deRegisterMBean(this.mBean);
			this.mBean = null;
		}
	}

	@MBeanAttributeMethod
	public int[] getCacheCount() {
		// Slot 0 counts level 2, slot 1 level 3 and slot 2 level 4; any other level is not
		// counted.
		int[] re = new int[3];
		synchronized (eventList) {
			for (int i = 0; i < eventList.size(); i++) {
				Event event = eventList.get(i);
				if (event.level == 2) {
					re[0]++;
				} else if (event.level == 3) {
					re[1]++;
				} else if (event.level == 4) {
					re[2]++;
				}
			}
			return re;
		}
	}

	/**
	 * Removes the first event with a matching id; a null or unknown id returns null, and no
	 * notification is sent here.
	 */
	public Event removeEvent(String id) {
		if (id == null)
			return null;
		Event event = null;
		synchronized (eventList) {
			for (int i = 0; i < eventList.size(); i++) {
				Event e = eventList.get(i);
				if (id.equals(e.id)) {
					eventList.remove(i);
					event = e;
					break;
				}
			}
			return event;
		}
	}

	@MBeanOperation
	public void clearCachedEvent() {
		boolean modified = false;
		synchronized (eventList) {
			modified = !eventList.isEmpty();
			eventList.clear();
		}
		// The notification is sent after the lock is released, and only if the list held
		// something.
		if (modified) {
			eventCountModified();
		}
	}

	@MBeanOperation
	public boolean removeEvent(String id, boolean deleteFile) {
		if (removeEvent(id) != null) {
			eventCountModified();
			return true;
		}
		return false;
	}

	@MBeanOperation
	public boolean removeEventNoNoti(String id, boolean deleteFile) {
		if (removeEvent(id) != null) {
			return true;
		}
		return false;
	}

	@Override
	public void event(int level, String id, String title, String body, String type, String parameter) {
		if (!isAction()) {
			return;
		}
		String trace = body;
		Event event = new Event(id, level, title, trace, type, parameter);
		if (cacheMaxCount > 0) {
			// Events below level 2 are not cached, yet they still run the trim and are still sent
			// at the end.
			if (level >= 2) {
				eventList.add(event);
			}
			synchronized (eventList) {
				// Trims from the head, the oldest end, so the newest cacheMaxCount entries remain;
				// e.g. with a limit of 100 and 103 entries after the limit was lowered, gap is 3
				// and the three oldest go.
				int gap = eventList.size() - cacheMaxCount;
				if (gap > 0) {
					for (int i = 0; i < gap; i++) {
						eventList.remove(0);
					}
				}
			}
			if (level >= 2) {
				eventCountModified();
			}
		}
		event(event);
	}

	@MBeanNotification
	public void eventCountModified() {
		if (this.mBean != null) {
			// The payload is a fresh count array from getCacheCount, taken under the list lock.
			this.mBean.sendNotification(EVENT_TYPE_EVENT_COUNT, "Event count modified.", getCacheCount());
		}
	}

	@MBeanNotification
	public void event(Event event) {
		if (this.mBean != null && event != null) {
			this.mBean.sendNotification(EVENT_TYPE_EVENT, event.message, event);
		}
	}

	@MBeanOperation
	public void testEvent(int mode, String message) {
		// Levels above 2 attach a new Exception, while levels 2 and below pass null.
		EventManager.event(mode, message, mode > 2 ? new Exception() : null, "TEST", null);
	}

	@MBeanAttributeMethod
	public int getCacheMaxCount() {
		return cacheMaxCount;
	}

	/**
	 * A lower limit does not trim at once; the cache shrinks on the next incoming event.
	 */
	public void _setCacheMaxCount(int cacheMaxCount) {
		this.cacheMaxCount = cacheMaxCount;
	}

	@MBeanAttributeMethod
	public void setCacheMaxCount(int cacheMaxCount) {
		int old = this.cacheMaxCount;
		_setCacheMaxCount(cacheMaxCount);
		printModifyLog("CacheMaxCount", Integer.valueOf(old), Integer.valueOf(cacheMaxCount));
	}

	@MBeanOperation
	public Event[] getAllCachedEvent() {
		Event[] events;
		synchronized (eventList) {
			// Copying under the lock gives callers an array that later cache changes do not
			// affect.
			events = eventList.toArray(new Event[eventList.size()]);
		}
		return events;
	}

	@MBeanAttributeMethod
	public boolean isAction() {
		return this.action;
	}

	public void _setAction(boolean action) {
		this.action = action;
	}

	@MBeanAttributeMethod
	public void setAction(boolean action) {
		boolean old = this.action;
		_setAction(action);
		printModifyLog("Action", Boolean.valueOf(old), Boolean.valueOf(action));
	}

	/**
	 * Does nothing without a config, and always reports the component name EventManager.
	 */
	protected void printModifyLog(String name, Object oldValue, Object newValue) {
		if (this.config != null) {
			this.config.printModifyLog("EventManager", name, oldValue, newValue);
		}
	}

}
