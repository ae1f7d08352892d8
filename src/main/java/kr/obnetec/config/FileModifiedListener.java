/*
 * Receives change events for the one file returned by getInterestedFile.
 */
package kr.obnetec.config;

import java.io.File;

public interface FileModifiedListener {

	public void fileModified(FileModifiedEvent event);

	public File getInterestedFile();

}
