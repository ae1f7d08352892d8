/*
 * Fourteen circled syllable markers, no separator; type "CKana", sequence is the 1-based table
 * position.
 */
package kr.obnetec.parse.rule;

/**
 * 원 가나다 
 */
public class OutlineRuleCircledKanada extends OutlineRuleCharSeq {

	@Override
	protected String getCharType() {
		return "CKana";
	}
	
	@Override
	protected char[] getOutlineChar() {
		return "㉮㉯㉰㉱㉲㉳㉴㉵㉶㉷㉸㉹㉺㉻".toCharArray();
	}
}
