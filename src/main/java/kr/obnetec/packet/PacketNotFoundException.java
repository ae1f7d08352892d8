/*
 * Checked exception for a packet path that could not be found, with the path kept for callers.
 */
package kr.obnetec.packet;

public class PacketNotFoundException extends Exception {
	private String	path;

	public PacketNotFoundException(String path) {
		super(Messages.getString("PacketNotFoundException.msg", path));
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
