/*
 * Stand-in for the bundled copy of Bitronix BTM's PoolingDataSource, built over the published BTM
 * 2.1.4 (org.codehaus.btm:btm, package bitronix.tm). It adds getResourceClassLoader, which the
 * bundled copy had.
 */
package kr.obnetec.bitronix.tm.resource.jdbc;

import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.XAStatefulHolder;

/**
 * BTM loads the XADataSource class when the pool is built and the JDBC driver each time a
 * physical connection is made, both through the thread context class loader. When
 * getResourceClassLoader returns a loader, it is set as the context class loader around those two
 * steps, so the classes may come from a jar outside the application class path.
 */
public class PoolingDataSource extends bitronix.tm.resource.jdbc.PoolingDataSource {
	private static final long serialVersionUID = -3171226446227314917L;

	/**
	 * The loader for the XADataSource and driver classes. Null means the context class loader as it
	 * is.
	 */
	public ClassLoader getResourceClassLoader() {
		return null;
	}

	@Override
	public synchronized void init() {
		ClassLoader loader = getResourceClassLoader();
		if (loader == null) {
			super.init();
			return;
		}
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			super.init();
		} finally {
			thread.setContextClassLoader(old);
		}
	}

	/**
	 * Called by the pool, also from its background threads, for every new physical connection.
	 */
	@Override
	public XAStatefulHolder createPooledConnection(Object xaFactory, ResourceBean bean) throws Exception {
		ClassLoader loader = getResourceClassLoader();
		if (loader == null)
			return super.createPooledConnection(xaFactory, bean);
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			return super.createPooledConnection(xaFactory, bean);
		} finally {
			thread.setContextClassLoader(old);
		}
	}
}
