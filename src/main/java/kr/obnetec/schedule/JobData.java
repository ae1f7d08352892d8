package kr.obnetec.schedule;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 작업 정보 설정 데이터 클래스
 *
 */
public class JobData implements Serializable {

	public static final long serialVersionUID = 1L;
	
	public boolean action; /** 반복 설정 */
	/**
	 * Transient, so oldName and inputValue are not serialized. After deserialization inputValue is
	 * null, because field initializers do not run then.
	 */
	transient public String oldName;		/** 작업 이전 이름 */
	public String name; /** 작업 이름 */
	public String path; /** 클래스 패스 */
	public String input;	/** 인풋 데이터 */
	transient public Map<String,String> inputValue = new HashMap<String,String>();	/** 인풋 정보 */
	public int logMode; /** 로그 모드 */
	public String status;	/** 작업 상태값 */
	public long lastExecuteTime;	/** 마지막 실행 완료 ms 시간 값 */
	public long lastModifiedTime;	/** 마지막 수정 ms 시간 값 */
	
	@Override
	public String toString() {
		// status and the two time values are left out of this text.
		StringBuffer sb = new StringBuffer();
		
		sb.append("[");
		sb.append("(Action) "+action+",");
		sb.append("(Name) "+name+",");
		sb.append("(Path) "+path+",");
		sb.append("(Input) "+input+",");
		sb.append("(LogMode) "+logMode+",");
		sb.append("]");
		
		return sb.toString();
	}
	
	/**
	 * Takes a JobData, not Object, so collections and hash maps still compare by identity. A null
	 * jobData throws. A null name, path or input counts as equal only when the other side's
	 * field is null too.
	 */
	public boolean equals(JobData jobData){
		
		boolean equals = true;
		
		equals &= this.logMode==jobData.logMode;
		equals &= this.action==jobData.action;
		
		try {
			equals &= (this.name == null ? jobData.name == null : this.name.equals(jobData.name));
		} catch (Exception e) {
		}
		
		try {
			equals &= (this.path == null ? jobData.path == null : this.path.equals(jobData.path));
		} catch (Exception e) {
		}
		
		try {
			equals &= (this.input == null ? jobData.input == null : this.input.equals(jobData.input));
		} catch (Exception e) {
		}
		
		return equals;
	}
	
	public int getLogMode() {
		return logMode;
	}
	public void setLogMode(int logMode) {
		this.logMode = logMode;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getInput() {
		return input;
	}
	public void setInput(String input) {
		this.input = input;
	}
	public boolean isAction() {
		return action;
	}
	public void setAction(boolean action) {
		this.action = action;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public long getLastExecuteTime() {
		return lastExecuteTime;
	}
	public void setLastExecuteTime(long lastExecuteTime) {
		this.lastExecuteTime = lastExecuteTime;
	}
	public long getLastModifiedTime() {
		return lastModifiedTime;
	}
	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
