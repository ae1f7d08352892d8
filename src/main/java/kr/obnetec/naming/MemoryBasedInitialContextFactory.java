package kr.obnetec.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Naming factory over one in-memory tree shared by the whole JVM. Every InitialContext made with
 * this factory sees the same bindings.
 */
public class MemoryBasedInitialContextFactory implements InitialContextFactory {
	/**
	 * The shared root context.
	 */
	public static final MemoryContext CONTEXT = new MemoryContext(new MemoryTree());

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return CONTEXT;
	}
}
