/*
 * Fourteen consonant markers; TxtParser uses the '.' variant, type "Kiuk.", with sequences 1 to
 * 14.
 */
package kr.obnetec.parse.rule;

/**
 * 기역
 */
public class OutlineRuleKiuk extends OutlineRuleCharSeq {

	public OutlineRuleKiuk() {
	}
	
	public OutlineRuleKiuk(char separator) {
		super(separator);
	}

	@Override
	protected String getCharType() {
		return "Kiuk";
	}
	
	@Override
	protected char[] getOutlineChar() {
		return "ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎ".toCharArray();
	}
}
