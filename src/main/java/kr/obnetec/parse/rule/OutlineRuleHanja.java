/*
 * Ten ideographic numeral markers; TxtParser builds it with '.', giving type "Hanja." and
 * sequences 1 to 10.
 */
package kr.obnetec.parse.rule;

/**
 * 한자 
 */
public class OutlineRuleHanja extends OutlineRuleCharSeq {

	public OutlineRuleHanja() {
	}
	
	public OutlineRuleHanja(char separator) {
		super(separator);
	}

	@Override
	protected String getCharType() {
		return "Hanja";
	}
	
	@Override
	protected char[] getOutlineChar() {
		return "一二三四五六七八九十".toCharArray();
	}
}
