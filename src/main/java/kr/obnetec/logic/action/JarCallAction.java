/*
 * Runs the configured JAR class through its public static main method.
 */
package kr.obnetec.logic.action;

public class JarCallAction extends BaseJarCallAction {
    public String getType() {
        return TYPE_MAIN;
    }
}
