/*
 * Loads a named properties resource for a locale's language into a ResourceBundle whose parent is
 * the bundle read from the same name without a language suffix. getEnBundle turns the name and
 * language into a resource name, picks a class loader, loads the default bundle, then reads the
 * localized file using the charset from ENCODING_TABLE. Each result is kept in the static CACHE
 * under its resource name, so later calls for the same name and language reuse it. Key lookups go
 * through this bundle first and then up the parent chain, and the varargs formatString keeps one
 * MessageFormat per key.
 */
package kr.obnetec.i18n;

import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import kr.obnetec.util.EnProperties;

public class EnResourceBundle extends ResourceBundle {
	/**
	 * Maps a language code to the charset passed to EnProperties.load; a language with no entry
	 * gets a null encoding.
	 */
	private static final HashMap ENCODING_TABLE = new HashMap();
	/**
	 * Per-bundle MessageFormat cache filled by formatString(key, variables); every access
	 * synchronizes on the map itself.
	 */
	private final HashMap<String,MessageFormat> formatCache = new HashMap<String,MessageFormat>();
	private final EnProperties properties = new EnProperties();

	public static final String EXTENTION = "properties";
	
	/**
	 * Keyed by full resource name, e.g. "msg/app_ko.properties", so each name and language pair is
	 * loaded once per JVM.
	 */
	private static final HashMap<String,EnResourceBundle> CACHE;
	
	static {
		// ISO639-1 language code -> encoding
		//  ko: 한국어
		ENCODING_TABLE.put("ko", "euc-kr");
		CACHE = new HashMap<String,EnResourceBundle>();
	}
	
	private EnResourceBundle(ResourceBundle parent) {
		this.parent = parent;
	}
	
	private EnResourceBundle() {
		this(null);
	}
	
	/**
	 * Enumerates only this bundle's own keys; keys that exist only in the parent bundle are not
	 * included.
	 */
	public Enumeration<String> getKeys() {
		final Iterator<String> iter = properties.keySet().iterator();
		return new Enumeration<String>() {
			public boolean hasMoreElements() {
				return iter.hasNext();
			}

			public String nextElement() {
				return (String)iter.next();
			}
		};
	}

	/**
	 * Property values are stored as String arrays: one element is unwrapped, an empty array
	 * becomes "", and longer arrays are returned unchanged.
	 */
	protected Object handleGetObject(String key) {
		Object object = properties.get(key);
		
		if (object != null) {
			String[] strs = (String[])object;
			if (strs.length == 1)
				return strs[0];
			if (strs.length == 0)
				return "";
		}
		
		return object;
	}
	
	/**
	 * 이 ResourceBundle과 상위 ResourceBundle 에서 key를 검색해서, 문자를 반환한다. 
	 */
	public String formatString(String key) {
		// Searches this bundle first, then recurses into the parent, which is cast to
		// EnResourceBundle.
		Object obj = handleGetObject(key);
		if (obj == null) {
			if (parent != null)
				obj = ((EnResourceBundle)parent).formatString(key);
		}
		return (String)obj;
	}
	
	/**
	 * Formats are cached per bundle by key. A key with no text in this bundle or its parents is
	 * returned as the result.
	 */
	public String formatString(String key, Object...variables) {
		MessageFormat msgFormat;
		// Lookup and store take the lock separately, so two threads may both build a format for
		// one key; the later put replaces the earlier one, and both come from the same text.
		synchronized (formatCache) {
			msgFormat = formatCache.get(key);
		}
		if (msgFormat == null) {
			String msg = formatString(key);

			if (msg == null) {
				if (parent != null && (parent instanceof EnResourceBundle))
					return ((EnResourceBundle)parent).formatString(key, variables);
				
				// With no text anywhere in the chain, the key comes back as-is, e.g.
				// formatString("missing.key", 1) returns "missing.key".
				return key;
			}
			
			msgFormat = new MessageFormat(msg);
			
			synchronized (formatCache) {
				formatCache.put(key, msgFormat);
			}
		}
		
		return msgFormat.format(variables);
	}
	
	public static EnResourceBundle getEnBundle(String name) {
		return getEnBundle(name, null, null);
	}

	public static EnResourceBundle getEnBundle(String name, ClassLoader loader) {
		return getEnBundle(name, null, loader);
	}
	
	public static EnResourceBundle getEnBundle(String name, Locale locale) {
		return getEnBundle(name, locale, null);
	}
	
	public static EnResourceBundle getEnBundle(String name, Locale locale, ClassLoader loader) {
		if (name == null)
			throw new NullPointerException();
		
		// Dots become slashes so a name like "app.msg" is looked up as the classpath path
		// "app/msg".
		name = name.replace('.', '/');
		
		locale = (locale == null) ? Locale.getDefault() : locale;
		
		String lang = locale.getLanguage();
		
		String encoding = (String)ENCODING_TABLE.get(lang);
		
		String resourceName = null;

		// English uses the unsuffixed file; Korean with name "app/msg" gives
		// "app/msg_ko.properties", read as euc-kr.
		if (!"en".equals(lang))
			resourceName = name + "_" + lang + "." + EXTENTION;
		else
			resourceName = name + "." + EXTENTION;
		
		EnResourceBundle resource = null;

		synchronized (CACHE) {
			resource = CACHE.get(resourceName);
		}
		
		if (resource != null)
			return resource;
		
		// Loader fallback order: the argument, an object stored under a system property, the
		// thread context loader, this class's loader, then the system loader.
		if (loader == null)
			loader = (ClassLoader)System.getProperties().get("kr.obnetec.rsourcebundle.loader");
		
		loader = (loader == null) ? Thread.currentThread().getContextClassLoader() : loader;
		
		loader = (loader == null) ? EnResourceBundle.class.getClassLoader() : loader;
		
		loader = (loader == null) ? ClassLoader.getSystemClassLoader() : loader;
		
		// The default bundle is read again each time a new bundle is built, and it becomes that
		// bundle's parent.
		EnResourceBundle defaultResource = getEnDefaultBundle(name, loader);

		URL url = loader.getResource(resourceName);
		
		if (url == null)
			url =  ClassLoader.getSystemResource(resourceName);
		
		// If there is no localized file, the default bundle itself is cached under the localized
		// name; if neither exists, the exception is thrown.
		if (url == null) {
			if (defaultResource == null)
				throw new EnResourceBundleNotFoundException(resourceName);
			else
				resource = defaultResource;
		}
		
		if (resource == null) {
			resource = new EnResourceBundle(defaultResource);
			InputStream is = null;
			// Read errors are swallowed, leaving an empty bundle that still falls back to its
			// parent.
			try {
				is = url.openStream();
				resource.properties.load(is, encoding);
			} catch (Exception e) {
			} finally {
				if (is != null) {
					try { is.close(); } catch (Exception e) {}
				}
			}
		}
		
		// A concurrent miss for the same name can load the bundle twice; the last put replaces the
		// earlier one.
		synchronized (CACHE) {
			CACHE.put(resourceName, resource);
		}
		
		return resource;
	}
	
	/**
	 * Returns null when the unsuffixed resource is absent, and reads it without an explicit
	 * charset; its loader fallback skips this class's own loader.
	 */
	public static EnResourceBundle getEnDefaultBundle(String name, ClassLoader loader) {
		EnResourceBundle defaultResource = null;
		
		if (loader == null)
			loader = (ClassLoader)System.getProperties().get("kr.obnetec.rsourcebundle.loader");
		
		loader = (loader == null) ? Thread.currentThread().getContextClassLoader() : loader;
		
		loader = (loader == null) ? ClassLoader.getSystemClassLoader() : loader;
		
		String parentResourceName = name + "." + EXTENTION;
		URL url = loader.getResource(parentResourceName);
		
		if (url != null) {
			defaultResource = new EnResourceBundle();
			InputStream is = loader.getResourceAsStream(parentResourceName);
			try {
				defaultResource.properties.load(is);
			} catch (Exception e) {
			} finally {
				if (is != null) {
					try { is.close(); } catch (Exception e) {}
				}
			}
		}
		
		return defaultResource;
	}
}
