/*
 * Splits a slash-separated string into a PathName with one component per segment, and adds the
 * "java:comp/env" prefix to names for the JNDI environment context.
 */
package kr.obnetec.naming;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public class PathNameParser implements NameParser {
    public static final String PATH_SEPARATOR = "/";

    @Override
    public Name parse(String name) throws NamingException {
        PathName n = new PathName();
        try {
            // Drops at most one leading "/". A null or empty input throws here and is rethrown as
            // a NamingException with no message.
            if (name.substring(0, 1).equals(PATH_SEPARATOR)) {
                name = name.substring(1);
            }
            int idx = 0;
            // Example: "/a/b/c" gives a, b, c. A trailing slash adds nothing ("a/" gives a),
            // doubled slashes give an empty component ("a//b" gives a, "", b), and "/" alone gives
            // one empty component.
            do {
                idx = name.indexOf(PATH_SEPARATOR);
                String firstSub = "";
                if (idx == -1) {
                    firstSub = name;
                    name = "";
                } else {
                    firstSub = name.substring(0, idx);
                    name = name.substring(idx + 1);
                }
                n.add(firstSub);
            } while (name.length() != 0);

            return n;
        } catch (Exception e) {
            throw new NamingException();
        }
    }

    public static String convertJndiName(String name) {
        if (name == null)
            return null;
        String path = null;
        // "/x" and "x" both map to "java:comp/env/x".
        if (name.startsWith(PATH_SEPARATOR)) {
            path = "java:comp/env" + name;
        } else {
            path = "java:comp/env/" + name;
        }
        return path;
    }

}
