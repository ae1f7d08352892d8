/*
 * Runs as a daemon thread that wakes each second, rebuilds today's target list when the day of the
 * month changes, and hands each schedule due now to a work pool as a ScheduleWork. A shared map
 * holds the schedules whose work is running. Each work sets the schedule's last run time, runs,
 * saves results under a file name built from the schedule id and the current day, and removes its
 * map entry when it ends. init must be called after construction because it builds the pool before
 * starting the thread; destroy shuts the pool and ends the loop.
 */
package kr.obnetec.schedule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 스케쥴 실행 관리자 클래스
 *
 */
public abstract class ScheduleExecuteManager extends Thread  {
	
	/** 기본 쓰레드 간격 시간 */
	private static final int DEFAULT_INTERVAL = 1000;
	
	/** 작업 풀 */
	private WorkThreadPool workPool;
	
	/** 스케쥴 환경 관리 클래스 */
	private ScheduleConfigManager configManager;
	
	/** 현재 실행중 작업 풀 */
	private final Map<ScheduleData, ScheduleWork> executedPool = Collections.synchronizedMap(new HashMap<ScheduleData, ScheduleWork>());

	/** 쓰레드 종료 플레그 */
	private boolean stop;
	
	/** 결과 파일명 앞 정보 */
	private String fileNamePreFix;
	
	/** 기준 날짜 */
	private int date = 0;
	
	/**
	 * 생성자
	 * 
	 * @param configManager 스케쥴 환경 관리 클래스
	 */
	public ScheduleExecuteManager(ScheduleConfigManager configManager){
		super("ScheduleExecuteManager");
		// As a daemon, this thread does not keep the JVM running once other threads end.
		setDaemon(true);
		this.configManager = configManager;
	}
	
	/**
	 *  스케쥴 실행 관리자 초기화
	 */
	public void init(){
		workPool = new WorkThreadPool(){
			public void printLog(String message, Throwable t) {
				ScheduleExecuteManager.this.println(message, t);				
			}
			public String getThreadNamePrefix() {return "ScheduleWork";}
		};
		workPool.setMaxWorkThreadCount(configManager.getMaxThreadPoolCount());
		// The thread starts only after the pool exists, since run uses it. A Thread can be started
		// only once, so init may be called only once.
		start();
	}
	
	/**
	 * 로그 출력
	 * 
	 * @param msg 로그 내용
	 */	
	public abstract void println(String msg);
	
	/**
	 * 로그 출력
	 * 
	 * @param msg 로그 내용
	 * @param t 에러 로그 내용
	 */
	public abstract void println(String msg, Throwable t);
	
	/**
	 *  실행 관리자 종료
	 */
	public void destroy(){
		try {
			workPool.destroy();
		} catch (Throwable e) {
		}
		try {
			stop = true;
			// The interrupt wakes the one-second sleep at once. The loop then ends through the
			// InterruptedException handler.
			interrupt();
		} catch (Throwable e) {
		}
	}
	
	public boolean isStop(){
		return stop;
	}
	
	public void run() {
		println(Messages.getString("ScheduleExecute.start"));
		while(!stop){
			try {
				
				// Sleeping first means the first check happens one second after start.
				Thread.sleep(DEFAULT_INTERVAL);
				
				long now = System.currentTimeMillis();
				
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(now);
				
				int nowDate = calendar.get(Calendar.DAY_OF_MONTH);
				
				// date starts at 0, and DAY_OF_MONTH is never 0, so the first pass always builds
				// the list and the prefix. After that, going from day 15 to day 16, or from day 31
				// to day 1, rebuilds them.
				if(date!=nowDate){
					date = nowDate;
					configManager.makeTodayTargetScheduleList(now);
					
					SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMdd");
					fileNamePreFix = dtFormat.format(new Date(now));
				}
				
				LinkedList<ScheduleData> targetJobList = configManager.getNowScheduleList(now);
				
				for(int i=0; i<targetJobList.size(); i++){
					final ScheduleData scheduleData = targetJobList.get(i);
					
					// For an id "A1", the name is "A1." followed by the eight-digit yyyyMMdd date
					// of the current day.
					final String fileName = scheduleData.id+"."+fileNamePreFix;
					
					synchronized (executedPool) {
						// A schedule still running from an earlier tick is skipped, so the same
						// schedule never overlaps itself.
						if(executedPool.containsKey(scheduleData)){
							continue;
						}
					}
					
					ScheduleWork work = new ScheduleWork(scheduleData, configManager.getSetting().logicPath){
						public void run() {
							try {
								scheduleData.lastExecuteTime = now;
								super.run();
							} finally {
								synchronized (ScheduleExecuteManager.this.executedPool) {
									ScheduleExecuteManager.this.executedPool.remove(scheduleData);
								}
							}
						}
						
						public void resultSave(LinkedList<ResultPacketData> resultList) {
							try {
								ScheduleSetting setting = ScheduleExecuteManager.this.configManager.getSetting();
								setting.resultSave(fileName, resultList);
							} catch (Throwable e) {
								println(Messages.getString("ScheduleExecute.resultError"), e);
							}
						}
						public void println(String msg) { ScheduleExecuteManager.this.println(msg); }						
						public void println(String msg, Throwable t) { ScheduleExecuteManager.this.println(msg, t); }
					};
					
					// Holding the lock across executeJob and put means a work running on another
					// pool thread cannot remove its entry before it is added.
					synchronized (executedPool) {
						if(workPool.executeJob(work, true)){
							executedPool.put(scheduleData, work);
						}
					}
				}				
				
			} catch (InterruptedException e) {
				stop = true;
			} catch (Throwable t) {
				// Any other error is logged and the loop goes on with the next tick.
				println(Messages.getString("ScheduleExecute.error"), t);
			}
		}
		println(Messages.getString("ScheduleExecute.end"));		
	}
	
}
