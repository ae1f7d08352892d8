/*
 * Lists fully qualified class names found under class path entries, each a directory or a zip or
 * jar archive. findClassNames skips missing entries, sends directories to a recursive walk and
 * other files to an archive scan. Both append to one shared list, so names come back in class path
 * order.
 */
package kr.obnetec.classloader;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kr.obnetec.util.EnUtility;

public class ClassUtil {
    public static final String[] findClassNames(String[] classPath) throws IOException {
        if (classPath == null) return null;
        LinkedList<String> list = new LinkedList<String>();
        for (String path : classPath) {
            File f = new File(path);
            if (f.exists()) {
                if (f.isDirectory()) {
                    // The root directory adds no package segment; each subdirectory below it adds
                    // its own name to the dotted package built for its children.
                    findClassNamesFromDir(f, "", null, list);
                } else {
                    findClassNamesFromJar(f, list);
                }
            }
        }
        return list.toArray(new String[0]);
    }

    private static final void findClassNamesFromDir(
            File file, String packageName, String name, LinkedList<String> list) {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            for (String childName : file.list()) {
                File cf = new File(file, childName);
                findClassNamesFromDir(
                        cf, EnUtility.isBlank(packageName) ? name : packageName + "." + name, childName, list);
            }
        } else if (file.isFile()) {
            if (name.toLowerCase().endsWith(".class")) {
                // Everything from the first dot is cut, so Foo.class gives Foo under its package.
                list.add((EnUtility.isBlank(packageName) ? "" : packageName + ".") + name.substring(0, name.indexOf('.')));
            }
        }
    }

    private static final void findClassNamesFromJar(File file, LinkedList<String> list) throws IOException {
        if (!file.exists()) return;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            Enumeration e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String className = entry.getName();
                if (!className.toLowerCase().endsWith(".class")) continue;
                // An entry com/x/Foo.class becomes com.x.Foo after cutting at the first dot and
                // turning slashes into dots.
                className = className.substring(0, className.indexOf('.'));
                className = className.replace('/', '.');
                list.add(className);
            }
        } finally {
            // The archive is closed even when reading fails, and an error while closing is ignored
            // so that any earlier exception still propagates.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    public static void main(String[] args) throws Exception {
        for (String name : findClassNames(new String[] {"/Temp/SampleEgine/META-INF/classes"})) {
            System.out.println(name);
        }
    }

    private ClassUtil() {}
}
