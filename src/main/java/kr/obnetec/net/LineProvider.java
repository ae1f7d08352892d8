/*
 * Reads one line, either as text in an encoding or as bytes.
 */
package kr.obnetec.net;

import java.io.IOException;

public interface LineProvider {

	String readLine(String encoding) throws IOException;

	byte[] readLine(boolean isTransfer) throws IOException;

}
