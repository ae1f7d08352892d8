package kr.obnetec.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kr.obnetec.util.EnUtility;
import kr.obnetec.xml.XMLUtility;
import kr.obnetec.xml.XmlDao;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 파싱 아웃라인
 *
 */
public class Outline extends XmlDao implements Comparable<Outline>, Iterable<Outline> {

    private static final long serialVersionUID = -4002951208044081128L;

    /**
     * ROOT타입
     */
    public static final String TYPE_ROOT = "ROOT";
    /**
     * BEFORE타입
     */
    public static final String TYPE_BEFORE = "BEFORE";

    /**
     * INVALID FLAG ERROR값
     */
    public static final int INVALID_FLAG_ERROR = 2;

    /**
     * INVALID FLAG WARNING값
     */
    public static final int INVALID_FLAG_WARN = 1;

    /**
     * INVALID FLAG OK값
     */
    public static final int INVALID_FLAG_OK = 0;

    public static class OutlineIterator implements Iterator<Outline> {

        private Outline start;
        private Outline next;

        /**
         * prepareNext runs once here, so iteration starts at the first child of start and start
         * itself is never returned.
         */
        private OutlineIterator(Outline start) {
            next = start;
            this.start = start;
            prepareNext();
        }

        public boolean hasNext() {
            if (next != null) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns the current node and advances in the finally block; once the walk is exhausted
         * it returns null rather than throwing.
         */
        public Outline next() {
            try {
                return next;
            } finally {
                prepareNext();
            }
        }

        /**
         * Pre-order step: descend to the first child, else move to the next sibling, else climb to
         * the parent and try its sibling. Climbing stops once it reaches start again.
         */
        private void prepareNext() {
            if (next == null) {
                return;
            }

            {
                Outline n = next.getFirstChild();
                if (n != null) {
                    next = n;
                    return;
                }
            }
            while (next != null && next != start) {
                Outline n = next.getNextSibling();
                if (n != null) {
                    next = n;
                    return;
                }

                next = next.getParent();
            }
            next = null;
        }

    }

    /**
     * -1 marks an outline without a number. The field is a float, so fractional sequences can sit
     * between whole ones.
     */
    private float sequence = -1;
    private String type;
    private String prefix;
    private String text;
    private String positionText;
    private int indent;

    private Outline parent;
    private List<Outline> children;

    private int invalidFlag = INVALID_FLAG_OK;
    private String invalidMessage;
    private String[] errorMessages;
    private String[] warningMessages;

    private String parserVersion;

    /**
     * rule and position are transient. positionText is kept so that initPosition can rebuild
     * position through the parser.
     */
    private transient OutlineRule rule;
    private transient Position position;

    transient Paragraph[] paragraphs;
    transient Table[] tables;
    transient Table[] decendantsTables;

    /**
     * 생성자
     */
    public Outline() {
        super("outline");
    }

    /**
     * 유효성 검사를 수행한다.
     *
     * @param validators 추가적으로 수행할 유효성 검사자
     */
    public void validate(OutlineValidator[] validators) {
        // Only the flag and message are reset here; the message arrays are replaced in the finally
        // block.
        invalidFlag = INVALID_FLAG_OK;
        invalidMessage = null;

        // 유효성 체크중 에러가 있으면 오류 메세지를 담는다.
        List<String> errorList = new ArrayList<String>();
        // 유효성 체크중 경고성 메시지를 담는다.
        List<String> warningList = new ArrayList<String>();
        // The finally block records the collected messages even when a validator throws; the
        // exception then propagates and the children are not validated.
        try {

            // 1. 번호가 없으면 그냥 넘어간다.
            float seqF = getSequence();
            int seq = (int) seqF;
            // Sequences below 1, such as -1 for an unnumbered outline or 0.5, truncate to 0 or
            // less and skip the sibling check.
            if (seq > 0) {

                // 2. 이전 형제를 가져온다.
                Outline prv = getPreviousSibling();
                // 3. 이전이 없거나 같은 타입이 아니면 그냥 넘어간다.
                if (prv != null && isSameType(prv)) {

                    // 4. 이전 형제의 번호와 비교한다.
                    float seqPF = prv.getSequence();
                    int seqP = (int) seqPF;
                    if (seqP > 0) {
                        // Integer parts are compared. Previous 2 then 4 gives gap 2 (error1), 3
                        // then 1 gives a negative gap (error2), and 2 then 2 gives a float gap of
                        // 0 (error3). 2 then 2.5 has integer gap 0 but float gap 0.5, so it
                        // passes.
                        int gap = seq - seqP;
                        float gapF = seqF - seqPF;
                        if (gap > 1) {
                            errorList.add(Messages.getString("Outline.error1", text));
                        } else if (gap < 0) {
                            errorList.add(Messages.getString("Outline.error2", text));
                        } else if (gapF == 0) {
                            errorList.add(Messages.getString("Outline.error3", text));
                        }
                    }
                }
            }

            if (null != validators) {
                for (OutlineValidator validator : validators) {
                    validator.validate(this, errorList, warningList);
                }
            }
            if (null != rule) {
                rule.validate(this, errorList, warningList);
            }
        } finally {

            // The first error becomes the summary message; warnings are used only when there are
            // no errors. Empty lists leave the message arrays null.
            if (!errorList.isEmpty()) {
                invalidFlag = INVALID_FLAG_ERROR;
                invalidMessage = errorList.get(0);
            } else if (!warningList.isEmpty()) {
                invalidFlag = INVALID_FLAG_WARN;
                invalidMessage = warningList.get(0);
            }

            errorMessages = errorList.isEmpty() ? null : errorList.toArray(new String[errorList.size()]);
            warningMessages = warningList.isEmpty() ? null : warningList.toArray(new String[warningList.size()]);
        }

        // 자식들의 유효성도 체크한다.
        int cc = getChildCount();
        for (int i = 0; i < cc; i++) {
            Outline child = getChild(i);
            if (child != null) {
                child.validate(validators);
                // The flag values rise with severity (OK 0, WARN 1, ERROR 2), so the worst child
                // status and that child's message climb to the root. The message arrays of
                // children are not merged upward.
                if (child.invalidFlag > invalidFlag) {
                    // 최상위로 Flag를 끌고 올라와야 전체 Validity를 보여줄수 있다.
                    invalidFlag = child.invalidFlag;
                    invalidMessage = child.invalidMessage;
                }
            }
        }
    }

    /**
     * 값을 설정한다.
     *
     * @param rule     상속할 룰
     * @param type     타입
     * @param sequence 순서 번호
     * @param prefix   prefix
     * @param text     텍스트
     * @return 자체 객체
     */
    public Outline set(OutlineRule rule, String type, float sequence, String prefix, String text) {
        // clear() drops the parent and children references without removing this from the former
        // parent's list. It keeps the validity state, paragraphs and table caches.
        clear();
        this.rule = rule;
        this.type = type;
        this.sequence = sequence;
        this.text = text;
        this.prefix = prefix;
        return this;
    }

    /**
     * 초기화 한다.
     *
     * @return 자체 객체
     */
    public Outline clear() {
        type = null;
        tagSet = null;
        sequence = -1;
        prefix = null;
        text = null;
        positionText = null;

        parent = null;
        children = null;
        indent = 0;

        rule = null;
        position = null;
        return this;
    }

    public int compareTo(Outline o) {
        // An outline without a position sorts before one with a position, and two such outlines
        // compare as equal.
        if (this.position == null) {
            return o.getPosition() == null ? 0 : -1;
        }
        if (o.getPosition() == null) {
            return 1;
        }
        return this.position.compareTo(o.getPosition());
    }

    /**
     * 텍스트를 분석하여 아웃라인을 만들어 낸다.
     *
     * @param text  텍스트
     * @param rules 파싱 룰
     * @return {@link kr.obnetec.parse.Outline} 객체.
     */
    public static Outline makeOutline(String text, OutlineRule[] rules) {
        return makeOutline(text, rules, new OutlineRuleContext());
    }

    /**
     * 텍스트를 분석하여 아웃라인을 만들어 낸다.
     *
     * @param text    텍스트
     * @param rules   파싱 룰
     * @param context 파싱 컨텍스트
     * @return {@link kr.obnetec.parse.Outline} 객체.
     */
    public static Outline makeOutline(String text, OutlineRule[] rules, OutlineRuleContext context) {
        // Blank text yields null without consulting any rule.
        if (EnUtility.isBlank(text)) {
            return null;
        }

        // Leading whitespace is counted before trimming. For example, "  \t1. Scope" gives indent
        // 3 and text "1. Scope".
        int indent = 0;
        char[] cs = text.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            char c = cs[i];
            if (!Character.isWhitespace(c)) {
                break;
            }
            indent++;
        }

        text = text.trim();
        cs = text.toCharArray();

        // Every rule starts from the same context index. The first rule that returns an outline
        // wins, so array order is priority. With an empty array the result is null; when no rule
        // matches, the index is whatever the last rule left.
        int idx = context.getIndex();
        for (OutlineRule rule : rules) {
            context.setIndex(idx);
            Outline outline = rule.makeOutline(text, cs, context, true);
            if (outline != null) {
                outline.setIndent(indent);
                return outline;
            }

        }
        return null;
    }

    protected void parseDom(Element root, String version) throws Exception {

        // A root reads no attributes of its own; only its element children are processed.
        if (!isRoot()) {
            this.type = root.getAttribute("type");
            this.setTags(root.getAttribute("tag"));

            // A missing or malformed sequence or indent is ignored, keeping the current value (-1
            // and 0 on a new outline). Missing string attributes come back from the DOM as "", not
            // null.
            try {
                this.sequence = Float.parseFloat(root.getAttribute("sequence"));
            } catch (Exception e) {
            }
            try {
                this.indent = Integer.parseInt(root.getAttribute("indent"));
            } catch (Exception e) {
            }

            this.positionText = root.getAttribute("position");
            this.prefix = root.getAttribute("prefix");
            NodeList nl = root.getChildNodes();
            if (nl != null && nl.getLength() > 0) {
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node = nl.item(i);
                    // Only the first CDATA child becomes the text; plain text nodes are ignored.
                    if (node instanceof CDATASection) {
                        this.text = node.getTextContent();
                        break;
                    }
                }
            }
        }

        Element[] elements = XMLUtility.findChildElements(root, "element");
        if (elements != null) {
            for (Element element : elements) {
                Outline child = new Outline();
                // The child is attached before it parses itself, so its parent is already set and
                // isRoot() is false; parsed while detached, it would count as a root and skip its
                // own attributes.
                this.addChild(child);
                child.parseDom(element, version);
            }
        }
    }

    protected void makeDom(Element root) throws Exception {

        Element element = root;
        // A root writes no element of its own, and its children go directly under the given
        // element. Sequence is written as a float string such as "2.0", which Float.parseFloat
        // reads back.
        if (!isRoot()) {
            element = root.getOwnerDocument().createElement("element");
            element.setAttribute("type", this.type);
            element.setAttribute("tag", getTags());
            element.setAttribute("sequence", "" + this.sequence);
            element.setAttribute("indent", "" + this.indent);
            element.setAttribute("position", this.positionText == null ? "" : this.positionText);
            element.setAttribute("prefix", this.prefix == null ? "" : this.prefix);
            if (this.text != null) {
                setText(element, this.text);
            }
            root.appendChild(element);
        }

        int cc = getChildCount();
        for (int i = 0; i < cc; i++) {
            Outline child = getChild(i);
            child.makeDom(element);
        }
    }

    /**
     * 포지션 정보를 초기화 한다.
     *
     * @param parser 부모 파서
     */
    public void initPosition(Parser parser) {
        // A position text that the parser rejects is ignored, leaving any earlier position in
        // place.
        if (this.positionText != null) {
            try {
                this.position = parser.makePosition(this.positionText);
            } catch (Exception ex) {
            }
        }

        int cc = getChildCount();
        for (int i = 0; i < cc; i++) {
            Outline child = getChild(i);
            if (child != null) {
                child.initPosition(parser);
            }
        }
    }

    /**
     * Returns null for a non-root outline that has no text.
     */
    public String toString() {
        // 루트인 경우가 아니면 text를 출력하고, 루트인 경우는 "루트"로 표시한다.
        if (text == null && TYPE_ROOT.equals(type)) {
            return TYPE_ROOT;
        } else {
            return text;
        }
    }

    /**
     * 부모를 재귀적으로 타고 올라가면서 최상위 루트를 반환한다.
     *
     * @return 최상위 루트
     */
    public Outline getRoot() {
        // Any outline without a parent counts as a root, so this returns the topmost ancestor, and
        // a detached outline is its own root.
        for (Outline outline = this; outline != null; outline = outline.getParent()) {
            if (outline.isRoot()) {
                return outline;
            }
        }
        return null;
    }

    /**
     * 루트 여부
     *
     * @return 루트이면 true,  아니면 false
     */
    public boolean isRoot() {
        if (parent == null) {
            return true;
        }
        return false;
    }

    /**
     * 처음 여부
     *
     * @return 처음이면 true, 아니면 false
     */
    public boolean isFirst() {
        // Exact float comparison: 1.0 is first, while 0.9 or 1.1 are not.
        return sequence == 1;
    }

    /**
     * 부모 타입을 반환한다.
     *
     * @return 부모 타입
     */
    public String[] getParentFindType() {
        return this.rule == null ? null : this.rule.getParentFindType(this);
    }

    /**
     * 부모를 유효성 검사한다.
     *
     * @param parent 부모 아웃라인
     * @param last   마지막 아웃라인
     * @return 유효성 검사를 배과한 부모 아웃라인
     */
    public Outline validateParent(Outline parent, Outline last) {
        return this.rule == null ? parent : this.rule.validateParent(this, parent, last);
    }

    /**
     * 같은 타입여부
     * @param outline 아웃라인
     * @return 같은 타입이면 true, 아니면 false
     */
    public boolean isSameType(Outline outline) {
        if (outline == null || type == null) {
            return false;
        }

        // Outlines without a position both report table index -1, so here they count as being in
        // the same table, unlike in isSameTable.
        if (getTableIndex() != outline.getTableIndex()) {
            return false;
        }

        return type.equals(outline.type);
    }

    /**
     * 같은 테이블 여부
     *
     * @param outline 아웃라인
     * @return 같은 테이블이면 true, 아니면 false.
     */
    public boolean isSameTable(Outline outline) {
        // The result is false unless both sides have a position.
        if (position == null || outline == null || outline.position == null) {
            return false;
        }
        // 페이지와 테이블 인덱스가 같으면 같은 테이블로 간주한다.

        if (position.getPage() != outline.position.getPage() || position.getTable() != outline.position.getTable()) {
            return false;
        }

        return true;
    }

    /**
     * 부모 검색
     * @param outline 아웃라인
     * @return 아웃라인
     */
    public Outline findParent(Outline outline) {
        // Returns the parent of the nearest outline on the way to the root, this included, whose
        // type and table match outline. That is where outline would sit as its sibling. The result
        // is null if there is no match.
        if (isSameType(outline)) {
            return parent;
        }
        return this.parent == null ? null : this.parent.findParent(outline);
    }

    /**
     * 부모 검색
     * @param type 타입
     * @return 부모 아웃라인
     */
    public Outline findParent(String type) {
        if (type == null) {
            return null;
        }
        // This outline itself is checked first.
        if (type.equals(this.type)) {
            return this;
        }
        return this.parent == null ? null : this.parent.findParent(type);
    }

    /**
     * 자식 검색
     * @param type     타입
     * @param sequence 순서 번호
     * @return 아웃라인
     */
    public Outline findChild(String type, float sequence) {
        if (type == null) {
            return null;
        }
        int cc = getChildCount();
        // Scans from the last child, so it returns the latest child of the type whose sequence is
        // nonzero and below sequence. With children 1, 2, 3 and sequence 3, child 2 is returned;
        // unnumbered children (-1) also qualify.
        for (int i = cc - 1; i >= 0; i--) {
            Outline c = getChild(i);
            if (c != null && type.equals(c.getType())) {
                if (c.getSequence() != 0 && c.getSequence() < sequence) {
                    // Sequence 0이면 InValid한 상태임으로
                    // 이곳으로 와서는 안된다.
                    return c;
                }
            }
        }
        return null;
    }

    public Outline getParent() {
        return parent;
    }

    public void setParent(Outline parent) {
        // Detaches from the old parent first so the outline is not listed under two different
        // parents.
        if (this.parent != null && this.parent != parent) {
            this.parent.removeChild(this);
        }
        this.parent = parent;
        if (parent != null && parent.getChildIndexof(this) < 0) {
            parent.addChild(this);
        }
    }

    /**
     * Does not remove the child from a previous parent's list; it only overwrites the child's
     * parent reference.
     */
    public void addChild(Outline child) {
        if (child == null) {
            return;
        }
        if (children == null) {
            // The list is created lazily. An outline that never had children returns null from
            // getChildren, while one whose children were all removed returns an empty array.
            children = Collections.synchronizedList(new LinkedList<Outline>());
        }
        children.add(child);
        child.parent = this;
    }

    public boolean hasChildren() {
        if (getChildCount() > 0) {
            return true;
        }
        return false;
    }

    public int getChildCount() {
        if (children != null) {
            return children.size();
        }
        return 0;
    }

    public Outline getChild(int index) {
        if (children != null) {
            // An out-of-range index throws from the list; null is returned only when no list
            // exists.
            return children.get(index);
        }
        return null;
    }

    public int getChildIndexof(Outline child) {
        if (children != null) {
            return children.indexOf(child);
        }
        return -1;
    }

    public Outline[] getChildren() {
        if (children != null) {
            return children.toArray(new Outline[children.size()]);
        }
        return null;
    }

    public void removeFromParent() {
        if (this.parent != null) {
            this.parent.removeChild(this);
        }
    }

    public void removeChild(Outline child) {
        if (children != null) {
            children.remove(child);
        }

        // The child's parent is cleared even when it was not in the list.
        child.parent = null;
    }

    public void removeChild(int index) {
        if (children != null) {
            Outline child = children.remove(index);
            if (child != null) {
                child.parent = null;
            }
        }
    }

    /**
     * Detaches every child, then drops the list, so getChildCount is 0 and getChildren returns
     * null.
     */
    public void clearChild() {
        if (children != null) {
            for (Outline outline : children) {
                outline.parent = null;
            }
        }
        children = null;
    }

    public float getSequence() {
        return sequence;
    }

    public String getText() {
        return text;
    }

    /**
     * -1 stands for "no position" in all the coordinate getters.
     */
    public float getXPosition() {
        return this.position != null ? this.position.getX() : -1;
    }

    public float getYPosition() {
        return this.position != null ? this.position.getY() : -1;
    }

    public int getTableIndex() {
        return this.position != null ? this.position.getTable() : -1;
    }

    public int getRowIndex() {
        return this.position != null ? this.position.getRow() : -1;
    }

    public int getColumnIndex() {
        return this.position != null ? this.position.getColumn() : -1;
    }

    public String getTextWithoutPrefix() {
        if (text == null) {
            return null;
        }
        // Cuts prefix-length characters without checking that text starts with the prefix. With
        // prefix "1." and text "1. Scope" the result is "Scope". A prefix as long as the text or
        // longer leaves the whole trimmed text.
        if (prefix != null) {
            int len = prefix.length();
            if (len < text.length()) {
                return text.substring(len).trim();
            }
        }
        return text.trim();
    }

    public boolean isEmptyText() {
        return EnUtility.isBlank(text);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    private Set<String> tagSet;

    /**
     * 태그를 반환한다.
     *
     * @return 태그문자열
     */
    public String getTags() {
        // Tags that were never set give an empty string. Otherwise the tags are joined with commas
        // in insertion order, with duplicates already removed by the set.
        if (tagSet == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        for (Object object : tagSet.toArray()) {
            if (buffer.length() > 0) {
                buffer.append(",");
            }
            buffer.append(object);
        }
        return buffer.toString();
    }

    /**
     * 태그 설정
     *
     * @param tags 태그 문자열
     */
    public void setTags(String tags) {
        // The set is always replaced, so blank input clears all tags.
        tagSet = Collections.synchronizedSet(new LinkedHashSet<String>());
        if (EnUtility.isBlank(tags)) {
            return;
        }
        String[] tokens = EnUtility.splitString3(tags, ',');
        for (String token : tokens) {
            tagSet.add(token);
        }
    }

    /**
     * 태그를 추가한다.
     *
     * @param tag 태그
     */
    public void addTag(String tag) {
        if (tag != null) {
            if (tagSet == null) {
                tagSet = Collections.synchronizedSet(new LinkedHashSet<String>());
            }
            tagSet.add(tag);
        }
    }

    /**
     * 태그를 제거한다.
     *
     * @param tag 태그
     */
    public void removeTag(String tag) {
        if (tag != null && tagSet != null) {
            tagSet.remove(tag);
        }
    }

    /**
     * 태그를 지운다.
     */
    public void clearTag() {
        if (tagSet != null) {
            tagSet.clear();
        }
    }

    /**
     * 태그가 있는지 여부를 반환한다.
     *
     * @param tag 태그
     * @return 태그가 있으면 true, 아니면 false
     */
    public boolean existTag(String tag) {
        if (tag != null && tagSet != null) {
            return tagSet.contains(tag);
        }
        return false;
    }

    /**
     * 타입을 설정한다.
     *
     * @param type 타입
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 포지션텍스트를 반환한다.
     *
     * @return 포지션텍스트
     */
    public String getPositionText() {
        return this.positionText;
    }

    /**
     * 포지션 텍스트를 설정한다.
     *
     * @param positionText 포지션 텍스트
     */
    public void setPositionText(String positionText) {
        this.positionText = positionText;
    }

    /**
     * 포지션 객체를 반환한다.
     *
     * @return 포지션 객체
     */
    public Position getPosition() {
        return position;
    }

    /**
     * 포지션 객체를 설정한다.
     *
     * @param position 포지션 객체
     */
    public void setPosition(Position position) {
        this.position = position;
        // positionText follows position, so makeDom writes the current position.
        this.positionText = position == null ? null : position.toString();
    }

    /**
     * 여백을 반환한다.
     *
     * @return 여백
     */
    public int getIndent() {
        return indent;
    }

    /**
     * 여백을 설정한다.
     *
     * @param indent 여백
     */
    public void setIndent(int indent) {
        this.indent = indent;
    }

    /**
     * prefix를 반환한다.
     *
     * @return prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * prefix의 패스를 반환한다. prefix를 루트로 이동하면서 생성한다.
     *
     * @return prefix의 패스문자열
     */
    public String getPathOfPrefix() {
        // The root's null prefix adds an empty segment. For example, root, "1." and "1.1" give
        // "//1./1.1".
        StringBuffer buffer = new StringBuffer();
        for (Outline outline = this; outline != null; outline = outline.getParent()) {
            String prefix = outline.getPrefix();
            buffer.insert(0, "/" + (prefix == null ? "" : prefix));
        }
        return buffer.toString();
    }

    /**
     * 타입 검색
     * @param type 검색할 타입
     * @return 해당 아웃라인
     */
    public Outline findType(String type) {
        if (type == null) {
            return null;
        }

        if (type.equals(this.getType())) {
            return this;
        }

        Outline parent = this.getParent();
        if (parent != null) {
            Outline ol = parent.findType(type);
            if (ol != null) {
                return ol;
            }
        }
        return null;
    }

    /**
     * 순서 번호를 설정한다.
     *
     * @param sequence 순서 번호
     */
    public void setSequence(float sequence) {
        this.sequence = sequence;
    }

    /**
     * 문단 객체를 반환한다.
     *
     * @return 문단 객체
     */
    public Paragraph[] getParagraphs() {
        return paragraphs;
    }

    /**
     * 문단 갯수를 반환한다.
     *
     * @return 문단 갯수
     */
    public int getParagraphCount() {
        return paragraphs != null ? paragraphs.length : 0;
    }

    /**
     * 하위 단락까지 모두 포함한 단락을 반환한다.
     *
     * @return 단락 문단 객체
     */
    public Paragraph[] getDescendantsParagraphs() {
        List<Paragraph> list = getDescendantsParagraphs(new ArrayList<Paragraph>());
        return list.toArray(new Paragraph[list.size()]);
    }

    /**
     * 하위 단락까지 모두 포함한 단락을 반환한다.
     *
     * @return 단락 문단 객체 리스트
     */
    public List<Paragraph> getDescendantsParagraphs(List<Paragraph> list) {
        // Appends to the given list in pre-order, with each outline's own paragraphs before those
        // of its children.
        getParagraphs(this, list);
        return list;
    }

    private static void getParagraphs(Outline outline, List<Paragraph> list) {
        if (outline == null) {
            return;
        }

        if (outline.paragraphs != null) {
            for (Paragraph paragraph : outline.paragraphs) {
                list.add(paragraph);
            }
        }

        int cc = outline.getChildCount();
        for (int i = 0; i < cc; i++) {
            Outline child = outline.getChild(i);
            getParagraphs(child, list);
        }
    }

    /**
     * 서브 아웃라인를 포함한 아웃라인 Array를 반환한다.
     *
     * @return Outline[] 반환한다
     */
    public Outline[] getDescendants() {
        List<Outline> list = getDescendants(new ArrayList<Outline>());
        return list.toArray(new Outline[list.size()]);
    }

    /**
     * 하위 아웃라인까지 모두 포한한 리스트를 반환한다.
     *
     * @param list 반환할 리스트
     * @return 하위 아웃라인
     */
    public List<Outline> getDescendants(List<Outline> list) {
        // This outline is added first, followed by its descendants in pre-order.
        getOutlines(this, list);
        return list;
    }

    private static void getOutlines(Outline outline, List<Outline> list) {
        if (outline == null) {
            return;
        }
        list.add(outline);

        int cc = outline.getChildCount();
        for (int i = 0; i < cc; i++) {
            Outline child = outline.getChild(i);
            getOutlines(child, list);
        }
    }

    /**
     * 이전 형재 아웃라인을 반환한다.
     *
     * @return 이전 형제 아웃라인
     */
    public Outline getPreviousSibling() {
        if (parent == null) {
            return null;
        }

        // An index of -1 means this outline is not in its parent's list, and it is treated as
        // having no sibling.
        int idx = parent.getChildIndexof(this);
        if (idx < 0) {
            return null;
        }

        if (idx > 0) {
            return parent.getChild(idx - 1);
        }
        return null;
    }

    /**
     * 다음 형재 아웃라인을 반환한다.
     *
     * @return 다음 형제 아웃라인
     */
    public Outline getNextSibling() {
        if (parent == null) {
            return null;
        }

        int idx = parent.getChildIndexof(this);
        if (idx < 0) {
            return null;
        }

        if (idx < parent.getChildCount() - 1) {
            return parent.getChild(idx + 1);
        }
        return null;
    }

    /**
     * 첫번째 아웃라인을 반환한다.
     *
     * @return 첫번째 아웃라인
     */
    public Outline getFirstChild() {
        int cc = getChildCount();
        if (cc <= 0) {
            return null;
        }
        return getChild(0);
    }

    /**
     * 마지막 아웃라인을 반환한다.
     *
     * @return 마지막 아웃라인
     */
    public Outline getLastChild() {
        int cc = getChildCount();
        if (cc <= 0) {
            return null;
        }
        return getChild(cc - 1);
    }

    /**
     * 아웃라인의 깊이를 반환한다.
     *
     * @return 아웃라인의 깊이
     */
    public int getDepth() {
        // The root has depth -1 and its direct children have depth 0.
        int depth = -1;
        for (Outline o = this; (o = o.getParent()) != null;) {
            depth++;
        }
        return depth;
    }

    /**
     * 현재 아웃라인을 포함한 모든 아웃라인을 검색하여 해당 테그가 있는 아웃라인을 반환한다.
     * @param tag 테그
     * @return 아웃라인 Array
     */
    public Outline[] findOutline(String tag) {
        if (tag == null) {
            return null;
        }
        List<Outline> list = new ArrayList<Outline>();
        // The iterator begins at the first child, so this outline is not among the matches. When
        // nothing matches, the result is null rather than an empty array.
        for (Outline outline : this) {
            if (outline.existTag(tag)) {
                list.add(outline);
            }
        }
        return list.isEmpty() ? null : list.toArray(new Outline[list.size()]);
    }

    /**
     * 아웃라인의 link대상을 검색한다.
     *
     * @param outline 아웃라인
     * @return 검색한 대상 아웃라인
     */
    public Outline findLinkTarget(Outline outline) {
        if (outline == null) {
            return null;
        }
        float seq = outline.getSequence();
        // Unnumbered outlines (0 or below) have no link target.
        if (seq <= 0) {
            return null;
        }

        String type = outline.getType();
        if (type == null) {
            return null;
        }

        Outline root = this.getRoot();
        if (root == null) {
            return null;
        }

        // Searches the whole tree in pre-order, root included, and returns the first outline with
        // the same type and an exactly equal sequence, which may be outline itself.
        Outline[] descendants = root.getDescendants();
        if (descendants == null) {
            return null;
        }

        for (int i = 0; i < descendants.length; i++) {
            Outline descendant = descendants[i];
            if (type.equals(descendant.getType()) && seq == descendant.getSequence()) {
                return descendant;
            }
        }
        return null;
    }

    public Iterator<Outline> iterator() {
        return new OutlineIterator(this);
    }

    /**
     * 아웃라인에 포함된 문단의 테이블 객체를 반환한다.
     * @param reMake 새롭게 재생성할지 여부
     * @return 테이블 객체 Array
     */
    public Table[] getTables(boolean reMake) {
        synchronized (this) {
            // Tables are cached per outline under this lock and are rebuilt only when reMake is
            // true, not when paragraphs change. The outline's own tables and its descendant tables
            // are separate caches.
            if (reMake) {
                tables = null;
            }
            if (tables == null) {
                tables = Table.makeTables(this.getParagraphs());
            }
            return tables;
        }
    }

    /**
     * 아웃라인에 포함된 문단의 테이블 객체를 반환한다.
     *
     * @return 테이블 객체 Array
     */
    public Table[] getTables() {
        return getTables(false);
    }

    /**
     * 아웃라인에 포함된 문단의 테이블 객체를 반환한다.<br>
     * 하위 아웃라인에 포함된 문단까지 포함한다.
     *
     * @param reMake 새롭게 재생성할지 여부
     * @return 테이블 객체 Array
     */
    public Table[] getDescendantsTables(boolean reMake) {
        synchronized (this) {
            if (reMake) {
                decendantsTables = null;
            }
            if (decendantsTables == null) {
                decendantsTables = Table.makeTables(this.getDescendantsParagraphs());
            }
        }
        return decendantsTables;

    }

    /**
     * 아웃라인에 포함된 문단의 테이블 객체를 반환한다.<br>
     * 하위 아웃라인에 포함된 문단까지 포함한다.
     *
     * @return 테이블 객체 Array
     */
    public Table[] getDescendantsTables() {
        return getDescendantsTables(false);
    }

    /**
     * 에러 메세지를 반환한다.
     *
     * @return 에러 메세지 배열
     */
    public String[] getErrorMessages() {
        return errorMessages;
    }

    /**
     * 워닝 메세지를 반환한다.
     *
     * @return 워닝 메세지 배열
     */
    public String[] getWarningMessages() {
        return warningMessages;
    }

    /**
     * 에러 플래그인지 여부를 반환한다.
     *
     * @return 에러 플래그면 true, 아니면 false
     */
    public boolean isInvalidFlagError() {
        return invalidFlag == INVALID_FLAG_ERROR;
    }

    /**
     * Waring 플래그인지 여부를 반환한다.
     *
     * @return Warning 플래그면 true, 아니면 false
     */
    public boolean isInvalidFlagWarning() {
        return invalidFlag == INVALID_FLAG_WARN;
    }

    /**
     * OK 플래그인지 여부를 반환한다.
     *
     * @return OK 플래그마녀 true, 아니면 false
     */
    public boolean isInvalidFlagOk() {
        return invalidFlag == INVALID_FLAG_OK;
    }

    /**
     * 유효성 플래그를 반환한다.
     *
     * @return 유효성 플래그
     */
    public int getInvalidFlag() {
        return invalidFlag;
    }

    /**
     * 유효성 플래그를 설정한다.
     *
     * @param invalidFlag 유효성 플래그
     */
    public void setInvalidFlag(int invalidFlag) {
        this.invalidFlag = invalidFlag;
    }

    /**
     * 유효성 메세지를 반환한다.
     *
     * @return 유효성 메세지
     */
    public String getInvalidMessage() {
        return invalidMessage;
    }

    /**
     * 유효성 메세지를 설정한다.
     *
     * @param invalidMessage 유효성 메세지
     */
    public void setInvalidMessage(String invalidMessage) {
        this.invalidMessage = invalidMessage;
    }

    /**
     * 아웃라인에서 사용중인 룰을 반환한다.
     *
     * @return 아웃라인 룰
     */
    public OutlineRule getRule() {
        return rule;
    }

    /**
     * 아웃라인에서 페이지 번호를 반환한다.
     *
     * @return 페이지 번호
     */
    public int getPage() {
        return position == null ? -1 : position.getPage();
    }

    public String getParserVersion() {
        return this.parserVersion;
    }

    public void setParserVersion(String parserVersion) {
        this.parserVersion = parserVersion;
    }
}
