/*
 * Skeleton for Action implementations: init records the handler, id and property map, execute is
 * final and forwards to the abstract executeAction, and the validate methods report nothing.
 * Default exception infos are gathered through a protected hook that subclasses fill.
 */
package kr.obnetec.logic;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 액션 구현시 자주 사용되는 함수를 미리 정의한 추상 클래스
 *
 */
public abstract class BaseAction implements Action {

	protected LogicHandler handler;

	protected String id;

	protected Map<String, String> properties;

	public void init(LogicHandler handler, String id,
			Map<String, String> properties) throws LogicException {
		this.handler = handler;
		this.id = id;
		// Keeps the caller's map itself, not a copy.
		this.properties = properties;
	}

	public void destroy() {
	}

	public final String execute(Map<String, Object> variables,
			ExecuteMonitor monitor, LogicExecuteContext context)
			throws Exception {
		return executeAction(variables, monitor, context);
	}

	public abstract String executeAction(Map<String, Object> variables,
			ExecuteMonitor monitor, LogicExecuteContext context)
			throws Exception;

	public String validateError() {
		return null;
	}

	public String validateWarning() {
		return null;
	}

	/**
	 * @return the properties
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * @param properties
	 *            the properties to set
	 */
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public final ExceptionInfo[] getDefaultExceptionInfos() {
		// A LinkedHashSet keeps the order in which the hook adds entries and drops an entry added
		// twice; with no override the result is an empty array.
		LinkedHashSet<ExceptionInfo> set = new LinkedHashSet<ExceptionInfo>();
		getDefaultExceptionInfos(set);
		return set.toArray(new ExceptionInfo[set.size()]);
	}

	/**
	 * 예외 처리에 대한 것을 설정한다.
	 * 
	 * @param set
	 */
	protected void getDefaultExceptionInfos(Set<ExceptionInfo> set) {

	}
}
