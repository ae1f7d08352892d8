/*
 * Shared helpers for reflective actions that read a class name, a comma-separated parameter type
 * list and a comma-separated list of argument sources from the action's properties. Subclasses
 * call getTargetClass, then getParameterTypes, then getParameterValues with those types, so the
 * signature lookup and the argument array come from two lists that must have equal counts.
 */
package kr.obnetec.logic.action;

import java.util.Map;

import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;

public abstract class JavaAction extends BaseAction {
    protected static final String CLASS_VAR_NAME = "class";
    protected static final String PARAMETERS_VAR_NAME = "parameters";
    protected static final String INSTANCE_VAR_NAME = "instance";
    protected static final String PARAMETER_VARIABLES_VAR_NAME = "parameterVariables";

    /**
     * Resolves the class property with Class.forName, which uses this class's defining loader. A
     * missing property or an unknown class becomes LogicException, the latter keeping the cause.
     */
    protected Class getTargetClass(Map<String, String> properties) throws LogicException {
        String className = properties.get(CLASS_VAR_NAME);
        if (className == null)
            throw new LogicException("Cannot found class property!");
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new LogicException("Class not found! - " + className, e);
        }
    }

    /**
     * Returns null rather than an empty array when the property is absent or blank; getMethod and
     * getConstructor treat null as no parameters. Each comma-separated token is trimmed and mapped
     * by getType, so int, java.lang.String gives int.class and String.class.
     */
    protected Class[] getParameterTypes(Map<String, String> properties) throws LogicException {
        String parameterTypeString = properties.get(PARAMETERS_VAR_NAME);
        parameterTypeString = (parameterTypeString == null) ? "" : parameterTypeString;

        Class[] parameterTypes = null;
        if (!EnUtility.isBlank(parameterTypeString)) {
            String[] tokens = EnUtility.splitString(parameterTypeString, ',');
            parameterTypes = new Class[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                String paramName = tokens[i].trim();
                try {
                    parameterTypes[i] = getType(paramName);
                } catch(ClassNotFoundException e) {
                    throw new LogicException("Parameter class not found! - " + paramName, e);
                }
            }
        }

        return parameterTypes;
    }

    /**
     * Builds the argument array from the parameterVariables property. Each token is a numeric
     * literal converted to its declared type, a token accepted by EnUtility.isString with
     * removeQuartMark applied, or else a variable name looked up in variables. For example, types
     * int,java.lang.String with sources 5, count give 5 converted to int and the value of the
     * variable count.
     */
    protected Object[] getParameterValues(Map<String, String> properties, Map<String, Object> variables, Class[] parameterTypes) throws LogicException {
        String parameterVarNameString = properties.get(PARAMETER_VARIABLES_VAR_NAME);

        Object[] parameters = null;
        String[] tokens = null;
        if (!EnUtility.isBlank(parameterVarNameString)) {
            tokens = EnUtility.splitString(parameterVarNameString, ',');
            parameters = new Object[tokens.length];
        }

        // && binds tighter than ||, so this tests three separate mismatch cases: sources without
        // types, types without sources, or unequal lengths.
        if (parameterTypes == null && parameters != null || parameterTypes != null && parameters == null
                || parameterTypes != null && parameters != null && parameterTypes.length != parameters.length) {
            throw new LogicException("Parameter count mismatch!");
        }

        if (parameters != null) {
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i].trim();

                // Numeric tokens index parameterTypes by position; the count check above
                // guarantees it is non-null and of matching length.
                if (EnUtility.isNumber(token)) {
                    try {
                        parameters[i] = EnUtility.string2Object(token, parameterTypes[i]);
                    } catch(Exception e) {
                        throw new LogicException("Canot make number! - " + token);
                    }
                } else if (EnUtility.isString(token)) {
                    parameters[i] = EnUtility.removeQuartMark(token);
                } else {
                    parameters[i] = LogicHandler.getVariableValue(variables, tokens[i].trim());
                }
            }
        }

        return parameters;
    }

    /**
     * Maps the eight primitive keyword names to their TYPE classes, which Class.forName cannot
     * resolve; every other name goes to Class.forName, so a wrapper type needs its full name such
     * as java.lang.Integer.
     */
    protected static Class getType(String name) throws ClassNotFoundException {
        if ("int".equals(name)) {
            return Integer.TYPE;
        } else if ("long".equals(name)) {
            return Long.TYPE;
        } else if ("double".equals(name)) {
            return Double.TYPE;
        } else if ("byte".equals(name)) {
            return Byte.TYPE;
        } else if ("float".equals(name)) {
            return Float.TYPE;
        } else if ("short".equals(name)) {
            return Short.TYPE;
        } else if ("boolean".equals(name)) {
            return Boolean.TYPE;
        } else if ("char".equals(name)) {
            return Character.TYPE;
        }

        return Class.forName(name);
    }
}
