/*
 * Pauses the current thread for a number of milliseconds given by the time property, either as a
 * literal or as the name of a variable.
 */
package kr.obnetec.logic.action;

import java.util.Map;

import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.properties.PropertyInfomation;
import kr.obnetec.util.EnUtility;

public class SleepAction extends BaseAction {
    protected static final String TIME_VAR_NAME = "time";
    public static final PropertyInfomation[] PROPERTY_INFOMATION = new PropertyInfomation[] { //
            new PropertyInfomation(TIME_VAR_NAME, Number.class, "Interval time", false), //
    };

    /**
     * A literal such as 500 sleeps half a second; any other trimmed text is a variable name whose
     * value's string form must parse as a long. A missing variable leaves time at -1, and zero or
     * negative times return at once. Any parse failure becomes LogicException.
     */
    public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {
        String timeString = properties.get(TIME_VAR_NAME);
        if (timeString == null)
            throw new LogicException("Cannot found time property!");
        timeString = timeString.trim();

        long time = -1;
        try {
            if (EnUtility.isNumber(timeString)) {
                time = Long.parseLong(timeString);
            } else {
                Object timeValue = LogicHandler.getVariableValue(variables, timeString);
                if (timeValue != null)
                    time = Long.parseLong(timeValue.toString());
            }
        } catch(Exception e) {
            throw new LogicException("Invalid sleep time! - " + timeString);
        }

        if (time > 0) {
            try {
                // An interruption ends the sleep early and is swallowed; Thread.sleep clears the
                // thread's interrupt flag when it throws.
                Thread.sleep(time);
            } catch(InterruptedException e) {}
        }

        return null;
    }
}
