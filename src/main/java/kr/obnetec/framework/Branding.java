/*
 * Contract for a product branding supplied at runtime: identity strings, edition and home, license
 * storage and lookup by key, module details, and hooks for shutdown and login. BrandingManager
 * instantiates an implementation reflectively, so it needs a public no-argument constructor.
 */
package kr.obnetec.framework;

import java.util.Date;
import java.util.Map;

import kr.obnetec.management.remote.SessionInfo;

public interface Branding {
	/**
	 * Base copies this, the description, version and contact URL over its defaults when an
	 * implementation is present.
	 */
	public String getProductName();

	public String getLicensePrefix();

	public String getProductDescription();

	public String getVersion();

	public String getContactURL();

	public boolean updateLicenseInfomation(byte licenseData[]) throws Exception;

	public String getLicenseInfomation() throws Exception;

	public void resetLicenseInfomation() throws Exception;

	public void chkLicense() throws LicenseException;

	public String getEdition();

	public String getProductHome();

	public Map<String, Object> getAdditionalData();

	public String getProcessType(String name);

	public String getModuleName();

	public String getModuleTitle();

	public void shutdown();

	public boolean isSupportLicense();

	public boolean existLicense(String key);

	public boolean getLicenseBoolean(String key);

	public int getLicenseInt(String key);

	public Date getLicenseDate(String key);

	public String getLicenseString(String key);

	public boolean isResourceManagerSupport();

	public String logined(SessionInfo sessionInfo);
}
