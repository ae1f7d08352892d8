package kr.obnetec.bci.javassist;

import java.io.InputStream;
import java.net.URL;

/**
 * A search path specifier obtaining class files through a <code>Class</code> object.
 */
public class ClassClassPath implements ClassPath {
    private Class<?> thisClass;

    /**
     * Constructs a search path for a <code>Class</code> object. This
     * path represents a class file obtained through the <code>Class</code>
     * object.
     *
     * <p>
     * For example, if you want a classpath object representing
     * the resource containing <code>java.lang.String</code>, then
     * write:
     *
     * <pre>
     * ClassClassPath ccp = new ClassClassPath(java.lang.String.class);
     * </pre>
     *
     * @param c     the class owning the resource.
     */
    public ClassClassPath(Class<?> c) {
        thisClass = c;
    }

    /**
     * Constructs a search path for the system-wide class path.
     * It is equivalent to
     * <code>ClassClassPath(java.lang.Object.class)</code>.
     */
    ClassClassPath() {
        this(Object.class);
    }

    public InputStream openClassfile(String classname) {
        // The leading slash makes the name absolute, so it resolves from the loader root rather
        // than from thisClass's package. For example, "a.b.C" becomes "/a/b/C.class".
        String jarname = "/" + classname.replace('.', '/') + ".class";
        return thisClass.getResourceAsStream(jarname);
    }

    public URL find(String classname) {
        String jarname = "/" + classname.replace('.', '/') + ".class";
        return thisClass.getResource(jarname);
    }

    /**
     * Nothing to release; each call opens its own stream.
     */
    public void close() {
    }

    public String toString() {
        return thisClass.getName() + ".class";
    }
}
