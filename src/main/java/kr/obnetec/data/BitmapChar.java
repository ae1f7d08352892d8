/*
 * Offers the same Map view as Bitmap, but with one char per flag: '1' reads as true and any other
 * char as false. put writes '1' or '0', clear fills the array with spaces, and keys, entries and
 * values run over every char index in order. Keys and values are converted by the same rules as in
 * Bitmap, and remove throws.
 */
package kr.obnetec.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kr.obnetec.util.EnUtility;

public class BitmapChar implements Map {

	private char[] bitmap;

	/**
	 * Entries keep only the index and read or write through the owning map on each call.
	 */
	public class BitmapCharEntry implements Map.Entry<Integer, Object> {
		private int index;
		private BitmapChar map;
		private BitmapCharEntry(int index, BitmapChar map) {
			this.index = index;
			this.map = map;
		}
		public Integer getKey() {
			return index;
		}
		public Object getValue() {
			return map.get(this.index);
		}
		public Object setValue(Object v) {
			return map.put(this.index, v);
		}
		@Override
		public String toString() {
			return new StringBuilder(String.valueOf(this.index))
				.append("=")
				.append(BitmapChar.toBoolean(getValue())?"T":"F")
				.toString();
		}
	}

	public BitmapChar(char[] value) {
		this.bitmap = value;
	}

	public BitmapChar(String text) {
		bitmap = EnUtility.stringToBitmapChar(text);
	}

	/**
	 * Allocates four chars per unit of length, so 16 gives 64 flags; a negative length leaves the
	 * array null.
	 */
	public BitmapChar(int length) {
		if (length>=0)
			bitmap = new char[(length*4)];
	}

	public String toString() {
		return EnUtility.bitmapCharToString(bitmap);
	}

	public void clear() {
		if (bitmap != null) {
			for (int i=0; i<bitmap.length; i++)
				bitmap[i] = ' ';
		}
	}

	private static int toInteger(Object index) {
		if (index == null) return -1;
		else if (index instanceof Number) return ((Number)index).intValue();
		else if (index instanceof CharSequence) return Integer.parseInt(index.toString());
		throw new RuntimeException(Messages.getString("Bitmap.invalidIndexType", index.getClass().getName()));
	}

	public boolean containsKey(Object index) {
		if (isEmpty()) return false;
		int i = toInteger(index);
		// Valid keys are 0 to length-1, one per char, not eight per element as in Bitmap.
		if (i>=0 && i < bitmap.length)
			return true;
		return false;
	}

	private static boolean toBoolean(Object value) {
		if (value == null) return false;
		else if (value instanceof Boolean) return ((Boolean)value).booleanValue();
		else if (value instanceof CharSequence) return "true".equals(value.toString());
		else if (value instanceof Number) {
			if (((Number)value).intValue()>0) return true;
			return false;
		}
		throw new RuntimeException(Messages.getString("Bitmap.invalidValueType", value.getClass().getName()));
	}

	public boolean containsValue(Object value) {
		if (isEmpty()) return false;

		boolean v = toBoolean(value);

		/* 세크되는 비트중단 1비트가 있으면 참
		 */
		if (v) {
			for (int i=0; i<bitmap.length; i++) {
				// Only '1' counts as a set flag.
				if (bitmap[i] == '1') return true;
			}
			return false;
		}
		/* 체크되는 비트중단 0비트가 있으면 참
		 */
		else {
			for (int i=0; i<bitmap.length; i++) {
				// Spaces from clear and '0' from put both count as unset. Any other char matches
				// neither search, so a map holding only such chars answers false for both values.
				if (bitmap[i] == ' '
				|| bitmap[i] == '0')
					return true;
			}
			return false;
		}
	}

	public Set<Map.Entry<Integer, Object>> entrySet() {
		Set<Map.Entry<Integer, Object>> set = new LinkedHashSet<Map.Entry<Integer, Object>>();
		if (isEmpty()) return set;

		for (int idx=0; idx<bitmap.length; idx++) {
			set.add(new BitmapCharEntry(idx  , this));
		}
		return set;
	}

	/**
	 * An empty map returns false for any index; otherwise an index out of range throws. Example:
	 * chars '1', '0' and ' ' read as true, false and false for indices 0, 1 and 2.
	 */
	public Object get(Object index) {
		if (isEmpty()) return false;

		int idx = toInteger(index);
		if (idx>=0 && idx < bitmap.length) {
			if (bitmap[idx] == '1') return true;
			else return false;	
		}
		throw new ArrayIndexOutOfBoundsException(Messages.getString("Bitmap.invalidBitIndex", idx));
	}

	public boolean isEmpty() {
		if (bitmap == null || bitmap.length == 0) return true;
		return false;
	}

	public Set<Integer> keySet() {
		Set<Integer> set = new LinkedHashSet<Integer>();
		if (isEmpty()) return set;

		for (int idx=0; idx<bitmap.length; idx++) {
			set.add(idx);
		}
		return set;
	}

	public Object put(Object index, Object value) {
		// Reading first means an out-of-range index throws before the char is written.
		Object old = get(index);

		int idx = toInteger(index);
		if (idx >=0 && idx < bitmap.length) {
			boolean v = toBoolean(value);
			bitmap[idx] = (v?'1':'0');
			return old;
		}
		throw new ArrayIndexOutOfBoundsException(Messages.getString("Bitmap.invalidBitIndex", idx));
	}

	/**
	 * Copies indices 0 to size-1 from the given map; as in Bitmap, an absent key clears that flag.
	 */
	public void putAll(Map map) {
		for (int i=0; i<this.size(); i++) {
			put(i, map.get(i));
		}
	}

	public Boolean remove(Object index) {
		throw new RuntimeException(Messages.getString("Bitmap.notSupportedOperation"));
	}

	public int size() {
		return bitmap==null? 0: bitmap.length;
	}

	public Collection<Object> values() {
		ArrayList<Object> list = new ArrayList<Object>();

		for (int i=0; i<this.size(); i++)
			list.add( get(i) );
		return list;
	}

	/**
	 * Demo that prints the entry sets built from several sample strings.
	 */
	public static void main(String[] args) {
		BitmapChar bitmap = new BitmapChar("00");
		System.out.println(bitmap+"--Entry>"+bitmap.entrySet());
		bitmap = new BitmapChar("02");
		System.out.println(bitmap+"--Entry>"+bitmap.entrySet());
		bitmap = new BitmapChar("0100");
		System.out.println(bitmap+"--Entry>"+bitmap.entrySet());
		bitmap = new BitmapChar("1X");
		System.out.println(bitmap+"--Entry>"+bitmap.entrySet());

		System.out.println(bitmap.toString());
	}

	public void setBitmap(char[] bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Returns the backing array, not a copy, so changes to it alter this map.
	 */
	public char[] getBitmap() {
		return bitmap;
	}
}
