/*
 * Char-sequence outline rule that matches the white square and black square characters, with char
 * type Rectangle.
 */
package kr.obnetec.parse.rule;

import kr.obnetec.parse.Outline;

/**
 * 사각형 Char
 */
public class RectangleCharOutlineRule extends OutlineRuleCharSeq {

	/** 흰색 사각형 CHAR */
	private final static int WHITE_SQUARE = 0x25A1;
	/** 검은색 사각형 CHAR */
	private final static int BLACK_SQUARE = 0x25A0;
	@Override
	protected String getCharType() {
		return "Rectangle";
	}
	@Override
	protected char[] getOutlineChar() {
		return new char[] { (char)WHITE_SQUARE, (char)BLACK_SQUARE };
	}
	
	@Override
	protected Outline initOutline(Outline outline) {
		// The sequence is set to zero before the superclass initialises the outline.
		outline.setSequence(0);
		return super.initOutline(outline);
	}
	
	
	
}
