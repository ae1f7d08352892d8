/*
 * Creates an object through a public constructor chosen by the parameter type list, with arguments
 * built by the JavaAction helpers, and stores it in the variable named by the instance property.
 */
package kr.obnetec.logic.action;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.properties.PropertyInfomation;
import kr.obnetec.util.EnUtility;

public class JavaNewAction extends JavaAction {

    /**
     * Here the instance property names the variable that receives the new object, not an object to
     * call on.
     */
    public static final PropertyInfomation[] PROPERTY_INFOMATION = new PropertyInfomation[] { //
            new PropertyInfomation(CLASS_VAR_NAME, String.class, "Class name", false), //
            new PropertyInfomation(PARAMETERS_VAR_NAME, String.class, "Parameter type list", true),//
            new PropertyInfomation(PARAMETER_VARIABLES_VAR_NAME, String.class, "Parameter variable name list", true),//
            new PropertyInfomation(INSTANCE_VAR_NAME, String.class, "Return variable name", false), //
    };

    /**
     * fullName only feeds the not-found message, e.g. java.util.ArrayList(int). getConstructor
     * sees public constructors only, and a null type array selects the no-argument one.
     */
    public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {
        Class clazz = getTargetClass(properties);

        Class[] parameterTypes = getParameterTypes(properties);
        String parameterTypeString = properties.get(PARAMETERS_VAR_NAME);
        parameterTypeString = (parameterTypeString == null) ? "" : parameterTypeString;
        String fullName = clazz.getCanonicalName() + "(" + parameterTypeString + ")";
        Constructor constructor = null;
        try {
            constructor = clazz.getConstructor(parameterTypes);
        } catch(NoSuchMethodException e) {
            throw new LogicException("Cannot found method - " + fullName);
        }

        Object[] parameters = getParameterValues(properties, variables, parameterTypes);

        Object returnValue = null;
        try {
            // A constructor's own exception arrives inside InvocationTargetException and becomes
            // the LogicException cause; an abstract class or mismatched arguments land in the
            // later branches.
            returnValue = constructor.newInstance(parameters);
        } catch(InvocationTargetException e) {
            throw new LogicException("Target constructor exception!", e.getCause());
        } catch(IllegalAccessException e) {
            throw new LogicException("Illegal access exception!", e);
        } catch(Exception e) {
            throw new LogicException("Target constructor runtime exception!", e);
        }

        String instanceVarNameString = properties.get(INSTANCE_VAR_NAME);
        // Without an instance property the object is created and then discarded; the action
        // returns null either way.
        if (!EnUtility.isBlank(instanceVarNameString)) {
            LogicHandler.setVariableValue(variables, instanceVarNameString, returnValue);
        }

        return null;
    }
}
