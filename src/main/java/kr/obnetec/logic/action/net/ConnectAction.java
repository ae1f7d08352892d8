/*
 * On every run, opens a client socket channel and wraps it. The wrapper is stored under the action
 * id and registered with the context for closing, and any Closeable previously held under that id
 * is closed.
 */
package kr.obnetec.logic.action.net;

import java.util.Map;

import kr.obnetec.logic.Closeable;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;

/**
 * 소켓 채널 Connect 액션
 * 
 */
public class ConnectAction extends SocketAction {

	private String conName;

	@Override
	public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {
		ChannelWrapper wrapper = new ChannelWrapper(makeBaseSocketChannel(variables, monitor));
		this.conName = wrapper.toString();
		// put returns the previous value, so the old connection is closed only after the new
		// wrapper has taken its place.
		Object oldValue = variables.put(this.id, wrapper);
		if (oldValue != null && oldValue instanceof Closeable) {
			LogicHandler.close((Closeable) oldValue, monitor, context);
		}
		context.addCloseable(wrapper);

		return null;
	}

	@Override
	public String toString() {
		return this.conName == null ? "" : this.conName; //$NON-NLS-1$
	}

}
