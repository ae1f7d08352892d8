/*
 * Holds a path as an ordered list of string components and implements the JNDI Name interface over
 * that list. The string constructor hands splitting to PathNameParser and copies the parsed
 * components in. The parser builds its result through the no-argument constructor and add(String),
 * so creating a PathName that way does no parsing. Prefix, suffix, startsWith and endsWith all
 * read components through get. toString joins the components again with a "/" before each one. The
 * component Vector is the only state that instances carry.
 */
package kr.obnetec.naming;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;

public class PathName implements Name {
    /**
     * Components in order; every element is stored as a String, which get relies on when it casts.
     */
    private Vector nameComp = new Vector();

    private PathNameParser parser = new PathNameParser();

    PathName(String path) throws NamingException {
        // The cast holds because parse always builds a PathName; bad input surfaces as the
        // parser's NamingException.
        PathName t = (PathName) parser.parse(path);
        addAll(t);
    }

    PathName() {
    }

    @Override
    public Object clone() {
        PathName n = new PathName();
        // Vector.clone copies the list of references, so later add or remove calls on either name
        // do not affect the other; the clone gets its own parser from the no-argument constructor.
        n.nameComp = (java.util.Vector) this.nameComp.clone();
        return n;
    }

    @Override
    public int compareTo(Object obj) {
        // Returns 1 when this name has more components, -1 when it has fewer or obj is not a
        // usable PathName, -2 when the counts match but some component differs, and 0 when every
        // component is equal. Example: "/a/b/c" against "/a/b" gives 1, and "/a/b" against "/a/c"
        // gives -2.
        int re = 0;
        try {
            PathName t = (PathName) obj;
            if (size() > t.size()) {
                re = 1; // 자신이 대상 이름보다 큼
            } else if (size() >= t.size()) { // 이름의 갯수가 같다면
                for (int i = 0; i < size(); i++) {
                    String str1 = get(i);
                    String str2 = t.get(i);
                    if (!str1.equals(str2)) {
                        re = -2; // 각 구성 이름이 다름
                        break;
                    }
                }
            } else {
                re = -1; // 자신이 대상 이름보다 작음
            }
        } catch (Exception e) {
            // Catches the ClassCastException from a non-PathName, and the NullPointerException
            // from a null obj or a null component.
            re = -1;
        }
        return re;
    }

    @Override
    public boolean equals(Object obj) {
        // True only when compareTo returns 0, meaning the same number of components that are
        // pairwise equal.
        if (compareTo(obj) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int size() {
        return nameComp.size();
    }

    @Override
    public boolean isEmpty() {
        return nameComp.isEmpty();
    }

    @Override
    public Enumeration getAll() {
        return nameComp.elements();
    }

    @Override
    public String get(int idx) {
        // An empty name returns null for any index; otherwise an index out of range throws from
        // Vector.get.
        if (nameComp.size() == 0)
            return null;
        return (String) nameComp.get(idx);
    }

    @Override
    public Name getPrefix(int idx) {
        // Copies components 0 through idx-1, so idx 0 gives an empty name; an idx past the size
        // makes get throw, and the result is then null.
        try {
            PathName t = new PathName();
            for (int i = 0; i < idx; i++) {
                t.add(get(i));
            }
            return t;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Name getSuffix(int idx) {
        // Copies components from idx to the end; an idx at or past the size gives an empty name,
        // and a negative idx ends in null.
        try {
            PathName t = new PathName();
            for (int i = idx; i < nameComp.size(); i++) {
                t.add(get(i));
            }
            return t;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean startsWith(Name name) {
        // Compares from the front; an empty argument returns true, and an argument longer than
        // this name fails at get and returns false.
        try {
            for (int i = 0; i < name.size(); i++) {
                String str1 = name.get(i);
                String str2 = get(i);
                if (!str1.equals(str2)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean endsWith(Name name) {
        try {
            // Walks both names backwards from their last components. Example: "a/b/c" ending with
            // "b/c" compares c with c and b with b, then returns true. A longer argument drives
            // idx negative, Vector.get throws, and the result is false.
            int idx = size() - 1;
            for (int i = name.size() - 1; i >= 0; i--) {
                String str1 = name.get(i);
                String str2 = get(idx--);
                if (!str1.equals(str2)) {
                    return false;
                }
            }
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Name addAll(Name name) throws InvalidNameException {
        // Appends the components as they are, without parsing them.
        for (int i = 0; i < name.size(); i++) {
            String n = name.get(i);
            nameComp.add(n);
        }
        return this;
    }

    @Override
    public Name addAll(int idx, Name name) throws InvalidNameException {
        for (int i = 0; i < name.size(); i++) {
            String n = name.get(i);
            // Inserts at idx, idx+1 and so on, which keeps the argument's order; an idx out of
            // range throws from Vector and is not wrapped.
            nameComp.add(idx + i, n);
        }
        return this;
    }

    @Override
    public Name add(String name) throws InvalidNameException {
        try {
            nameComp.add(name);
            return this;
        } catch (Exception e) {
            throw new InvalidNameException(e.getMessage());
        }
    }

    @Override
    public Name add(int idx, String name) throws InvalidNameException {
        try {
            // Unlike add(String), this overload parses, so "x/y" inserts two components at idx.
            Name n = parser.parse(name);
            addAll(idx, n);
            return this;
        } catch (Exception e) {
            throw new InvalidNameException(e.getMessage());
        }
    }

    @Override
    public Object remove(int idx) throws InvalidNameException {
        // Returns the removed component; an index out of range throws Vector's exception, not
        // InvalidNameException.
        return nameComp.remove(idx);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            // Example: ["a","b"] gives "/a/b"; an empty name gives "".
            buffer.append("/" + get(i));
        }
        return buffer.toString();
    }
}
