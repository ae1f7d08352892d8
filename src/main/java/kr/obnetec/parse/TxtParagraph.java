/*
 * A Paragraph whose constructor accepts only a TxtPosition, which the cast in getTxtPosition
 * relies on.
 */
package kr.obnetec.parse;

public class TxtParagraph extends Paragraph {

    public TxtParagraph(TxtPosition position, String text) {
        super(position, text);
    }

    public TxtPosition getTxtPosition() {
        return (TxtPosition) getPosition();
    }

}
