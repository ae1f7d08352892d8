package kr.obnetec.schedule;

/**
 * 스케쥴 환경 정보 관리자 DB 구현 클래스
 *
 */
public abstract class ScheduleDBConfigManager extends ScheduleConfigManager {
	
	/**
	 * 생성자
	 * 
	 * @param setting 스케쥴 설정 정보
	 */
	ScheduleDBConfigManager(ScheduleSetting setting) {
		// Package-private, so subclasses can only be declared in this package.
		super(setting);
	}


	/**
	 *  (비Javadoc)
	 * @see kr.obnetec.schedule.ScheduleConfigManager#loadConfig()
	 */
	public void loadConfig() {
		super.loadInfo();
	}


	/**
	 *  (비Javadoc)
	 * @see kr.obnetec.schedule.ScheduleConfigManager#saveConfig()
	 */
	public boolean saveConfig() {
		// Always returns false; nothing is saved here.
		return false;
	}


	/**
	 * (비Javadoc)
	 * @see kr.obnetec.schedule.ScheduleConfigManager#destroy()
	 */
	public void destroy() {		
	}

}
