/*
 * Holds process-wide static state: a shared property map, product identity strings and a default
 * text encoding. On class load the static block has BrandingManager resolve a Branding through
 * this class's loader; when one is found, the FrameworkBranding defaults move to FW_PROD_NAME and
 * FW_VERSION, and the product fields take the branding's values.
 */
package kr.obnetec.framework;

import java.util.HashMap;
import java.util.Map;

public abstract class Base {
	/**
	 * Initialized before the static block runs, because initBranding writes the resolved branding
	 * into this map while the class is still loading.
	 */
	public static final Map<String, Object> properties = new HashMap<String, Object>();
	public static String BASE_FOLDER_PROPERTIY_NAME = "base";
	public static FrameworkBranding DEFAULT_BRANDING = new FrameworkBranding();
	public static String PROD_NAME = DEFAULT_BRANDING.getProductName();
	public static String PROD_TITLE = DEFAULT_BRANDING.getProductDescription();
	public static String VERSION = DEFAULT_BRANDING.getVersion();
	public static String CONTECT_URL = DEFAULT_BRANDING.getContactURL();
	public static String FW_VERSION = null;
	public static String FW_PROD_NAME = null;
	public static Branding branding = null;
	public static boolean licenseChked = true;
	public static String licenseChkedMessage = null;
	public static String hostName;
	public static String pid;
	public static String encoding;
	
	static {
		ClassLoader cl = Base.class.getClassLoader();

		BrandingManager.initBranding(cl);
		branding = BrandingManager.getBranding();
		if (branding != null) {
			FW_PROD_NAME = DEFAULT_BRANDING.getProductName();
			FW_VERSION = DEFAULT_BRANDING.getVersion();
			PROD_NAME = branding.getProductName();
			PROD_TITLE = branding.getProductDescription();
			VERSION = branding.getVersion();
			CONTECT_URL = branding.getContactURL();
		}

		encoding = System.getProperty("file.encoding");
		// Either spelling of Latin-1 is replaced by UTF-8; any other platform encoding is kept as
		// reported.
		if ("ISO-8859-1".equalsIgnoreCase(encoding) || "ISO8859-1".equalsIgnoreCase(encoding)) {
			encoding = "UTF-8";
		}
	}
}
