/*
 * Resolves the single Branding for the process and keeps it in Base.properties under
 * PROPS_NAME_OBJ, so getBranding returns whatever initBranding or setBranding last stored. The
 * class name comes from the system property, or else from the Implementation-Branding manifest
 * attribute of the jar holding this class. That name is then loaded and instantiated reflectively.
 */
package kr.obnetec.framework;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import kr.obnetec.util.EnUtility;

public class BrandingManager {
	public static final String PROPS_NAME = "kr.obnetec.framework.branding";
	public static final String PROPS_NAME_OBJ = PROPS_NAME + ".object";

	private BrandingManager() {
	}

	public static final void initBranding(ClassLoader cl) {
		Branding branding = null;
		// Same key as PROPS_NAME; a non-blank value here takes precedence over the manifest.
		String className = System.getProperty("kr.obnetec.framework.branding");
		if (EnUtility.isBlank(className)) {
			// fall back to the branding class named in the manifest of the jar holding this class
			String mainClassName = (new StringBuilder(String.valueOf(BrandingManager.class.getName().replace('.', '/'))))
					.append(".class").toString();
			// This is the resource path of this class,
			// "kr/obnetec/framework/BrandingManager.class". It is used to find the jar that holds
			// it.
			String mainJarLoc = EnUtility.findJarPath(BrandingManager.class.getClassLoader(), mainClassName);
			if (!EnUtility.isBlank(mainJarLoc)) {
				File f = new File(mainJarLoc);
				// Only a regular file is opened as a jar; for any other path className stays blank
				// and no branding is loaded.
				if (f.exists() && f.isFile()) {
					JarFile mainJar = null;
					try {
						mainJar = new JarFile(f);
						Manifest mf = mainJar.getManifest();
						if (mf != null && mf.getMainAttributes() != null) {
							Attributes attr = mf.getMainAttributes();
							className = attr.getValue("Implementation-Branding");
						}
					} catch (Exception e) {
					} finally {
						try {
							mainJar.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}
		if (!EnUtility.isBlank(className)) {
			try {
				cl = cl == null ? ClassLoader.getSystemClassLoader() : cl;
				// Needs a public no-argument constructor; any failure, such as a missing class, a
				// failed cast or a constructor error, leaves branding null.
				branding = (Branding) cl.loadClass(className).newInstance();
			} catch (Exception e) {
			}
		}
		// Removing on failure clears a branding stored by an earlier call instead of leaving it in
		// place.
		if (branding == null)
			Base.properties.remove(PROPS_NAME_OBJ);
		else
			Base.properties.put(PROPS_NAME_OBJ, branding);
	}

	public static final void setBranding(Branding branding) {
		if (branding == null)
			Base.properties.remove(PROPS_NAME_OBJ);
		else
			Base.properties.put(PROPS_NAME_OBJ, branding);
	}

	public static final Branding getBranding() {
		return (Branding) Base.properties.get(PROPS_NAME_OBJ);
	}
}
