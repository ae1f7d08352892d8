package kr.obnetec.naming;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Context over a node of a MemoryTree. Names are split at "/" by PathNameParser, a leading "/" is
 * optional, and a part such as "java:comp" is kept as it is. bind, rebind and createSubcontext make
 * the missing parents.
 */
public class MemoryContext implements Context {
	private final MemoryTree tree;

	private final MemoryNode base;

	MemoryContext(MemoryTree tree) {
		this(tree, tree.getRoot());
	}

	private MemoryContext(MemoryTree tree, MemoryNode base) {
		this.tree = tree;
		this.base = base;
	}

	public MemoryTree getTree() {
		return tree;
	}

	private static Name parse(String name) throws NamingException {
		if (name == null || name.length() == 0 || name.equals(PathNameParser.PATH_SEPARATOR))
			return new PathName();
		return new PathNameParser().parse(name);
	}

	/**
	 * Walks from base along the name. With create, missing nodes are added; otherwise a missing
	 * node throws NameNotFoundException.
	 */
	private MemoryNode find(Name name, boolean create) throws NamingException {
		MemoryNode node = base;
		for (int i = 0; i < name.size(); i++) {
			String part = name.get(i);
			// An empty part, as in the CompositeName "/jdbc", names no node.
			if (part.length() == 0) continue;
			MemoryNode child = node.children.get(part);
			if (child == null) {
				if (!create) throw new NameNotFoundException(name.toString());
				child = new MemoryNode(part);
				node.children.put(part, child);
			}
			node = child;
		}
		return node;
	}

	/**
	 * Removes the node and everything under it.
	 */
	private boolean remove(Name name) throws NamingException {
		if (name.isEmpty()) throw new OperationNotSupportedException("cannot remove the context itself");
		MemoryNode parent;
		try {
			parent = find(name.getPrefix(name.size() - 1), false);
		} catch (NameNotFoundException e) {
			return false;
		}
		return parent.children.remove(name.get(name.size() - 1)) != null;
	}

	/**
	 * Returns the bound object, or a context for a node that has none.
	 */
	@Override
	public Object lookup(Name name) throws NamingException {
		synchronized (tree) {
			MemoryNode node = find(name, false);
			if (node.object != null) return node.object;
			return new MemoryContext(tree, node);
		}
	}

	@Override
	public Object lookup(String name) throws NamingException {
		return lookup(parse(name));
	}

	@Override
	public void bind(Name name, Object obj) throws NamingException {
		synchronized (tree) {
			MemoryNode node = find(name, true);
			if (node.object != null) throw new NameAlreadyBoundException(name.toString());
			node.object = obj;
		}
	}

	@Override
	public void bind(String name, Object obj) throws NamingException {
		bind(parse(name), obj);
	}

	@Override
	public void rebind(Name name, Object obj) throws NamingException {
		synchronized (tree) {
			find(name, true).object = obj;
		}
	}

	@Override
	public void rebind(String name, Object obj) throws NamingException {
		rebind(parse(name), obj);
	}

	/**
	 * Removes the name and anything under it. A name that is not bound is no error.
	 */
	@Override
	public void unbind(Name name) throws NamingException {
		synchronized (tree) {
			remove(name);
		}
	}

	@Override
	public void unbind(String name) throws NamingException {
		unbind(parse(name));
	}

	@Override
	public void rename(Name oldName, Name newName) throws NamingException {
		throw new OperationNotSupportedException();
	}

	@Override
	public void rename(String oldName, String newName) throws NamingException {
		throw new OperationNotSupportedException();
	}

	@Override
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		synchronized (tree) {
			List<NameClassPair> list = new ArrayList<NameClassPair>();
			for (MemoryNode child : find(name, false).children.values()) {
				String className = child.object != null ? child.object.getClass().getName()
						: MemoryContext.class.getName();
				list.add(new NameClassPair(child.name, className));
			}
			return new ListEnumeration<NameClassPair>(list);
		}
	}

	@Override
	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		return list(parse(name));
	}

	@Override
	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
		synchronized (tree) {
			List<Binding> list = new ArrayList<Binding>();
			for (MemoryNode child : find(name, false).children.values()) {
				Object obj = child.object != null ? child.object : new MemoryContext(tree, child);
				list.add(new Binding(child.name, obj));
			}
			return new ListEnumeration<Binding>(list);
		}
	}

	@Override
	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		return listBindings(parse(name));
	}

	/**
	 * Removes the subcontext and everything under it.
	 *
	 * @throws NameNotFoundException if the name is not there
	 */
	@Override
	public void destroySubcontext(Name name) throws NamingException {
		synchronized (tree) {
			if (!remove(name)) throw new NameNotFoundException(name.toString());
		}
	}

	@Override
	public void destroySubcontext(String name) throws NamingException {
		destroySubcontext(parse(name));
	}

	/**
	 * Makes the subcontext and any missing parents. An existing one is returned as it is.
	 */
	@Override
	public Context createSubcontext(Name name) throws NamingException {
		synchronized (tree) {
			return new MemoryContext(tree, find(name, true));
		}
	}

	@Override
	public Context createSubcontext(String name) throws NamingException {
		return createSubcontext(parse(name));
	}

	@Override
	public Object lookupLink(Name name) throws NamingException {
		return lookup(name);
	}

	@Override
	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	@Override
	public NameParser getNameParser(Name name) throws NamingException {
		return new PathNameParser();
	}

	@Override
	public NameParser getNameParser(String name) throws NamingException {
		return new PathNameParser();
	}

	@Override
	public Name composeName(Name name, Name prefix) throws NamingException {
		throw new OperationNotSupportedException();
	}

	@Override
	public String composeName(String name, String prefix) throws NamingException {
		throw new OperationNotSupportedException();
	}

	@Override
	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		throw new OperationNotSupportedException();
	}

	@Override
	public Object removeFromEnvironment(String propName) throws NamingException {
		throw new OperationNotSupportedException();
	}

	@Override
	public Hashtable<?, ?> getEnvironment() throws NamingException {
		return new Hashtable<Object, Object>();
	}

	/**
	 * Does nothing: the tree stays for the life of the JVM.
	 */
	@Override
	public void close() throws NamingException {
	}

	@Override
	public String getNameInNamespace() throws NamingException {
		throw new OperationNotSupportedException();
	}

	/**
	 * Enumeration over a copy of the entries taken while the tree was locked.
	 */
	private static class ListEnumeration<T> implements NamingEnumeration<T> {
		private final Iterator<T> iterator;

		ListEnumeration(List<T> list) {
			this.iterator = list.iterator();
		}

		@Override
		public T next() {
			return iterator.next();
		}

		@Override
		public boolean hasMore() {
			return iterator.hasNext();
		}

		@Override
		public void close() {
		}

		@Override
		public boolean hasMoreElements() {
			return iterator.hasNext();
		}

		@Override
		public T nextElement() {
			return iterator.next();
		}
	}
}
