/*
 * Starts a Schedule subclass on temporary schedule, result and logic folders and checks that a due
 * schedule runs a logic flow, that an empty folder gets the shipped config, and on which days
 * monthly and weekly schedules fall due. TestSchedule keeps every printed line so a failed
 * assertion can show them. The date tests stop the scheduler right after init and call
 * makeTodayTargetScheduleList, then getNowScheduleList, with fixed times, so their results do not
 * depend on the clock.
 */
package kr.obnetec.schedule;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicExecuteContext;

/**
 * The scheduler as a caller starts it: a Schedule subclass on a schedule, result and logic folder.
 */
public class ScheduleTest {

	/** Writes the variable "text" to the file named by the variable "out". */
	public static class WriteFile extends BaseAction {
		/**
		 * The logic file names this class as the handler of its write action; out and text come
		 * from the job's variables.
		 */
		public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {
			Files.writeString(Path.of((String) variables.get("out")), (String) variables.get("text"));
			return null;
		}
	}

	static class TestSchedule extends Schedule {
		final List<String> lines = new CopyOnWriteArrayList<String>();

		/**
		 * Both println overloads store lines instead of printing; the copy-on-write list accepts
		 * adds from any thread while the test joins it.
		 */
		public void println(String msg) {
			lines.add(msg);
		}

		public void println(String msg, Throwable t) {
			lines.add(msg + " " + t);
		}
	}

	@TempDir
	Path dir;

	@Test
	void dueMinutelyScheduleRunsLogicFlow() throws Exception {
		Path out = dir.resolve("done.txt");
		Files.createDirectories(dir.resolve("logic"));
		// The flow runs start, then the write action, then end.
		Files.writeString(dir.resolve("logic/touch.lgc"), "<logic><start id='start' nextId='write'/>"
				+ "<action id='write' handler='" + WriteFile.class.getName() + "' nextId='end'/><end id='end'/></logic>");
		Files.createDirectories(dir.resolve("schedule"));
		// last run two minutes ago, so the schedule is overdue at the first tick
		Files.writeString(dir.resolve("schedule/scheduleConfig.xml"), "<config version='1.0.0'><workPool maxThreadPoolCount='2'/>"
				+ "<schedule id='S1' name='touch' action='true' periodType='Minutely' period='0.0.0.0.0.0.0.0' lastExecuteTime='"
				+ (System.currentTimeMillis() - 120000) + "'><job name='j1' path='touch' logMode='1' action='true'><![CDATA[out=" + out
				+ ",text=ran]]></job></schedule></config>");

		TestSchedule schedule = new TestSchedule();
		schedule.init(dir.resolve("schedule").toString(), dir.resolve("result").toString(), dir.resolve("logic").toString(), "UTF-8");
		try {
			// Polls for up to 15 seconds until the file appears.
			for (long end = System.currentTimeMillis() + 15000; !Files.exists(out) && System.currentTimeMillis() < end;) {
				Thread.sleep(100);
			}
			// The supplier builds the failure message from the captured lines only when the check
			// fails.
			assertEquals("ran", Files.readString(out), () -> String.join("\n", schedule.lines));
			// The config holds one schedule, so index 0 is S1.
			ScheduleData data = schedule.getScheduleConfigManager().getAllSchedule()[0];
			// The status is polled separately, as it can still change after the file appears.
			for (long end = System.currentTimeMillis() + 5000; !ScheduleConst.STATUS_SUCCESS.equals(data.status)
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(50);
			}
			assertEquals(ScheduleConst.STATUS_SUCCESS, data.status, () -> String.join("\n", schedule.lines));
		} finally {
			// destroy runs even when an assertion fails.
			schedule.destroy();
		}
	}

	@Test
	void emptyFolderGetsDefaultConfig() throws Exception {
		TestSchedule schedule = new TestSchedule();
		schedule.init(dir.resolve("schedule").toString(), dir.resolve("result").toString(), dir.resolve("logic").toString(), "UTF-8");
		try {
			byte[] shipped;
			try (InputStream is = Schedule.class.getResourceAsStream("scheduleConfig.xml")) {
				shipped = is.readAllBytes();
			}
			// The written config equals the shipped resource byte for byte.
			assertArrayEquals(shipped, Files.readAllBytes(dir.resolve("schedule/scheduleConfig.xml")));
			// The shipped config sets a pool of 10 and no schedules.
			assertEquals(10, schedule.getScheduleConfigManager().getMaxThreadPoolCount());
			assertEquals(0, schedule.getScheduleConfigManager().getAllSchedule().length);
			assertTrue(Files.isDirectory(dir.resolve("result")));
		} finally {
			schedule.destroy();
		}
	}

	/** A monthly date on an excluded Sunday runs on the Friday before or the Monday after. */
	@Test
	void weekendDateMovesToFridayOrMonday() throws Exception {
		for (String mode : new String[] { "weekendPrevJob", "weekendNextJob" }) {
			Path conf = dir.resolve(mode);
			Files.createDirectories(conf);
			Files.writeString(conf.resolve("scheduleConfig.xml"), "<config version='1.0.0'><workPool maxThreadPoolCount='1'/>"
					+ "<schedule id='M' name='m' action='true' periodType='Monthly' specify='true' period='0.0.0.0.15.10.20.0'"
					+ " weekend='true' weekendSaturday='true' weekendSunday='true' " + mode + "='true'/></config>");
			TestSchedule schedule = new TestSchedule();
			schedule.init(conf.toString(), dir.resolve("result").toString(), dir.resolve("logic").toString(), "UTF-8");
			// destroy is called right away, and the manager is driven by hand below.
			schedule.destroy();
			ScheduleConfigManager manager = schedule.getScheduleConfigManager();
			List<Integer> due = new ArrayList<Integer>();
			// In March 2026 the 13th is a Friday, the 15th a Sunday and the 16th a Monday; with
			// weekends excluded, the date moves back to Friday under weekendPrevJob or forward to
			// Monday under weekendNextJob.
			for (int day = 13; day <= 16; day++) {
				long now = new GregorianCalendar(2026, Calendar.MARCH, day, 10, 20, 5).getTimeInMillis();
				// Today's list is rebuilt for each date before asking what is due at that time.
				manager.makeTodayTargetScheduleList(now);
				if (!manager.getNowScheduleList(now).isEmpty())
					due.add(day);
			}
			// Exactly one day is due for each mode.
			assertEquals(List.of(mode.equals("weekendPrevJob") ? 13 : 16), due, mode);
		}
	}

	/** A weekly schedule runs on its weekday in every week of the month. */
	@Test
	void weeklyScheduleIsDueEveryWeek() throws Exception {
		Path conf = dir.resolve("weekly");
		Files.createDirectories(conf);
		Files.writeString(conf.resolve("scheduleConfig.xml"), "<config version='1.0.0'><workPool maxThreadPoolCount='1'/>"
				+ "<schedule id='W' name='w' action='true' periodType='Weekly' period='0.0.2.3.0.10.20.0'/></config>");
		TestSchedule schedule = new TestSchedule();
		schedule.init(conf.toString(), dir.resolve("result").toString(), dir.resolve("logic").toString(), "UTF-8");
		schedule.destroy();
		ScheduleConfigManager manager = schedule.getScheduleConfigManager();
		List<Integer> due = new ArrayList<Integer>();
		// March 3 and 10 of 2026 are Tuesdays and the 11th a Wednesday, so a hit on the 10th shows
		// the schedule repeats past its first week.
		for (int day : new int[] { 3, 10, 11 }) {
			long now = new GregorianCalendar(2026, Calendar.MARCH, day, 10, 20, 5).getTimeInMillis();
			manager.makeTodayTargetScheduleList(now);
			if (!manager.getNowScheduleList(now).isEmpty())
				due.add(day);
		}
		// The 11th stays out.
		assertEquals(List.of(3, 10), due);
	}
}
