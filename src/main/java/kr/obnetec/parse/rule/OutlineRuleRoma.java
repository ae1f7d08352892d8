/*
 * Ten lowercase Roman numeral characters; TxtParser uses the '.' variant, type "Rom.", with
 * sequences 1 to 10.
 */
package kr.obnetec.parse.rule;

/**
 * 로마 소문자 
 */
public class OutlineRuleRoma extends OutlineRuleCharSeq {

	public OutlineRuleRoma() {
	}
	
	public OutlineRuleRoma(char separator) {
		super(separator);
	}

	@Override
	protected String getCharType() {
		return "Rom";
	}
	
	@Override
	protected char[] getOutlineChar() {
		return "ⅰⅱⅲⅳⅴⅵⅶⅷⅸⅹ".toCharArray();
	}
}
