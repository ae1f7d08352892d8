/*
 * Adds a file-style lifecycle to DataReWriter: open at the start, at the end or at an offset, then
 * flush and close.
 */
package kr.obnetec.io;

import java.io.IOException;

public interface IODataReWriter extends DataReWriter {
	public void open() throws IOException;
	
	public void openAppend() throws IOException;
	
	public void openPos(long pos) throws IOException;
	
	public void close() throws IOException;
	
	public void flush() throws IOException;
}
