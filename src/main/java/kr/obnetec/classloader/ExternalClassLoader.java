/*
 * Loads classes, resources and native libraries from a changeable list of directory and jar paths
 * once the parent loader declines. findClass gets class bytes through getResource, which reaches
 * findResource. findResource checks a per-name URL cache, then scans a lazily built record of
 * which entries are directories or files, keeping opened jars in a second cache. Every class path
 * change goes through dirty, which closes cached jars and drops both caches and the record.
 */
package kr.obnetec.classloader;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipException;

import kr.obnetec.jar.JarEntryURLStreamHandler;
import kr.obnetec.util.EnUtility;

public class ExternalClassLoader extends ClassLoader {

    private String[] classPath = new String[0];
    /**
     * Maps a resource name to its URL, or to null when no entry had it, so repeated misses are
     * answered without rescanning.
     */
    private final Map<String, URL> resourceCache = Collections.synchronizedMap(new HashMap<String, URL>());
    /**
     * Open jar files keyed by their class path string, kept open between lookups until clearCache
     * closes them.
     */
    private final Map<String, JarFile> jarCache = Collections.synchronizedMap(new HashMap<String, JarFile>());
    /**
     * Null until findResource first needs it, then one element per class path entry in the same
     * order.
     */
    private FileCache[] fileCache;

    /**
     * Records once, at creation, whether a path is a directory or a file; a path that is neither,
     * or does not exist, is skipped by findResource.
     */
    private class FileCache {
        private File f;
        private boolean isDir;
        private boolean isFile;
        private FileCache(File f) {
            this.f = f;
            this.isDir = f.exists() && f.isDirectory();
            this.isFile = f.exists() && f.isFile();
        }
    }

    public ExternalClassLoader() {
        this(ClassLoader.getSystemClassLoader(), new String[0]);
    }

    public ExternalClassLoader(ClassLoader parent) {
        this(parent, new String[0]);
    }

    public ExternalClassLoader(ClassLoader parent, String classPath) {
        super(parent);
        setClassPathString(classPath);
    }

    public ExternalClassLoader(ClassLoader parent, String[] classPath) {
        super(parent);
        setClassPath(classPath);
    }

    public synchronized void setClassPathString(String classpath) {
    	dirty();
    	if (classpath == null) {
    		this.classPath = new String[0];
    		return;
    	}
        // Splits on the platform path separator, ':' or ';', and trims each entry.
        this.classPath = EnUtility.splitString(classpath, File.pathSeparatorChar);
        for (int i = 0; i < this.classPath.length; i++) {
            this.classPath[i] = classPath[i].trim();
        }
    }

    public synchronized void setClassPath(String[] classpath) {
    	dirty();
    	if (classpath == null) {
    		this.classPath = new String[0];
    		return;
    	}
        this.classPath = classpath;
    }

    public boolean isEmptyClassPath() {
        if (classPath == null || classPath.length == 0) {
            return true;
        }
        return false;
    }

    public String getClassPathString() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < classPath.length; i++)
            buffer.append(classPath[i]).append(File.pathSeparatorChar);
        return buffer.toString();
    }

    public String[] getClassPath() {
        return classPath;
    }

    public boolean exist(String path) {
        if (path == null) return false;
        path = path.trim();
        for (int i = 0; i < classPath.length; i++) {
            // Matching ignores case, and only the probe is trimmed, not the stored entries.
            if (classPath[i].equalsIgnoreCase(path)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void addClassPath(String path) {
        if (path == null) return;
        if (exist(path)) return;
        dirty();
        String[] temp = classPath;
        classPath = new String[temp.length + 1];
        System.arraycopy(temp, 0, classPath, 0, temp.length);
        classPath[temp.length] = path;
    }

    public synchronized void removeClassPath(String path) {
        if (path == null) return;
        if (!exist(path)) return;
        dirty();
        path = path.trim();
        String[] temp = this.classPath;
        String[] kept = new String[temp.length];
        int idx = 0;
        for (int i = 0; i < temp.length; i++) {
            if (!temp[i].equalsIgnoreCase(path)) {
            	kept[idx++] = temp[i];
            }
        }
        // Every case-insensitive match is removed, not only the first.
        this.classPath = Arrays.copyOf(kept, idx);
    }

    private void dirty() {
    	clearCache();
    	fileCache = null;
    }

    /**
     * For a directory entry the class file itself is returned; for a jar holding the entry the jar
     * file is returned, so a caller's timestamp reflects the whole archive.
     */
    File findClassFile(String name) {
        if (EnUtility.isBlank(name)) {
            return null;
        }
        name = name.replace('.','/');
        name += ".class";
        String[] paths = classPath;
        for (int i = 0; i < paths.length; i++) {
            File pf = new File(paths[i]);
            if (pf.isDirectory()) {
                File f = new File(pf, name);
                if (f.exists()) {
                	return f;
                }
            } else {
                JarFile jarFile = null;
                try {
                    jarFile = new JarFile(pf);
                    JarEntry jare = jarFile.getJarEntry(name);
                    if (jare == null) {
                        continue;
                    }
                    // entry existed
                    return pf;
                } catch (ZipException e) {
                } catch (IOException e) {
                } finally {
                    if (jarFile != null)
                        try { jarFile.close(); } catch (Exception e) {}
                }
            }
        }
        return null;
    }

    protected URL findResource(String name) {
    	URL url = null;
    	FileCache[] files;
    	String[] paths;
        synchronized (this) {
        	// containsKey is used rather than get, so a cached null still counts as a hit for a
        	// name already known to be missing.
        	if (resourceCache.containsKey(name)) {
        		return resourceCache.get(name);
        	}
        	if (fileCache == null) {
        		fileCache = new FileCache[classPath.length];
        		for (int index = 0; index < classPath.length; index++) {
        			fileCache[index] = new FileCache(new File(classPath[index]));
        		}
        	}
        	// The record and the path array are copied into locals under the lock, so the scan
        	// below can run unlocked while another thread changes the path.
        	files = fileCache;
        	paths = classPath;
        }
        for (int i = 0; i < files.length; i++) {
            File pf = files[i].f;
            if (files[i].isDir) {
                File f = new File(pf, name);
                if (f.exists()) {
                    try {
                    	URI uri = f.toURI();
                    	if (uri != null) {
                    		url = uri.normalize().toURL();
                    	}
                    	break;
                    } catch (MalformedURLException e) {
                    }
                }
            } else if (files[i].isFile) {
            	JarFile jarFile = jarCache.get(paths[i]);
            	try {
            		if (jarFile == null) {
            			jarFile = new JarFile(pf);
            			jarCache.put(paths[i], jarFile);
            		}
            		JarEntry jare = jarFile.getJarEntry(name);
            		if (jare == null) {
            			continue;
            		}
                    // Builds a URL of the form jarentry:<absolute jar path>!<entry name>, which is
                    // opened by the handler passed here.
                    url = new URL(null, "jarentry:" + pf.getAbsolutePath() + "!" + name, new JarEntryURLStreamHandler());
                    break;
            	} catch (ZipException e) {
            	} catch (IOException e) {
            	}
            }
        } // for
        // A null result is cached too, so a name becomes findable again only after a class path
        // change runs dirty.
        synchronized (this) {
        	resourceCache.put(name, url);
        }
        return url;
    }

    public void clearCache() {
        resourceCache.clear();
        // Closes files over a snapshot of the keys instead of walking the live synchronized key
        // set.
        for (Object key : jarCache.keySet().toArray()) {
            JarFile file = (JarFile) jarCache.get(key);
            if (file != null) {
                try { file.close(); } catch (Exception e) {}
            }
        }
        jarCache.clear();
    }

    protected void finalize() throws Throwable {
        clearCache();
        super.finalize();
    }

    protected Enumeration findResources(String name) throws IOException {
        // Holds at most one URL, the first match from findResource, so a resource present in
        // several entries is returned once.
        final ArrayList list = new ArrayList();
        URL url = findResource(name);
        if (url != null) {
        	list.add(url);
        }
        return new Enumeration() {
            Iterator iter = list.iterator();
            public boolean hasMoreElements() {
                return iter.hasNext();
            }
            public Object nextElement() {
            	return iter.next();
            }
        };
    }

    protected String findLibrary(String libname) {
        // Only directory entries are searched, and the library name is used as given, with no
        // platform prefix or suffix added.
        String[] paths = classPath;
        for (int i = 0; i < paths.length; i++) {
            File pf = new File(paths[i]);
            if (pf.isDirectory()) {
                File f = new File(pf, libname);
                if (f.exists()) {
                    return f.getAbsolutePath();
                }
            }
        }
        return null;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
    	InputStream is = null;
    	try {
    		URL fileUrl = getResource(name.replace('.','/') + ".class");
    		if (fileUrl == null) {
    			throw new ClassNotFoundException(name);
    		}
    		is = fileUrl.openStream();
    		// The buffer size comes from available() on the freshly opened stream, and readFully
    		// then fills exactly that many bytes.
    		byte[] data = new byte[is.available()];
    		DataInputStream dis = new DataInputStream(is);
    		dis.readFully(data, 0, data.length);
    		return defineClass(name, data, 0, data.length);
    	} catch (ClassNotFoundException e) {
    		throw e;
    	} catch (Throwable e) {
    		throw new ClassNotFoundException(Messages.getString("ExternalClassLoader.cannotReadClassData", name), e); //$NON-NLS-1$
    	} finally {
    		if (is != null) {try { is.close(); } catch (Exception e) {}}
    	}
    }
}
