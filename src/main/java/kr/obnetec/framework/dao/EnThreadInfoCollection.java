/*
 * Snapshot of a whole thread dump: when it was taken, host and process id, CPU count and time,
 * memory usage arrays, JVM arguments and per-thread records.
 */
package kr.obnetec.framework.dao;

import kr.obnetec.common.BaseDto;

public class EnThreadInfoCollection extends BaseDto {
	static final long serialVersionUID = 6769082722221236901L;

	public long dumpTime;

	public String host;

	public String pid;

	public int cpuCount;

	public long cpuTime;

	public long[] heapMemoryUsage;

	public long[] noneHeapMemoryUsage;

	public String[] vmArgs;

	public EnThreadInfo[] threadInfoArray;

}
