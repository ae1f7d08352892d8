package kr.obnetec.schedule;

import java.util.LinkedHashMap;

/**
 * 스케쥴 설정 데이터 관리 클래스.<br/>
 * 스케쥴에 대한 설정 데이터를 관리하고 초단위의 스케쥴 설정 데이터 체크를 통해 
 * 실행 값을 전송한다.<br/>
 * 스케쥴 실행 값을 받으면 스케쥴 리스트에 대해서 현재 실행이 가능한지 여부를 판단하고
 * 실행 가능한 스케쥴에 대해서 풀을 이용하여 직렬/비동기 작업을 진행한다. 
 */
public abstract class Schedule  {
	
	/** 스케쥴 설정 관련 설정 정보 */
	private ScheduleSetting setting;
	
	/** 스케쥴 설정 관리 */
	private ScheduleConfigManager configManager;
	
	/** 스케쥴 실행 관리 */
	private ScheduleExecuteManager executeManager;

	/** 스케쥴 설정 관련 FileSystem 명 */
	private static final String SCHEDULE_CONFIG_FILE_PROPS_NAME = "fileSetting";
	
	/** 기본 스케쥴 설정 XML 파일 명 */
	private static final String DEFAULT_SCHEDULE_CONFIG_NAME = "scheduleConfig.xml";
	
	/** 실행 여부 */
	private boolean action;
	
	/**
	 * 초기화
	 * 
	 * @param logicRepositoryRoot 로직클래스 리포지토리 경로 PATH. 클래스루트.
	 * @param scheduleRepositoryRoot 스케쥴 설정 데이터 리포지토리 경로 PATH
	 * @param scheduleResultRoot 스케쥴 실행 결과값 저장 리포지토리 경로 PATH
	 * @param encoding 인코딩 문자셋
	 * @throws Exception 예외
	 */
	public void init(String scheduleRepositoryRoot, String scheduleResultRoot, String logicRepositoryRoot, String encoding) throws Exception{
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("configPath", scheduleRepositoryRoot);
		map.put("configName", DEFAULT_SCHEDULE_CONFIG_NAME);
		map.put("resultPath", scheduleResultRoot);
		map.put("logicPath", logicRepositoryRoot);
		map.put("encoding", encoding);
		
		// Each step needs the one before it. The managers read setting, and executeManager.init
		// starts its thread, so the config must be loaded first.
		setting = new ScheduleFileSetting(SCHEDULE_CONFIG_FILE_PROPS_NAME, map);
		setting.init();
		
		// Sends manager logging to this class's println.
		configManager = new ScheduleFileConfigManager(setting)	{
			public void println(String msg) { Schedule.this.println(msg); }
			public void println(String msg, Throwable e) { Schedule.this.println(msg, e); }								
		};
		
		configManager.loadConfig();
		
		executeManager = new ScheduleExecuteManager(configManager){
			public void println(String msg) { Schedule.this.println(msg); }
			public void println(String msg, Throwable e) { Schedule.this.println(msg, e); }
		};
		
		executeManager.init();
		// Set only after every step succeeds. If init throws, action stays false and destroy does
		// nothing.
		action = true;
	}
	
	/**
	 * 스케쥴에 대한 설정 정보 반환
	 * 
	 * @return ScheduleSetting
	 */
	public ScheduleSetting getScheduleSetting(){
		return setting;
	}
	
	/**
	 * 스케쥴에 대한 환경 정보 업데이트 관리 클래스 반환
	 * 
	 * @return ScheduleConfigManager
	 */
	public ScheduleConfigManager getScheduleConfigManager(){
		return configManager;
	}
	
	/**
	 * 스케쥴 기능 구동 유무 검사
	 * 
	 * @return 구동 여부
	 */
	public boolean isAction(){
		return action;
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
	
	public void destroy() throws Exception{
		// A second destroy call does nothing. If one of the destroy calls below throws, the later
		// ones are skipped and action stays true.
		if(!action){
			return;
		}
		setting.destroy();
		
		configManager.destroy();
		
		executeManager.destroy();
		
		action = false;
	}
}
