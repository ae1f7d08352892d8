/*
 * Callbacks for parse events: a group opening, each field value, and the group closing.
 */
package kr.obnetec.packet;

public interface ParseListener {
	void startGroup(String elementPath, String name);
	void field(String elementPath, String name, Object value);
	void endGroup(String elementPath, String name);
}
