/*
 * Chooses, creates and stores the process-wide EnRuntime implementation. initRuntime takes a class
 * name from a system property or, if that is blank, from the manifest of the jar holding this
 * class. It loads that class with the given loader and saves the instance in Base.properties,
 * where getRuntime reads it back. setRuntime replaces the stored instance directly.
 */
package kr.obnetec.framework;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kr.obnetec.util.EnUtility;

public class EnRuntimeManager {
    public static final String PROPS_NAME = "kr.obnetec.framework.runtime";

    public static final String PROPS_NAME_OBJ = "kr.obnetec.framework.runtime.object";

    public static final String JAVA15_RUNTIME_NAME = "kr.obnetec.framework.EnRuntime15";

    public static final String JAVA16_RUNTIME_NAME = "kr.obnetec.framework.EnRuntime16";

    private EnRuntimeManager() {
        super();
    }

    /**
     * Returns null, and removes any stored runtime, when no name is found or loading fails for any
     * reason: the class is missing, it is not an EnRuntime, or it has no public no-arg
     * constructor.
     */
    public static final EnRuntime initRuntime(ClassLoader loader) {
        EnRuntime runtime = null;

        String name = System.getProperty(PROPS_NAME);

        if (EnUtility.isBlank(name)) {
            String jarPath = EnUtility.findJarPath(null, EnRuntimeManager.class.getName().replace('.', '/') + ".class");

            if (!EnUtility.isBlank(jarPath)) {
                File file = new File(jarPath);

                if (file.exists() && file.isFile()) {
                    ZipFile zipFile = null;

                    try {
                        zipFile = new ZipFile(file);

                        ZipEntry entry = zipFile.getEntry("META-INF/MANIFEST.MF");

                        InputStream is = zipFile.getInputStream(entry);

                        BufferedReader br = new BufferedReader(new InputStreamReader(is));

                        // A line "Implementation-Runtime: pkg.MyRuntime" yields "pkg.MyRuntime",
                        // which is the text after the first colon, trimmed.
                        for (String line = null; (line = br.readLine()) != null; ) {
                            if (line.startsWith("Implementation-Runtime")) {
                                name = line.substring(line.indexOf(':') + 1).trim();

                                break;
                            }
                        }
                    } catch (Exception e) {

                    } finally {
                        // If opening the ZipFile failed, zipFile is still null here, and the
                        // resulting exception is swallowed by this catch.
                        try {
                            zipFile.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        if (!EnUtility.isBlank(name)) {
            try {
                // A null loader falls back to the system class loader.
                loader = loader == null ? ClassLoader.getSystemClassLoader() : loader;

                runtime = (EnRuntime) loader.loadClass(name).newInstance();
            } catch (Exception e) {

            }
        }

        if (runtime == null) {
            Base.properties.remove(PROPS_NAME_OBJ);
        } else {
            Base.properties.put(PROPS_NAME_OBJ, runtime);
        }

        return runtime;
    }

    public static final void setRuntime(EnRuntime runtime) {
        if (runtime == null) {
            Base.properties.remove(PROPS_NAME_OBJ);
        } else {
            Base.properties.put(PROPS_NAME_OBJ, runtime);
        }
    }

    /**
     * When nothing is stored, a new EnRuntime15 is created on every call and not saved, so two
     * calls can return different instances.
     */
    public static final EnRuntime getRuntime() {
        EnRuntime runtime = (EnRuntime) Base.properties.get(PROPS_NAME_OBJ);

        runtime = runtime == null ? new EnRuntime15() : runtime;

        return runtime;
    }
}
