/*
 * Eight ideographic cyclic markers; with TxtParser's '.' separator the type is "HanjaKap." and
 * sequences run 1 to 8.
 */
package kr.obnetec.parse.rule;

/**
 * 한자 갑을병정
 */
public class OutlineRuleHanjaKap extends OutlineRuleCharSeq {

	public OutlineRuleHanjaKap() {
	}
	
	public OutlineRuleHanjaKap(char separator) {
		super(separator);
	}

	@Override
	protected String getCharType() {
		return "HanjaKap";
	}
	
	@Override
	protected char[] getOutlineChar() {
		return "甲乙丙丁戊己庚辛".toCharArray();
	}	
}
