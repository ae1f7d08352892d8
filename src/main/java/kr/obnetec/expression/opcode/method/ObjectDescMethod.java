/*
 * Builds a text description of each non-null argument. makeResult passes every argument in turn to
 * printObject, which writes into one PrintWriter backed by a StringWriter, and the collected text
 * is returned as a single string. For each object the description has a header with the class name
 * and two EnUtility.getObjectID values, then its public fields, then its keys if it is a Map, then
 * its public methods, each section under a heading from Messages. Null arguments are skipped, so
 * no arguments, or only nulls, give an empty string.
 */
package kr.obnetec.expression.opcode.method;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.EnUtility;

/**
 * 객체 정보 출력
 *
 */
public class ObjectDescMethod extends MethodOPCode {

    /**
     * 생성자
     * @param key 키워드
     * @param tp 연산자 유형
     * @param pri 우선순위
     */
    public ObjectDescMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        final int paramCount = params.size();

        Object object = null;
        StringWriter sw = new StringWriter();
        // Autoflush is on, so each println reaches the StringWriter at once; closing the writer at
        // the end leaves the buffered text readable through toString.
        PrintWriter pw = new PrintWriter(sw, true);

        for (int i = 0; i < paramCount; i++) {
            object = params.get(i);
            // A null argument produces no output at all, not even a header line.
            if (object != null)
                printObject(object, pw);
        }
        pw.close();
        return sw.toString();
    }

    private void printObject(Object object, PrintWriter pw) {
        Class clazz = object.getClass();
        // The header puts localized labels between the class name, the identifier of the class
        // object and the identifier of the instance.
        pw.println(Messages.getString("ObjectDescMethod.0") + clazz.getName()
                   + Messages.getString("ObjectDescMethod.1") + EnUtility.getObjectID(clazz)
                   + Messages.getString("ObjectDescMethod.3") + EnUtility.getObjectID(object));

        // 멤버 필드
        Field[] publicFields = clazz.getFields();
        // getFields returns the public fields of the class and its supertypes; the section heading
        // is printed only when the filtered list is non-empty, so a class with no public fields
        // gets no field section.
        if (publicFields != null) {
            ArrayList<Field> list = new ArrayList<Field>();
            int mod;
            for (Field field : publicFields) {
                mod = field.getModifiers();
                if (Modifier.isPublic(mod))
                    list.add(field);
            }

            if (!list.isEmpty()) {
                pw.println(Messages.getString("ObjectDescMethod.4"));
                Class fieldType;
                for (Field field : list) {
                    fieldType = field.getType();
                    // Each field line is indented four spaces, for example "    static
                    // java.lang.String NAME"; the field's value is never read.
                    pw.println("    " + (Modifier.isStatic(field.getModifiers()) ? "static " : "")
                               + fieldType.getCanonicalName() + " " + field.getName());
                }
            }
        }

        // map 키정보
        if (object instanceof Map) {
            Map map = (Map) object;
            // Keys are copied into an array before printing; the heading is printed for every Map,
            // even an empty one.
            Object[] keys = map.keySet().toArray();
            Class keyType;

            pw.println(Messages.getString("ObjectDescMethod.9"));
            for (Object key : keys) {
                // A null key prints as "null null", because both the type text and the key text
                // are null.
                keyType = (key == null) ? null : key.getClass();
                pw.println("    " + (keyType == null ? "null" : keyType.getCanonicalName()) + " " + key);
            }
        }

        // 멤버 함수
        Method[] methods = clazz.getMethods();
        // getMethods includes inherited public methods, such as those of Object, so every
        // description lists them as well.
        if (methods != null) {
            ArrayList<Method> list = new ArrayList<Method>();
            int mod;
            for (Method method : methods) {
                mod = method.getModifiers();
                if (Modifier.isPublic(mod))
                    list.add(method);
            }

            if (!list.isEmpty()) {
                pw.println(Messages.getString("ObjectDescMethod.12"));
                Class returnType;
                Class[] paramTypes;
                StringBuffer buffer = null;
                for (Method method : list) {
                    returnType = method.getReturnType();
                    paramTypes = method.getParameterTypes();

                    // A fresh buffer for each method holds the parameter list, with parameters
                    // named by position, for example "int a1, java.lang.String a2".
                    buffer = new StringBuffer();
                    if (paramTypes != null) {
                        for (int i = 0; i < paramTypes.length; i++) {
                            if (buffer.length() > 0) buffer.append(", ");
                            buffer.append(paramTypes[i].getCanonicalName()).append(" ").append("a").append(i + 1);
                        }
                    }

                    // Line format, for example "    static int parseInt(java.lang.String a1)"; an
                    // empty parameter list gives "()".
                    pw.println("    " + (Modifier.isStatic(method.getModifiers()) ? "static " : "")
                               + returnType.getCanonicalName() + " " + method.getName() + "(" + buffer + ")");
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    public String getSignature() {
        // Shown to users: the method accepts any number of objects.
        return "object1, ...";
    }

    /* (non-Javadoc)
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    public String getDescription() {
        return Messages.getString("ObjectDescMethod.2");
    }
}
