package kr.obnetec.schedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kr.obnetec.util.EnUtility;

/**
 * 스케쥴 설정 데이터 클래스
 * 
 *
 */
public class ScheduleData {

	public String status;	/** 스케쥴 작업 상태값 */
	public long lastExecuteTime;	/** 마지막 실행 완료 ms 시간 값 */
	public long lastModifiedTime;	/** 마지막 수정 ms 시간 값 */
	public boolean action; /** 반복 설정 */
	public String id; /** 스케쥴 아이디 */	
	public String name; /** 스케쥴 작업 그룹 이름 */
	public String periodType; /** 작업 기간 타입 */
	public boolean specify; /** 매년, 매주, 매달, 매일 지정 여부 */
	public String period; /** 특정기간 설정 정보 (작업 기간 타입 참조) */
	public boolean limitation; /** 특정 기간 작업 제한 */
	public long limitationStartTime; /** 시작 시간 ms */
	public long limitationEndTime; /** 끝 시간 ms */
	public boolean weekend; /** 주말, 주중 스케쥴 사용 체크(true:사용, false:미사용) */
	public boolean weekendSaturday; /** 토요일 적용 유무 */
	public boolean weekendSunday; /** 일요일 적용 유무 */
	public boolean weekendNextJob; /** 주말, 공휴일 해당하는 경우 그 다음 워킹 데이로 옮기는지 여부 */
	public boolean weekendPrevJob;	/** 주말, 공휴일 해당하는 경우 그 이전 워킹 데이로 옮기는지 여부 */
	public boolean weekendSkipJob;	/** 주말, 공휴일 해당하는 경우 그냥 스킵하는지 여부 */
	/**
	 * Compound steps such as size followed by get still lock jobList explicitly, because the
	 * synchronized wrapper only guards single calls.
	 */
	public List<JobData> jobList = Collections.synchronizedList(new ArrayList<JobData>());	/** 스케쥴 작업 목록 */
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("(Name)"+name+"\n");
		sb.append("\t[");
		sb.append("(Action)"+action+",");
		sb.append("(ID)"+id+",");
		sb.append("(PeriodType)"+periodType+",");
		sb.append("(Specify)"+specify+",");
		sb.append("(Period)"+period+"{");
		// period must hold at least eight values, in the order year, month, week, day of week,
		// day, hour, minute, second. A null result prints no values; fewer values throws here.
		int[] sData = getParsedSpecifiedDate();
		if(sData != null){
			sb.append("(Year)"+sData[0]
			         +",(Month)"+sData[1]
					 +",(Week)"+sData[2]
					 +",(DayOfWeek)"+sData[3]
					 +",(Day)"+sData[4]
			         +",(Hour)"+sData[5]
					 +",(Minute)"+sData[6]
					 +",(Second)"+sData[7]);
		}
		sb.append("},");
		sb.append("(Limitation)"+limitation);
		if(limitation){
			SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sb.append("{");
			sb.append("(Start)"+dtFormat.format(new Date(limitationStartTime))+",");
			sb.append("(End)"+dtFormat.format(new Date(limitationEndTime)));
			sb.append("}");
		}
		sb.append(",(Weekend)"+weekend);
		if(weekend){
			sb.append("{");
			sb.append("(Saturday)"+weekendSaturday+",");
			sb.append("(Sunday)"+weekendSunday+",");
			sb.append("(Next)"+weekendNextJob+",");
			sb.append("(Prev)"+weekendPrevJob+",");
			sb.append("(Skip)"+weekendSkipJob+",");
			sb.append("}");
		}
		
		int jobCount = 0;
		// The lock is held while each job's toString runs, so the count matches the jobs printed.
		synchronized (jobList) {
			jobCount = jobList.size();
			sb.append(",(JobCount)"+jobCount);
			if(jobCount>0){
				sb.append("{");
				for(int i=0; i<jobCount; i++){
					sb.append(jobList.get(i));
					if(i!=jobCount-1){
						sb.append(",");
					}
				}
				sb.append("}");
				
			}
		}
		// The closing bracket goes on a new line only when jobs were listed.
		if(jobCount>0){
			sb.append("\n\t]");
		}else{
			sb.append("]");
		}
		return sb.toString();
	}
	
	/**
	 * 특정기간 설정 정보를 구분자로 나누어 정수 배열로 반환
	 * 
	 * @return 파싱된 특정일 정보
	 */
	public int[] getParsedSpecifiedDate() {

		try {
			// period is split on '.'. For example, "0.0.0.0.15.9.30.0" gives {0,0,0,0,15,9,30,0}.
			// Any split or parse failure, such as an empty part, is printed and null is returned.
			String[] strs = EnUtility.splitString2(period, ScheduleConst.DELIMITER_DATE);

			int[] ints = new int[strs.length];
			for(int i=0; i<ints.length; i++){
				ints[i] = Integer.parseInt(strs[i]);
			}
			return ints;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public boolean isWeekend() {
		return weekend;
	}
	public void setWeekend(boolean weekend) {
		this.weekend = weekend;
	}
	public boolean isAction() {
		return action;
	}
	public void setAction(boolean action) {
		this.action = action;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPeriodType() {
		return periodType;
	}
	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}
	public boolean isSpecify() {
		return specify;
	}
	public void setSpecify(boolean specify) {
		this.specify = specify;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	public boolean isLimitation() {
		return limitation;
	}
	public void setLimitation(boolean limitation) {
		this.limitation = limitation;
	}
	public long getLimitationStartTime() {
		return limitationStartTime;
	}
	public void setLimitationStartTime(long limitationStartTime) {
		this.limitationStartTime = limitationStartTime;
	}
	public long getLimitationEndTime() {
		return limitationEndTime;
	}
	public void setLimitationEndTime(long limitationEndTime) {
		this.limitationEndTime = limitationEndTime;
	}
	public boolean isWeekendSaturday() {
		return weekendSaturday;
	}
	public void setWeekendSaturday(boolean weekendSaturday) {
		this.weekendSaturday = weekendSaturday;
	}
	public boolean isWeekendSunday() {
		return weekendSunday;
	}
	public void setWeekendSunday(boolean weekendSunday) {
		this.weekendSunday = weekendSunday;
	}
	public boolean isWeekendNextJob() {
		return weekendNextJob;
	}
	public void setWeekendNextJob(boolean weekendNextJob) {
		this.weekendNextJob = weekendNextJob;
	}
	public boolean isWeekendPrevJob() {
		return weekendPrevJob;
	}
	public void setWeekendPrevJob(boolean weekendPrevJob) {
		this.weekendPrevJob = weekendPrevJob;
	}
	public boolean isWeekendSkipJob() {
		return weekendSkipJob;
	}
	public void setWeekendSkipJob(boolean weekendSkipJob) {
		this.weekendSkipJob = weekendSkipJob;
	}
	public void setLastExecuteTime(long lastExecuteTime)
	{
		this.lastExecuteTime = lastExecuteTime;
	}

	public long getLastExecuteTime()
	{
		return lastExecuteTime;
	}

	public long getLastModifiedTime()
	{
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime)
	{
		this.lastModifiedTime = lastModifiedTime;
	}
	
	/**
	 * Returns a snapshot array, so later changes to the list do not affect it.
	 */
	public JobData[] getAllJobData(){
		JobData[] jobDatas = null;
		synchronized (jobList) {
			jobDatas = jobList.toArray(new JobData[jobList.size()]);
		}
		return jobDatas;
	}
	
	public void addJobData(JobData jobData){
		synchronized (jobList) {
			jobList.add(jobData);
		}
	}
	
	/**
	 * Removes only the first job with this name. With no match, remove(null) is called, which
	 * removes nothing unless the list holds a null. A job with a null name throws.
	 */
	public void removeJobData(String name){
		synchronized (jobList) {
			JobData removeTarget = null;
			for(int i=0; i<jobList.size(); i++){
				JobData jobData = jobList.get(i);
				if(jobData.name.equals(name)){
					removeTarget = jobData;
					break;
				}
			}
			jobList.remove(removeTarget);
		}
	}
	
	/**
	 * Matches by name only, not by JobData.equals. Any exception, such as a null argument, returns
	 * null.
	 */
	public JobData getContainJob(JobData jobData){
		try {
			synchronized (jobList) {
				for(int i=0; i<jobList.size(); i++){
					JobData jData = jobList.get(i);
					
					if(jData.name.equals(jobData.name)){
						return jData;
					}
				}		
				return null;
			}
		} catch (Exception e) {
		}
		return null;
	}

	
}
