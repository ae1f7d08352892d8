/*
 * Contract for loading classes by name and reporting whether reloading applies.
 */
package kr.obnetec.classloader;

public interface ClassFactory {
    boolean isReloadable();
    Class loadClass(String className) throws ClassNotFoundException;
}
