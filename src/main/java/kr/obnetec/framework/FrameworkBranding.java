/*
 * Supplies fixed product identity for the framework and answers every license query with constant
 * values instead of reading any license data. The name, license prefix, version and description
 * come from literals, with the prefix reusing the product name; the update, read, reset and check
 * methods do nothing or report no data. Asking whether a license key exists or is enabled always
 * yields true, while date, string and integer lookups yield null or -1, so callers must treat
 * those as unset rather than as real limits.
 */
package kr.obnetec.framework;

import java.util.Date;
import java.util.Map;

import kr.obnetec.management.remote.SessionInfo;

public class FrameworkBranding implements Branding {
	/**
	 * The description string repeats this number as its own literal, so changing one does not
	 * change the other.
	 */
	public static final String VERSION = "2.9.2";

	@Override
	public String getProductName() {
		return "DazzleFramework";
	}

	@Override
	public String getLicensePrefix() {
		return getProductName();
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	public String getProductDescription() {
		return "Dazzle framework 2.9.2";
	}

	@Override
	public String getContactURL() {
		return "http://www.vendor.example";
	}

	@Override
	public boolean updateLicenseInfomation(byte[] bytes) throws Exception {
		return false;
	}

	@Override
	public String getLicenseInfomation() throws Exception {
		return null;
	}

	@Override
	public void chkLicense() throws LicenseException {
	}

	@Override
	public void resetLicenseInfomation() throws Exception {
	}

	@Override
	public String getProductHome() {
		return null;
	}

	@Override
	public Map<String, Object> getAdditionalData() {
		return null;
	}

	@Override
	public String getProcessType(String s) {
		return s;
	}

	@Override
	public String getEdition() {
		return null;
	}

	@Override
	public String getModuleName() {
		return "Module";
	}

	@Override
	public String getModuleTitle() {
		// The title comes from the message bundle, unlike the fixed module name above.
		return Messages.getString("FrameworkBranding.agentTitle");
	}

	@Override
	public void shutdown() {
	}

	@Override
	public boolean existLicense(String s) {
		return true;
	}

	@Override
	public boolean getLicenseBoolean(String s) {
		return true;
	}

	@Override
	public Date getLicenseDate(String s) {
		return null;
	}

	@Override
	public int getLicenseInt(String s) {
		return -1;
	}

	@Override
	public String getLicenseString(String s) {
		return null;
	}

	@Override
	public boolean isSupportLicense() {
		return false;
	}

	@Override
	public boolean isResourceManagerSupport() {
		return true;
	}

	@Override
	public String logined(SessionInfo senderSession) {
		return "";
	}

}
