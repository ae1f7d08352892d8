/*
 * Expands a dotted variable path such as a.b.c over a format tree or a bean/map into a tree of
 * nodes, one level per path token, where list or repeating-group values fan out into one indexed
 * node per element. makeObjectIndex builds the tree level by level. getDescendants enumerates one
 * level in order, and done and getResult turn the leaf level into concrete index paths like
 * a[0].b.c[1]. makeSameLength lets a tree without an indexed level borrow element counts from
 * another tree through loopCount, which repeats a node during enumeration.
 */
package kr.obnetec.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kr.obnetec.packet.format.FormatElement;
import kr.obnetec.packet.format.GroupFormatElement;
import kr.obnetec.packet.format.RootFormatElement;
import kr.obnetec.packet.format.TagFormatElement;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;

class ObjectIndex {
	String name;
	int index;
	Object object;
	String variable;
	String[] tokens;
	/**
	 * For the root this is the token count. For a node built by makeObjectIndex it is the number
	 * of tokens still below it, so getDescendants(depth) reaches the leaf level.
	 */
	int depth;

	private ObjectIndex parent;
	private List<ObjectIndex> children;

	/**
	 * How many times getDescendants lists this node, and so everything beneath it, at its level; 0
	 * and 1 both mean once. Only makeSameLength raises it.
	 */
	private int loopCount;

	/**
	 * Leaf index paths cached by done(); null until done or getResult runs, and not rebuilt if the
	 * tree changes afterwards.
	 */
	private String[] results;

	ObjectIndex(String name, int index, Object object, int depth) {
		this.name = name;
		this.index = index;
		this.object = object;
		this.depth = depth;
	}

	ObjectIndex(String name, Object object) {
		this(name, -1, object, 0);
	}

	/**
	 * Root constructor: name stays null and index 0, neither of which appears in paths because
	 * getIndexPath stops below the root.
	 */
	ObjectIndex(Object object, String variable) {
		this.object = object;
		this.variable = variable;
		tokens = EnUtility.splitString(variable, '.');
		depth = tokens.length;
	}

	ObjectIndex() {
		this(null, -1, null, 0);
	}

	public void done() {
		ObjectIndex[] objs = getDescendants(depth);
		results = new String[objs.length];
		for (int i = 0; i < objs.length; i++) {
			results[i] = objs[i].getIndexPath();
		}
	}

	/**
	 * idx follows the breadth-first leaf order of getDescendants, so result 0 is the first leaf.
	 */
	public String getResult(int idx) {
		if (results == null) {
			done();
		}

		return results[idx];
	}

	void addChild(ObjectIndex child) {
		if (children == null) {
			children = new ArrayList<ObjectIndex>();
		}
		children.add(child);
		child.parent = this;
	}

	ObjectIndex[] getDescendants(int depth) {
		return getDescendants(this, depth);
	}

	/**
	 * Replaces the list with the next level's children on each round; depth 0 returns only the
	 * start node. A child with loopCount 3 is added three times, so its own children are listed
	 * three times on the next round. A node without children adds nothing, so shorter branches
	 * drop out of deeper levels.
	 */
	private static ObjectIndex[] getDescendants(ObjectIndex object, int depth) {
		ArrayList<ObjectIndex> list = new ArrayList<ObjectIndex>();

		list.add(object);

		ObjectIndex[] objs;
		for (int i = 0; i < depth; i++) {
			objs = list.toArray(new ObjectIndex[list.size()]);
			list.clear();

			for (ObjectIndex o : objs) {
				if (o.children != null) {
					for (ObjectIndex c: o.children) {
						if (c != null) {
							if (c.loopCount > 0) {
								for (int j = 0; j < c.loopCount; j++) {
									list.add(c);
								}
							} else {
								list.add(c);
							}
						}
					}
				}
			}
		}

		return list.toArray(new ObjectIndex[list.size()]);
	}

	/**
	 * Prefixes each ancestor's full name up to, but not including, the root; nodes a[0] then b
	 * then c[2] give "a[0].b.c[2]".
	 */
	private String getIndexPath() {
		StringBuffer buffer = new StringBuffer(name + (index >= 0? ("[" + index + "]"): "") );
		ObjectIndex p = parent;

		while(p != null && p.parent != null) {
			if(buffer.length() > 0) {
				buffer.insert(0, '.');
			}

			buffer.insert(0, p.name + (p.index >= 0? ("[" + p.index + "]"): ""));
			p = p.parent;
		}

		return buffer.toString();
	}

	int getLength() {
		return getDescendants(depth).length;
	}


	/**
	 * Counts the ancestors strictly between this node and the root; a node three levels below the
	 * root returns 2.
	 */
	int getDescendantsLength() {
		int d = 0;
		ObjectIndex p = parent;

		while(p != null && p.parent != null) {
			d++;
			p = p.parent;
		}

		return d;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		if (variable != null) {
			buffer.append("[").append(variable).append("]");
		} else {
			buffer.append("[").append(name).append("]");
		}
		ObjectIndex[] descendants = getDescendants(depth);
		if (descendants != null) {
			for (ObjectIndex descendant : descendants) {
				buffer.append("\n");
				buffer.append(descendant.getIndexPath());
			}
		}

		return buffer.toString();
	}

	String getFullName() {
		return name + (index == -1? "": "[" + index + "]" );
	}

	ObjectIndex findChild(String name) {
		if(children != null && name != null) {
			for(ObjectIndex child: children) {
				if(name.equals(child.getFullName())) {
					return child;
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * True when the first child carries no index, meaning that level held a single value rather
	 * than one node per element.
	 */
	private boolean isSingleChildVariable() {
		if(children != null && (children.get(0) != null && children.get(0).index == -1)) {
			return true;
		} else {
			return false;
		}
	}

	boolean makeSameLength(ObjectIndex target) {
		return makeSameLength(this, target);
	}

	/**
	 * Only indexed source children are matched. When target lacks the same name[index] child but
	 * holds an unindexed first child, target.loopCount grows by that child's leaf count instead:
	 * source children a[0] with 2 leaves and a[1] with 3 leaves give target.loopCount 5. Any other
	 * missing match returns false, keeping loopCount already added.
	 */
	private boolean makeSameLength(ObjectIndex source, ObjectIndex target) {
		if(source.children != null) {
			ObjectIndex targetChild;

			for(ObjectIndex child: source.children) {
				if(child.index == -1) {
					continue;
				}

				targetChild = target.findChild(child.getFullName());

				if(targetChild == null) {
					if(target.isSingleChildVariable()) {
						target.loopCount += child.getLength();
					} else {
						return false;
					}
				} else {
					if(!makeSameLength(child, targetChild)) {
						return false;
					}
				}
			}

			return true;
		} else {
			return true;
		}
	}

	/**
	 * Returns null for a blank variable, and also when no token expanded a collection or repeating
	 * group without '[' in the token, so single-valued paths yield null.
	 */
	static ObjectIndex makeObjectIndex(String variable, RootFormatElement formatElement, Map<String, Object> object) throws Exception {
		if (EnUtility.isBlank(variable)) {
			return null;
		}

		ObjectIndex indexRoot = new ObjectIndex((formatElement != null)? formatElement: object, variable);

 		boolean exist = false;
 		for (int i = 0; i < indexRoot.tokens.length; i++) {
 			String token = indexRoot.tokens[i];
 			boolean arrayAccess = token.indexOf('[') != -1;

 			// The level is read before children are attached, so each pass hangs token i's nodes
 			// under the nodes made for token i-1.
 			ObjectIndex[] descendants = indexRoot.getDescendants(i);
 			// Tokens remaining below the nodes created here; nodes for the last token get 0.
 			int depth = indexRoot.tokens.length - (i + 1);


 			for (ObjectIndex descendant: descendants) {
 				Object v = getFieldValue(descendant.object, token);

 				if(isArray(v)) {
 					if(v instanceof FormatElement) {
 						FormatElement fe = (FormatElement) v;
 						// A group's element count is read against the data map, not stored in the
 						// element.
 						int elementCount = fe.getLength(object, null);

 						for (int j = 0; j < elementCount; j++) {
 							// A token written with '[' keeps its elements unindexed, so they add
 							// no [j] to the path and don't set exist.
 							descendant.addChild(new ObjectIndex(token, !arrayAccess? j: -1, v, depth));
 						}
 					}else{
	 					Object[] objs = toArray(v);

	 					for (int j = 0; j < objs.length; j++) {
							descendant.addChild(new ObjectIndex(token, !arrayAccess? j: -1, objs[j], depth));
						}
 					}

 					if(!arrayAccess) {
 						exist = true;
 					}
 				} else {
 					// Non-array values, null included, become one unindexed child.
 					descendant.addChild(new ObjectIndex(token, -1, v, depth));
 				}
 			}
 		}

 		if(exist) {
 			return indexRoot;
 		} else {
 			return null;
 		}
	}

	 /**
	  * For a tag element the '[...]' suffix is cut before the child lookup; any other
	  * FormatElement yields null; other objects are read through EnBeanUtility.
	  */
	 private static Object getFieldValue(Object value, String fieldName) throws Exception {
		 if(value instanceof FormatElement) {
			 if(value instanceof TagFormatElement) {
				 TagFormatElement element = (TagFormatElement) value;
				 int idx = fieldName.indexOf('[');
				 if(idx != -1) {
					 fieldName = fieldName.substring(0, idx);
				 }

				 return element.findChildField(fieldName);
			 } else {
				 return null;
			 }
		 } else {
			 return EnBeanUtility.getFieldValueMulti(value, fieldName, false);
		 }
	 }

	 /**
	  * A group counts as repeating only with a fixed length above 0 or a length field; Collections
	  * and object arrays always count, primitive arrays never do.
	  */
	 private static boolean isArray(Object value) {
		 if(value == null) {
			 return false;
		 } else if(value instanceof GroupFormatElement) {
			 GroupFormatElement groupFormatElement = (GroupFormatElement) value;
			 if(groupFormatElement.length > 0 || !EnUtility.isBlank(groupFormatElement.lengthField)) {
				 return true;
			 }
		 }

		 if(value instanceof Collection || value instanceof Object[]) {
			 return true;
		 } else {
			 return false;
		 }
	 }

	 private static Object[] toArray(Object value) {
		 if(value == null) {
			 return null;
		 } else if(value instanceof Collection) {
			 return ((Collection) value).toArray();
		 } else if(value instanceof Object[]) {
			 return (Object[]) value;
		 } else {
			 return null;
		 }
	 }

}
