/*
 * Runs the configured JAR class as a nested, cached Action.
 */
package kr.obnetec.logic.action;

public class JarActionCallAction extends BaseJarCallAction {
    public String getType() {
        return TYPE_ACTION;
    }
}
