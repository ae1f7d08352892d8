package kr.obnetec.net.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;

/**
 * URL Encode 형식에 완전히 동일하지는 않지만, 관려 Request Parameter Map를 알싼하게 정리해주는 Utility라서 이름을 이렇게 지음.<br>
 * <br>
 * HttpRequestHeader에서 헤더 구분자와 파라미터 구분자를 &로 겹치는 관계로,
 * 파라미터 분리자를 지정할 수 있게 만듬.
 */
public class URLEncodeObject extends LinkedHashMap<String, Object> {
	/**
	 * 파라미터 구분 자 기본값 : &
	 */
	public static final char DEFAULT_SEPARATOR = '&';

	/**
	 * 파라미터 구분 자 값 변수
	 * 
	 * @see #getSeparator()
	 * @see #setSeparator(char)
	 */
	private char separator = DEFAULT_SEPARATOR;

	/**
	 * 초기 데이터 파싱 시, 텍스트 필드에서의 위치 인덱스
	 */
	private Map<String, Object> index;

	/**
	 * URLEncodeObject 기본 생성자<br>
	 * 파라미터 구분 자 기본 값: &
	 * 
	 * @see #URLEncodeObject(char)
	 * @see #DEFAULT_SEPARATOR
	 */
	public URLEncodeObject() {
		this(DEFAULT_SEPARATOR);
	}

	/**
	 * URL Encode 핸들러 생성자<br>
	 * 파라미터의 구분자를 지정한다.
	 * 
	 * @param separator
	 * @see #getSeparator()
	 * @see #setSeparator(char)
	 */
	public URLEncodeObject(final char separator) {
		super();
		this.separator = separator;
	}

	/**
	 * 주어진 텍스트에서 URL Encode 데이터를 파싱한다.
	 * 
	 * @param line
	 * @return Map<String,Object>
	 * @throws Exception
	 *             입력값 오류
	 */
	public Map<String, Object> parse(String line) throws Exception {
		return parse(line, System.getProperty("file.encoding"), true);
	}

	/**
	 * 주어진 텍스트에서 URL Encode 데이터를 파싱한다.
	 * 
	 * @param line
	 * @param encoding
	 * @param indexing
	 * @return Map<String,Object>
	 * @throws Exception
	 *             입력값 오류
	 */
	public Map<String, Object> parse(String line, String encoding, boolean indexing) throws Exception {
		// Every call starts from an empty map and, with indexing, a fresh position index, so results
		// of an earlier parse never mix in.
		this.clear();

		index = indexing ? new HashMap<String, Object>() : null;
		// With indexing, a blank line gives an empty map with an empty, non-null index, so the
		// position lookups return nothing rather than null.
		if (EnUtility.isBlank(line))
			return this;
		if (EnUtility.isBlank(encoding))
			encoding = System.getProperty("file.encoding");

		int idx;
		int oldIdx = 0;
		while (true) {
			// Empty pieces such as those between "&&" still reach parseElement, which drops them
			// as blank. For "a=1&b=2" the pieces start at offsets 0 and 4.
			idx = line.indexOf(separator, oldIdx);
			if (idx == -1) {
				// The text after the last separator is the final element; it is taken here when no
				// further separator exists.
				parseElement(oldIdx, line.substring(oldIdx), encoding, null);
				break;
			}
			parseElement(oldIdx, line.substring(oldIdx, idx), encoding, null);
			oldIdx = idx + 1;
		}
		return this;
	}

	/**
	 * 입력 스트림에서 URL Encode 데이터를 파싱한다.
	 * 
	 * @param argIS
	 * @param argEncoding
	 * @param argIndexing
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> parse(final java.io.InputStream argIS, String argEncoding, final boolean argIndexing)
			throws Exception {
		return parse(argIS, argEncoding, argIndexing, null);
	}

	/**
	 * 파라미터 별로 파서의 상태에 따라 이벤트를 받을 수 있음.
	 * 
	 * @param argIS
	 *            입력 스트림
	 * @param argEncoding
	 *            문자열 파싱 시 사용할 인코딩
	 * @param argIndexing
	 *            파싱 시 여러 이유로 인해 위치 정보가 필요하면 true
	 * @param argListener
	 *            null 가능. 이벤트 리스너.<br>
	 *            각 파라미터 레벨 별로 정리된 필드 정보만 제공한다.
	 * @return this
	 */
	public Map<String, Object> parse(final java.io.InputStream argIS, String argEncoding, final boolean argIndexing,
			final URLEncodeParseListener argListener) throws Exception {
		this.clear();

		// Without indexing the index is null, so getPath, getPositionKeys and getPositions return
		// null.
		if (argIndexing) {
			index = new HashMap<String, Object>();
		} else {
			index = null;
		}

		if (argIS == null)
			return this;
		if (argEncoding == null)
			argEncoding = System.getProperty("file.encoding");

		// idx counts bytes read, not characters, so positions from this parse are byte offsets. A
		// null baos means no pending bytes, so consecutive separators produce no element.
		int re, idx = 0;
		java.io.ByteArrayOutputStream baos = null;
		while (true) {
			re = argIS.read();
			// At end of stream, the bytes still pending form the last element.
			if (re == -1) {
				if (baos != null) {
					// 요소의 시작 위치 = 현재 위치 - 읽어 둔 바이트 수
					parseElement(idx - baos.size(), new String(baos.toByteArray(), argEncoding), argEncoding,
							argListener);
					baos = null;
				}
				break;
			}
			// The comparison is byte against char, so a separator above 0xFF never matches. For
			// "a=1&bc=2", the separator is at idx 3 with 3 bytes pending, so the element starts at
			// 0. At the end, idx is 8 with 4 bytes pending, so the last element starts at 4.
			if (re == separator) {
				if (baos != null) {
					parseElement(idx - baos.size(), new String(baos.toByteArray(), argEncoding), argEncoding,
							argListener);
					baos = null;
				}
			} else {
				if (baos == null) {
					baos = new java.io.ByteArrayOutputStream();
				}
				baos.write(re);
			}
			idx++;
		}
		return this;
	}

	/**
	 * URLEnocding 형태의 각 필드 중 _name=VALUE 하나를 파싱한다.
	 * 
	 * @param sIdx
	 *            시작 인덱스(입력스트림 원리이라 형태 엇는 문자열에서의 위치를 지정가능하게 함)<br>
	 *            까닭은 ${@link #getPath(int)} 참조
	 * @param element
	 *            한 요소의 문자열
	 * @param encoding
	 *            엔코딩
	 * @param argListener
	 *            이벤트 리스너
	 * @throws Exception
	 */
	private void parseElement(final int sIdx, final String element, final String encoding,
			final URLEncodeParseListener argListener) throws Exception {
		// Blank elements are ignored entirely; they are neither indexed nor stored.
		if (EnUtility.isBlank(element))
			return;
		// 이름과 값 분리
		int idx = element.indexOf('=');
		String name = null;
		Object value = null;
		// Only the first '=' splits, so the value may itself contain '='. An element without '='
		// gets an empty name and is stored as a value under "".
		if (idx != -1) {
			name = element.substring(0, idx);
			value = element.substring(idx + 1);
		} else {
			name = "";
			value = element;
		}

		// 문자열 내 위치 정보 세팅
		if (index != null) {
			// Positions are recorded before decoding, so the length counts encoded characters. In
			// stream mode this length may not match the byte offset's units.
			Position position = new Position(sIdx, element.length());
			// "a.b=1" is indexed under "/a/b", and an element with no name is indexed under "/".
			String path = name.replace('.', '/');
			if (!path.startsWith("/"))
				path = "/" + path;
			// A repeated path turns a single Position into a two-element array, and each later
			// repeat grows the array by one.
			Object oldPos = index.get(path);
			if (oldPos == null) {
				index.put(path, position);
			} else if (oldPos instanceof Position) {
				Position[] ps = new Position[2];
				ps[0] = (Position) oldPos;
				ps[1] = position;
				index.put(path, ps);
			} else if (oldPos instanceof Position[]) {
				Position[] ops = (Position[]) oldPos;
				Position[] ps = new Position[ops.length + 1];
				System.arraycopy(ops, 0, ps, 0, ops.length);
				ps[ops.length] = position;
				index.put(path, ps);
			}
		}

		// URL Decoding
		name = URLDecoder.decode(name, encoding);
		if (value != null) {
			value = URLDecoder.decode((String) value, encoding);
		}

		// 데이터 세팅
		if (argListener != null) {
			// In listener mode the map itself stays empty. The listener gets the full name and the
			// part after the last dot, e.g. "a.b.c" gives "c".
			int dotIdx = name.lastIndexOf('.');
			argListener.field(name, (dotIdx == -1) ? name : name.substring(dotIdx + 1), value);
		} else {
			// Repeated names accumulate into a String[]. For example, "x=1&x=2&x=3" stores
			// {"1","2","3"}.
			Object oldValue = EnBeanUtility.getFieldValueDrillDown(this, name, false);
			if (oldValue != null) {
				if (oldValue instanceof String) {
					String strs[] = new String[2];
					strs[0] = (String) oldValue;
					strs[1] = (String) value;
					value = strs;
				} else if (oldValue instanceof String[]) {
					String strs[] = new String[((String[]) oldValue).length + 1];
					System.arraycopy(((String[]) oldValue), 0, strs, 0, ((String[]) oldValue).length);
					strs[strs.length - 1] = (String) value;
					value = strs;
				}
			}
			EnBeanUtility.setFieldValueDrillDown(this, name, value, true);
		}
	}

	/**
	 * 현재 컨테이너 map를 파라미터 형태로 포매팅한다.
	 * 
	 * @return
	 * @throws Exception
	 */
	public String format() throws Exception {
		return format(null);
	}

	/**
	 * 모든 자식 요소를 문자열로 감싼다.<br>
	 * 구분자: 현재 지정된 구분자
	 * 
	 * @param encoding
	 *            부분 요소 URL Encoding에 사용할 인코딩, null이면 시스템 기본 인코딩(file.encoding) 사용
	 * @return
	 * @throws Exception
	 */
	public String format(String encoding) throws Exception {
		StringBuffer buffer = new StringBuffer();
		// Uses this map's own separator, so output can be parsed back with the same separator.
		format(null, this, buffer, encoding, separator);
		return buffer.toString();
	}

	/**
	 * 단순 문자열 리스트 타입의 개체를 URL Encode String 타입을 변환.<br>
	 * 요소가 String[]이면 같은 이름으로 여러 필드를 만든다.
	 * 
	 * @param obj
	 *            Map, Collection, String[], 문자열 등으로 구성된 계층적 구조의 개체.
	 * @param encoding
	 *            URL-Encode 사용할 엔코딩<br>
	 *            null이면 시스템 기본 인코딩(file.encoding) 사용<br>
	 *            설정값: ISO8859_1(JVM 스펙), EUC-KR(MS949), UTF-8
	 * @param argSeparator
	 *            필드사이에서 사용할 세퍼레이터 형식
	 * @return
	 * @throws Exception
	 */
	public static String format(Object obj, String encoding, char argSeparator) throws Exception {
		StringBuffer buffer = new StringBuffer();
		format(null, obj, buffer, encoding, argSeparator);
		return buffer.toString();
	}

	/**
	 * @param path
	 * @param obj
	 * @param buffer
	 * @param encoding
	 * @param argSeparator
	 * @throws Exception
	 * @see #format(Object, String, char)
	 */
	public static void format(String path, Object obj, StringBuffer buffer, String encoding, char argSeparator)
			throws Exception {
		if (EnUtility.isBlank(encoding))
			encoding = System.getProperty("file.encoding");
		// Map keys are joined with dots and null keys are skipped. For example, {a={b=1}} formats
		// as "a.b=1".
		if (obj instanceof Map) {
			Map map = ((Map) obj);
			Object[] keys = map.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				Object key = keys[i];
				if (key == null)
					continue;
				String keyStr = key.toString();
				String newPath = ((path != null) ? path + "." : "") + keyStr;
				format(newPath, map.get(key), buffer, encoding, argSeparator);
			}
			return;
		}
		if (obj instanceof Collection) {
			Collection collection = (Collection) obj;
			Object[] values = collection.toArray();
			for (int i = 0; i < values.length; i++) {
				// List items get an index suffix: a list ["x","y"] under "l" gives
				// "l[0]=x&l[1]=y".
				String newPath = ((path != null) ? path : "") + "[" + i + "]";
				Object value = values[i];
				format(newPath, value, buffer, encoding, argSeparator);
			}
			return;
		}

		// Only a Map or Collection may appear at the top level, because a plain value there has no
		// name.
		if (path == null) {
			throw new RuntimeException(Messages.getString("URLEncodeHandler.invalidObj", path, obj)); //$NON-NLS-1$
		}
		// Each array item is written as a separate field under the same name.
		if (obj instanceof String[]) {
			String[] values = (String[]) obj;
			for (int i = 0; i < values.length; i++) {
				appand(path, values[i], buffer, encoding, argSeparator);
			}
			return;
		}

		// A null value is written as an empty value, so the name still appears.
		String value = "";
		if (obj != null)
			value = obj.toString();
		appand(path, value, buffer, encoding, argSeparator);
	}

	/**
	 * @param name
	 * @param value
	 * @param buffer
	 * @param encoding
	 * @param argSeparator
	 * @throws Exception
	 */
	public static void appand(String name, String value, StringBuffer buffer, String encoding, char argSeparator)
			throws Exception {
		// A field whose name and value are both blank is left out, and a separator is added only
		// after existing content.
		boolean nameBlank = EnUtility.isBlank(name);
		boolean valueBlank = EnUtility.isBlank(value);
		if (nameBlank && valueBlank)
			return;
		if (buffer.length() > 0)
			buffer.append(argSeparator);
		// The name is appended as is; only the value is URL-encoded. A value with a blank name is
		// appended without encoding.
		if (!nameBlank) {
			buffer.append(name).append("=");
			value = URLEncoder.encode(value, encoding);
		}
		if (!valueBlank) {
			buffer.append(value);
		}
	}

	/**
	 * 텍스트 문자 정보 관리
	 */
	public static class Position implements Serializable {
		public static final long serialVersionUID = 1L;
		/**
		 * 데이터 시작 바이트 데이터(InputStream.read()의 결과 기준) 위치로, 0부터 시작
		 */
		public int offset;
		/**
		 * 데이터 길이
		 */
		public int length;

		private Position(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}

		/**
		 * 오프셋 위치가 포함되는지 여부
		 * 
		 * @param offset
		 * @return
		 */
		private boolean contains(int offset) {
			int start = this.offset;
			// The range is half-open, [offset, offset+length), and a negative length counts as
			// empty.
			int end = start + ((length >= 0) ? length : 0);
			if (offset >= start && offset < end)
				return true;
			return false;
		}

		@Override
		public String toString() {
			return this.offset + "(" + this.length + ")";
		}
	}

	/**
	 * 입력 오프셋 지점에 대한 필드의 레퍼런스를 반환한다.<br>
	 * inputstream으로 읽었을 경우, 문자셋 인코딩 별로 한글자 길이가 바를 수 있기에 offset에 대한 length 문자열 컬럼이 부정확할 수 있다.<br>
	 * 구현 상에 중첩된 경우에 대해서 garbage가 될 수 있기에 똑같은 구조를 반복됐을 경우는 필드명에 index 부분을 안 두므로,<br>
	 * 에러 캡쳐가 어려우니까 주의해야 한다.
	 * 
	 * @param offset
	 *            문자열 offset
	 * @return 레퍼런스 경로
	 */
	public String getPath(int offset) {
		if (this.index == null)
			return null;
		// HashMap order is unspecified, so when ranges overlap, which path is returned is not
		// fixed.
		String[] paths = this.index.keySet().toArray(new String[this.index.size()]);
		for (int i = 0; i < paths.length; i++) {
			Object ps = this.index.get(paths[i]);
			if (ps instanceof Position) {
				if (((Position) ps).contains(offset))
					return paths[i];
			} else if (ps instanceof Position[]) {
				Position[] array = ((Position[]) ps);
				for (int j = 0; j < array.length; j++) {
					if (array[j].contains(offset))
						return paths[i];
				}
			}
		}
		return null;
	}

	/**
	 * IndexMap내 모든 위치 키 배열
	 * 
	 * @return 위치, 레퍼런싱 경로 키 배열
	 */
	public String[] getPositionKeys() {
		if (this.index != null) {
			return this.index.keySet().toArray(new String[this.index.size()]);
		}
		return null;
	}

	/**
	 * 위치 정보 가져오기
	 * 
	 * @param path
	 *            참조 경로 지정
	 * @return 참조 경로로 지정한 컬럼의 위치 정보
	 */
	public Position[] getPositions(String path) {
		if (this.index == null || path == null)
			return null;
		Object ps = this.index.get(path);
		if (ps == null)
			return null;
		if (ps instanceof Position)
			return new Position[] { (Position) ps };
		if (ps instanceof Position[])
			return (Position[]) ps;
		return null;
	}

	public char getSeparator() {
		return separator;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.AbstractMap#toString()
	 */
	@Override
	public String toString() {
		try {
			// If formatting fails, e.g. because the encoding is unsupported, the plain map form is
			// returned instead.
			return format();
		} catch (Exception e) {
			return super.toString();
		}
	}
}
