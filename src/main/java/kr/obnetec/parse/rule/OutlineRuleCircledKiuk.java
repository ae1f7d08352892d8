/*
 * Fourteen circled consonant markers without separator; type "CKiuk", sequence from the 1-based
 * table position.
 */
package kr.obnetec.parse.rule;

/**
 * 원 기역 
 */
public class OutlineRuleCircledKiuk extends OutlineRuleCharSeq {

	@Override
	protected String getCharType() {
		return "CKiuk";
	}
	
	@Override
	protected char[] getOutlineChar() {
		return "㉠㉡㉢㉣㉤㉥㉦㉧㉨㉩㉪㉫㉬㉭".toCharArray();
	}
}
