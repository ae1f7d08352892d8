/*
 * Exposes a byte array as a Map from bit index to Boolean, with eight indices per byte. Index i
 * lives in byte i/8, with index 0 on the most significant bit (0x80) and index 7 on the least
 * (0x01). Keys may be Numbers or numeric strings. Values may be Booleans, the string "true" or
 * positive numbers. entrySet, keySet and values list every index in order, and entries read and
 * write the live array. Removal throws, so size stays at eight times the byte count.
 */
package kr.obnetec.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kr.obnetec.util.EnUtility;

public class Bitmap implements Map {

	private byte[] bitmap;

	/**
	 * Holds only an index, so getValue and setValue go through the owning Bitmap on each call and
	 * see later changes.
	 */
	public class BitmapEntry implements Map.Entry<Integer, Object> {
		private int index;
		private Bitmap map;
		private BitmapEntry(int index, Bitmap map) {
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
				.append(Bitmap.toBoolean(getValue())?"T":"F")
				.toString();
		}
	}

	public Bitmap(byte[] value) {
		this.bitmap = value;
	}

	public Bitmap(String text) {
		bitmap = EnUtility.stringToBinary(text);
	}

	/**
	 * The length is halved into bytes: 16 gives 8 bytes, or 64 bits. An odd length rounds down,
	 * and a negative one leaves the array null.
	 */
	public Bitmap(int length) {
		if (length>=0)
			bitmap = new byte[length/2];
	}

	public String toString() {
		return EnUtility.binaryToString(bitmap);
	}

	public void clear() {
		if (bitmap != null) {
			for (int i=0; i<bitmap.length; i++)
				bitmap[i] = 0;
		}
	}

	/**
	 * null becomes -1, which every range check rejects; other types throw.
	 */
	private static int toInteger(Object index) {
		if (index == null) return -1;
		else if (index instanceof Number) return ((Number)index).intValue();
		else if (index instanceof CharSequence) return Integer.parseInt(index.toString());
		throw new RuntimeException(Messages.getString("Bitmap.invalidIndexType", index.getClass().getName()));
	}

	public boolean containsKey(Object index) {
		if (isEmpty()) return false;
		int i = toInteger(index);
		// Valid keys run from 0 to bytes*8-1, so an 8-byte map accepts 0 to 63.
		int max = bitmap.length*8;
		if (i>=0 && i<max)
			return true;
		return false;
	}

	/**
	 * Only the exact string "true" counts as set, so "TRUE" or "1" as strings read as false; a
	 * number counts as set when its int value is above zero.
	 */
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
			// Any nonzero byte holds at least one set bit.
			for (int i=0; i<bitmap.length; i++) {
				if (bitmap[i] != 0) return true;
			}
			return false;
		}
		/* 체크되는 비트중단 0비트가 있으면 참
		 */
		else {
			// For false, the eight masks are tested to find any clear bit; only 0xFF bytes never
			// match.
			for (int i=0; i<bitmap.length; i++) {
				byte b = bitmap[i];
				if ((b &0x80) == 0) return true;
				if ((b &0x40) == 0) return true;
				if ((b &0x20) == 0) return true;
				if ((b &0x10) == 0) return true;
				if ((b &0x08) == 0) return true;
				if ((b &0x04) == 0) return true;
				if ((b &0x02) == 0) return true;
				if ((b &0x01) == 0) return true;
			}
			return false;
		}
	}

	public Set<Map.Entry<Integer, Object>> entrySet() {
		Set<Map.Entry<Integer, Object>> set = new LinkedHashSet<Map.Entry<Integer, Object>>();
		if (isEmpty()) return set;

		for (int i=0; i<bitmap.length; i++) {
			int idx = i*8;
			set.add(new BitmapEntry(idx  , this));
			set.add(new BitmapEntry(idx+1, this));
			set.add(new BitmapEntry(idx+2, this));
			set.add(new BitmapEntry(idx+3, this));
			set.add(new BitmapEntry(idx+4, this));
			set.add(new BitmapEntry(idx+5, this));
			set.add(new BitmapEntry(idx+6, this));
			set.add(new BitmapEntry(idx+7, this));
		}
		return set;
	}

	/**
	 * An empty bitmap answers false for any index without a range check. Otherwise an index
	 * outside 0 to size-1 throws ArrayIndexOutOfBoundsException. Example: index 10 reads byte 1
	 * with mask 0x20.
	 */
	public Object get(Object index) {
		if (isEmpty()) return false;

		int i = toInteger(index);
		int arrayIndex = i/8;
		if (i>=0 && arrayIndex < bitmap.length) {
			byte b = bitmap[arrayIndex];

			int andValue = 0;
			switch (i%8) {
				case 0: andValue=0x80; break;
				case 1: andValue=0x40; break;
				case 2: andValue=0x20; break;
				case 3: andValue=0x10; break;
				case 4: andValue=0x08; break;
				case 5: andValue=0x04; break;
				case 6: andValue=0x02; break;
				case 7: andValue=0x01; break;
			}

			if ((b &andValue) != 0) return true;
			else return false;	
		}
		throw new ArrayIndexOutOfBoundsException(Messages.getString("Bitmap.invalidBitIndex", i));
	}

	public boolean isEmpty() {
		if (bitmap == null || bitmap.length == 0) return true;
		return false;
	}

	public Set<Integer> keySet() {
		Set<Integer> set = new LinkedHashSet<Integer>();
		if (isEmpty()) return set;

		for (int i=0; i<bitmap.length; i++) {
			int idx = i*8;
			set.add(idx);
			set.add(idx+1);
			set.add(idx+2);
			set.add(idx+3);
			set.add(idx+4);
			set.add(idx+5);
			set.add(idx+6);
			set.add(idx+7);
		}
		return set;
	}

	public Object put(Object index, Object value) {
		// Reading the old value first makes an out-of-range index throw before any byte is
		// changed.
		Object old = get(index);

		int i = toInteger(index);
		int arrayIndex = i/8;

		if (i>=0 && arrayIndex < bitmap.length) {
			byte b = bitmap[arrayIndex];

			boolean v = toBoolean(value);

			if (v) {
				int orValue = 0;
				switch (i%8) {
					case 0: orValue=0x80; break;
					case 1: orValue=0x40; break;
					case 2: orValue=0x20; break;
					case 3: orValue=0x10; break;
					case 4: orValue=0x08; break;
					case 5: orValue=0x04; break;
					case 6: orValue=0x02; break;
					case 7: orValue=0x01; break;
				}
				b |= orValue;
				bitmap[arrayIndex] = b;
			} else {
				// Clearing ANDs with the complement of the set mask, leaving the other seven bits
				// unchanged.
				int andValue = 0;
				switch (i%8) {
				case 0: andValue=0x7F; break; // 0111 1111
				case 1: andValue=0xBF; break; // 1011 1111
				case 2: andValue=0xDF; break; // 1101 1111
				case 3: andValue=0xEF; break; // 1110 1111
				case 4: andValue=0xF7; break; // 1111 0111
				case 5: andValue=0xFB; break; // 1111 1011
				case 6: andValue=0xFD; break; // 1111 1101
				case 7: andValue=0xFE; break; // 1111 1110
				}
				b &= andValue;
				bitmap[arrayIndex] = b;
			}
			return old;
		}
		throw new ArrayIndexOutOfBoundsException(Messages.getString("Bitmap.invalidBitIndex", i));
	}

	/**
	 * Copies keys 0 to size-1 from the given map. An absent key, for which standard maps return
	 * null, clears that bit.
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
		return bitmap==null? 0: bitmap.length*8;
	}

	public Collection<Object> values() {
		ArrayList<Object> list = new ArrayList<Object>();

		for (int i=0; i<this.size(); i++)
			list.add( get(i) );
		return list;
	}

	/**
	 * Demo: prints a sample bitmap, clears bits 0 and 4 while printing their old values, then
	 * prints it again.
	 */
	public static void main(String[] args) {
		Bitmap bitmap = new Bitmap("F500000000000004");
		System.out.println(bitmap+"--Entry>"+bitmap.entrySet());
		System.out.println(bitmap.put(0, false));
		System.out.println(bitmap.put(4, false));
		System.out.println(bitmap+"--Entry>"+bitmap.entrySet());

		System.out.println(bitmap+"--Entry>"+bitmap.values());
	}

	/**
	 * Returns the backing array itself, so writes to it change this map.
	 */
	public byte[] getBytes() {
		return bitmap;
	}

	public void setBytes(byte[] bitmap) {
		this.bitmap = bitmap;
	}
}
