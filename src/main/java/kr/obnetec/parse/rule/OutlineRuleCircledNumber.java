package kr.obnetec.parse.rule;

/**
 * 원 숫자
 */
public class OutlineRuleCircledNumber extends OutlineRuleCharSeq {

	@Override
	protected String getCharType() {
		return "CNum";
	}
	
	/**
	 * There is no separator constructor. Twenty markers, ① through ⑳, give sequences 1 to 20.
	 */
	@Override
	protected char[] getOutlineChar() {
		return "①②③④⑤⑥⑦⑧⑨⑩⑪⑫⑬⑭⑮⑯⑰⑱⑲⑳".toCharArray();
	}
}
