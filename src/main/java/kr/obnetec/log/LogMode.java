/*
 * Holds a mode with its description and flags, defaulting to DEBUG (4) unless a system property
 * gives another number.
 */
package kr.obnetec.log;

import kr.obnetec.util.EnUtility;

class LogMode {
    private static int DEFAULT_NODE = ILogger.MODE_DEBUG;

    static {
        String property = System.getProperty("kr.obnetec.log.defaultNode");

        if (!EnUtility.isBlank(property)) {
            try {
                // A value that does not parse leaves the default at 4.
                DEFAULT_NODE = Integer.parseInt(property);
            } catch (Exception e) {
                // eat
            }
        }
    }

    int mode = DEFAULT_NODE;
    String desc;
    boolean exist;
    boolean external;

    @Override
    public String toString() {
        // Only the numeric mode is printed.
        return new StringBuilder().append(mode).toString();
    }
}
