/*
 * Abstract base for one piece of document text with an optional Position. Geometry getters return
 * -1 when there is no position, and the comparison methods treat -1 as unknown and answer false.
 * The outline link is filled in by Parser.parseOutline, which later groups the paragraphs into
 * each outline's paragraphs array.
 */
package kr.obnetec.parse;

import java.io.Serializable;

import kr.obnetec.util.EnUtility;

public abstract class Paragraph implements Serializable {

    protected Position position;

    protected Outline outline;

    protected String text;

    /**
     * Computed once from text at construction; null when text is null.
     */
    protected char[] chars;

    protected Paragraph(Position position, String text) {
    	this.position = position;
        this.text = text;
        this.chars = text != null ? text.toCharArray() : null;
    }

    public Position getPosition() {
        return position;
    }

    public int getPage() {
        return position != null ? position.getPage() : -1;
    }

    public String getText() {
        return text;
    }

    /**
     * @return text 가 NULL, EMPTY, BLANK 값인지 체크
     */
    public boolean isEmptyText() {
        return EnUtility.isBlank(text);
    }

    public float getX() {
        return position != null ? position.getX() : -1;
    }

    public float getY() {
        return position != null ? position.getY() : -1;
    }

    public float getWidth() {
        return position != null ? position.getWidth() : -1;
    }

    public float getHeight() {
        return position != null ? position.getHeight() : -1;
    }

    /**
     * Unknown pages never match, even when both paragraphs lack a position.
     */
    public boolean isSamePage(Paragraph paragraph) {
        if (paragraph == null) return false;
        int p1 = getPage();
        if (p1 == -1) return false;
        int p2 = paragraph.getPage();
        if (p2 == -1) return false;
        if (p1 == p2) return true;
        return false;
    }

    /**
     * parameter 와 현재 object 의 높이 차이가 1 이하인지 체크
     */
    public boolean isSameHeight(Paragraph paragraph) {
        if (paragraph == null) return false;
        float h1 = getHeight();
        if (h1 == -1) return false;
        float h2 = paragraph.getHeight();
        if (h2 == -1) return false;
        // Heights 12.0 and 12.8 count as the same; 12 and 13.5 do not.
        if (Math.abs(h1 - h2) <= 1) return true;
        return false;
    }

    public String toString() {
        return new StringBuilder("[").append(position).append("]").append(text).toString();
    }

    /*
     * for Parser's parseOutline
     */

    /**
     * 자신이 속해 있는 outline
     */
    public Outline getOutline() {
        return outline;
    }

    /**
     * 자신을 속하게 될 outline. Parse 과정에서 사용된다.
     */
    public void setOutline(Outline outline) {
        this.outline = outline;
    }

    public char[] getChars() {
        return chars;
    }

    /**
     * page. table, column, row 가 모두 같은 paragraph 여부
     */
    public boolean isSameTable(Paragraph paragraph) {
        // Both paragraphs need a known, equal page; table, row and column are then compared as one
        // string.
        if (isSamePage(paragraph) && getTableInfo().equals(paragraph.getTableInfo())) return true;
        return false;
    }

    /**
     * table, column, row 값들 string. 동일 여부 테스트 용으로 사용된다
     */
    public String getTableInfo() {
        // Without a position this is the empty string; otherwise it is table,row,column, e.g.
        // 3,0,2.
        if (position == null) return "";
        return new StringBuilder().append(position.getTable()).append(",")
                .append(position.getRow()).append(",").append(position.getColumn()).toString();
    }

}
