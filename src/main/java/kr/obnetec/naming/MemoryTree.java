package kr.obnetec.naming;

/**
 * The tree of names behind a MemoryContext. Contexts made for its subcontexts share it, and lock on
 * it while they read or change it.
 */
public class MemoryTree {
	private final MemoryNode root = new MemoryNode(null);

	MemoryTree() {
	}

	/**
	 * The nameless top node; its toString prints the whole tree.
	 */
	public MemoryNode getRoot() {
		return root;
	}
}
