package kr.obnetec.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * .properties 형식의 텍스트를 읽는다. 값은 String 배열이며, 같은 키가 여러 번 나오면
 * 나온 순서대로 배열에 추가된다. (한 번 나온 키는 한 개짜리 배열)
 */
public class EnProperties {

	/**
	 * key -> values, in the order the keys were first read
	 */
	private final LinkedHashMap<String, String[]> table = new LinkedHashMap<String, String[]>();

	/**
	 * 키 목록 반환
	 * @return 키 Set
	 */
	public Set<String> keySet() {
		return table.keySet();
	}

	/**
	 * 키의 값 반환
	 * @param key 키
	 * @return 값 배열 (없으면 null)
	 */
	public String[] get(String key) {
		return table.get(key);
	}

	/**
	 * ISO-8859-1로 읽는다. (그 밖의 문자는 \\uXXXX로 기술)
	 * @param is 입력 스트림
	 * @throws IOException 읽기 오류
	 */
	public void load(InputStream is) throws IOException {
		load(is, null);
	}

	/**
	 * 주어진 인코딩으로 읽는다.
	 * @param is 입력 스트림
	 * @param encoding 문자 인코딩 (null이면 ISO-8859-1)
	 * @throws IOException 읽기 오류
	 */
	public void load(InputStream is, String encoding) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding == null ? "ISO-8859-1" : encoding)); //$NON-NLS-1$
		String line;
		while ((line = reader.readLine()) != null) {
			line = trimLeading(line);
			// Blank lines and comment lines (# or !) are skipped. A comment line never continues.
			if (line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == '!') continue;
			StringBuilder buffer = new StringBuilder(line);
			// An odd number of trailing backslashes joins the next line, without its leading
			// whitespace.
			while (isContinued(buffer)) {
				buffer.setLength(buffer.length() - 1);
				String next = reader.readLine();
				if (next == null) break;
				buffer.append(trimLeading(next));
			}
			parseLine(buffer.toString());
		}
	}

	/**
	 * 한 논리 행을 key와 value로 나누어 저장한다.
	 */
	private void parseLine(String line) {
		int length = line.length();
		int keyEnd = 0;
		boolean separator = false;
		// The key ends at the first unescaped '=', ':' or whitespace.
		while (keyEnd < length) {
			char c = line.charAt(keyEnd);
			if (c == '\\') {
				keyEnd += 2;
				continue;
			}
			if (c == '=' || c == ':') {
				separator = true;
				break;
			}
			if (isWhitespace(c)) break;
			keyEnd++;
		}
		if (keyEnd > length) keyEnd = length;
		int valueStart = separator ? keyEnd + 1 : keyEnd;
		while (valueStart < length && isWhitespace(line.charAt(valueStart))) valueStart++;
		// "key = value": one '=' or ':' after the whitespace still separates.
		if (!separator && valueStart < length && (line.charAt(valueStart) == '=' || line.charAt(valueStart) == ':')) {
			valueStart++;
			while (valueStart < length && isWhitespace(line.charAt(valueStart))) valueStart++;
		}
		String key = unescape(line.substring(0, keyEnd));
		String value = unescape(line.substring(Math.min(valueStart, length)));

		String[] values = table.get(key);
		if (values == null) {
			values = new String[] { value };
		} else {
			String[] temp = new String[values.length + 1];
			System.arraycopy(values, 0, temp, 0, values.length);
			temp[values.length] = value;
			values = temp;
		}
		table.put(key, values);
	}

	/**
	 * \t \n \r \f \\uXXXX 등의 escape를 풀어낸다. 그 밖의 \x는 x가 된다.
	 */
	private static String unescape(String text) {
		if (text.indexOf('\\') < 0) return text;
		int length = text.length();
		StringBuilder buffer = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (c != '\\' || i + 1 >= length) {
				buffer.append(c);
				continue;
			}
			c = text.charAt(++i);
			switch (c) {
			case 't': buffer.append('\t'); break;
			case 'n': buffer.append('\n'); break;
			case 'r': buffer.append('\r'); break;
			case 'f': buffer.append('\f'); break;
			case 'u':
				if (i + 4 >= length) {
					throw new IllegalArgumentException("Malformed \\uxxxx encoding: " + text); //$NON-NLS-1$
				}
				try {
					buffer.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Malformed \\uxxxx encoding: " + text); //$NON-NLS-1$
				}
				i += 4;
				break;
			default:
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * 행 끝의 backslash 개수가 홀수이면 다음 행으로 이어진다.
	 */
	private static boolean isContinued(CharSequence line) {
		int count = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) count++;
		return count % 2 == 1;
	}

	private static String trimLeading(String line) {
		int i = 0;
		while (i < line.length() && isWhitespace(line.charAt(i))) i++;
		return line.substring(i);
	}

	private static boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || c == '\f';
	}
}
