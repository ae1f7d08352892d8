/*
 * Adapts an IRuleExecuteMonitor to the ExecuteMonitor base by passing it up, then forwards rule
 * start and end events to it through the inherited monitor field.
 */
package kr.obnetec.rule;

import kr.obnetec.execute.ExecuteMonitor;

public class RuleExecuteMonitor extends ExecuteMonitor implements IRuleExecuteMonitor {

    RuleExecuteMonitor (IRuleExecuteMonitor monitor) {
        super(monitor);
    }

    @Override
    public void executeStart(RuleElement element) {
        ((IRuleExecuteMonitor) monitor).executeStart(element);
    }
    @Override
    public void executeEnd(RuleElement element, long etime, Object result) {
        ((IRuleExecuteMonitor) monitor).executeEnd(element, etime, result);
    }
}
