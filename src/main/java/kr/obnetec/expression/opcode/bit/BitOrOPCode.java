/*
 * Bitwise OR that also merges containers. Before the byte path in BitOPCode runs, procObject
 * unions maps, sets and lists into new ordered containers and combines equal-length arrays element
 * by element.
 */
package kr.obnetec.expression.opcode.bit;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.obnetec.expression.ExpressionException;

public class BitOrOPCode extends BitOPCode {
	public BitOrOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	protected byte proc(byte lnum, byte rnum) {
		return (byte)(lnum | rnum);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	protected Object procObject(Object lop, Object rop) throws ExpressionException {
		// A null on one side yields the other operand unchanged; a map paired with a non-null
		// non-map falls through to the later checks and, if none match, to the numeric path.
		if ( (lop instanceof Map) || (rop instanceof Map) ) {
			if (lop == null) return rop;
			if (rop == null) return lop;
			if ( (lop instanceof Map) && (rop instanceof Map) ) {
				Map newMap = new LinkedHashMap();
				// The right map is put last, so on a shared key its value wins.
				newMap.putAll((Map)lop);
				newMap.putAll((Map)rop);
				return newMap;
			}
		}
		if ( (lop instanceof Set) || (rop instanceof Set) ) {
			if (lop == null) return rop;
			if (rop == null) return lop;
			if ( (lop instanceof Set) && (rop instanceof Set) ) {
				// Left elements come first in order; elements of the right set that are already
				// present are not added again.
				Set newSet = new LinkedHashSet();
				newSet.addAll((Set)lop);
				newSet.addAll((Set)rop);
				return newSet;
			}
		}
		if ( (lop instanceof List) || (rop instanceof List) ) {
			if (lop == null) return rop;
			if (rop == null) return lop;
			if ( (lop instanceof List) && (rop instanceof List) ) {
				// Lists are concatenated with duplicates kept, e.g. [1,2] | [2] gives [1,2,2].
				List newList = new LinkedList();
				newList.addAll((List)lop);
				newList.addAll((List)rop);
				return newList;
			}
		}
		if ( (lop instanceof Object[]) && (rop instanceof Object[]) && (((Object[])lop).length == ((Object[])rop).length) ) {
			Object[] newObjs = new Object[((Object[])lop).length];
			for (int i=0; i<newObjs.length; ++i) {
				// Elements are paired by index and combined by the operator itself, so numbers are
				// ORed and nested maps, sets and lists merge position by position.
				newObjs[i] = makeResult(null, ((Object[])lop)[i], ((Object[])rop)[i]);
			}
			return newObjs;
		}
		
		return super.procObject(lop, rop);
	}
}
