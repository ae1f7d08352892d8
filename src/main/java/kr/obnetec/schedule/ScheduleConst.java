/*
 * Holds the shared values for schedules: period type names, the delimiters for the period text and
 * job input, and the job status names.
 */
package kr.obnetec.schedule;

/**
 * 스케쥴 상수 클래스
 *
 */
public class ScheduleConst {
	
	public static String PERIOD_TYPE_YEARLY 	= "Yearly";
	public static String PERIOD_TYPE_MONTHLY 	= "Monthly";
	
	/** 주간 단위 */
	public static String PERIOD_TYPE_WEEKLY 	= "Weekly";
	public static String PERIOD_TYPE_DAILY 		= "Daily";
	public static String PERIOD_TYPE_HOURLY 	= "Hourly";
	public static String PERIOD_TYPE_MINUTELY 	= "Minutely";
	public static String PERIOD_TYPE_ONCE 		= "Once";
	
	/**
	 * ScheduleData splits its period text on this character to get its numeric date fields.
	 */
	public static char DELIMITER_DATE 			= '.';
	public static char DELIMITER_INPUT_TYPE 	= ',';
	public static char DELIMITER_INPUT 			= '|';
	
	public static String STATUS_READY 			= "READY";
	public static String STATUS_EXECUTE 		= "EXECUTE";
	public static String STATUS_FAIL 			= "FAIL";
	public static String STATUS_SUCCESS 		= "SUCCESS";
	
	/**
	 * Built once when the class loads, so reassigning a STATUS_ field later leaves this array
	 * unchanged.
	 */
	public static String[] STATUS = {STATUS_READY, STATUS_EXECUTE, STATUS_FAIL, STATUS_SUCCESS};
	
}
