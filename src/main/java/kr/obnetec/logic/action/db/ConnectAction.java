package kr.obnetec.logic.action.db;

import java.util.Map;

import kr.obnetec.logic.Closeable;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;

/**
 * Action that opens a connection and stores it as a ConnectionWrapper under this action's id, so
 * later actions can borrow it by name.
 */
public class ConnectAction extends DBAction {
	/**
	 * 자동 커밋 속성 명
	 */
	public static final String AUTO_COMMIT_PROPS_NAME = "autoCommit";

	/**
	 * 자동 커밋 : "true" 일때만 true 로 처리됨.
	 */
	private Boolean autoCommit;

	/* (non-Javadoc)
	 * @see kr.obnetec.logic.BaseAction#init(kr.obnetec.logic.LogicHandler, java.lang.String, java.util.Map)
	 */
	public void init(LogicHandler handler, String id, Map<String, String> properties) throws LogicException {
		super.init(handler, id, properties);

		// Only the exact text "true" turns auto-commit on; any other value turns it off. Without
		// the property, the connection's auto-commit setting is left alone.
		String s = properties.get(AUTO_COMMIT_PROPS_NAME);
		if (s != null) {
			autoCommit = "true".equals(s) ? Boolean.TRUE : Boolean.FALSE;
		}
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.logic.Action#executeAction(java.util.Map, kr.obnetec.logic.ExecuteMonitor, kr.obnetec.logic.LogicExecuteContext)
	 */
	@Override
	public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {
		ConnectionWrapper wrapper = new ConnectionWrapper(getConnection(variables, monitor), autoCommit);
		// Running the action again replaces the previous variable. The old object is closed after
		// the new wrapper is stored, so a repeated connect never leaves the old connection open.
		Object old = variables.put(id, wrapper);

		// 기존 temp 객체가 있을 경우 닫아 줌
		if (old != null && old instanceof Closeable) {
			LogicHandler.close((Closeable) old, monitor, context);
		}

		// The context closes the wrapper when execution ends.
		context.addCloseable(wrapper);
		return null;
	}
}
