/*
 * Console tool that prints the host name, operating system name, processor counts and working
 * directory.
 */
package kr.obnetec.framework;

import java.io.File;
import java.text.NumberFormat;
import java.util.Properties;

import kr.obnetec.util.ResourceUtility;

public class LicensePreliminarySurvey {
	public static void main(String[] args) {
		System.out.println(Messages.getString("LicensePreliminarySurvey.start"));
		try {
			EnRuntime runtime = EnRuntimeManager.getRuntime();
			Properties props = System.getProperties();

			String hostName = runtime.getHostName();
			System.out.println("  - " + Messages.getString("LicensePreliminarySurvey.hostName", new Object[]{hostName}));
			System.out.println("  - " + Messages.getString("LicensePreliminarySurvey.os", new Object[]{props.getProperty("os.name")}));
			NumberFormat nf = NumberFormat.getInstance();
			// The logical count comes from the JVM; a positive physical count is appended after a
			// slash, e.g. 8 logical and 4 physical prints 8/4, while 0 or less prints just 8.
			String cpuCount = nf.format(Runtime.getRuntime().availableProcessors());
			int pCpuCount = ResourceUtility.getPhysicalCPUCount();
			if (pCpuCount > 0) {
				cpuCount = cpuCount + "/" + nf.format(pCpuCount);
			}
			System.out.println("  - " + Messages.getString("LicensePreliminarySurvey.cpu", new Object[]{cpuCount}));
			// The canonical path of "." is the directory the JVM was started in.
			System.out.println("  - " + Messages.getString("LicensePreliminarySurvey.home", new Object[]{new File(".").getCanonicalPath()}));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
