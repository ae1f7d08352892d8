/*
 * Holds an ordered list of child format elements and offers lookups over them. Children are
 * collected with addChild into the transient temp list and frozen into the children array by
 * addDone. getChildren sees both states, but getChild, getChildCount, findChild, the
 * findChildField methods and isNullable read only the array, so they see nothing until addDone
 * runs. findChildren walks a delimited path through nested tags. tagProcessing removes an empty or
 * ignored tag value from its parent Map or Node, according to the xml tag option.
 */
package kr.obnetec.packet.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kr.obnetec.util.EnUtility;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p/>
 * 이 포맷 엘리먼트는 하위 자식 태그 리스트를 가지고 있다.
 * <p/>
 * 
 */
public class TagFormatElement extends TaggingFormatElement {
    static final long serialVersionUID = -4306888079771008397L;

    public FormatElement[] children;

    /**
     * Holds pending children between addChild and addDone; it is transient, so it is not
     * serialized.
     */
    transient public List<FormatElement> temp;

    @Override
    public FormatElement newInstance() {
        return new TagFormatElement();
    }

    @Override
    public String getTagName() {
        return "tag";
    }

    @Override
    public int getTagType() {
        return 9;
    }

    public void addChild(FormatElement child) {
        if (temp == null) {
            temp = new ArrayList<FormatElement>();
        }
        temp.add(child);
        // The parent link is set at once so that getXmlTagOption on the child can tell whether it
        // sits directly under a root.
        child.parent = this;
    }

    public void addDone() {
        if (temp != null) {
            children = (FormatElement[]) temp.toArray(new FormatElement[temp.size()]);
            // Clearing temp makes getChildren return the array afterwards; a later addChild starts
            // a new list, and the next addDone replaces the array rather than appending to it.
            temp = null;
        }
    }

    public FormatElement[] getChildren() {
        return temp != null ? (FormatElement[]) temp.toArray(new FormatElement[temp.size()]) : children;
    }

    public int getChildCount() {
        // Returns -1 instead of 0 when there is no array; loops such as the one in findChild still
        // run zero times.
        return children != null ? children.length : -1;
    }

    public FormatElement getChild(int idx) {
        return children != null ? children[idx] : null;
    }

    /**
     * Compares the names of direct children only, nested tag elements included, without descending
     * into them.
     */
    public FormatElement findChildField2(String varName) {
        if (children != null && varName != null) {
            for (FormatElement element : children) {
                if (varName.equals(element.name)) {
                    return element;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * <p/>
     * 현재 시점의 tag 오브젝트에서 name에 대응되는 child field를 재귀적으로 탐색한다. 하위 tag 오브젝트는
     * 이름을 비교하지 않고 그 안을 탐색한다.
     * 
     */
    public FormatElement findChildField(String varName) {
        if (children != null && varName != null) {
            for (FormatElement element : children) {
                // Type 9 marks a nested TagFormatElement. Its own name is skipped and its children
                // are searched depth first, so the first match in child order wins; for example, a
                // field inside the first child tag is found before a same-named field listed
                // later.
                if (element.getTagType() == 9) {
                    FormatElement recursive = ((TagFormatElement) element).findChildField(varName);
                    if (recursive != null) {
                        return recursive;
                    }
                } else if (varName.equals(element.name)) {
                    return element;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * 오브젝트가 비어 있는지 검사한다.
     */
    private boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj instanceof Node) {
            Node node = (Node) obj;
            NodeList node_list = node.getChildNodes();
            NamedNodeMap node_map = node.getAttributes();
            // A Node counts as empty only when it has neither child nodes nor attributes; values
            // of other types, such as strings, are never treated as empty.
            return (node_list == null || node_list.getLength() <= 0) && (node_map == null || node_map.getLength() <= 0);
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Object[]) {
            if (((Object[]) obj).length == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Tag Processing.
     */
    public void tagProcessing(Object parent, String varName, Object var, boolean groupToList) {
        int option = getXmlTagOption();
        // This includes a top-level tag with no option set, because getXmlTagOption reports that
        // case as mandatory, so such values are never removed.
        if (option == XML_TAG_MANDATORY) {
            // 무시한다.
            return;
        }
        if (option == XML_TAG_IGNORE || isEmpty(var)) {
            if (parent instanceof Node) {
                ((Node) parent).removeChild((Node) var);
            } else if (parent instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) parent;
                Object temp = map.get(varName);
                // This is an identity comparison: the key is removed only when it maps to this
                // very object.
                if (temp == var) {
                    map.remove(varName);
                }
                if (temp instanceof List) {
                    @SuppressWarnings({ "rawtypes", "unchecked" }) List list = (List) temp;
                    list.remove(var);
                    int size = list.size();
                    // When one entry remains and groupToList is false, the list is replaced by
                    // that entry; for example, {"item": [a, b]} with var a becomes {"item": b}.
                    if (size == 1) {
                        if (!groupToList) {
                            map.put(varName, list.get(0));
                        }
                    } else if (size == 0) {
                        map.remove(varName);
                    }
                }
            }
        }
    }

    public FormatElement findChildren(String path, String delimiter) {
        if (EnUtility.isBlank(path)) {
            return null;
        }
        // A leading delimiter is dropped so that "/a/b" and "a/b" resolve the same way; only the
        // delimiter's first character is used to split the path.
        if (delimiter != null && path.startsWith(delimiter)) {
            path = path.substring(delimiter.length());
        }
        String[] names = null;
        if (EnUtility.isBlank(delimiter)) {
            names = new String[] { path };
        } else {
            names = EnUtility.splitString(path, delimiter.charAt(0));
        }
        FormatElement e = this;
        for (int i = 0; i < names.length; i++) {
            // Each step must land on a tag element; a data element in the middle of the path ends
            // the search with null.
            if (!(e instanceof TagFormatElement)) {
                return null;
            }
            e = ((TagFormatElement) e).findChild(names[i]);
            if (e == null) {
                return null;
            }
        }
        return e;
    }

    public FormatElement findChild(String childName) {
        if (childName == null) {
            return null;
        }
        int cc = getChildCount();
        for (int i = 0; i < cc; i++) {
            FormatElement c = getChild(i);
            if (c != null && childName.equals(c.name)) {
                return c;
            }
        }
        return null;
    }

    public boolean isNullable() {
        return isNullable(this);
    }

    private static boolean isNullable(TagFormatElement fe) {
        // The result is true only if every data child is nullable and every nested tag is
        // nullable, checked recursively; a tag with no children counts as nullable.
        FormatElement[] children = fe.children;
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] instanceof DataFormatElement && !((DataFormatElement) children[i]).nullable) {
                    return false;
                } else if (children[i] instanceof TagFormatElement && !isNullable((TagFormatElement) children[i])) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }
}
