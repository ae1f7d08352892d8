/*
 * Marker table of ten circled ideographs with no separator; type "CHanja", sequence from table
 * position.
 */
package kr.obnetec.parse.rule;

/**
 * 원 한자
 */
public class OutlineRuleCircledHanja extends OutlineRuleCharSeq {

	@Override
	protected String getCharType() {
		return "CHanja";
	}

	@Override
	protected char[] getOutlineChar() {
		return "㊀㊁㊂㊃㊄㊅㊆㊇㊈㊉".toCharArray();
	}
}
