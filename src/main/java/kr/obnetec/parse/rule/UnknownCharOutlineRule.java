/*
 * Char-sequence outline rule that matches only the single character 0xF000, with char type
 * Unknown.
 */
package kr.obnetec.parse.rule;

import kr.obnetec.parse.Outline;

/**
 * 알수없는 문자코드
 */
public class UnknownCharOutlineRule extends OutlineRuleCharSeq {

	/** 알수없는 CHAR */
	private final static int UNKNOWN_CHAR = 0xF000;
	
	@Override
	protected String getCharType() {
		return "Unknown";
	}
	@Override
	protected char[] getOutlineChar() {
		return new char[] { (char)UNKNOWN_CHAR};
	}
	
	@Override
	protected Outline initOutline(Outline outline) {
		// The sequence starts at zero before superclass initialisation.
		outline.setSequence(0);
		return super.initOutline(outline);
	}



}
