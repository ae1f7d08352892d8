package kr.obnetec.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.obnetec.common.ValueList;
import kr.obnetec.common.ValueMap;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.parse.KeyWordTable;

/**
 * Map, List, 배열, Bean(getter/setter 또는 public field), ResultSet(컬럼명), VariableResolver 객체의
 * 값을 "a.b[0].c" 형태의 경로로 읽고 쓰는 유틸리티.
 * <pre>
 * - '.' 으로 하위 객체를 찾아 내려간다(drill down).
 * - [index] 는 List/배열의 위치 또는 Map의 키이다. 숫자나 따옴표 문자가 아니면 최상위 객체에서 찾은 변수 값을 사용한다.
 * - {x.y} 는 '.' 으로 나누지 않는 하나의 이름이다.
 * 괄호 문자는 KeyWordTable 의 getArrayIndexPrefix/Suffix, getNoDrilldownStart/End 를 따른다.
 * </pre>
 */
public class EnBeanUtility {

	/**
	 * KeyWordTable 이 없을 때 사용하는 기호
	 */
	private static final String INDEX_PREFIX = "[", INDEX_SUFFIX = "]", NO_DRILLDOWN_START = "{", NO_DRILLDOWN_END = "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * 경로 한 단계 (이름과 index 목록)
	 */
	private static class Segment {
		String name;
		List<String> indexes = new ArrayList<String>();
	}

	/**
	 * 경로의 값을 반환한다. 없는 bean 속성은 NoSuchFieldException 이 된다.
	 * @param object 대상 객체
	 * @param name 경로 (a.b[0].c)
	 * @return 값 (중간 값이 null 이면 null)
	 * @throws Exception 접근 오류
	 */
	public static Object getFieldValueDrillDown(Object object, String name) throws Exception {
		return getFieldValueDrillDown(object, name, false, null);
	}

	/**
	 * 경로의 값을 반환한다.
	 * @param object 대상 객체
	 * @param name 경로 (a.b[0].c)
	 * @param ignoreNotExist true 이면 없는 bean 속성을 null 로 처리 (범위를 벗어난 index 는 Map 의 없는 키처럼 언제나 null)
	 * @return 값
	 * @throws Exception 접근 오류
	 */
	public static Object getFieldValueDrillDown(Object object, String name, boolean ignoreNotExist) throws Exception {
		return getFieldValueDrillDown(object, name, ignoreNotExist, null);
	}

	/**
	 * 경로의 값을 반환한다.
	 * @param object 대상 객체
	 * @param name 경로 (a.b[0].c)
	 * @param ignoreNotExist true 이면 없는 bean 속성을 null 로 처리 (범위를 벗어난 index 는 Map 의 없는 키처럼 언제나 null)
	 * @param keyWordTable index, no drill down 기호 (null 이면 [ ] { })
	 * @return 값
	 * @throws Exception 접근 오류
	 */
	public static Object getFieldValueDrillDown(Object object, String name, boolean ignoreNotExist, KeyWordTable keyWordTable) throws Exception {
		List<Segment> segments = parsePath(name, keyWordTable);
		Object value = object;
		for (Segment segment : segments) {
			if (value == null) return null;
			value = getSegmentValue(object, value, segment, ignoreNotExist, keyWordTable);
		}
		return value;
	}

	/**
	 * 경로에 값을 설정한다. 중간 값이 없으면 예외가 발생한다.
	 * @param object 대상 객체
	 * @param name 경로 (a.b[0].c)
	 * @param value 설정할 값
	 * @throws Exception 접근 오류
	 */
	public static void setFieldValueDrillDown(Object object, String name, Object value) throws Exception {
		setFieldValueDrillDown(object, name, value, false, null);
	}

	/**
	 * 경로에 값을 설정한다.
	 * @param object 대상 객체
	 * @param name 경로 (a.b[0].c)
	 * @param value 설정할 값
	 * @param create true 이면 없는 중간 Map 을 생성
	 * @throws Exception 접근 오류
	 */
	public static void setFieldValueDrillDown(Object object, String name, Object value, boolean create) throws Exception {
		setFieldValueDrillDown(object, name, value, create, null);
	}

	/**
	 * 경로에 값을 설정한다.
	 * @param object 대상 객체
	 * @param name 경로 (a.b[0].c)
	 * @param value 설정할 값
	 * @param create true 이면 없는 중간 Map 과 List 를 생성
	 * @param keyWordTable index, no drill down 기호 (null 이면 [ ] { })
	 * @throws Exception 접근 오류
	 */
	public static void setFieldValueDrillDown(Object object, String name, Object value, boolean create, KeyWordTable keyWordTable) throws Exception {
		List<Segment> segments = parsePath(name, keyWordTable);
		Object parent = object;
		for (int i = 0; i < segments.size() - 1; i++) {
			Segment segment = segments.get(i);
			Object child = getSegmentValue(object, parent, segment, create, keyWordTable);
			if (child == null) {
				if (!create) {
					throw new NullPointerException(Messages.getString("EnBeanUtility.nullValue", name, segment.name)); //$NON-NLS-1$
				}
				child = createSegment(object, parent, segment, keyWordTable);
			}
			parent = child;
		}
		setSegmentValue(object, parent, segments.get(segments.size() - 1), value, keyWordTable);
	}

	/**
	 * 한 단계(이름과 index, drill down 없음)의 값을 반환한다.
	 * @param object 대상 객체
	 * @param name 이름 (name[0] 형태 가능)
	 * @param ignoreNotExist true 이면 없는 bean 속성을 null 로 처리 (범위를 벗어난 index 는 Map 의 없는 키처럼 언제나 null)
	 * @return 값
	 * @throws Exception 접근 오류
	 */
	public static Object getFieldValueMulti(Object object, String name, boolean ignoreNotExist) throws Exception {
		if (object == null) return null;
		return getSegmentValue(object, object, parseSegment(name), ignoreNotExist, null);
	}

	/**
	 * 한 단계(이름과 index, drill down 없음)에 값을 설정한다.
	 * @param object 대상 객체
	 * @param name 이름 (name[0] 형태 가능)
	 * @param value 설정할 값
	 * @throws Exception 접근 오류
	 */
	public static void setFieldValueMulti(Object object, String name, Object value) throws Exception {
		setSegmentValue(object, object, parseSegment(name), value, null);
	}

	/**
	 * Map 의 키 값 또는 Bean 의 속성 값(getter, public field)을 반환한다.
	 * @param object 대상 객체
	 * @param name 이름
	 * @return 값
	 * @throws NoSuchFieldException getter 나 public field 가 없는 경우
	 * @throws IllegalAccessException 접근 불가
	 * @throws InvocationTargetException getter 실행 오류
	 */
	public static Object getFieldValue(Object object, String name)
		throws NoSuchFieldException, IllegalAccessException, InvocationTargetException {
		if (object instanceof Map) return ((Map<?, ?>) object).get(name);
		Class<?> clazz = object.getClass();
		String cap = capitalize(name);
		Method getter = findMethod(clazz, "get" + cap, 0); //$NON-NLS-1$
		if (getter == null) getter = findMethod(clazz, "is" + cap, 0); //$NON-NLS-1$
		if (getter != null) return getter.invoke(object);
		Field field = findPublicField(clazz, name);
		if (field != null) return field.get(object);
		throw new NoSuchFieldException(Messages.getString("EnBeanUtility.noSuchField", clazz.getName(), name)); //$NON-NLS-1$
	}

	/**
	 * 클래스(상위 클래스 포함)에 해당 이름의 field 또는 public getter 가 있는지 검사한다.
	 * @param clazz 클래스
	 * @param name 이름
	 * @return 존재 여부
	 */
	public static boolean existField(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getName().equals(name)) return true;
			}
		}
		String cap = capitalize(name);
		return findMethod(clazz, "get" + cap, 0) != null || findMethod(clazz, "is" + cap, 0) != null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Class.getName() 형태의 이름을 소스 표기로 바꾼다.
	 * 예) [Ljava.lang.String; -&gt; java.lang.String[], [B -&gt; byte[]
	 * @param className 클래스명
	 * @return 소스 표기 클래스명
	 */
	public static String toClassName(String className) {
		if (className == null || !className.startsWith("[")) return className; //$NON-NLS-1$
		int dim = 0;
		while (dim < className.length() && className.charAt(dim) == '[') dim++;
		String element = className.substring(dim);
		switch (element.charAt(0)) {
		case 'Z': element = "boolean"; break; //$NON-NLS-1$
		case 'B': element = "byte"; break; //$NON-NLS-1$
		case 'C': element = "char"; break; //$NON-NLS-1$
		case 'S': element = "short"; break; //$NON-NLS-1$
		case 'I': element = "int"; break; //$NON-NLS-1$
		case 'J': element = "long"; break; //$NON-NLS-1$
		case 'F': element = "float"; break; //$NON-NLS-1$
		case 'D': element = "double"; break; //$NON-NLS-1$
		case 'L':
			element = element.substring(1, element.endsWith(";") ? element.length() - 1 : element.length()); //$NON-NLS-1$
			break;
		default:
			break;
		}
		StringBuilder buffer = new StringBuilder(element);
		for (int i = 0; i < dim; i++) buffer.append("[]"); //$NON-NLS-1$
		return buffer.toString();
	}

	/**
	 * 기본 데이터형(boolean, byte, char, short, int, long, float, double) 이름인지 검사한다.
	 * @param type 타입명
	 * @return 기본 데이터형 여부
	 */
	public static boolean isPrimitive(String type) {
		return "boolean".equals(type) || "byte".equals(type) || "char".equals(type) || "short".equals(type) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			|| "int".equals(type) || "long".equals(type) || "float".equals(type) || "double".equals(type); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * 인자 수가 같은 public 생성자로 객체를 생성한다. 인자는 생성자의 파라미터 타입으로 변환된다.
	 * @param clazz 클래스
	 * @param args 인자 (null 이면 인자 없음)
	 * @return 생성된 객체
	 * @throws Exception 맞는 생성자가 없거나 생성 오류
	 */
	public static Object newInstance(Class<?> clazz, Object... args) throws Exception {
		Object[] params = args == null ? new Object[0] : args;
		Constructor<?>[] constructors = clazz.getConstructors();
		// Constructors that take the arguments as they are win over ones that need conversion.
		for (Constructor<?> constructor : constructors) {
			if (isAssignable(constructor.getParameterTypes(), params)) return constructor.newInstance(params);
		}
		for (Constructor<?> constructor : constructors) {
			Object[] converted = convert(constructor.getParameterTypes(), params);
			if (converted != null) return constructor.newInstance(converted);
		}
		throw new NoSuchMethodException(Messages.getString("EnBeanUtility.noSuchConstructor", clazz.getName(), params.length)); //$NON-NLS-1$
	}

	/**
	 * 이름과 인자 수가 같은 public 메소드를 실행한다. 인자는 메소드의 파라미터 타입으로 변환된다.
	 * @param object 대상 객체
	 * @param methodName 메소드명
	 * @param args 인자 (null 이면 인자 없음)
	 * @return 실행 결과
	 * @throws Exception 맞는 메소드가 없거나 실행 오류
	 */
	public static Object invokeMethod(Object object, String methodName, Object[] args) throws Exception {
		Object[] params = args == null ? new Object[0] : args;
		Method[] methods = object.getClass().getMethods();
		for (Method method : methods) {
			if (method.getName().equals(methodName) && isAssignable(method.getParameterTypes(), params)) return publicOf(object.getClass(), method).invoke(object, params);
		}
		for (Method method : methods) {
			if (!method.getName().equals(methodName)) continue;
			Object[] converted = convert(method.getParameterTypes(), params);
			if (converted != null) return publicOf(object.getClass(), method).invoke(object, converted);
		}
		throw new NoSuchMethodException(Messages.getString("EnBeanUtility.noSuchMethod", object.getClass().getName(), methodName, params.length)); //$NON-NLS-1$
	}

	/**
	 * 한 단계의 값을 읽는다.
	 */
	private static Object getSegmentValue(Object root, Object object, Segment segment, boolean ignoreNotExist, KeyWordTable keyWordTable) throws Exception {
		Object value = object;
		// "[0]" alone indexes the current object itself.
		if (!(segment.name.length() == 0 && !segment.indexes.isEmpty())) {
			value = getMember(object, segment.name, ignoreNotExist);
		}
		for (String index : segment.indexes) {
			if (value == null) return null;
			value = getElement(value, resolveIndex(root, index, keyWordTable));
		}
		return value;
	}

	/**
	 * 없는 한 단계를 만든다: 이름은 Map 이나 List(index 가 있으면), index 위치는 List 나 Map.
	 */
	private static Object createSegment(Object root, Object object, Segment segment, KeyWordTable keyWordTable) throws Exception {
		Object container = object;
		if (segment.name.length() > 0) {
			container = getMember(object, segment.name, true);
			if (container == null) {
				container = segment.indexes.isEmpty() ? new ValueMap() : new ValueList();
				setMember(object, segment.name, container);
			}
		}
		for (int i = 0; i < segment.indexes.size(); i++) {
			Object index = resolveIndex(root, segment.indexes.get(i), keyWordTable);
			Object element = getElement(container, index);
			if (element == null) {
				element = i < segment.indexes.size() - 1 ? new ValueList() : new ValueMap();
				setElement(container, index, element);
			}
			container = element;
		}
		return container;
	}

	/**
	 * 한 단계에 값을 쓴다.
	 */
	private static void setSegmentValue(Object root, Object object, Segment segment, Object value, KeyWordTable keyWordTable) throws Exception {
		if (segment.indexes.isEmpty()) {
			setMember(object, segment.name, value);
			return;
		}
		Object container = object;
		if (segment.name.length() > 0) container = getMember(object, segment.name, false);
		int last = segment.indexes.size() - 1;
		for (int i = 0; i < last; i++) {
			if (container == null) break;
			container = getElement(container, resolveIndex(root, segment.indexes.get(i), keyWordTable));
		}
		if (container == null) {
			throw new NullPointerException(Messages.getString("EnBeanUtility.nullValue", segment.name, segment.indexes)); //$NON-NLS-1$
		}
		setElement(container, resolveIndex(root, segment.indexes.get(last), keyWordTable), value);
	}

	/**
	 * 이름으로 값을 읽는다. (VariableResolver, Map, ResultSet, Bean)
	 */
	private static Object getMember(Object object, String name, boolean ignoreNotExist) throws Exception {
		if (object instanceof VariableResolver) {
			Variable variable = ((VariableResolver) object).getVariable(name);
			return variable == null ? null : variable.getValue();
		}
		if (object instanceof Map) return ((Map<?, ?>) object).get(name);
		if (object instanceof ResultSet) return ((ResultSet) object).getObject(name);
		try {
			return getFieldValue(object, name);
		} catch (NoSuchFieldException e) {
			if (ignoreNotExist) return null;
			throw e;
		}
	}

	/**
	 * 이름으로 값을 쓴다. (VariableResolver, Map, Bean)
	 */
	@SuppressWarnings("unchecked")
	private static void setMember(Object object, String name, Object value) throws Exception {
		if (object instanceof VariableResolver) {
			VariableResolver resolver = (VariableResolver) object;
			Variable variable = resolver.getVariable(name);
			if (variable != null) variable.setValue(value);
			else if (!resolver.setVariable(new Variable(name, value, resolver))) {
				throw new NoSuchFieldException(Messages.getString("EnBeanUtility.noSuchField", resolver.getClass().getName(), name)); //$NON-NLS-1$
			}
			return;
		}
		if (object instanceof Map) {
			((Map<Object, Object>) object).put(name, value);
			return;
		}
		Class<?> clazz = object.getClass();
		String setterName = "set" + capitalize(name); //$NON-NLS-1$
		Method setter = null;
		// A setter whose parameter takes the value as it is comes first.
		for (Method method : clazz.getMethods()) {
			if (!method.getName().equals(setterName) || method.getParameterTypes().length != 1) continue;
			if (setter == null) setter = method;
			if (isAssignable(method.getParameterTypes(), new Object[] { value })) {
				setter = method;
				break;
			}
		}
		if (setter != null) {
			setter.invoke(object, toType(value, setter.getParameterTypes()[0]));
			return;
		}
		Field field = findPublicField(clazz, name);
		if (field == null || Modifier.isFinal(field.getModifiers())) {
			throw new NoSuchFieldException(Messages.getString("EnBeanUtility.noSuchField", clazz.getName(), name)); //$NON-NLS-1$
		}
		field.set(object, toType(value, field.getType()));
	}

	/**
	 * index 로 값을 읽는다. (List, 배열, Map)
	 */
	private static Object getElement(Object container, Object index) throws Exception {
		if (container instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) container;
			return map.get(mapKey(map, index));
		}
		if (container instanceof List || container.getClass().isArray()) {
			int idx = toIndex(index);
			int size = container instanceof List ? ((List<?>) container).size() : Array.getLength(container);
			if (idx < 0 || idx >= size) return null;
			return container instanceof List ? ((List<?>) container).get(idx) : Array.get(container, idx);
		}
		throw new IllegalArgumentException(Messages.getString("EnBeanUtility.notIndexable", container.getClass().getName(), index)); //$NON-NLS-1$
	}

	/**
	 * index 위치에 값을 쓴다. (List 는 크기와 같은 index 이면 추가, 배열, Map)
	 */
	@SuppressWarnings("unchecked")
	private static void setElement(Object container, Object index, Object value) throws Exception {
		if (container instanceof Map) {
			Map<Object, Object> map = (Map<Object, Object>) container;
			map.put(mapKey(map, index), value);
		} else if (container instanceof List) {
			List<Object> list = (List<Object>) container;
			int idx = toIndex(index);
			if (idx == list.size()) list.add(value);
			else list.set(idx, value);
		} else if (container.getClass().isArray()) {
			Array.set(container, toIndex(index), toType(value, container.getClass().getComponentType()));
		} else {
			throw new IllegalArgumentException(Messages.getString("EnBeanUtility.notIndexable", container.getClass().getName(), index)); //$NON-NLS-1$
		}
	}

	/**
	 * Map 의 키: 문자 키를 사용하되, 그 키가 없고 같은 숫자의 Integer 키가 있으면 Integer 키
	 */
	private static Object mapKey(Map<?, ?> map, Object index) {
		String key = String.valueOf(index);
		if (!map.containsKey(key) && index instanceof Integer && map.containsKey(index)) return index;
		return key;
	}

	private static int toIndex(Object index) {
		if (index instanceof Number) return ((Number) index).intValue();
		return Integer.parseInt(String.valueOf(index).trim());
	}

	/**
	 * index 문자: 정수는 Integer, 따옴표 문자는 그 내용, 그 외에는 최상위 객체의 변수 값(없으면 문자 그대로)
	 */
	private static Object resolveIndex(Object root, String index, KeyWordTable keyWordTable) {
		String text = index.trim();
		if (text.matches("-?[0-9]+")) return Integer.valueOf(text); //$NON-NLS-1$
		if (EnUtility.isString(text)) return EnUtility.removeQuartMark(text);
		try {
			Object value = getFieldValueDrillDown(root, text, true, keyWordTable);
			if (value != null) return value;
		} catch (Exception e) {
			// not a variable: the text itself is the key
		}
		return text;
	}

	/**
	 * 경로를 단계별로 나눈다.
	 */
	private static List<Segment> parsePath(String path, KeyWordTable keyWordTable) {
		String ns = keyWordTable == null ? NO_DRILLDOWN_START : keyWordTable.getNoDrilldownStart();
		String ne = keyWordTable == null ? NO_DRILLDOWN_END : keyWordTable.getNoDrilldownEnd();
		String ip = keyWordTable == null ? INDEX_PREFIX : keyWordTable.getArrayIndexPrefix();
		String is = keyWordTable == null ? INDEX_SUFFIX : keyWordTable.getArrayIndexSuffix();
		List<Segment> segments = new ArrayList<Segment>();
		// A leading '.' starts at the root: ".code" reads as "code".
		int[] pos = new int[] { path.startsWith(".") ? 1 : 0 };
		while (true) {
			segments.add(readSegment(path, pos, ns, ne, ip, is));
			if (pos[0] >= path.length()) break;
			if (path.charAt(pos[0]) != '.') {
				throw new IllegalArgumentException(Messages.getString("EnBeanUtility.invalidPath", path, pos[0])); //$NON-NLS-1$
			}
			pos[0]++;
		}
		return segments;
	}

	/**
	 * 한 단계만으로 된 이름을 해석한다. ('.' 은 이름의 일부)
	 */
	private static Segment parseSegment(String name) {
		int[] pos = new int[] { 0 };
		Segment segment = readSegment(name, pos, "", "", INDEX_PREFIX, INDEX_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
		if (pos[0] < name.length()) {
			throw new IllegalArgumentException(Messages.getString("EnBeanUtility.invalidPath", name, pos[0])); //$NON-NLS-1$
		}
		return segment;
	}

	/**
	 * pos 위치부터 한 단계(이름과 index 들)를 읽는다. ns 가 빈 문자이면 '.' 에서 나누지 않는다.
	 */
	private static Segment readSegment(String path, int[] pos, String ns, String ne, String ip, String is) {
		Segment segment = new Segment();
		int i = pos[0];
		boolean hasIndex = ip != null && ip.length() > 0 && is != null && is.length() > 0;
		if (ns != null && ns.length() > 0 && ne != null && ne.length() > 0 && path.startsWith(ns, i)) {
			int end = path.indexOf(ne, i + ns.length());
			if (end == -1) {
				throw new IllegalArgumentException(Messages.getString("EnBeanUtility.invalidPath", path, i)); //$NON-NLS-1$
			}
			segment.name = path.substring(i + ns.length(), end);
			i = end + ne.length();
		} else {
			boolean split = ns != null && ns.length() > 0;
			int start = i;
			while (i < path.length() && !(split && path.charAt(i) == '.') && !(hasIndex && path.startsWith(ip, i))) i++;
			segment.name = path.substring(start, i);
		}
		while (hasIndex && path.startsWith(ip, i)) {
			int start = i + ip.length();
			int j = path.indexOf(is, start);
			if (j == -1) {
				throw new IllegalArgumentException(Messages.getString("EnBeanUtility.invalidPath", path, i)); //$NON-NLS-1$
			}
			segment.indexes.add(path.substring(start, j));
			i = j + is.length();
		}
		pos[0] = i;
		return segment;
	}

	private static String capitalize(String name) {
		if (name == null || name.length() == 0) return name;
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private static Method findMethod(Class<?> clazz, String name, int paramCount) {
		for (Method method : clazz.getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == paramCount) return publicOf(clazz, method);
		}
		return null;
	}

	/**
	 * Returns the method with this signature as a public class or interface of clazz declares it,
	 * so that it can be invoked on an instance of a non-public class. Null when none is public.
	 */
	public static Method findPublicMethod(Class<?> clazz, String name, Class<?>[] types) {
		if (clazz == null) return null;
		if (Modifier.isPublic(clazz.getModifiers())) {
			try {
				Method m = clazz.getMethod(name, types);
				if (Modifier.isPublic(m.getDeclaringClass().getModifiers())) return m;
			} catch (NoSuchMethodException e) {
				// continue with interfaces and superclass
			}
		}
		for (Class<?> face : clazz.getInterfaces()) {
			Method m = findPublicMethod(face, name, types);
			if (m != null) return m;
		}
		return findPublicMethod(clazz.getSuperclass(), name, types);
	}

	private static Method publicOf(Class<?> clazz, Method method) {
		Method m = findPublicMethod(clazz, method.getName(), method.getParameterTypes());
		return m != null ? m : method;
	}

	private static Field findPublicField(Class<?> clazz, String name) {
		try {
			return clazz.getField(name);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	/**
	 * 인자를 변환 없이 파라미터로 넘길 수 있는지 검사한다.
	 */
	private static boolean isAssignable(Class<?>[] types, Object[] args) {
		if (types.length != args.length) return false;
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null) {
				if (types[i].isPrimitive()) return false;
			} else if (!wrapper(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 인자를 파라미터 타입으로 변환한다. 변환할 수 없으면 null.
	 */
	private static Object[] convert(Class<?>[] types, Object[] args) {
		if (types.length != args.length) return null;
		Object[] converted = new Object[args.length];
		try {
			for (int i = 0; i < types.length; i++) {
				converted[i] = toType(args[i], types[i]);
				if (converted[i] == null && types[i].isPrimitive()) return null;
			}
		} catch (Exception e) {
			return null;
		}
		return converted;
	}

	/**
	 * 값을 타입에 맞게 변환한다. (이미 맞으면 그대로)
	 */
	private static Object toType(Object value, Class<?> type) throws Exception {
		if (value == null || wrapper(type).isInstance(value)) return value;
		return EnUtility.object2Object(value, type);
	}

	/**
	 * 기본형의 wrapper 클래스 (기본형이 아니면 그대로)
	 */
	public static Class<?> wrapper(Class<?> type) {
		if (!type.isPrimitive()) return type;
		if (type == Boolean.TYPE) return Boolean.class;
		if (type == Byte.TYPE) return Byte.class;
		if (type == Character.TYPE) return Character.class;
		if (type == Short.TYPE) return Short.class;
		if (type == Integer.TYPE) return Integer.class;
		if (type == Long.TYPE) return Long.class;
		if (type == Float.TYPE) return Float.class;
		if (type == Double.TYPE) return Double.class;
		return Void.class;
	}
}
