/*
 * Parser.filterParagraph returns this answer, and true when no filter is set.
 */
package kr.obnetec.parse;

public interface ParagraphFilter {

    public boolean filter(Paragraph paragraph);

    public boolean isRightIndex(String text);

}
