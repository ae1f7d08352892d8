/*
 * Eight syllable markers; TxtParser uses the '.' variant, type "Kap.", with sequences 1 to 8.
 */
package kr.obnetec.parse.rule;

/**
 * 갑을병정 
 */
public class OutlineRuleKap extends OutlineRuleCharSeq {

	public OutlineRuleKap() {
	}
	
	public OutlineRuleKap(char separator) {
		super(separator);
	}

	@Override
	protected String getCharType() {
		return "Kap";
	}
	
	@Override
	protected char[] getOutlineChar() {
		return "갑을병정무기경신".toCharArray();
	}
}
