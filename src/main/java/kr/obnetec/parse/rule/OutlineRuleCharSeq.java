/*
 * Base for rules whose marker is one character from an ordered table: the 1-based index in that
 * table becomes the sequence, and the type is the table's name plus the separator, such as "Kana."
 * for a '.' separator. getPreviousPrefix steps back one table entry.
 */
package kr.obnetec.parse.rule;

import kr.obnetec.parse.Outline;
import kr.obnetec.parse.OutlineRuleContext;
import kr.obnetec.util.EnUtility;

/**
 * char seq rule
 */
abstract class OutlineRuleCharSeq extends SeqOutlineRule {

	protected char[] outlineChar;

	protected char separator;
	private String type;

	public OutlineRuleCharSeq() {
		this((char)0);
	}
	
	public OutlineRuleCharSeq(char separator) {
		this.separator = separator;
		outlineChar = getOutlineChar();
		// Calls the subclass's getOutlineChar and getCharType during construction, so they must
		// not rely on subclass fields.
		type = getCharType() + (((separator == 0) ? "" : separator));
	}
	
	protected abstract char[] getOutlineChar();
	
	protected abstract String getCharType();

	@Override
	public String getPreviousPrefix(String prefix) {
		if (EnUtility.isBlank(prefix)) {
			return null;
		}
		// Only the first character is looked up and the returned prefix has no separator: "나."
		// gives "가"; the table's first entry or an unknown char falls back to null.
		char c = prefix.charAt(0);
		if (outlineChar != null) {
			for (int i = 1; i < outlineChar.length; i++) {
				if (outlineChar[i] == c) {
					return String.valueOf(outlineChar[i - 1]);
				}
			}
		}
		return super.getPreviousPrefix(prefix);
	}
	
	@Override
	public Outline makeOutline(String text, char[] chars, OutlineRuleContext context) {
		// Needs at least 2 chars without a separator or 3 with one, so a bare "가." is not an
		// outline.
		if (outlineChar == null || chars.length <= (separator == 0 ? 1 : 2)) {
			return null;
		}
		// 전각 공백을 건너뜀
		int sIdx = 0; 
		// Leading ideographic spaces (U+3000) are skipped; a line of only such spaces leaves sIdx
		// at 0 and fails the table lookup.
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != '\u3000') {
				sIdx = i;
				break;
			}
		}

		if (chars.length - sIdx <= (separator == 0 ? 1 : 2)) {
			return null;
		}
		char c = chars[sIdx];
		if (separator != 0) {
			if (sIdx + 1 >= chars.length || chars[sIdx + 1] != separator) {
				return null;
			}
		}

		for (int i = 0; i < outlineChar.length; i++) {
			if (c == outlineChar[i]) {
				String outlineText = new String(chars, sIdx, chars.length - sIdx);
				// Example with separator '.': "나. 항목" matches table index 1, giving sequence 2 and
				// prefix "나."; the outline text drops the skipped spaces.
				String prefix = c + ((separator == 0) ? "" : ("" + separator)) ; 
				return initOutline(context.getInstance(this, getType(), i + 1, prefix, outlineText));
			}
		}
		return null;
	}
	
	protected Outline initOutline(Outline outline) {
		return outline;
	}

	@Override
	public String[] getParentFindType(Outline outline) {
		return null;
	}
	
	@Override
	public String getType() {
		return type;
	}
}
