package kr.obnetec.parse.rule;

/**
 * 원 영문 대문자
 */
public class OutlineRuleCircledAbcC extends OutlineRuleCharSeq {

	@Override
	protected String getCharType() {
		return "CAbcC";
	}
	
	/**
	 * There is no separator constructor. Twenty-six markers, Ⓐ through Ⓩ, give sequences 1 to 26.
	 */
	@Override
	protected char[] getOutlineChar() {
		return "ⒶⒷⒸⒹⒺⒻⒼⒽⒾⒿⓀⓁⓂⓃⓄⓅⓆⓇⓈⓉⓊⓋⓌⓍⓎⓏ".toCharArray();
	}
}
