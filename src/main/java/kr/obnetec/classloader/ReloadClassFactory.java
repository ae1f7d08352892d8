/*
 * Loads classes through a replaceable ExternalClassLoader and, when reloading is on, builds a
 * fresh loader once a class file is newer than its last load. loadClass creates the loader lazily.
 * checkTable keeps each name's load time, and loadedClassPool keeps weak references so a collected
 * class is loaded again. Class path edits go to a local list and are pushed to any existing
 * loader, which clears its caches.
 */
package kr.obnetec.classloader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import kr.obnetec.util.EnUtility;

public class ReloadClassFactory implements ClassFactory {
    /**
     * Class name to the time in milliseconds when it was last loaded; a missing name makes the
     * next load take the first-time branch.
     */
    private final Map<String, Long> checkTable = Collections.synchronizedMap(new HashMap<String, Long>());
    private final HashMap<String, WeakReference<Class>> loadedClassPool = new HashMap<String, WeakReference<Class>>();
    private final LinkedList<String> classPathList = new LinkedList<String>();
    private ExternalClassLoader classLoader;
    private ClassLoader parent;
    private boolean reload = true;

    public ReloadClassFactory() {
        this(null);
    }

    public ReloadClassFactory(ClassLoader parent) {
        this.parent = (parent == null ? this.getClass().getClassLoader() : parent);
    }

    private void resetClassLoader() {
        // A new loader means classes from the old one no longer apply here, so both tables are
        // cleared with it.
        classLoader = new ExternalClassLoader(parent, classPathList.toArray(new String[0]));
        checkTable.clear();
        loadedClassPool.clear();
    }

    public synchronized Class loadClass(String name) throws ClassNotFoundException {
        if (name == null) return null;
        if (classLoader == null) {
            resetClassLoader();
        }
        Class c = null;
        if (reload) {
            Long oldTime = checkTable.get(name);
            if (oldTime == null) {	// first time
                c = classLoader.loadClass(name);
                checkTable.put(name, System.currentTimeMillis());
                loadedClassPool.put(name, new WeakReference<Class>(c));
            } else {
                // For a class inside a jar this is the jar file, so any change to the archive
                // triggers a reload.
                File file = classLoader.findClassFile(name);
                // Example: loaded at time 1000 and the file now shows 1500, so a new loader is
                // built and the class defined again; if no file is found, the cached class is
                // kept.
                if (file != null && file.lastModified() > oldTime) {
                    resetClassLoader();
                    c = classLoader.loadClass(name);
                    checkTable.put(name, System.currentTimeMillis());
                    loadedClassPool.put(name, new WeakReference<Class>(c));
                } else {
                    WeakReference<Class> ref = loadedClassPool.get(name);
                    if (ref != null) {
                        c = ref.get();
                    }
                    // The weak reference was cleared or never stored, so the class is requested
                    // again from the current loader.
                    if (c == null) {
                        c = classLoader.loadClass(name);
                        checkTable.put(name, System.currentTimeMillis());
                        loadedClassPool.put(name, new WeakReference<Class>(c));
                    }
                }
            }
        } else {
            WeakReference<Class> ref = loadedClassPool.get(name);
            if (ref != null) {
                c = ref.get();
            }
            if (c == null) {
                c = classLoader.loadClass(name);
                loadedClassPool.put(name, new WeakReference<Class>(c));
            }
        }
        return c;
    }

    public String getClassPath() {
        StringBuffer buffer = new StringBuffer();
        for (String path : classPathList) {
            if (buffer.length() > 0) buffer.append(File.pathSeparatorChar);
            buffer.append(path);
        }
        return buffer.toString();
    }

    public void setClassPath(String classPath) {
        // Blank entries are dropped by the array overload.
        setClassPath(EnUtility.splitString(classPath, File.pathSeparatorChar));
    }

    public void setClassPath(String[] paths) {
        classPathList.clear();
        for (String path : paths) {
            if (!EnUtility.isBlank(path)) {
                classPathList.add(path);
            }
        }
        if (classLoader != null) classLoader.setClassPath(classPathList.toArray(new String[0]));
    }

    public void addClassPath(String path) {
        if (!EnUtility.isBlank(path)) {
            classPathList.add(path);
            if (classLoader != null) classLoader.setClassPath(classPathList.toArray(new String[0]));
        }
    }

    public void removeClassPath(String path) {
        if (!EnUtility.isBlank(path)) {
            // Removes only the first entry equal to the path, comparing with case.
            classPathList.remove(path);
            if (classLoader != null) classLoader.setClassPath(classPathList.toArray(new String[0]));
        }
    }

    public boolean isReload() {
        return reload;
    }

    public synchronized void setReload(boolean reload) {
        this.reload = reload;
    }

    public void removeClassCache(Class c) {
        if (c == null) return;
        // Drops only the timestamp, so the next loadClass takes the first-load branch against the
        // current loader.
        checkTable.remove(c.getName());
    }

    public void clearClassCache() {
        checkTable.clear();
    }

    public boolean isReloadable() {
        return isReload();
    }
}
