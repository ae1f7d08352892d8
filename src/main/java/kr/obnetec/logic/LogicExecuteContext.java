/*
 * Holds the state of one logic run: the variable map that elements read and write, an optional
 * monitor, resources registered for cleanup, and an internal map for engine state such as iterator
 * positions. The public mutators and close synchronize on the context. close ends the run by
 * committing or rolling back connections and closing registered values found in the variable map.
 */
package kr.obnetec.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.obnetec.logic.action.db.ConnectionWrapper;

public class LogicExecuteContext {
	/**
	 * Package-private so elements read and write it directly.
	 */
	Map<String, Object> variableMap;
	private ExecuteMonitor monitor;
	private ArrayList<Closeable> closeables;
	private Map<String, Object> internalVariableMap;

	public LogicExecuteContext(Map<String, Object> variableMap, ExecuteMonitor monitor) {
		this.variableMap = variableMap;
		this.monitor = monitor;
	}

	public ExecuteMonitor getMonitor() {
		return this.monitor;
	}

	public synchronized void addCloseable(Closeable closeable) {
		if (this.closeables == null) {
			this.closeables = new ArrayList<Closeable>();
		}
		this.closeables.add(closeable);
	}

	public synchronized void removeCloseable(Closeable closeable) {
		if (this.closeables != null) {
			this.closeables.remove(closeable);
		}
	}

	/**
	 * Only values that are both in variableMap and registered as closeables are handled. A
	 * ConnectionWrapper is rolled back when error is true and committed otherwise, and a failure
	 * there is logged, not thrown. Each such value is then removed from the map and closed.
	 * Registered entries not found in the map are only dropped by the final clear.
	 */
	synchronized void close(boolean error) {
		if (this.variableMap != null) {
			// Keys are copied first because entries are removed inside the loop.
			String[] keys = this.variableMap.keySet().toArray(new String[0]);
			for (int i = 0; i < keys.length; i++) {
				Object value = this.variableMap.get(keys[i]);
				if (this.closeables != null && this.closeables.contains(value)) {
					if (value instanceof ConnectionWrapper) {
						ConnectionWrapper wrapper = (ConnectionWrapper) value;
						try {
							if (error) {
								wrapper.rollback();
							} else {
								wrapper.commit();
							}
						} catch (Throwable e) {
							if (this.monitor != null) {
								this.monitor.error(Messages.getString("LogicExecuteContext.0") + wrapper, e);
							}
						}
					}
					if (value != null && value instanceof Closeable) {
						this.variableMap.remove(keys[i]);
						LogicHandler.close((Closeable) value, this.monitor, this);
					}
				}
			}
		}
		if (this.closeables != null) {
			this.closeables.clear();
		}
	}

	public synchronized void putInternalVariable(String name, Object value) {
		// Created lazily, so runs that never store engine state allocate no map.
		if (internalVariableMap == null) {
			internalVariableMap = new HashMap<String, Object>();
		}
		internalVariableMap.put(name, value);
	}

	public synchronized Object getInternalVariable(String name) {
		if (internalVariableMap == null) {
			return null;
		}
		return internalVariableMap.get(name);
	}

	public synchronized Object removeInternalVariable(String name) {
		if (internalVariableMap == null) {
			return null;
		}
		return internalVariableMap.remove(name);
	}

}
