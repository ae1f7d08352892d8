/*
 * A JsonReader that reports tokens to a subclass as the caller pulls them. Each overridden value
 * reader returns its token as usual, but first passes it to the abstract nextValue along with a
 * dotted path, the last name segment and any array indices derived from getPath. beginObject and
 * endObject likewise call startField and endField. A non-null scalar read inside an array is also
 * wrapped in its own startField and endField pair for the enclosing array's path.
 */
package kr.obnetec.packet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import kr.obnetec.google.gson.stream.JsonReader;
import kr.obnetec.util.EnUtility;

/**
 * JSON 데이터 처리중에 값을 처리하기 위한 리스너용 추상 클래스 입니다.<br>
 * 
 * 
 */
public abstract class JsonListener extends JsonReader {
	/**
	 * These three are recomputed by resetCurrentPath before every callback and are only passed on
	 * as callback arguments.
	 */
	private String currentName;
	private String currentPath;
	private int[] currentArrayIndex;

	/**
	 * Decodes with the platform default charset.
	 */
	public JsonListener(InputStream is) {
		super(new BufferedReader(new InputStreamReader(is)));
	}

	/**
	 * A blank encoding falls back to the platform default; an unknown name throws
	 * UnsupportedEncodingException.
	 */
	public JsonListener(InputStream is, String encoding) throws UnsupportedEncodingException {
		super(new BufferedReader(EnUtility.isBlank(encoding) == true ? new InputStreamReader(is) : new InputStreamReader(is, encoding)));
	}

	public JsonListener(Reader in) {
		super(in);
	}

	@Override
	public boolean nextBoolean() throws IOException {
		// The value is read before it is reported, so the path comes from getPath after the token
		// is consumed.
		boolean re = super.nextBoolean();
		nextValue(re);
		return re;
	}

	@Override
	public double nextDouble() throws IOException {
		double re = super.nextDouble();
		nextValue(re);
		return re;
	}

	@Override
	public int nextInt() throws IOException {
		int re = super.nextInt();
		nextValue(re);
		return re;
	}

	@Override
	public long nextLong() throws IOException {
		long re = super.nextLong();
		nextValue(re);
		return re;
	}

	@Override
	public BigDecimal nextNumber() throws IOException {
		BigDecimal re = super.nextNumber();
		nextValue(re);
		return re;
	}

	@Override
	public void nextNull() throws IOException {
		super.nextNull();
		nextValue(null);
	}

	@Override
	public String nextString() throws IOException {
		String re = super.nextString();
		nextValue(re);
		return re;
	}

	private void resetCurrentPath(boolean value) {
		String path = getPath();
		// Paths shorter than two characters, such as the bare root, reset all three fields to
		// empty or null.
		if (EnUtility.isBlank(path) || path.length() < 2) {
			currentPath = "";
			currentName = "";
			currentArrayIndex = null;
			return;
		}
		// Drops the root marker: "$." before object members, or just "$" when the root is an
		// array.
		if (path.startsWith("$.")) {
			path = path.substring(2);
		} else {
			path = path.substring(1);
		}
		String name = "";
		ArrayList<Integer> arrayIndexList = null;
		if (!EnUtility.isBlank(path)) {
			StringBuffer buffer = new StringBuffer();
			String[] tokens = EnUtility.splitString(path, '.');
			for (int i = 0; i < tokens.length; i++) {
				// A dot goes between segments unless the previous one already ends with the dot an
				// index left behind.
				if (i > 0 && !buffer.toString().endsWith(".")) {
					buffer.append('.');
				}
				name = tokens[i];
				// Each [n] is taken out as an index and replaced by a dot; "b[0][1]" gives indices
				// 0 and 1 and name "b..". An unclosed bracket ends the loop.
				while (true) {
					int idx = name.indexOf('[');
					if (idx == -1) {
						break;
					}
					int idx2 = name.indexOf(']', idx + 1);
					if (idx2 == -1) {
						break;
					}
					if (arrayIndexList == null) {
						arrayIndexList = new ArrayList<Integer>();
					}
					arrayIndexList.add(Integer.parseInt(name.substring(idx + 1, idx2)));
					name = name.substring(0, idx) + "." + name.substring(idx2 + 1);
				}
				buffer.append(name);
			}
			path = buffer.toString();
		}
		// Objects drop one trailing dot, so "items[0]" becomes path "items"; values keep it,
		// giving "items." for a scalar element.
		if (value == false) {
			if (path.endsWith(".")) {
				path = path.substring(0, path.length() - 1);
			}
			if (name.endsWith(".")) {
				name = name.substring(0, name.length() - 1);
			}
		}
		this.currentPath = path;
		this.currentName = name;
		// With two or more indices the last is lowered by one, while a lone index is kept;
		// "a[0].b[2]" yields {0, 1}.
		if (arrayIndexList != null) {
			this.currentArrayIndex = new int[arrayIndexList.size()];
			for (int i = 0; i < currentArrayIndex.length; i++) {
				currentArrayIndex[i] = arrayIndexList.get(i);
				if (currentArrayIndex.length > 1 && i == currentArrayIndex.length - 1) {
					currentArrayIndex[i]--;
				}
			}
		} else {
			this.currentArrayIndex = null;
		}
	}

	@Override
	public void beginObject() throws IOException {
		super.beginObject();
		resetCurrentPath(false);
		if (currentPath != null) {
			startField(currentPath, currentName, currentArrayIndex);
		}
	}

	@Override
	public void endObject() throws IOException {
		super.endObject();
		resetCurrentPath(false);
		if (currentPath != null) {
			endField(currentPath, currentName, currentArrayIndex);
		}
	}

	/**
	 * For a scalar element of array "tags", the value is reported at "tags." between startField
	 * and endField for group "tags", found by cutting at the last dot.
	 */
	private void nextValue(Object object) {
		resetCurrentPath(true);
		String groupPath = null;
		String groupName = null;

		String path = getPath();
		if (path.endsWith("]") && isSingleType(object)) {
			int idx = currentPath.lastIndexOf('.');
			if (idx != -1) {
				groupPath = currentPath.substring(0, idx);
			}
			idx = currentName.lastIndexOf('.');
			if (idx != -1) {
				groupName = currentName.substring(0, idx);
			}
			if (groupPath != null) {
				startField(groupPath, groupName, currentArrayIndex);
			}
		}

		nextValue(currentPath, currentName, currentArrayIndex, object);

		if (groupPath != null) {
			endField(groupPath, groupName, currentArrayIndex);
		}
	}

	private static final boolean isSingleType(Object object) {
		// Null is not single, so null array elements get no group events.
		if (object == null) {
			return false;
		}
		if (object instanceof CharSequence) {
			return true;
		}
		if (object instanceof Number) {
			return true;
		}
		if (object instanceof Boolean) {
			return true;
		}
		if (object instanceof Character) {
			return true;
		}
		if (object instanceof Date) {
			return true;
		}
		if (object instanceof byte[]) {
			return true;
		}
		return object.getClass().isPrimitive();
	}

	/**
	 * Empty by default, so a subclass need only implement nextValue.
	 */
	protected void startField(String path, String name, int[] arrayIndex) {
	}

	protected void endField(String path, String name, int[] arrayIndex) {
	}

	protected abstract void nextValue(String path, String name, int[] arrayIndex, Object value);
}
