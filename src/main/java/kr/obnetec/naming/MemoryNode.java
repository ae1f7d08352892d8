package kr.obnetec.naming;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One name in a MemoryTree. A node is a subcontext for its children and may also have an object
 * bound, as when createSubcontext and then rebind are called with the same path.
 */
public class MemoryNode {
	final String name;

	Object object;

	final Map<String, MemoryNode> children = new LinkedHashMap<String, MemoryNode>();

	MemoryNode(String name) {
		this.name = name;
	}

	/**
	 * Prints this node and the nodes below it, one per line and indented by depth, each with the
	 * bound object if there is one, for example "jdbc" and under it "  main = ...".
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		print(buffer, "");
		return buffer.toString();
	}

	private void print(StringBuilder buffer, String indent) {
		String childIndent = indent;
		if (name == null) {
			buffer.append("/");
		} else {
			if (buffer.length() > 0) buffer.append("\n");
			buffer.append(indent).append(name);
			if (object != null) buffer.append(" = ").append(object);
			childIndent = indent + "  ";
		}
		for (MemoryNode child : children.values()) {
			child.print(buffer, childIndent);
		}
	}
}
