/*
 * Walks a map tree depth-first and reports entries to overridable hooks. A nested ValueMap is
 * bracketed by startGroup and endGroup, each element of a ValueList gets its own group pair, and
 * all other values go to value. Paths join keys with the separator and begin with it when
 * startedWithSeparator is set.
 */
package kr.obnetec.packet;

import java.util.List;
import java.util.Map;

import kr.obnetec.common.ValueList;
import kr.obnetec.common.ValueMap;
import kr.obnetec.util.EnUtility;

public class MapVisitor {
	private Map<String, Object> map;
	private char separator = '.';
	private boolean startedWithSeparator;

	public MapVisitor(Map<String, Object> map) {
		this(map, '.', false);
	}

	public MapVisitor(Map<String, Object> map, char separator, boolean startedWithSeparator) {
		this.map = map;
		this.separator = separator;
		this.startedWithSeparator = startedWithSeparator;
	}

	public void parse() {
		parse("", map);
	}

	private void parse(String path, Map<String, Object> m) {
		if (m == null) {
			return;
		}
		// Iterates over a snapshot of the keys, so hooks may change the map during the walk.
		for (String key : m.keySet().toArray(new String[m.size()])) {
			String newPath = null;
			if (isStartedWithSeparator()) {
				newPath = path + getSeparator() + key;
			} else {
				// With '.' and no leading separator, key b under a gives "a.b"; with the flag set,
				// the same key gives ".a.b".
				newPath = EnUtility.isBlank(path) ? key : path + getSeparator() + key;
			}
			Object value = m.get(key);
			if (value instanceof ValueMap) {
				startGroup(newPath, key);
				parse(newPath, (Map<String, Object>) value);
				endGroup(newPath, key);
			} else if (value instanceof ValueList) {
				Object[] objects = ((List<Object>) value).toArray();
				for (Object object : objects) {
					startGroup(newPath, key);
					if (object instanceof ValueMap) {
						parse(newPath, (Map<String, Object>) object);
					} else {
						// Scalar list elements get the path plus a literal dot, whatever the
						// separator is.
						value(newPath + ".", key, object);
					}
					endGroup(newPath, key);
				}
			} else {
				value(newPath, key, value);
			}
		}
	}

	protected void startGroup(String path, String name) {
	}

	protected void value(String path, String name, Object value) {
	}

	protected void endGroup(String path, String name) {
	}

	public char getSeparator() {
		return separator;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public boolean isStartedWithSeparator() {
		return startedWithSeparator;
	}

	public void setStartedWithSeparator(boolean startedWithSeparator) {
		this.startedWithSeparator = startedWithSeparator;
	}
}
