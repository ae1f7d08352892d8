/*
 * Number marker wrapped in a start and an end char: with ('(', ')'), "(3) 항목" has the inherited
 * scan stop at ')', makeNumberText checks and drops '(' to parse 3, and the prefix becomes "(3)".
 * The type comes from the end char, so it equals OutlineRuleNumber(')')'s "Num)".
 */
package kr.obnetec.parse.rule;

import kr.obnetec.util.EnUtility;

/**
 * 괄호 숫자 
 */
public class OutlineRuleParenthesesNumber extends OutlineRuleNumber {

	private char start;
	
	/**
	 * @param start
	 * @param end
	 */
	public OutlineRuleParenthesesNumber(char start, char end) {
		this(start, end, (char)0);
	}

	/**
	 * @param start
	 * @param end
	 * @param separator
	 */
	public OutlineRuleParenthesesNumber(char start, char end, char separator) {
		super(end, separator);
		this.start = start;
	}
	
	@Override
	protected String makeNumberText(String temp) {
		// Blank text or a missing start char returns null, which makes the inherited makeOutline
		// reject the line.
		if (EnUtility.isBlank(temp)) {
			return null;
		}
		if (temp.charAt(0) != start) {
			return null;
		}
		return super.makeNumberText(temp.substring(1).trim());
	}
}
