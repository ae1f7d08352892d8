/*
 * Carries the state that outline rules can read while Parser matches one paragraph: the whole
 * paragraph array, the index of the current paragraph, the root and the most recent outline, a
 * scratch data map and candidate list, and a pool of reusable Outline objects. Parser creates one
 * context per parse. Before each paragraph it sets the last outline, and it sets the index before
 * calling the rules, so neighbour lookups are relative to that paragraph.
 */
package kr.obnetec.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OutlineRuleContext {

    /**
     * outline parsing 과정 중 공유 데이터
     */
    public final Map<String, Object> data = new HashMap<String, Object>();

    /**
     * 현재 paragraph 에서 찾은 outline 목록
     */
    public final List<Outline> outlines = new LinkedList<Outline>();

    /**
     * May be null; every accessor treats that as having no paragraphs.
     */
    private Paragraph[] paragraphs;

    /**
     * Starts at -1 in the shorter constructors, so every lookup relative to it returns null until
     * setIndex is called.
     */
    private int index;

    /**
     * May be null, and then getInstance always creates a new Outline; Parser passes in the
     * outlines of its previous tree.
     */
    private LinkedList<Outline> objectPool;

    private Outline outlineRoot;

    /**
     * Set by Parser before each matched paragraph to the most recently accepted outline; null
     * until the first one.
     */
    private Outline outlineLast;

    public OutlineRuleContext() {
        this(null, -1, null);
    }

    public OutlineRuleContext(Paragraph[] paragraphs) {
        this(paragraphs, -1, null);
    }

    public OutlineRuleContext(Paragraph[] paragraphs, LinkedList<Outline> objectPool) {
        this(paragraphs, -1, objectPool);
    }

    public OutlineRuleContext(Paragraph[] paragraphs, int index, LinkedList<Outline> objectPool) {
        this.paragraphs = paragraphs;
        this.index = index;
        this.objectPool = objectPool;
    }

    /**
     * Takes the first pooled outline when one is left, otherwise a new one, and fills it through
     * set; a pooled object is handed out only once because it is removed from the pool.
     */
    public Outline getInstance(OutlineRule rule, String type, float sequence, String prefix,
            String text) {
        Outline outline;
        if (objectPool != null && !objectPool.isEmpty()) outline = objectPool.removeFirst();
        else outline = new Outline();
        return outline.set(rule, type, sequence, prefix, text);
    }

    public Paragraph[] getParagraphs() {
        return paragraphs;
    }

    /**
     * Matches by identity on each paragraph's outline link. Returns null without paragraphs and an
     * empty array when none match; array entries must be non-null.
     */
    public Paragraph[] getParagraphs(Outline outline) {
        if (this.paragraphs == null) return null;
        List<Paragraph> list = new ArrayList<Paragraph>();
        for (Paragraph paragraph : paragraphs) {
            if (paragraph.outline == outline) list.add(paragraph);
        }
        return list.toArray(new Paragraph[list.size()]);
    }

    public int getIndex() {
        return index;
    }

    public List<Outline> getObjectPool() {
        return objectPool;
    }

    public OutlineRuleContext setIndex(int index) {
        this.index = index;
        return this;
    }

    public OutlineRuleContext setParagraphs(Paragraph[] paragraphs) {
        this.paragraphs = paragraphs;
        return this;
    }

    public Outline getOutlineRoot() {
        return outlineRoot;
    }

    public void setOutlineRoot(Outline outlineRoot) {
        this.outlineRoot = outlineRoot;
    }

    public Outline getOutlineLast() {
        return outlineLast;
    }

    public void setOutlineLast(Outline outlineLast) {
        this.outlineLast = outlineLast;
    }

    public Paragraph getParagraph() {
        return getParagraph(index);
    }

    public Paragraph getParagraph(int index) {
        if (paragraphs == null || paragraphs.length == 0) return null;
        // With 3 paragraphs, indexes 0 to 2 return a paragraph, while 3 or the -1 default return
        // null.
        if (index < 0 || index >= paragraphs.length) return null;
        return paragraphs[index];
    }

    public Paragraph getNextParagraph() {
        if (paragraphs == null) return null;
        // Also null at the last index, since there is no next one; with 5 paragraphs, index 4
        // gives null.
        if (index < 0 || index >= paragraphs.length - 1) return null;
        return paragraphs[index + 1];
    }

    public String getNextParagraphText() {
        Paragraph next = getNextParagraph();
        if (next != null) return next.getText();
        return null;
    }

    public Paragraph getPreviousParagraph() {
        if (paragraphs == null) return null;
        // Null for index 0 and for the -1 default.
        if (index > 0) return paragraphs[index - 1];
        return null;
    }

    public String getPreviousParagraphText() {
        Paragraph prev = getPreviousParagraph();
        if (prev != null) return prev.getText();
        return null;
    }

}
