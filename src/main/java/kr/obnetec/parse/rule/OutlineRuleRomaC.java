/*
 * Ten uppercase Roman numeral characters; TxtParser uses the '.' variant, type "RomC.", with
 * sequences 1 to 10.
 */
package kr.obnetec.parse.rule;

/**
 * 로마 대문자 
 */
public class OutlineRuleRomaC extends OutlineRuleCharSeq {

	public OutlineRuleRomaC() {
	}
	
	public OutlineRuleRomaC(char separator) {
		super(separator);
	}

	@Override
	protected String getCharType() {
		return "RomC";
	}
	
	@Override
	protected char[] getOutlineChar() {
		return "ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩ".toCharArray();
	}
}
