/*
 * Runs a pluggable Action implementation as one step of a logic flow. The constructor loads the
 * named class through a ClassFactory and instantiates it, and init, destroy and the validate
 * methods delegate to that Action after the inherited behaviour. At execution the string the
 * Action returns selects the next element by id. Exceptions it throws are matched against the
 * configured ExceptionInfo array to redirect the flow, and when neither yields an element the
 * inherited execute decides. When the factory is reloadable, a fresh instance replaces the current
 * one on every execution.
 */
package kr.obnetec.logic;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.obnetec.classloader.ClassFactory;
import kr.obnetec.common.TitledMap;
import kr.obnetec.util.EnUtility;

/**
 * kr.obnetec.logic.Action인터페이스를 구현한 클래스를 이용해서 작업을 수행하는 LogicElement
 * class 속성에 해당 Action구현한 클래스 지정하여 사용한다.
 * 
 * @see Action
 * 
 * 
 */
public class ActionLogicElement extends NextableLogicElement {

	private String className;

	/**
	 * Passed by reference to Action.init, so an action that keeps it, as BaseAction does, sees
	 * later changes made through getProperties.
	 */
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	private ExceptionInfo[] exceptionInfos;

	private Action action;

	private ClassFactory classFactory;

	public ActionLogicElement() {
		super(null, null, null);
	}

	public ActionLogicElement(String id, String desc, String nextId,
			String className, ClassFactory classFactory) throws LogicException {
		super(id, desc, nextId);
		this.classFactory = classFactory;
		this.className = className;
		try {
			// With no factory or a blank class name no Action is created, and validateError then
			// reports it.
			if (classFactory != null && !EnUtility.isBlank(className)) {
				Class actionClass = classFactory.loadClass(className);
				this.action = (Action) actionClass.newInstance();
			}
		} catch (Exception e) {
			// Any failure, including a class that does not implement Action, is wrapped in a
			// LogicException naming the class.
			throw new LogicException(Messages.getString(
					"ActionLogicElement.makeInstanceFail", className), e);
		}

	}

	@Override
	public void init(LogicHandler handler) throws LogicException {
		super.init(handler);
		if (action != null) {
			action.init(handler, getId(), properties);
		}
	}

	@Override
	public void destroy() {
		if (action != null) {
			action.destroy();
		}
		super.destroy();
	}

	@Override
	public String validateError() {
		String message = super.validateError();
		if (message != null) {
			return message;
		}
		if (action == null) {
			return Messages.getString("ActionLogicElement.actionIsNull",
					className);
		}
		return action.validateError();
	}

	@Override
	public String validateWarning() {
		String message = super.validateWarning();
		if (message != null) {
			return message;
		}
		return (action != null) ? action.validateWarning() : null;
	}

	@Override
	public LogicElement execute(LogicExecuteContext context) throws Exception {
		if (classFactory != null) {
			// action이 reload가능하면
			if (classFactory.isReloadable()) {
				Class actionClass = classFactory.loadClass(className);
				Action newAction = (Action) actionClass.newInstance();
				if (action != newAction) {
					// 새 action은 임시 변수에서 초기화를 마친 후에
					// 현재 action과 교체한다.
					if (action != null) {
						action.destroy();
					}
					newAction.init(handler, getId(), properties);
					action = newAction;
				}
			}
		}
		if (action != null) {
			String nextId = null;
			Map<String, Object> variables = context.variableMap;
			ExecuteMonitor monitor = context.getMonitor();
			try {
				nextId = action.execute(variables, monitor, context);
			} catch (Exception e) {
				Exception error = e;
				// 에러가 발생하면, 에러를 확인하여 처리 혹은, 실행 멈춤을 결정한다.
				if (exceptionInfos != null && exceptionInfos.length > 0) {
					// The first entry whose class is a supertype of the thrown exception and that
					// has a non-blank next id wins; a matching entry with a blank next id is
					// passed over. For example, an entry for IOException with next id retry
					// catches a FileNotFoundException and sends the flow to retry.
					for (int i = 0; i < exceptionInfos.length; i++) {
						ExceptionInfo info = exceptionInfos[i];
						if (info != null) {
							Class exceptionClass = info.getClazz();
							// 해당 에러 타입이 존재 하면
							if (exceptionClass != null
									&& exceptionClass.isAssignableFrom(error
											.getClass())) {
								nextId = info.getNextElementId();
								// 다음에 실행할 LogicElement가 설정되있을 경우,
								if (!EnUtility.isBlank(nextId)) {
									// 디버그 레벨일때 작업로그 출력
									if (monitor != null && monitor.isLogModDebug()) {
										monitor
												.debug(Messages
														.getString(
																"ActionLogicElement.exceptionProcessed",
																exceptionClass
																		.getName(),
																nextId, error));
									}
									// 변수에 에러 정보를 맵형식으로 저장
									TitledMap map = new TitledMap(error);
									// The error details are stored under this element's id, so
									// later elements can read them as a map with class, message
									// and cause keys.
									map.put("class", error.getClass().getName());
									map.put("message", error.getMessage());
									map.put("cause", error.getCause());
									variables.put(getId(), map);
									// 에러를 처리 했으므로, 예외를 던지지 않는다.
									error = null;
									break;
								}
							}
						}
					}
				}
				// With no matching entry the original exception propagates unchanged.
				if (error != null) {
					throw error;
				}
			}
			// A blank id, or one the handler cannot resolve, falls through to the inherited next
			// element.
			if (!EnUtility.isBlank(nextId)) {
				LogicElement nextElement = handler.getLogicElement(nextId);
				if (nextElement != null) {
					return nextElement;
				}
			}
		}
		return super.execute(context);
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return (action != null) ? action.toString() : "";
	}

	/**
	 * @return the exceptionInfos
	 */
	public ExceptionInfo[] getExceptionInfos() {
		return exceptionInfos;
	}

	/**
	 * @param exceptionInfos
	 *            the exceptionInfos to set
	 */
	public void setExceptionInfos(ExceptionInfo[] exceptionInfos) {
		this.exceptionInfos = exceptionInfos;
	}
}
