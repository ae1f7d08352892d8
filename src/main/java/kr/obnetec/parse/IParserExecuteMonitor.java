package kr.obnetec.parse;

import kr.obnetec.execute.IExecuteMonitor;

/**
 * 파서 실행 모니터링 인터페이스
 *
 */
public interface IParserExecuteMonitor extends IExecuteMonitor {
}
