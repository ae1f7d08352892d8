package kr.obnetec.rule;

import kr.obnetec.execute.IExecuteMonitor;

/**
 * 룰 처리 결과 저장 
 */
public interface IRuleExecuteMonitor
extends IExecuteMonitor {
	
	/**
	 * 동작이 시작 됨
	 * @param re   실행 정보
     */
	void executeStart(RuleElement re);
	
	/**
	 * 동작이 끝남
	 * @param re   실행 정보
	 * @param cost 걸린 시간 (millisecond)
	 * @param result 실행 결과 정보
     */
	void executeEnd(RuleElement re, long cost, Object result);

}
