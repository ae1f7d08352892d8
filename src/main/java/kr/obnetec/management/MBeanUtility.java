/*
 * Static helpers for JMX work, in five groups: one-line text for MBean metadata, notifications and
 * values; bulk get and set on a DynamicMBean built from its single-attribute calls; dotted-path
 * lookup into remote attribute values; conversion between Java classes, public-field beans and
 * JDBC result sets and open types, plus the reverse from open data back to beans; and existence
 * checks and filtered bulk get and set over an MBeanServerConnection. The open-type conversions
 * build on each other: getOpenType maps one class, makeCompositeType applies it to each public
 * field, makeCompositeData fills that type from an object, and makeTabularData repeats this per
 * array element. Shared state is limited to the NUM_FORMAT formatter, guarded by synchronizing on
 * it, and a per-thread MBeanThreadLocal holding a call timeout.
 */
package kr.obnetec.management;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;

/**
 * <pre>
 * MBean에 사용되는 유틸리티 클래스
 */
public class MBeanUtility {

    /** MBeanOperationInfo.impact 문자열 */

    public static final String[] OP_INFOS = 
    {"INFO", "ACTION", "ACTION_INFO", "UNKNOWN"};


    /** MBeanAttributeInfo 정보를 반환한다 */

    public static String toString(MBeanAttributeInfo attr) {

        // Produces text such as "int Count [(R)true, (W)false]" from the declared type, the name
        // and the read and write flags.
        return attr.getType() + " " + attr.getName() + 
               " [(R)" + attr.isReadable() + ", (W)" + attr.isWritable() + "]";
    }


    /** MBeanOperationInfo 정보를 반환한다 */

    public static String toString(MBeanOperationInfo op) {

        // Joins the signature's parameter type names with ", ", so an operation taking an int and
        // a String yields "int, java.lang.String".
        StringBuffer buffer = new StringBuffer();
        MBeanParameterInfo[] pInfo = op.getSignature();
        for (int i = 0; i < pInfo.length; i++) {
            if (i > 0) { buffer.append(", "); }
            buffer.append(pInfo[i].getType());
        }

        // getImpact returns one of the MBeanOperationInfo constants INFO=0, ACTION=1,
        // ACTION_INFO=2 or UNKNOWN=3, which index OP_INFOS directly; an ACTION operation gives for
        // example "void reset(int) [(I)ACTION]".
        return op.getReturnType() + " " + op.getName() + "(" + buffer + ")" + 
               " [(I)" + OP_INFOS[op.getImpact()] + "]";
    }


    /** MBeanNotificationInfo 정보를 반환한다 */

    public static String toString(MBeanNotificationInfo noti) {

        StringBuffer buffer = new StringBuffer();
        // The notification type strings are joined with ", " inside braces after the info's name,
        // for example "name {a.b, c.d}".
        String[] types = noti.getNotifTypes();

        for (int i = 0; i < types.length; i++) {
            if (i > 0) { buffer.append(", "); }
            buffer.append(types[i]);
        }

        return noti.getName() + " {" + buffer + "}";
    }


    /**
     * Notification 정보를 문자열로 반환한다
     */

    public static String toString(Notification noti) {
        String source = "";
        // The source appears as "{NULL}" when absent, as the canonical name when it is an
        // ObjectName, and otherwise as the EnUtility object id followed by the class name in
        // braces.
        Object sourceObj = noti.getSource();
        if (sourceObj == null) {
            source = "{NULL}";
        } else if (sourceObj instanceof ObjectName) {
            source = ((ObjectName)sourceObj).getCanonicalName();
        } else {
            source = EnUtility.getObjectID(sourceObj) + "{" + sourceObj.getClass().getName() + "}";
        }

        String userData = "";
        // Only the user data's id and class name are shown, never its contents.
        Object userDataObj = noti.getUserData();
        if (userDataObj == null) {
            userData = "{NULL}";
        } else {
            userData = EnUtility.getObjectID(userDataObj) + "{" + userDataObj.getClass().getName() + "}";
        }

        // A new SimpleDateFormat per call keeps threads from sharing one formatter, since that
        // class is not thread-safe; the message text follows the last bracket with no separator.
        return "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(noti.getTimeStamp())) + "]" +
               "[" + noti.getSequenceNumber() + "]" +
               "[" + noti.getType() + "]" +
               "[(SRC)" + source + "]" +
               "[(UD)" + userData + "]" +
               noti.getMessage();
    }


    /** ObjectName에서 Key에 해당하는 값을 반환한다 */

    public static String getKeyValue(String keyName, ObjectName objectName) {

        if (objectName == null) return null;
        // Only the ObjectName's keys are lowercased; keyName is compared as given, so it must be
        // lowercase to match, e.g. key "Type" matches keyName "type" but not "Type". The first
        // matching key wins, and a null keyName or no match gives null.
        Hashtable table = objectName.getKeyPropertyList();
        Iterator iter = table.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            if (!key.toLowerCase().equals(keyName)) continue;
            return (String)table.get(key);
        }
        return null;
    }


    /** 값의 타입이 open type인지 반환한다 */

    public static boolean isOpenType(String type) {

        if (type == null) return false;
        // The name is first passed through EnBeanUtility.toClassName, and then everything from the
        // first '[' onward is dropped, so an array name is judged by its element type alone.
        type = EnBeanUtility.toClassName(type);
        int arrayIdx = type.indexOf('[');
        if (arrayIdx != -1) type = type.substring(0, arrayIdx); /** 배열 표시 제거 */

        /** boolean, int, float 등의 기본 데이터형 검토 */
        if (EnBeanUtility.isPrimitive(type)) return true;

        /** OpenType에서 허용하는 클래스명 목록과 비교 */
        for (int i = 0; i < OpenType.ALLOWED_CLASSNAMES_LIST.size(); i++) {
            // A type matches only by exact string equality with a name in the open-type list of
            // allowed class names.
            String openType = (String)OpenType.ALLOWED_CLASSNAMES_LIST.get(i);
            if (type.equals(openType)) return true;
        }

        return false;
    }    


    /** 타입에 맞게 String으로 변경 */
    public static final NumberFormat NUM_FORMAT = NumberFormat.getInstance();
    public static String toStringObject(Object value) {

        // A null value yields null rather than a string.
        if (value == null) return null;
        StringBuffer buffer = new StringBuffer();
        Class c = value.getClass();

        // Arrays show the innermost component class, the outer length and one "[]" per further
        // dimension; an int[3][4] is counted with d = 2 and becomes "int[3][]".
        if (c.isArray()) { /** 배열 */
            Class compClass = c;
            int d = 0;
            while (compClass.isArray()) {
                d++;
                compClass = compClass.getComponentType();
            }
            buffer.append(compClass.getName());
            buffer.append("[").append(Array.getLength(value)).append("]");
            for (int i = 0; i < (d - 1); i++) buffer.append("[]");
        } else if (TabularData.class.isAssignableFrom(c)) { /** Tabular Type */
            TabularData tData = (TabularData)value;
            // Tabular data shows only its row count, e.g. "OpenMBeanTabularData{5}", and composite
            // data shows only a fixed label.
            buffer.append("OpenMBeanTabularData{" + tData.keySet().size() + "}");
        } else if (CompositeData.class.isAssignableFrom(c)) {
            buffer.append("OpenMBeanCompositeData");
        } else if (value instanceof Number) {
            // NUM_FORMAT is one public, default-locale instance shared by all threads, and
            // NumberFormat is not thread-safe, so every use must synchronize on it as this block
            // does.
            synchronized (NUM_FORMAT) {
                buffer.append(NUM_FORMAT.format(value));
            }
        } else if (value instanceof Date) {
            // Dates use a fresh formatter with millisecond precision, matching the notification
            // timestamp format.
            buffer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value));
        } else {
            buffer.append(value.toString());
        }

        return buffer.toString();
    }


    /** ------------------------------------------------------------ */
    /**                   DynamicMBean Utility                       */
    /** ------------------------------------------------------------ */

    /** DynamicMBean의 getAttribute를 이용해 여러 Attribute를 조회한다 */

    public static AttributeList getAttributes(String[] attributeNames, DynamicMBean mBean) {

        // A null name array is rejected with a RuntimeOperationsException wrapping an
        // IllegalArgumentException, the JMX way of reporting a bad argument.
        if (attributeNames == null) {
            throw new RuntimeOperationsException(
                    new IllegalArgumentException(Messages.getString("MBeanUtility.attrNameCannotBeNull")),
                    Messages.getString("MBeanUtility.cannotCallGetAttrMethod"));
        }
        AttributeList resultList = new AttributeList();
        // An empty name array returns an empty list without touching the MBean.
        if (attributeNames.length == 0) return resultList;
        for (int i = 0; i < attributeNames.length; i++) {
            String attributeName = attributeNames[i];
            try {
                // The first attribute that throws aborts the whole call: attributes read before it
                // are discarded and the cause is wrapped in a RuntimeOperationsException.
                Object value = mBean.getAttribute(attributeName);
                resultList.add(new Attribute(attributeName,value));
            } catch (Exception e) {
                throw new RuntimeOperationsException(new RuntimeException(e),
                        Messages.getString("MBeanUtility.cannotGet", attributeName));
            }
        }
        return resultList;
    }


    /** DynamicMBean의 setAttribute를 이용해 여러 Attribute를 설정한다 */

    public static AttributeList setAttributes(AttributeList attributes, DynamicMBean mBean) {

        // A null list is rejected the same way as a null name array in getAttributes.
        if (attributes == null) {
            throw new RuntimeOperationsException(
                    new IllegalArgumentException(Messages.getString("MBeanUtility.attrCannotBeNull")),
                    Messages.getString("MBeanUtility.cannotCallSetAttrMethod"));
        }
        AttributeList resultList = new AttributeList();
        // An empty list returns an empty result without touching the MBean.
        if (attributes.size() == 0) return resultList;
        for (int i = 0; i < attributes.size(); i++) {
            // Each element must be an Attribute, or the cast fails with a ClassCastException
            // outside the try block.
            Attribute attribute = (Attribute)attributes.get(i);
            String attributeName = attribute.getName();
            try {
                // Each attribute is set and then read back, so the result holds the values the
                // MBean reports after setting, which can differ from those requested; any failure
                // aborts the remaining attributes.
                mBean.setAttribute(attribute);
                resultList.add(new Attribute(attributeName, mBean.getAttribute(attributeName)));
            } catch (Exception e) {
                throw new RuntimeOperationsException(new RuntimeException(e),
                        Messages.getString("MBeanUtility.cannotSetAttr", attributeName));
            }
        }
        return resultList;
    }


    /** ArrayData 클래스 */

    private static class ArrayData {
        /**
         * Holds a path step of the form "name[index]": the attribute or item name and the array
         * position to read.
         */
        private String name;
        private int idx;
    }


    /** Array Data 추출 */

    private static ArrayData getArrayData(String attrName) {

        // "items[2]" gives name "items" and idx 2. A token ending in ']' with no '[' makes
        // substring throw, and a non-numeric index throws NumberFormatException. Tokens not ending
        // in ']' give null.
        if (attrName.endsWith("]")) {
            ArrayData data = new ArrayData();
            data.name = attrName.substring(0, attrName.lastIndexOf('['));
            data.idx = Integer.parseInt(
                attrName.substring(attrName.lastIndexOf('[') + 1, attrName.lastIndexOf(']')));
            return data;
        }
        return null;
    }


    /** TabularData 클래스 */

    private static class TableData {
        /**
         * Holds a path step of the form "name{row,key}": the tabular name, the 1-based row number
         * and the item key to read from that row.
         */
        private String name;
        private int row;
        private String key;
    }


    /** Tabular Data 추출 ("이름{행,키}" 형식) */

    private static TableData getTableData(String attrName) {

        // "table{3,count}" gives name "table", row 3 and key "count"; the key is everything after
        // the first comma. A missing comma makes substring throw, and a non-numeric row throws
        // NumberFormatException.
        if (attrName.endsWith("}")) {
            TableData data = new TableData();
            data.name = attrName.substring(0, attrName.lastIndexOf('{'));
            String subStr = attrName.substring(attrName.lastIndexOf('{') + 1, attrName.lastIndexOf('}'));
            data.row = Integer.parseInt(subStr.substring(0, subStr.indexOf(',')));
            data.key = subStr.substring(subStr.indexOf(',') + 1);
            return data;
        }
        return null;
    }


    /** 원격의 MBean 데이터를 가져온다 (loc는 '.'으로 구분된 경로) */

    public static Object getValue(MBeanServerConnection conn, ObjectName name, String loc) throws Exception {

        /** 1. 분리 */
        StringTokenizer st = new StringTokenizer(loc, ".");
        // With loc "Stats.history[1].value", the first token is read from the MBean as an
        // attribute, and each later token is read from the CompositeData the previous step
        // produced. Tokens ending in ']' index arrays, those ending in '}' pick a table cell, and
        // others read a composite item.
        String attrName = null;
        Object value = null;

        /** 2. 최종값(원시 값)을 추출 */
        while (st.countTokens() > 0) {
            // attrName is still null only before the first token, which marks the only step that
            // reads from the connection.
            boolean first = (attrName == null);
            attrName = st.nextToken();

            /** 3. attrName을 정제하여 구성 */
            ArrayData arrayData = getArrayData(attrName);
            if (arrayData != null) {
                /** 3.1 배열 데이터 */
                if (first) {
                    value = conn.getAttribute(name, arrayData.name);
                } else {
                    if (!(value instanceof CompositeData)) {
                        throw new Exception(
                                Messages.getString("MBeanUtility.invalidAttrName", arrayData.name));
                    }
                    // Steps after the first can only descend into CompositeData; any other current
                    // value fails with an invalid-name error.
                    value = ((CompositeData)value).get(arrayData.name);
                }

                if (!value.getClass().isArray()) {
                    throw new Exception(
                            Messages.getString("MBeanUtility.invalidDataType", arrayData.name));
                }
                // Array.get throws ArrayIndexOutOfBoundsException for an index outside the array
                // and unwraps primitive elements into their wrapper objects.
                value = Array.get(value, arrayData.idx);
            } else {
                TableData tableData = getTableData(attrName);
                if (tableData != null) {
                    /** 3.2 테이블 데이터 */
                    if (first) {
                        value = conn.getAttribute(name, tableData.name);
                    } else {
                        if (!(value instanceof CompositeData)) {
                            throw new Exception(
                                Messages.getString("MBeanUtility.invalidAttrName", tableData.name));
                        }
                        value = ((CompositeData)value).get(tableData.name);
                    }

                    // Steps after the first use getValue's CompositeData rule; the value reached
                    // here must be a TabularData.
                    if (!(value instanceof TabularData)) {
                        throw new Exception(
                                Messages.getString("MBeanUtility.invalidDataType", tableData.name));
                    }
                    // Rows are numbered from 1 in the order the table's key set iterates, not by
                    // index value; row 0, a negative row or one past the end leaves found false.
                    boolean found = false;
                    TabularData tabData = (TabularData)value;
                    Set keySet = tabData.keySet();
                    int row = 0;
                    for (Iterator iter = keySet.iterator(); iter.hasNext(); ) {
                        List index = (List)iter.next();
                        row++;
                        if (row == tableData.row) {
                            // Each key-set element is the list of index values for a row, and its
                            // array form is what TabularData.get expects to locate that row.
                            CompositeData rowData = tabData.get(index.toArray());
                            value = rowData.get(tableData.key);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        throw new Exception(
                                Messages.getString("MBeanUtility.invalidDataType", tableData.name));
                    }
                } else {
                    /** 3.3 컴포지트 데이터 */
                    if (first) {
                        // A plain token reads an attribute on the first step or a composite item
                        // later; the result is not checked, so the final token may yield any
                        // value.
                        value = conn.getAttribute(name, attrName);
                    } else {
                        if (!(value instanceof CompositeData)) {
                            throw new Exception(
                                    Messages.getString("MBeanUtility.invalidDataType", attrName));
                        }
                        value = ((CompositeData)value).get(attrName);
                    }
                }

            }
        }
        // An empty loc has no tokens and returns null.
        return value;
    }


    /** ---------------------------------------------------------------------- */
    /**         Bean과 OpenType간의 데이터 변환 관련 Session Part              */
    /** ---------------------------------------------------------------------- */

    /** OpenType을 Java Class로 반환 */

    public static Class getType(OpenType type) {

        // Arrays map recursively through their element open type; CompositeType, TabularType and
        // unmapped types give null.
        if (type instanceof ArrayType) {
            ArrayType arrayType = (ArrayType)type;
            Class c = getType(arrayType.getElementOpenType());
            if (c != null) {
                // A throwaway array of all-zero lengths is created only for its class, so an
                // ArrayType of dimension 2 over INTEGER becomes Integer[][]; elements are always
                // wrapper classes.
                return Array.newInstance(c, new int[arrayType.getDimension()]).getClass();
            }
        } else {
            // Simple types map to wrapper classes, never to primitives, so a primitive passed to
            // getOpenType comes back here as its wrapper.
            if (SimpleType.INTEGER.equals(type)) {
                return Integer.class;
            } else if (SimpleType.BYTE.equals(type)) {
                return Byte.class;
            } else if (SimpleType.LONG.equals(type)) {
                return Long.class;
            } else if (SimpleType.DOUBLE.equals(type)) {
                return Double.class;
            } else if (SimpleType.FLOAT.equals(type)) {
                return Float.class;
            } else if (SimpleType.SHORT.equals(type)) {
                return Short.class;
            } else if (SimpleType.BOOLEAN.equals(type)) {
                return Boolean.class;
            } else if (SimpleType.CHARACTER.equals(type)) {
                return Character.class;
            } else if (SimpleType.VOID.equals(type)) {
                return Void.class;
            } else if (SimpleType.STRING.equals(type)) {
                return String.class;
            } else if (SimpleType.DATE.equals(type)) {
                return Date.class;
            } else if (SimpleType.BIGDECIMAL.equals(type)) {
                return BigDecimal.class;
            } else if (SimpleType.BIGINTEGER.equals(type)) {
                return BigInteger.class;
            } else if (SimpleType.OBJECTNAME.equals(type)) {
                return ObjectName.class;
            }
        }
        /** 그 외 타입(CompositeType, TabularType 등)은 null */
        return null;
    }


    /** Java Class를 OpenType로 반환 */

    public static OpenType getOpenType(Class type) throws OpenDataException {

        // Primitives and their wrappers share one simple type, so int and Integer both give
        // INTEGER. The checks from String on use isAssignableFrom, so subclasses such as
        // java.sql.Timestamp map to DATE.
        if (type == null) return null;

        if (type.isArray()) {
            int arrayDim = 0;
            while (type != null && type.isArray()) {
                arrayDim++;
                type = type.getComponentType();
            }
            // Dimensions are counted down to the component class. For example, int[][] gives
            // ArrayType(2, INTEGER). An unsupported component class gives null.
            OpenType componentType = getOpenType(type);
            return componentType == null ? null : new ArrayType(arrayDim, componentType);
        }

        if (type.equals(int.class) || type.equals(Integer.class)) {
            return SimpleType.INTEGER;
        } else if (type.equals(byte.class) || type.equals(Byte.class)) {
            return SimpleType.BYTE;
        } else if (type.equals(long.class) || type.equals(Long.class)) {
            return SimpleType.LONG;
        } else if (type.equals(double.class) || type.equals(Double.class)) {
            return SimpleType.DOUBLE;
        } else if (type.equals(float.class) || type.equals(Float.class)) {
            return SimpleType.FLOAT;
        } else if (type.equals(short.class) || type.equals(Short.class)) {
            return SimpleType.SHORT;
        } else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
            return SimpleType.BOOLEAN;
        } else if (type.equals(char.class) || type.equals(Character.class)) {
            return SimpleType.CHARACTER;
        } else if (type.equals(void.class) || type.equals(Void.class)) {
            return SimpleType.VOID;
        } else if (String.class.isAssignableFrom(type)) {
            return SimpleType.STRING;
        } else if (Date.class.isAssignableFrom(type)) {
            return SimpleType.DATE;
        } else if (BigInteger.class.isAssignableFrom(type)) {
            return SimpleType.BIGINTEGER;
        } else if (BigDecimal.class.isAssignableFrom(type)) {
            return SimpleType.BIGDECIMAL;
        } else if (ObjectName.class.isAssignableFrom(type)) {
            return SimpleType.OBJECTNAME;
        }
        /** 지원하지 않는 타입은 null로 반환한다 */

        return null;
    }


    /**
     * Bean(POJO) 클래스의 public 필드를 바탕으로 CompositeType 객체를 생성한다
     * 현재 지원하는 데이터 타입만이 반영된다
     */

    public static CompositeType makeCompositeType(Class clazz) throws OpenDataException {

        // Only public fields become items, named after the field, each with a generated
        // description; the CompositeType is named after the class's full name.
        if (clazz == null) return null;
        LinkedList itemNames = new LinkedList();
        LinkedList itemDescriptions = new LinkedList();
        LinkedList itemTypes = new LinkedList();
        // getFields returns public fields of the class and its supertypes, static fields included,
        // so a public static constant of a supported type also becomes an item.
        Field[] fields = clazz.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            int mod = field.getModifiers();
            /** Public 접근자만 */
            if (!Modifier.isPublic(mod)) continue;
            /** Bean 필드로 만들 수 있는 OpenType만 */
            OpenType openType = MBeanUtility.getOpenType(field.getType());
            // Fields whose type getOpenType cannot map are skipped. If none remain, the
            // CompositeType constructor rejects the empty item list with an
            // IllegalArgumentException.
            if (openType == null) continue;

            itemNames.add(field.getName());
            itemDescriptions.add("Field " + field.getName());
            itemTypes.add(openType);
        }

        /** Bean명으로 CompositeType 생성 */
        CompositeType type = new CompositeType(clazz.getName(), /** name */
                                               "Virtual CompositeType.", /** description */
                                               (String[])itemNames.toArray(new String[itemNames.size()]),
                                               (String[])itemDescriptions.toArray(new String[itemDescriptions.size()]),
                                               (OpenType[])itemTypes.toArray(new OpenType[itemTypes.size()]));

        return type;
    }


    /**
     * Bean(POJO) 객체를 바탕으로 CompositeData 객체를 생성한다
     * CompositeType은 객체의 클래스로부터 생성한다
     */

    public static CompositeData makeCompositeData(Object obj)
        throws InvocationTargetException, IllegalAccessException,
        NoSuchFieldException, OpenDataException {

        if (obj == null) return null;
        // The type is derived from the object's runtime class, so subclass public fields are
        // included.
        CompositeType type = makeCompositeType(obj.getClass());
        return makeCompositeData(type, obj);
    }


    /** 
     * Bean(POJO)객체를 바탕으로 CompositeData 객체를 생성한다
     */

    public static CompositeData makeCompositeData(CompositeType type, Object obj)
        throws InvocationTargetException, IllegalAccessException,
        NoSuchFieldException, OpenDataException {

        if (type == null || obj == null) return null;

        /** 1. CompositeType 객체에서 key값 추출 */
        Set keySet = type.keySet();
        // Item names come from the type, not the object, so only fields the type declares are
        // read; each key must name a field of obj or EnBeanUtility.getFieldValue fails.
        String[] keys = new String[keySet.size()];
        keys = (String[])keySet.toArray(keys);

        /** 2. keys내 각 데이터 필드의 값을 추출 */
        Object[] values = new Object[keys.length];
        for (int i = 0; i < values.length; i++) {
            // Values are passed through as read, and CompositeDataSupport rejects any value that
            // is not valid for its item's open type with an OpenDataException.
            values[i] = EnBeanUtility.getFieldValue(obj, keys[i]);
        }

        /** 3. CompositeData 생성 */
        return new CompositeDataSupport(type, keys, values);
    }


    /** 
     * Bean(POJO)객체 배열을 바탕으로 TabularData 객체를 생성한다
     * Bean 객체배열이 null이면 null 반환
     */

    public static TabularData makeTabularData(String[] indexes, Object[] objArray)
        throws InvocationTargetException, IllegalAccessException,
        NoSuchFieldException, OpenDataException {

        // The row type comes from the array's declared component class, not from its elements, so
        // an Object[] yields a type with no items and fails in makeCompositeType.
        if (objArray == null) return null;

        /** Bean(POJO)객체 배열의 타입을 가져와 행에 담길 Bean(POJO)객체의 각 필드가 담겨있는 
            CompositeType을 생성 */
        CompositeType rowType = makeCompositeType(objArray.getClass().getComponentType());

        /** 생성한 행 타입과 인덱스 필드로 TabularData 객체를 생성 */
        return makeTabularData(rowType, indexes, objArray);
    }


    /** 
     * Bean(POJO)객체 배열을 바탕으로 TabularData 객체를 생성한다
     */

    public static TabularData makeTabularData(CompositeType type, String[] indexes, Object[] objArray)
        throws InvocationTargetException, IllegalAccessException,
        NoSuchFieldException, OpenDataException {

        // The TabularType is named after the row type plus "[]". Each name in indexes must be an
        // item of the row type, or the TabularType constructor throws.
        if (type == null || objArray == null) return null;

        /** 1. 행 타입과 indexes 파라미터값으로 테이블 타입을 구성한다 */
        TabularType tableType = new TabularType(type.getTypeName() + "[]", 
                                                "Table of " + type.getTypeName(), type, indexes);

        /** 2. 테이블 타입 객체를 통해 테이블 데이터 객체를 구성한다 */
        TabularDataSupport data = new TabularDataSupport(tableType);

        /** 3. 입력받은 Bean(POJO) 객체배열을 통해 루핑하여 기 생성된 테이블 데이터 객체에 담아준다 */
        for (int i = 0; i < objArray.length; i++) {
            Object object = objArray[i];
            // Each element is converted with the shared row type, so elements must expose every
            // field that type names; a null element yields null row data, which put rejects.
            CompositeData rowData = makeCompositeData(type, object);
            /** 인덱스 필드값이 중복되면 put()에서 예외가 발생한다 */
            data.put(rowData);
        }
        return data;
    }


    /* ---------------------------------------------------------------------------------- */
    /**    ResultSet 객체를 기반으로 TabularData 객체를 생성하는 Session Part            */
    /* ---------------------------------------------------------------------------------- */

    /** 
     * ResultSet 객체로부터 TabularData를 생성한다.
     * 전체 로우를 다 받는다
     */

    public static TabularData makeTabularData(ResultSet rset) throws SQLException, OpenDataException {
        // Passes -1 as fetchCount; only values above zero limit the row count, so all rows are
        // read and the table is named "ResultSet".
        return makeTabularData((String)null, rset, -1);
    }


    /** 
     * ResultSet 객체로부터 TabularData를 생성한다.
     * fetchCount 개수만큼만 받는다
     */

    public static TabularData makeTabularData(ResultSet rset, int fetchCount) throws SQLException, OpenDataException {
        // The table keeps the default name "ResultSet"; a fetchCount of zero or below reads every
        // row.
        return makeTabularData((String)null, rset, fetchCount);
    }


    /**
     * ResultSet 객체로부터 TabularData를 생성한다.
     * RowID 필드가 1부터 증가되어 추가된다.
     * fetchCount 개수만큼만 받는다
     */

    public static TabularData makeTabularData(String typeName, ResultSet rset, int fetchCount) throws SQLException, OpenDataException {

        // A null result set and one with no columns both give null instead of an empty table.
        if (rset == null) return null;

        ResultSetMetaData meta = rset.getMetaData();
        int cc = meta.getColumnCount();
        if (cc == 0) return null;

        // Item 0 of every row is this synthetic row id, and it is the table's only index, so rows
        // stay distinct even when all column values repeat.
        String rowIdName = "_ROWID_";

        /** 1. CompositeType의 타입을 구성 */
        typeName = (typeName == null) ? "ResultSet" : typeName;

        /** 1.1 OpenType 지정 데이터 필드를 구성 */
        String[] names = new String[cc + 1];
        // Arrays are sized cc + 1 because slot 0 holds the row id and JDBC columns 1 to cc sit at
        // the same positions.
        String[] descs = new String[cc + 1];
        OpenType[] types = new OpenType[cc + 1];

        /** 1.2 Row ID - Index 필드 */
        names[0] = rowIdName;
        descs[0] = "Row ID";
        types[0] = SimpleType.INTEGER;

        /** 1.3 일반 데이터 필드 */
        for (int i = 1; i <= cc; i++) {
            // Blank column names and labels become "-". CompositeType rejects duplicate item
            // names, so two blank-named columns, or two with the same name, fail with an
            // OpenDataException.
            names[i] = meta.getColumnName(i);
            if (EnUtility.isBlank(names[i])) names[i] = "-";
            descs[i] = meta.getColumnLabel(i);
            if (EnUtility.isBlank(descs[i])) descs[i] = "-";
            /** Open Type 목록의 Bean 데이터타입 중 일치하는것없다면 String으로 지정한다 */
            String typeString = meta.getColumnClassName(i);
            try {
                /** 컨텍스트 클래스로더를 지정 */
                ClassLoader ccl = Thread.currentThread().getContextClassLoader();
                // The column class is loaded through the thread's context class loader, and a
                // class not found there leaves the type null so it falls back to STRING below.
                Class clazz = Class.forName(typeString, true, ccl);
                types[i] = getOpenType(clazz);
            } catch (ClassNotFoundException e) {}
            // Columns whose class is unknown or not mappable by getOpenType become STRING and are
            // fetched with getString in the row loop.
            if (types[i] == null) types[i] = SimpleType.STRING;
        }

        /** 2. CompositeData에 입력할 CompositeType을 구성 */
        CompositeType rowType = 
            new CompositeType(typeName, 
                              "Row type of " + typeName,
                              names, descs, types);

        /** 3. TabularType 데이터를 구성 */
        TabularType tableType = 
            new TabularType(typeName, 
                            "Tabular type of " + typeName,
                            rowType, new String[] {rowIdName});

        /** 4. 위에 구성한 TabularType을 바탕으로 TabularData를 구성 */
        TabularDataSupport data = new TabularDataSupport(tableType);

        /** 5. 루핑하면서 row데이터를 Tabular Data에 입력 */
        int rowId = 1;
        // rowId runs from 1 for the index item, and count tracks rows added for the fetchCount
        // limit.
        int count = 0;
        while (rset.next()) {

            Object[] values = new Object[cc + 1];
            // The int is autoboxed to an Integer, matching the INTEGER type of item 0.
            values[0] = rowId++;

            for (int i = 1; i <= cc; i++) {
                // STRING columns are read with getString so their values are Strings even when the
                // JDBC class was unmappable; other columns keep their JDBC objects.
                if (SimpleType.STRING.equals(types[i])) {
                    values[i] = rset.getString(i);
                } else {
                    values[i] = rset.getObject(i);
                }
                /** java.sql.Date, java.sql.Time, java.sql.Timestamp객체 변환 */
                if (values[i] instanceof java.sql.Date || values[i] instanceof java.sql.Time
                        || values[i] instanceof Timestamp) {
                    // SimpleType.DATE accepts only values whose class is exactly java.util.Date,
                    // so the JDBC date, time and timestamp subclasses are copied into plain Dates
                    // with the same milliseconds.
                    values[i] = new Date(((Date)values[i]).getTime());
                }
            }

            /** Row Data 입력 */
            CompositeDataSupport rowData = new CompositeDataSupport(rowType, names, values);
            // Each row carries a unique rowId, so put cannot meet a duplicate index here.
            data.put(rowData);
            count++;

            /** 만약 입력한 fetchCount 수만큼 받았다면 나간다 */
            if (fetchCount > 0 && (fetchCount == count)) break;
        }

        /** fetchCount를 지정했는데 받은 데이터가 없으면 null을 반환한다 */
        if (fetchCount > 0 && count == 0) data = null;

        // With no rows, a positive fetchCount has already made the result null, while zero or
        // below returns an empty table.
        return data;
    }


    /** ---------------------------------------------------------------------------- */
    /**     CompositeData, TabularData로부터 bean 객체로 변환 관련 Session Part     */
    /** ---------------------------------------------------------------------------- */

    /** 
     * CompositeData를 Bean(POJO) 객체로 반환해준다
     */

    public static Object fromCompositeData(CompositeData compositeData, Class clazz) throws IllegalAccessException, InstantiationException, NoSuchFieldException {

        if (compositeData == null || clazz == null) return null;

        // clazz must have an accessible no-argument constructor, or newInstance throws.
        Object object = clazz.newInstance();
        CompositeType type = compositeData.getCompositeType();
        Set keySet = type.keySet();
        for (Iterator iter = keySet.iterator(); iter.hasNext(); ) {
            String key = (String)iter.next();
            // Each item name must match a public field of clazz, or getField throws
            // NoSuchFieldException.
            Field f = clazz.getField(key);
            // Field.set unwraps wrapper values into primitive fields but throws
            // IllegalArgumentException for a null into a primitive or a mismatched type.
            f.set(object, compositeData.get(key));
        }
        return object;
    }


    /**
     * TabularData 객체를 Bean(POJO) 객체를 담은 Object 배열로 변환해준다
     */

    public static Object[] fromTabularData(TabularData tabularData, Class clazz) throws IllegalAccessException, InstantiationException, NoSuchFieldException {

        if (tabularData == null || clazz == null) return null;

        List list = new ArrayList();
        // Array order follows the key set's iteration order, not the row id or insertion order.
        Set keySet = tabularData.keySet();
        for (Iterator iter = keySet.iterator(); iter.hasNext(); ) {
            List index = (List)iter.next();
            CompositeData rowData = tabularData.get(index.toArray());
            // Each row is converted separately by fromCompositeData, so every row needs the same
            // field names on clazz.
            list.add(fromCompositeData(rowData, clazz));
        }

        // The result is a plain Object[] even though every element is an instance of clazz.
        return list.toArray();
    }


    /** ---------------------------------------------------------------------------- */
    /**                     Data Processing Variable Part                            */
    /** ---------------------------------------------------------------------------- */

    /** Thread Local 변수 클래스 */

    public static final class MBeanThreadLocal {

        /** 메소드 호출 타임아웃 */
        public int callTimeout;
    }


    /** ThreadLocal 참조 */

    public static MBeanThreadLocal getThreadLocalData() {
        // Each thread gets its own MBeanThreadLocal, created on first call; the same mutable
        // instance is returned on later calls in that thread, so setting callTimeout affects only
        // the calling thread.
        return (MBeanThreadLocal)threadLocal.get();
    }
    private static ThreadLocal threadLocal =
        new ThreadLocal() {
            // The initial instance has callTimeout 0, the Java default for an int field.
            protected Object initialValue() {
                return new MBeanThreadLocal();
            }
        }
    ;


    /** ---------------------------------------------------------------------------- */
    /**                     MBeanServerConnection Utility Part                       */
    /** ---------------------------------------------------------------------------- */

    /** 
     * 현재 MBean에 Attribute가 있는지 여부를 반환한다.<br>
     * 호출할 때마다 MBeanInfo를 조회하므로 성능에 주의한다.
     */

    public static final boolean existAttribute(MBeanServerConnection conn, ObjectName on, String name)
        throws IOException, InstanceNotFoundException, IntrospectionException, ReflectionException {

        if (name == null) return false;
        // Every call makes one getMBeanInfo request; names are compared case-sensitively with the
        // declared attribute names.
        MBeanInfo info = conn.getMBeanInfo(on);
        if (info != null) {
            MBeanAttributeInfo[] attrInfos = info.getAttributes();
            if (attrInfos != null && attrInfos.length > 0) {
                for (int i = 0; i < attrInfos.length; i++) {
                    if (name.equals(attrInfos[i].getName())) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }


    /** 
     * 현재 MBean에서 Operation이 있는지 여부를 반환한다.<br>
     * 호출할 때마다 MBeanInfo를 조회하므로 성능에 주의한다.
     */

    public static final boolean existOperation(MBeanServerConnection conn, ObjectName on, String name)
        throws IOException, InstanceNotFoundException, IntrospectionException, ReflectionException {

        // A null paramTypes makes the lookup match by name alone.
        return existOperation(conn, on, name, null);
    }


    /** 
     * 현재 MBean에 Operation이 있는지 여부를 반환한다.<br>
     * paramTypes가 주어지면 파라미터 타입도 비교한다.
     */

    public static final boolean existOperation(MBeanServerConnection conn, ObjectName on, 
                                               String name, String[] paramTypes)
        throws IOException, InstanceNotFoundException, IntrospectionException, ReflectionException {

        // A null name or connection gives false before any remote call.
        if (name == null || conn == null) return false;
        MBeanInfo info = conn.getMBeanInfo(on);

        if (info != null) {
            MBeanOperationInfo[] opInfo = info.getOperations();
            if (opInfo != null && opInfo.length > 0) {
                for (int i = 0; i < opInfo.length; i++) {
                    if (name.equals(opInfo[i].getName())) {
                        // Operations can be overloaded, so each one with the right name is checked
                        // and the first with a matching signature wins.
                        boolean peq = true;
                        /** 파라미터 타입 검토(생략가능) */
                        if (paramTypes != null) {
                            try {
                                MBeanParameterInfo[] pInfos = opInfo[i].getSignature();
                                // A length mismatch marks the overload unmatched; a paramTypes
                                // shorter than the signature then runs past its end in the loop,
                                // and the catch also turns that into false.
                                if (paramTypes.length != pInfos.length) peq = false;
                                for (int j = 0; j < pInfos.length; j++) {
                                    // Types are compared as exact strings, so "int" and
                                    // "java.lang.Integer" do not match.
                                    if (!paramTypes[j].equals(pInfos[j].getType())) {
                                        peq = false;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                peq = false;
                            }
                        }
                        if (peq) return true;
                    }
                }
                return false;
            }
        }
        return false;
    }


    /**
     * MBeanServerConnection의 getAttributes() 메소드값을 반환
     */

    public static final AttributeMap getAttributes(MBeanServerConnection connection,
            ObjectName on, String[] names) throws InstanceNotFoundException, IntrospectionException,
            ReflectionException, IOException {

        // Filtering is on, so names the MBean does not declare are dropped before the remote call.
        return getAttributes(connection, on, names, true);
    }


    /**
     * MBeanInfo의 attribute들을 바탕으로 name으로 선언된 attribute가 있는지 여부를 판별한다
     */

    private static final boolean existAttribute(MBeanInfo info, String name) {

        // Works on an already fetched MBeanInfo, so callers can test many names with one remote
        // request.
        if (name == null || info == null) return false;
        MBeanAttributeInfo[] attrInfos = info.getAttributes();
        if (attrInfos != null && attrInfos.length > 0) {
            for (int i = 0; i < attrInfos.length; i++) {
                /** 대소문자 구별 */
                if (name.equals(attrInfos[i].getName())) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }


    /**
     * MBeanServerConnection의 getAttributes() 메소드값을 반환
     */

    public static final AttributeMap getAttributes(MBeanServerConnection connection, 
            ObjectName on, String[] names, boolean chk)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {

        /** Bean내 Attribute 검색 */
        String[] callNames = names;
        // With chk, one getMBeanInfo request filters the names; without it every name is sent as
        // given. A null names array throws NullPointerException.
        if (chk) {
            List temp = new ArrayList(names.length);
            MBeanInfo mBeanInfo = connection.getMBeanInfo(on);
            for (int i = 0; i < names.length; i++) {
                if (existAttribute(mBeanInfo, names[i])) temp.add(names[i]);
            }
            callNames = (String[])temp.toArray(new String[temp.size()]);
        }

        AttributeMap map = new AttributeMap();
        /** 만약 조회할 Attribute 갯수가 0이면 그대로 빈 Map 객체 반환 */
        if (callNames.length > 0) {
            // The returned AttributeList can omit attributes the server could not read, so the map
            // may hold fewer entries than names requested.
            AttributeList attrList = connection.getAttributes(on, callNames);
            if (attrList != null && attrList.size() > 0) {
                for (int i = 0; i < attrList.size(); i++) {
                    Attribute attr = (Attribute)attrList.get(i);
                    // Entries are keyed by the names the server returns with each attribute.
                    map.put(attr.getName(), attr.getValue());
                }
            }
        }
        return map;
    }


    /**
     * MBeanServerConnection의 setAttributes() 메소드를 호출한다
     * 설정할 Attribute가 있어 호출했으면 true를 반환한다
     */

    public static final boolean setAttributes(MBeanServerConnection connection, 
            ObjectName on, AttributeMap map) throws InstanceNotFoundException, IntrospectionException,
            ReflectionException, IOException {

        // Filtering is on, so entries for undeclared attributes are left out of the remote call.
        return setAttributes(connection, on, map, true);
    }


    /**
     * MBeanServerConnection의 setAttributes() 메소드를 호출한다
     */

    public static final boolean setAttributes(MBeanServerConnection connection, 
            ObjectName on, AttributeMap map, boolean chk)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {

        /** Bean내 Attribute 검색 */
        MBeanInfo mBeanInfo = null;
        // mBeanInfo stays null when chk is false, which makes the loop below keep every map entry.
        if (chk) {
            mBeanInfo = connection.getMBeanInfo(on);
        }

        AttributeList attrList = new AttributeList();
        // The key set is copied to an array so the loop can index it; values are looked up again
        // by name.
        String[] names = map.keySet().toArray(new String[map.size()]);
        for (int i = 0; i < names.length; i++) {
            /** 구성한 mBeanInfo가 null이 아니면 명칭 검색해서 값을 추가 */
            if (mBeanInfo == null || existAttribute(mBeanInfo, names[i]))
                attrList.add(new Attribute(names[i], map.get(names[i])));
        }
        if (!attrList.isEmpty()) {
            connection.setAttributes(on, attrList); /** 1건 이상 값이 있다면 Bean의 setAttributes() 호출 */
            // true only reports that setAttributes was called; the list the server returns of
            // attributes actually set is not examined.
            return true;
        }

        // false means nothing was sent, because the map was empty or every name was filtered out.
        return false;
    }


    /** 인스턴스 생성 금지 */

    private MBeanUtility() {
    }


}
