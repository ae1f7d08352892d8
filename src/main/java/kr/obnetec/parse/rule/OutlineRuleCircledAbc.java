package kr.obnetec.parse.rule;

/**
 * 원 영문 소문자
 */
public class OutlineRuleCircledAbc extends OutlineRuleCharSeq {

	@Override
	protected String getCharType() {
		return "CAbc";
	}
	
	/**
	 * There is no separator constructor. Twenty-six markers, ⓐ through ⓩ, give sequences 1 to 26.
	 */
	@Override
	protected char[] getOutlineChar() {
		return "ⓐⓑⓒⓓⓔⓕⓖⓗⓘⓙⓚⓛⓜⓝⓞⓟⓠⓡⓢⓣⓤⓥⓦⓧⓨⓩ".toCharArray();
	}
}
