/*
 * Carries the caller's variables and monitor through one rule execution, along with closeable
 * resources registered during it and a lazily created map of internal variables. close closes the
 * registered resources that are also stored as variable values, then drops every registration.
 */
package kr.obnetec.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.obnetec.execute.Closeable;

public class RuleExecuteContext {
    /**
     * Read directly by RuleElement.execute, which copies it before adding its own values.
     */
    Map < String, Object >                        variableMap;
    private RuleExecuteMonitor monitor;
    private ArrayList < Closeable >                       closeables;
    private Map < String , Object >                       internalVariableMap;

    public RuleExecuteContext(Map < String, Object > variableMap, RuleExecuteMonitor monitor) {
        this.variableMap = variableMap;
        this.monitor = monitor;
    }

    public RuleExecuteMonitor getMonitor () {
        return monitor;
    }

    /**
     * The list is created on first use, and all access to it is synchronized on this context.
     */
    public synchronized void addCloseable (Closeable closeable) {
        if (closeables == null) closeables = new ArrayList < Closeable > ();
        closeables.add (closeable);
    }
    
    public synchronized void removeCloseable (Closeable closeable) {
        if (closeables != null) closeables.remove (closeable);
    }
    
    synchronized void close (boolean error) {
        if (variableMap != null) {
            // Keys are copied first so that removing entries inside the loop doesn't change the
            // key set being walked.
            String [] keys = variableMap.keySet ().toArray (new String [0]);
            for (int i=0; i < keys.length; ++i) {
                Object value = variableMap.get(keys[i]);
                // Only values that are both registered and stored as variables are removed and
                // closed here; registered resources not found among the values are just
                // unregistered below.
                if (closeables == null || !closeables.contains (value)) continue; 
                if (value == null || !(value instanceof Closeable)) continue;
                variableMap.remove(keys[i]);
                RuleHandler.close((Closeable) value, monitor, this);
            }
        }
        if (closeables != null) closeables.clear ();
    }

    public synchronized void putInternalVariable (String name, Object value) {
        if (internalVariableMap == null) internalVariableMap = new HashMap < String, Object > ();
        internalVariableMap.put (name, value);
    }

    public synchronized Object getInternalVariable (String name) {
        if (internalVariableMap == null) return null;
        return internalVariableMap.get (name);
    }

    public synchronized Object removeInternalVariable (String name) {
        if (internalVariableMap == null) return null;
        return internalVariableMap.remove (name);
    }
}
