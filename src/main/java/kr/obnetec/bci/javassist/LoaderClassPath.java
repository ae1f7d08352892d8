/*
 * Resolves class names to class-file URLs for a weakly held class loader. When the loader is a
 * URLClassLoader whose findResource is synchronized, it reads that loader's private ucp field and
 * queries it directly, starting at the topmost parent. Otherwise it asks the loader's getResource.
 * When no loader is held, it asks the default ClassPool. Results, including nulls, go into a
 * 500-entry cache, and openClassfile opens a stream only for URLs whose file part ends in .class.
 */
package kr.obnetec.bci.javassist;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * class loader에 대해 파일 SYSTEM level 접근으로 처리할 수 있게 클래스 패스 제공 (classloader에대해 getResource를 사용하지 않게 한다)
 */
public class LoaderClassPath implements ClassPath {

    private static final Class<URLClassLoader> URL_CLASS_LOADER = URLClassLoader.class;

    private static final Class<String> STRING_CLASS = String.class;

    private static final Class[] PARAM_STRING_CLASS = new Class[] {STRING_CLASS};

    private static final Class[] PARAM_STRING_BOOLEAN_CLASS = new Class[] {STRING_CLASS, boolean.class};

    /**
     * Built when this class is initialised; it is the fallback when the loader is gone and when a
     * reflective lookup fails.
     */
    private static final ClassPool DEFAULT_CLASSPOOL = ClassPool.getDefault();

    /** classloader reference (weak reference) */
    private WeakReference<ClassLoader> clRef;

    /** classpath. (weak reference) */
    private WeakReference<Object> cpRef;

    /** find()를 호출하는 과정에서 사용. */
    private Map<String, URL> urlCache = Collections.synchronizedMap(new LinkedHashMap<String, URL>() {
        // Called after each put. The map keeps insertion order, so a get does not refresh an
        // entry: for example, the 501st distinct name evicts the first one cached.
        protected boolean removeEldestEntry(Map.Entry eldest) {
            // cache maximum size: 500
            if (this.size() > 500) {
                return true;
            }
            return false;
        }
    });

    /**
     * <pre>
     * constructor.
     *
     * URLClassLoader이면 'ucp'를 찾는다.
     * (findResource()가 synchronized method인 경우만 ucp를 사용.)
     * </pre>
     */
    public LoaderClassPath(ClassLoader cl) {
        Object classPath;
        // cpRef is set only when ucp could be read. A null cpRef later sends find through
        // getResource. A null cl fails instanceof, so clRef then wraps null and find uses the
        // default pool.
        if (cl instanceof URLClassLoader) {
            classPath = findClassPath(cl);
            if (classPath != null) {
                this.cpRef = new WeakReference<Object>(classPath);
            }
        }
        this.clRef = new WeakReference<ClassLoader>(cl);
    }

    public String toString() {
        ClassLoader cl = null;
        if (clRef != null) {
            cl = clRef.get();
        }
        return cl == null ? "<null>" : cl.toString();
    }

    public InputStream openClassfile(String className) {
        try {
            URL url = find(className);
            if (url == null) {
                return null;
            } else {
                String file = url.getFile();
                // For a jar URL, getFile holds the entry path, so it still ends in .class.
                if (file != null && file.endsWith(".class")) {
                    return url.openStream();
                } else {
                    return null;
                }
            }
        } catch (IOException e) {
            // Lookup or open failures become null, as ClassPath allows for a missing class file.
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * <pre>
     * find the class file.
     *
     * 최상위 URLClassLoader부터 시작해서 ClassPath를 추출하고, 거기서 명시적으로 파일시스템의 클래스 패스에서 찾는다.
     * </pre>
     */
    public URL find(String className) {
        // containsKey separates a cached null, meaning a name already searched without success,
        // from a name never searched.
        if (urlCache.containsKey(className)) {
            return urlCache.get(className);
        }

        ClassLoader cl;
        cl = clRef != null ? clRef.get() : null;
        if (cl == null) {
            // This result is not cached, so the pool is asked again on each call.
            return DEFAULT_CLASSPOOL.find(className);
        }
        URL url = null;
        if (cpRef != null) {
            // cpRef is only tested for null here; the private find reads ucp again for each loader
            // in the parent chain.
            url = find(cl, className);
        } else {
            try { // context classloader(Thread#setContextClassLoader())를 uses하지 않게 한다.
                url = cl.getResource(className.replace('.', '/') + ".class");
            } catch (Throwable e) {
            } // NPE 및 기타 비정상 처리
        }
        // A null result is cached as well, so a miss is not searched again until it is evicted.
        urlCache.put(className, url);
        return url;
    }

    /**
     * top parent from find.
     */
    private URL find(ClassLoader cl, String className) {
        URL url = null;

        // Recursion reaches the topmost parent first, and a hit from any ancestor returns before
        // this loader is searched.
        ClassLoader p = cl != null ? cl.getParent() : null;
        if (p != null) { // 우선 가장 상위 부모 classloader를 처리
            url = find(p, className);
            if (url != null) {
                return url;
            }
        }

        // If this loader is not a suitable URLClassLoader, findClassPath yields null and
        // findResource returns null.
        url = findResource(findClassPath(cl == null ? ClassLoader.getSystemClassLoader() : cl), className);

        if (url == null) {
            // Reads the bootstrap loader singleton and calls its findResource reflectively; any
            // failure here is swallowed.
            try {
                // for ibm
                Class<?> bcl = Class.forName("com.ibm.oti.vm.BootstrapClassLoader");
                Field field = bcl.getDeclaredField("singleton");
                field.setAccessible(true);
                ClassLoader bclObj = (ClassLoader) field.get(null);

                bcl = Class.forName("com.ibm.oti.vm.AbstractClassLoader");

                Method method = bcl.getDeclaredMethod("findResource", PARAM_STRING_CLASS);
                method.setAccessible(true);
                url = (URL) method.invoke(bclObj, className.replace('.', '/') + ".class");

                if (url != null) {
                    return url;
                }
            } catch (Throwable e) {
            }
            // This runs at every level of the recursion. A hit in the default pool at a parent
            // level is returned before the child's ucp is searched.
            url = DEFAULT_CLASSPOOL.find(className);
        }
        return url;
    }

    private static URL findResource(Object classPath, String className) {
        URL url = null;
        if (classPath != null) {
            try {
                Method method = classPath.getClass().getMethod("findResource", PARAM_STRING_BOOLEAN_CLASS);
                // Calls ucp's findResource(String, boolean) with TRUE; a missing method or any
                // thrown error yields null.
                url = (URL) method.invoke(classPath, className.replace('.', '/') + ".class", Boolean.TRUE);
            } catch (Throwable e) {
            }
        }
        return url;
    }

    /**
     * <pre>
     * get classPath from classLoader.
     *
     * URLClassLoader의 findResource()가 synchronized method인 경우에만 ucp를 가져온다.
     * </pre>
     */
    private static Object findClassPath(ClassLoader cl) {
        if (cl instanceof URLClassLoader) {
            try {
                Method method = URL_CLASS_LOADER.getDeclaredMethod("findResource", PARAM_STRING_CLASS);
                // ucp is read only when the declared findResource is synchronized; any reflection
                // failure gives null.
                if (java.lang.reflect.Modifier.isSynchronized(method.getModifiers())) {
                    Field field = URL_CLASS_LOADER.getDeclaredField("ucp");
                    field.setAccessible(true);
                    return field.get(cl);
                } else {
                    return null;
                }
            } catch (Throwable e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public void close() {
        // Afterwards, names not in the cache resolve through the default pool. The cache itself is
        // kept.
        clRef = null;
        cpRef = null;
    }
}
