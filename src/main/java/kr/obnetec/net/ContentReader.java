/*
 * Contract for reading raw content bytes and deserializing them into a NetData by encoding and
 * content type.
 */
package kr.obnetec.net;

import java.io.IOException;

public interface ContentReader {
	/**
	 * Read content data.
	 *
	 * @throws IOException
	 */
	public byte[] readContent() throws IOException;

	public NetData deserialize(byte[] data, NetData in
			, String encoding, String contentType)
		throws Exception;
}
