/*
 * Declares the runtime services the framework asks of its host JVM: CPU, memory and thread
 * figures, host and process identity, call stacks and thread dumps, MBean server access, a clock
 * and atomic value factories. Callers depend only on this contract, so each JVM-specific
 * implementation can supply the figures in its own way.
 */
package kr.obnetec.framework;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;

import kr.obnetec.framework.dao.EnHeapHistogram;
import kr.obnetec.framework.dao.EnPerThreadAllocation;
import kr.obnetec.framework.dao.EnThreadCpuTime;
import kr.obnetec.framework.dao.EnThreadInfoCollection;

public interface EnRuntime {

	public long getCPUTime();

	public AtomicLong makeAtomicLong();

	public AtomicInteger makeAtomicInteger();

	public AtomicBoolean makeAtomicBoolean();

	public int getCPUCount();

	public long getNativeMemoryUsage();

	public long[] getHeapMemoryUsage();

	public long[] getNonHeapMemoryUsage();


	public String getHostName();

	public String getPID();

	public String getTID(Thread thread);

	public String getCallStack(Thread thread);
	
	public String getThreadStatus(Thread thread);

	public MBeanServer getMBeanServer();

	public MBeanServer[] getAllMBeanServer();




	public int getProcessId();
	public String[] getInputArgs();
	/**
	 * The format string is passed through to the implementation, which decides how the dump text
	 * is laid out.
	 */
	public String getThreadDump(String format);

	public long now();

	public int getNowUnit();

	public long getThreadCPUTime(Thread thread);

	public long getThreadCPUTime();


	public EnThreadInfoCollection getThreadInfo();

	public EnPerThreadAllocation getPerThreadAllocation();

	public EnHeapHistogram getHeapHistogram();

	public EnThreadCpuTime getThreadCpuTime();
}
