/*
 * Calls a public method named by the action's properties through reflection and can store its
 * return value in a variable. Class, parameter types and arguments come from the JavaAction
 * helpers, and the target object, when the instance property is set, is read from the variables.
 * Failures at each step become LogicException, and the action returns null.
 */
package kr.obnetec.logic.action;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.properties.PropertyInfomation;
import kr.obnetec.util.EnUtility;

public class JavaMethodInvokeAction extends JavaAction {
    protected static final String METHOD_VAR_NAME = "method";
    protected static final String RETURN_VARIABLE_VAR_NAME = "returnVariable";
    /**
     * Descriptors for the six properties this action reads: class, method, parameter types,
     * instance, argument sources and return variable.
     */
    public static final PropertyInfomation[] PROPERTY_INFOMATION = new PropertyInfomation[] { //
            new PropertyInfomation(CLASS_VAR_NAME, String.class, "Class name", false), //
            new PropertyInfomation(METHOD_VAR_NAME, String.class, "Method name", false),//
            new PropertyInfomation(PARAMETERS_VAR_NAME, String.class, "Parameter type list", true),//
            new PropertyInfomation(INSTANCE_VAR_NAME, String.class, "Instance variable name", true),//
            new PropertyInfomation(PARAMETER_VARIABLES_VAR_NAME, String.class, "Parameter variable name list", true),//
            new PropertyInfomation(RETURN_VARIABLE_VAR_NAME, String.class, "Return variable name", false), //
    };

    /**
     * Class and method are resolved before any variable is read, so configuration errors surface
     * first. fullName only feeds error messages, e.g. java.lang.Math.max(int,int), built from the
     * raw parameters text.
     */
    public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {
        Class clazz = getTargetClass(properties);
        String methodName = properties.get(METHOD_VAR_NAME);
        if (methodName == null)
            throw new LogicException("Cannot found method property!");
        Class[] parameterTypes = getParameterTypes(properties);
        String parameterTypeString = properties.get(PARAMETERS_VAR_NAME);
        parameterTypeString = (parameterTypeString == null) ? "" : parameterTypeString;
        String fullName = clazz.getCanonicalName() + "." + methodName + "(" + parameterTypeString + ")";
        Method method = null;
        try {
            // getMethod searches public methods, inherited ones included; a null type array from
            // getParameterTypes selects the no-argument overload.
            method = clazz.getMethod(methodName, parameterTypes);
        } catch(NoSuchMethodException e) {
            throw new LogicException("Cannot found method - " + fullName);
        }

        Object instance = null;
        String instanceVarName = properties.get(INSTANCE_VAR_NAME);
        // Without an instance property the target stays null, which invoke accepts only for static
        // methods; for a static method any given instance is ignored.
        if (!EnUtility.isBlank(instanceVarName)) {
            instance = LogicHandler.getVariableValue(variables, instanceVarName);
        }

        Object[] parameters = getParameterValues(properties, variables, parameterTypes);

        // A non-static method without an instance is refused here, after the arguments were built,
        // so argument errors are reported first.
        if (!Modifier.isStatic(method.getModifiers()) && instance == null)
            throw new LogicException("Cannot call static method! - " + fullName);

        Object returnValue = null;
        try {
            // InvocationTargetException is unwrapped so the LogicException carries the method's
            // own failure; argument type mismatches from invoke reach the general Exception
            // branch.
            returnValue = method.invoke(instance, parameters);
        } catch(InvocationTargetException e) {
            throw new LogicException("Target method exception!", e.getCause());
        } catch(IllegalAccessException e) {
            throw new LogicException("Illegal access exception!", e);
        } catch(Exception e) {
            throw new LogicException("Target method runtime exception!", e);
        }
        String returnVarNameString = properties.get(RETURN_VARIABLE_VAR_NAME);
        // A void method yields null, which is still stored when a return variable is named.
        if (!EnUtility.isBlank(returnVarNameString)) {
            LogicHandler.setVariableValue(variables, returnVarNameString, returnValue);
        }

        return null;
    }
}
