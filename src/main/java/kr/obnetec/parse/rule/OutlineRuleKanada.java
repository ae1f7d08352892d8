/*
 * Twenty-eight syllable markers, used by TxtParser with ')' and '.' as types "Kana)" and "Kana.";
 * the sequence is the 1-based table position, up to 28.
 */
package kr.obnetec.parse.rule;

/**
 * Ga, Na, Da
 */
public class OutlineRuleKanada extends OutlineRuleCharSeq {

	public OutlineRuleKanada() {
	}
	
	public OutlineRuleKanada(char separator) {
		super(separator);
	}

	@Override
	protected String getCharType() {
		return "Kana";
	}
	
	@Override
	protected char[] getOutlineChar() {
		return "가나다라마바사아자차카타파하거너더러머버서어저처커터퍼허".toCharArray();
	}
}
