package kr.obnetec.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.util.Base64Coder;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.Filter;

import org.w3c.dom.Document;

/**
 * 전문의 특정 위치나 특정영역, Header의 필드 등에 대한 비교 조건을 판단하고
 * 특정 영역의 데이터를 추출하기 위하여 사용하는 클래스
 *
 * - 데이터 조회위치는 Body, header, 전체가 있는데 이들은
 *   path 속성값을 설정했는지와 pathpos 속성값에 따라 결정.
 *   이 값이 가능한 값은 Compare.PATH_POS* 로 시작하는 값들임.
 */
public class Compare implements Serializable {
	static final long serialVersionUID = 5440899729501048373L;

	public static final char PATH_POS_BODY   = 'B';
	public static final char PATH_POS_HEADER = 'H';
	public static final char PATH_POS_ALL    = 'A';

	public static final String ENCODING_HEXA   = "Hexa";
	public static final String ENCODING_BASE64 = "Base64";


	/** 필드 이름 */
	public String name;

	/** 전문 내의 offset */
	public int offset=-1;

	/** 전문 내의 길이 */
	public int length=-1;

	/** XML/Map의 경우 path를 설정 */
	public String path;

	/** path의 위치값을 결정하기 위한 값. EX) body, header, all */
	// Default는 Body이며, 아래 Compare.PATH_POS* 값 중 하나.
	public char pathPos = PATH_POS_BODY;

	/** Pattern와 매칭되는지 여부. */
	public boolean pattern;

	/** 값 추출시 사용하는 인코딩(Hexa, Base64). 설정된 경우 대소문자 구분 없이 비교함. */
	public String encoding;

	/** 정상적인 값 목록. 여러개일 수도 있음. 기본값이 없는 필드는 null */
	public String value;

	/** splitting된 value 값. */
	public transient String[] values;

	/** Pattern 사용시 Filter 객체 저장용 */
	public transient Filter[] filters;

	/**
	 * values is transient, so after Java deserialization it is null until rebuilt; isMatch then
	 * skips this compare.
	 */
	private boolean existValues() {
		if(values != null && values.length > 0) return true;
		else return false;
	}

	private boolean existPath() {
		return !EnUtility.isBlank(path);
	}

	private boolean isPathFromHeader() {
		if(pathPos == PATH_POS_HEADER || pathPos == PATH_POS_ALL) return true;
		else return false;
	}

	/**
	 * A pathPos of 0 also counts as body; 'A' reads from both header and body.
	 */
	private boolean isPathFromBody() {
		if(pathPos == 0
				|| pathPos == PATH_POS_BODY
				|| pathPos == PATH_POS_ALL)
		{
			return true;
		}
		else return false;
	}

	/**
	 * Any one non-blank entry matching is enough. With variables, entries are substituted and a
	 * new Filter built per call; otherwise Filters are cached in filters by the index of values.
	 */
	private boolean existValues(String variable, Map<String, Object> variables) {
		if(variable == null || !existValues()) return false;

		boolean encodingExist = !EnUtility.isBlank(encoding);
		for(int i=0; i<values.length; i++) {
			String v = values[i];
			if(EnUtility.isBlank(v)) continue;

			if(pattern) {
				Filter filter = null;
				if(variables != null) {
					filter = new Filter(EnUtility.getFixedString(v, variables));
				} else {
					if(filters == null) filters = new Filter[values.length];
					filter = filters[i];
					if(filter == null) filters[i] = filter = new Filter(v);
				}

				if(filter.isFiltered(variable))
					return true;
			} else {
				String vl = variables != null ? EnUtility.getFixedString(v, variables) : v;
				if(encodingExist) {
					if(variable.equalsIgnoreCase(vl))
						return true;
				} else {
					if(variable.equals(vl))
						return true;
				}
			}
		}

		return false;
	}


	/**
	 * 입력된 props 내부의 각각의 compare에 해당하는 필드의 값이 해당 compare값과 일치하
	 * 는지 여부를 판단한다.
	 *
	 * @param compares	비교 조건값들
	 * @param props		입력된 필드와 그 값들의 맵핑 객체
	 */
	public static final boolean isMatch(Compare[] compares, Map<String, Object> props) {
		return isMatch(compares, props, null);
	}


	/**
	 * 입력된 props 내부의 각각의 compare에 해당하는 필드의 값이 해당 compare값과 일치하
	 * 는지 여부를 판단한다.
	 * 만약 variables 객체가 있다면 compare의 비교값들을 variables 객체의 값을 참조하여
	 * 변수값으로 치환하여 비교한다.
	 *
	 * @param compares		비교 조건값들
	 * @param props			입력된 필드와 그 값들의 맵핑 객체
	 * @param variables		변수치환을 위한 변수(치환)값 저장용. null이 입력될 수 있음.
	 */
	public static final boolean isMatch(Compare[] compares
			, Map<String, Object> props
			, Map<String, Object> variables)
	{
		// Every compare with values must match. Null compares give true; a field missing from
		// props, or null props, fails.
		boolean match = true;
		if(compares != null) {
			for(Compare compare : compares) {
				if(!compare.existValues()) {
					continue;
				}

				Object value = props != null ? props.get(compare.name) : null;
				if(value!= null) {
					if(!compare.existValues(value.toString(), variables)) {
						match = false;
						break;
					}
				} else {
					match = false;
					break;
				}
			}
		}

		return match;
	}


	/**
	 * E.g. F1 with offset 0, length 10 gives "F1=[0~10]"; with length 0, "F1=[0~]".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(name);
		buffer.append("=");

		if(existPath()) {
			buffer.append(path).append("(").append(pathPos).append(")");
		}

		if(offset >= 0) {
			buffer.append("[").append(offset).append("~");
			if(length > 0) {
				buffer.append(offset + length);
			}
			buffer.append("]");

			if(!EnUtility.isBlank(encoding))
				buffer.append("(").append(encoding).append(")");
		}

		return buffer.toString();
	}


	/**
	 * 입력된 data 정보로부터 compares 설정 조건을 만족하는 필드 정보와 값을 구하여 맵핑
	 * 객체로 반환한다.
	 *
	 * @param msgId			오류처리시 참조용 메시지 식별자
	 * @param compares		구하려는 필드 정보와 조회 위치 정보가 포함된 배열
	 * @param data			필드 정보가 포함된 전체 데이터(Header, Body 모두 포함된 것.)
	 * @param cloader		data가 DOM 객체일 경우 XPath 생성시 필요
	 * @return				compares에 지정된 필드 정보와 그 값이 맵핑된 맵 객체.
	 * 						만약 compares 객체가 없거나 그 길이가 0일 경우에는 null을 반환한다.
	 */
	public static final Map<String, Object> getCompareFieldData(String msgId
			, Compare[] compares
			, Object data
			, ClassLoader cloader) throws Exception
	{
		if(compares == null || compares.length == 0) {
			return null;
		}

		Map<String, Object> props = null;
		ILogger dpLog = BaseLogger.getContextLogger();

		final String logPrefix = msgId != null ? "Message identifier[" + msgId + "] " : "";

		// header 정보만 필요한지, body 추출을 해야하는지 여부 결정
		List<Compare> headers = null;
		List<Compare> bodys = null;

		// A path compare with pos 'A' goes into both lists; one without a path is offset based and
		// goes to body only.
		for(Compare cp : compares) {
			if(cp.existPath() && cp.isPathFromHeader()) {
				if(headers == null) headers = new ArrayList<Compare>();
				headers.add(cp);
			}

			if(!cp.existPath()
					|| cp.isPathFromBody())
			{
				if(bodys == null) bodys = new ArrayList<Compare>();
				bodys.add(cp);
			}
		}

		// 헤더 값이 필요할 경우 대비용 변수
		Map<String, Object> headerData = null;
		String charset = null;

		if(data instanceof NetData) {
			NetData nd = (NetData) data;
			headerData = nd.header;
			charset = nd.contentEncoding;

			// Stream content is converted only when a body field is needed.
			if(bodys != null && nd.isStreamData()) {
				nd.convertStreamToObject();
			}

			data = nd.content;
		}

		// header에서 필요한 데이터들을 먼저 찾기 위해.
		if(headerData != null && headers != null) {
			for(Compare cp : headers) {
				if(cp.existPath() && cp.isPathFromHeader()) {
					Object obj = EnBeanUtility.getFieldValueDrillDown(headerData, cp.path);
					String value = obj == null ? null : obj.toString();
					if(props == null) props = new HashMap<String, Object>();
					addValue(logPrefix, dpLog, cp, value, true, props);
				}
			}
		}

		// 여기부터는 body에서 가져와야하므로 존재하는지 여부 체크
		if(bodys == null) {
			return props;
		}

		if(data instanceof byte[]) {
			if(props == null) props = new HashMap<String, Object>();

			final byte[] msg = (byte[]) data;
			for(Compare cp : bodys) {
				// Only ranges that fit are read: offset 4, length 6 needs at least 10 bytes. Other
				// compares stay out of props, so isMatch fails on them.
				if(cp.offset >= 0 && msg.length > cp.offset
						&& cp.length > 0 && msg.length >= (cp.offset + cp.length))
				{
					String value = null;
					if(EnUtility.isBlank(cp.encoding)) {
						value = NetData.toString(msg, cp.offset, cp.length, charset);
					} else {
						// Any other encoding, or another case of these names, leaves value null,
						// stored as an empty string.
						if(Compare.ENCODING_HEXA.equals(cp.encoding)) {
							value = EnUtility.toHexString(msg, cp.offset, cp.length);
						}
						else if(Compare.ENCODING_BASE64.equals(cp.encoding)) {
							value = new String(Base64Coder.encode(msg, cp.offset, cp.length));
						}
					}
					// false, since the byte range is already applied.
					addValue(logPrefix, dpLog, cp, value, false, props);
				}
			}
		} else if(data instanceof Document) {
			if(props == null) props = new HashMap<String, Object>();

			final Document msg = (Document) data;

			// XPathFactory.newInstance finds its implementation through the context class loader;
			// the old loader is restored in finally, even on failure.
			Thread thread = Thread.currentThread();
			ClassLoader orgLoader = thread.getContextClassLoader();
			try {
				thread.setContextClassLoader(cloader);
				XPathFactory xpathfactory = XPathFactory.newInstance();
				final XPath xpath = xpathfactory.newXPath();

				String aValue = null;

				for(Compare cp : bodys) {
					if(cp.existPath() && cp.isPathFromBody()) {
						// 점 구분 경로를 절대 XPath 경로로 변환
						String xpression = cp.path.replace('.', '/');
						if(!xpression.startsWith("/")) xpression = "/" + xpression;

						aValue = (String) xpath.evaluate(xpression, msg, XPathConstants.STRING);
						addValue(logPrefix, dpLog, cp, aValue, true, props);
					}
				}
			} finally {
				thread.setContextClassLoader(orgLoader);
			}
		} else if(data instanceof Map) {
			if(props == null) props = new HashMap<String, Object>();

			final Map msg = (Map) data;
			for(Compare cp : bodys) {
				if(cp.existPath() && cp.isPathFromBody()) {
					String xpath = cp.path;
					xpath = xpath.replace('/', '.');
					if(xpath.startsWith(".")) xpath = xpath.substring(1);
					Object obj = EnBeanUtility.getFieldValueDrillDown(msg, xpath);
					String value = obj == null ? null : obj.toString();
					addValue(logPrefix, dpLog, cp, value, true, props);
				}
			}
		} else if(data != null) {
			if(dpLog != null && dpLog.isWarn())
				dpLog.warn(Messages.getString("Compare.invalidObject"
						, data.getClass().getName()));
		} else {
			if(dpLog != null && dpLog.isWarn())
				dpLog.warn(Messages.getString("Compare.objectIsNull"));
		}

		return props;
	}


	/**
	 * 필드 값을 맵에 추가한다. valueToSub가 true 이면 offset, length 값으로 부분 문자열을 구한다.
	 */
	private static void addValue(final String logPrefix
			, ILogger dpLog
			, Compare cp
			, String value
			, boolean valueToSub
			, Map<String, Object> props) throws Exception
	{
		if(dpLog != null && dpLog.isDebug()) {
			dpLog.debug(logPrefix +": " + cp.toString() + " == \"" + value + "\"");
		}

		// A negative offset means 0, and a length of 0 or less means to the end: "ABCDEFGH" with
		// offset 2, length 3 gives "CDE". A range past the end, or an empty value, throws.
		if(valueToSub && value != null) {
			if(cp.offset >= 0 || cp.length > 0) {
				final int offset = cp.offset >= 0 ? cp.offset : 0;
				final int length = cp.length > 0 ? (offset + cp.length) : value.length();
				if(offset < value.length() && length >= 0 && length <= value.length()) {
					value = value.substring(offset, length);

					if(dpLog != null && dpLog.isDebug()) {
						dpLog.debug(logPrefix +": " + cp.toString()
								+ ", Substring:(" + offset + "~" + length + ") == \"" + value + "\"");
					}
				} else {
					throw new Exception(Messages.getString("Compare.invalidOffset"
							, cp.offset
							, cp.length
							, offset, length
							, value));
				}
			}
		}

		// Null becomes "" and values are trimmed, so padding does not affect comparison.
		props.put(cp.name, value == null ? "" : value.trim());
	}

	/**
	 * Only the first character counts, case-sensitive: "header" falls back to body, as do null,
	 * empty and unknown values.
	 */
	public void setPathPosString(String pos) {
		char posc = pos != null && pos.length() > 0 ? pos.charAt(0) : PATH_POS_BODY;
		if(posc != PATH_POS_ALL && posc != PATH_POS_HEADER && posc != PATH_POS_BODY) {
			posc = PATH_POS_BODY;
		}

		this.pathPos = posc;
	}
}
