/*
 * Lets implementing types expose a File through a single accessor.
 */
package kr.obnetec.net;

import java.io.File;

public interface FileWrapper {
	public File getFile();
}
