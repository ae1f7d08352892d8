/*
 * Turns an input stream into paragraphs and then builds an outline tree over them. parse calls
 * init, which gathers the previous tree's non-root outlines into a reuse pool and resets cached
 * results. The subclass's process then produces the paragraph array. parseOutline matches each
 * paragraph against the outline rules, attaches accepted outlines under a parent chosen by
 * findParent and validateParent, tidies the tree and records each outline's paragraphs; the
 * finished tree is then passed to parsed. Validator calls go to an optional OutlineValidator, and
 * every candidate is accepted when none is set.
 */
package kr.obnetec.parse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import kr.obnetec.parse.rule.SeqOutlineRule;

public abstract class Parser implements OutlineValidator {

    protected OutlineRule[] outlineRules;

    protected ParagraphFilter paragraphFilter;

    protected OutlineValidator outlineValidator;

    protected Outline outline;

    /**
     * parser 가 최종적으로 만들어 놓은 paragraph array
     */
    protected Paragraph[] paragraphs;

    protected Table[] tables;

    /**
     * When true, parseOutline drops the root's children that come before its first child tagged
     * Start; nothing is dropped if no child has that tag.
     */
    protected boolean removeBeforeOutlines = true;

    /**
     * The order matters: init must pool the old outlines before parseOutline clears the root's
     * children, and parsed sees the tree only once it is complete. The outline stays null, and
     * parsed is skipped, until parseOutline has run with both rules and paragraphs.
     */
    public final Paragraph[] parse(IParserExecuteMonitor monitor, InputStream input)
            throws Exception {
        LinkedList<Outline> objectPool = init();

        paragraphs = process(monitor, input);

        parseOutline(objectPool);

        if(outline!=null) parsed(outline);

        return paragraphs;
    }

    protected boolean filterParagraph(Paragraph paragraph) {
        if (paragraphFilter != null) return paragraphFilter.filter(paragraph);
        return true;
    }

    /**
     * 최종 paragraph array 를 만들기 위한 사전 작업
     */
    protected LinkedList<Outline> init() {
        // Each pooled outline's clear is called so that getInstance can hand it out again; the
        // pool is null on the first parse, when no tree exists.
        LinkedList<Outline> objectPool = clearOutline();
        if (objectPool != null) for (Outline outline : objectPool)
            outline.clear();

        // Resetting tables makes getTables rebuild from the new paragraphs on its next call.
        paragraphs = null;
        tables = null;

        return objectPool;
    }

    protected void parseOutline(LinkedList<Outline> objectPool) {
        // Without rules or paragraphs, the previous tree and the paragraphs' outline links are
        // left as they are.
        if (outlineRules == null || paragraphs == null) return;

        if (outline == null) {
            outline = new Outline();
            outline.setType("ROOT");
        } else {
            // The same root object is kept across parses; its old children were already pooled by
            // init.
            outline.clearChild();
        }

        // The context shares the pool, so rule code that calls getInstance reuses old outline
        // objects.
        OutlineRuleContext context = new OutlineRuleContext(paragraphs, objectPool);

        context.setOutlineRoot(outline);

        // The context's outlines list holds the candidates for the current paragraph and is
        // emptied before each one.
        final List<Outline> resultOutlines = context.outlines;
        Outline last = null;
        List<Outline> outlineList = new LinkedList<Outline>();
        for (int i = 0; i < paragraphs.length; i++) {
            Paragraph paragraph = paragraphs[i];
            // Unsupported paragraphs are never matched and belong to the latest outline, or to
            // none before the first.
            if (!isOutlineSupport(paragraph)) {
                paragraph.outline = last;
                continue;
            }

            context.setOutlineLast(last);
            resultOutlines.clear();
            Outline result = null;

            final String text = paragraph.getText();
            // Two checks bracket the rules: first the raw text with no candidate, then, if a rule
            // matched, the text without its prefix together with the candidate. Failing either
            // check leaves the paragraph in the previous outline.
            if (!isOutlineTarget(text, paragraph, null, last, context)) {
                result = null;
            } else {
                // setIndex tells the rules which paragraph is current, so they can read its
                // neighbours through the context.
                result = Outline.makeOutline(text, outlineRules, context.setIndex(i));
                if (result != null) {
                    if (!isOutlineTarget(result.getTextWithoutPrefix(), paragraph, result, last,
                            context)) {
                        resultOutlines.clear();
                    } else {
                        resultOutlines.add(result);
                    }
                }
            }

            if (!resultOutlines.isEmpty()) {
                for (Outline current : resultOutlines) {
                    Outline parent;
                    if (current != null) {
                        current.setPosition(paragraph.getPosition());
                        parent = findParent(current, last, outlineList);
                        // When findParent gives null, which it does at least when last is null,
                        // the previous outline becomes the parent, or the root if there is none
                        // yet.
                        if (parent == null) parent = last != null ? last : outline;
                        // validateParent may replace the chosen parent; a null answer keeps it.
                        Outline newParent = current.validateParent(parent, last);
                        if (newParent != null) parent = newParent;
                        parent.addChild(current);
                        last = current;
                    }
                    if (current != null) {
                        outlineList.add(current);
                    }
                    // A null entry in the list makes the paragraph inherit the previous outline.
                    if (current == null) current = last;
                    paragraph.outline = current;
                }
            } else {
                paragraph.outline = last;
            }
        }

        // Second pass over consecutive triples of accepted outlines. The first must not be in a
        // table and must come from a SeqOutlineRule. The middle one must not be its child, and the
        // third must not be marked first. If the first and third share a type, the middle differs,
        // and they are numbered n and n+1, the middle is folded away. Example: types A, B, A with
        // sequences 1, x, 2 move B's children under the first A's parent, give B's paragraphs to
        // that A, and remove B.
        for (int j = 0; j < outlineList.size() - 2; j++) {
            Outline first = outlineList.get(j);
            if (first.getTableIndex() >= 0) continue;
            OutlineRule rule = first.getRule();
            if (rule == null || !(rule instanceof SeqOutlineRule)) continue;
            Outline second = outlineList.get(j + 1);
            if (second.getParent() == first) continue;
            Outline third = outlineList.get(j + 2);
            if (third.isFirst()) continue;
            final String firstType = first.getType();
            final String secondType = second.getType();
            final String thirdType = third.getType();
            if (firstType.equals(thirdType) && !firstType.equals(secondType)
                    && (third.getSequence() - first.getSequence() == 1.0f)) {
                Outline[] children = second.getChildren();
                if (children != null) {
                    Outline parent = first.getParent();
                    for (Outline child : children) {
                        parent.addChild(child);
                    }
                }

                for (int i = 0; i < paragraphs.length; i++) {
                    if (paragraphs[i].outline == second) paragraphs[i].outline = first;
                }

                second.removeFromParent();
            }
        }

        // If the root's children are [a, b, Start, c], startIndex is 2, and removing index 0 twice
        // leaves [Start, c].
        if (removeBeforeOutlines) {
            int startIndex = -1;

            {
                int cc = outline.getChildCount();
                for (int i = 0; i < cc; i++) {
                    Outline child = outline.getChild(i);
                    if (child == null) continue;
                    if (child.existTag(OutlineTags.TAG_START)) {
                        startIndex = i;
                        break;
                    }
                }
            }

            if (startIndex != -1) {
                for (int i = 0; i < startIndex; i++) {
                    outline.removeChild(0);
                }
            }
        }

        /*
         * 각 outline 에 속한 paragraph 들을 설정한다.
         */

        {
            // Groups paragraphs by outline in document order; an outline that no paragraph points
            // at gets no new paragraphs array here.
            HashMap<Outline, List<Paragraph>> tempMap = new HashMap<Outline, List<Paragraph>>();
            for (int i = 0; i < paragraphs.length; i++) {
                Paragraph paragraph = paragraphs[i];

                if (paragraph == null || paragraph.outline == null) continue;

                Outline ol = paragraph.outline;

                List<Paragraph> list = tempMap.get(ol);
                if (list == null) {
                    list = Collections.synchronizedList(new ArrayList<Paragraph>());
                    tempMap.put(ol, list);
                }
                list.add(paragraph);
            }

            Outline[] outlines = tempMap.keySet().toArray(new Outline[tempMap.size()]);
            for (Outline ol : outlines) {
                ol.paragraphs = tempMap.get(ol).toArray(new Paragraph[0]);
            }
        }
    }

    /**
     * Subclasses override this to keep paragraphs out of rule matching; the default accepts all.
     */
    protected boolean isOutlineSupport(Paragraph paragraph) {
        return true;
    }

    /**
     * Chooses the parent for a new outline from the previous outline last and from the outlines
     * accepted so far, in acceptance order.
     */
    protected Outline findParent(Outline current, final Outline last, List<Outline> outlineList) {
        if (last == null) return null;

        Outline parent = null;

        final String type = current.getType();
        final float seq = current.getSequence();
        // level starts at last's depth. Outlines deeper than it are skipped in the backward
        // search, and it drops to the depth of each parent the search moves to.
        int level = last.getDepth();

        final String[] fType = current.getParentFindType();
        if (fType == null) {

            /*
             * outlineList 에서 현재 outline 과 동종의 이전 outline 을 찾는다,
             */

            if (seq > 1 && !outlineList.isEmpty()) {
                // Walks back from the newest outline, looking for one of the same type numbered
                // exactly one less; that outline's parent becomes the parent, making the two
                // siblings. Example: current seq 3 meets a same-typed seq 2 with gap 1 and stops
                // there, while a same-typed seq 1 with gap 2 moves the search to that outline's
                // parent.
                for (int j = outlineList.size() - 1; j >= 0; j--) {
                    Outline prv = outlineList.get(j);
                    if (prv.getDepth() > level) continue;
                    Outline prvP = prv.getParent();
                    try {
                        float pSeq = prv.getSequence();
                        if (pSeq > 0 && type.equals(prv.getType())) {
                            float gap = seq - pSeq;
                            if (gap == 1) {
                                parent = prv.getParent();
                                break;
                            }
                            level = prvP.getDepth();
                            int pidx = outlineList.indexOf(prvP);
                            // pidx + 1 together with the loop's j-- makes the next pass look at
                            // the parent itself.
                            if (pidx >= 0) j = pidx + 1;
                        } else {
                            if (prvP == outline || prvP.existTag(OutlineTags.TAG_START)) break;
                            continue;
                        }
                    } finally {
                        // The search ends once the visited outline's parent is the root or is
                        // tagged Start, so it stays within the current section; this also runs
                        // after the continue.
                        if (prvP == outline || prvP.existTag(OutlineTags.TAG_START)) break;
                    }
                }
            }
        }

        if (parent != null) return parent;

        if (parent == null) {
            // Parent types supplied by the rule are tried in order. ROOT means the root, BEFORE
            // means the previous outline, and any other name means the ancestor of last that
            // findParent returns for that type; the root is the fallback.
            if (fType != null) {
                for (final String ft : fType) {
                    if ("ROOT".equals(ft)) {
                        parent = outline;
                        break;
                    } else if ("BEFORE".equals(ft)) {
                        parent = last;
                        break;
                    } else {
                        parent = last.findParent(ft);
                        // For a later item in a sequence, climbs through further ancestors of that
                        // type and picks the first for which findChild, given the current type and
                        // sequence, returns an outline.
                        if (parent != null && current.getSequence() > 1) {
                            for (Outline temp = parent; temp != null; temp = temp.getParent()
                                    .findParent(ft)) {
                                Outline before = temp.findChild(current.getType(),
                                        current.getSequence());
                                if (before != null) {
                                    parent = temp;
                                    break;
                                }
                                // Breaking at the top keeps the loop update from calling
                                // findParent on a null parent.
                                if (temp.getParent() == null) break;
                            }
                        }
                        if (parent != null) break;
                    }
                }
                if (parent == null) parent = outline;
                return parent;
            }

            // With no rule-given types, a non-first outline tries the outline that
            // last.findParent(current) returns. With sequence 0 that outline is taken as is.
            // Otherwise it is taken only when the current sequence is 0 to 1 above that outline's
            // last child, e.g. last child 2 with current 3 or 2.5.
            if (!current.isFirst()) {
                Outline re = last.findParent(current);
                if (seq == 0) {
                    parent = re;
                } else if (re != null && re.getLastChild() != null) {
                    float gap = seq - re.getLastChild().getSequence();
                    if (0 <= gap && gap <= 1) parent = re;
                }
            }

            // Otherwise the new outline nests under the previous one.
            if (parent == null) parent = last;
        }

        return parent;
    }

    /**
     * 기존 outline 들 중 root 를 제외한 것들을 재사용 pool 로 모은다
     */
    protected LinkedList<Outline> clearOutline() {
        // Null when no tree exists yet; the root itself is never pooled.
        if (outline == null) return null;
        LinkedList<Outline> pool = new LinkedList<Outline>();
        clearOutline(outline, pool);
        return pool;
    }

    /**
     * Depth-first, each parent before its children.
     */
    private void clearOutline(Outline outline, LinkedList<Outline> pool) {
        if (!outline.isRoot()) pool.add(outline);

        int cc = outline.getChildCount();
        for (int i = 0; i < cc; i++) {
            Outline child = outline.getChild(i);
            if (child == null) continue;
            clearOutline(child, pool);
        }
    }

    /*
     * abstract
     */

    protected abstract Paragraph[] process(IParserExecuteMonitor monitor, InputStream input)
            throws Exception;

    public abstract Position makePosition(String string) throws Exception;

    /*
     * public
     */

    public Paragraph[] getParagraphs() {
        return paragraphs;
    }

    public int getParagraphCount() {
        return paragraphs != null ? paragraphs.length : 0;
    }

    public Paragraph getParagraph(int index) {
        // Has no bounds check, so an index outside the array throws.
        return paragraphs != null ? paragraphs[index] : null;
    }

    public Outline getOutline() {
        return outline;
    }

    /**
     * outline rule set
     */
    public OutlineRule[] getOutlineRules() {
        return outlineRules;
    }

    public void setOutlineRules(OutlineRule[] outlineRules) {
        this.outlineRules = outlineRules;
    }

    /**
     * When no validator is set, every candidate is accepted.
     */
    @Override
    public boolean isOutlineTarget(String text, Paragraph paragraph, Outline newOne, Outline last,
            OutlineRuleContext context) {
        if (outlineValidator != null)
            return outlineValidator.isOutlineTarget(text, paragraph, newOne, last, context);
        return true;
    }

    /**
     * parsing 이 끝난 outline 트리를 validator 에 전달
     */
    @Override
    public void parsed(Outline outline) {
        if (outlineValidator != null) outlineValidator.parsed(outline);
    }

    /**
     * outline 검사
     */
    @Override
    public void validate(Outline outline, List<String> errorList, List<String> warningList) {
        if (outlineValidator != null)
            outlineValidator.validate(outline, errorList, warningList);
    }

    public boolean isRemoveBeforeOutlines() {
        return removeBeforeOutlines;
    }

    public void setRemoveBeforeOutlines(boolean removeBeforeOutlines) {
        this.removeBeforeOutlines = removeBeforeOutlines;
    }

    public synchronized Table[] getTables() {
        // Built lazily and cached until init resets it. When no paragraph is in a table,
        // makeTables returns null, so the build repeats on each call. The synchronized modifier
        // keeps concurrent callers from building at once.
        if (tables == null) tables = Table.makeTables(paragraphs);
        return tables;
    }

    public OutlineValidator getOutlineValidator() {
        return outlineValidator;
    }

    public void setOutlineValidator(OutlineValidator outlineValidator) {
        this.outlineValidator = outlineValidator;
    }

    public ParagraphFilter getParagraphFilter() {
        return paragraphFilter;
    }

    public void setParagraphFilter(ParagraphFilter paragraphFilter) {
        this.paragraphFilter = paragraphFilter;
    }

}
