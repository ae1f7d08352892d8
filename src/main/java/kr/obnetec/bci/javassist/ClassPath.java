package kr.obnetec.bci.javassist;

import java.io.InputStream;
import java.net.URL;

/**
 * An instance of <code>ClassPath</code> represents a search path also
 * including an archive file such as a jar file.
 *
 * @see CtClass
 */
public interface ClassPath {
    /**
     * Obtains an input stream to a class file.
     *
     * @param classname     a fully-qualified class name.
     * @return null when the class file could not be obtained.
     */
    public InputStream openClassfile(String classname)
        throws NotFoundException;

    /**
     * Obtains the URL of a class file.
     *
     * @param classname     a fully-qualified class name.
     * @return null if the class file could not be found.
     */
    public URL find(String classname);

    /**
     * Closes this search path.
     */
    public void close();
}
