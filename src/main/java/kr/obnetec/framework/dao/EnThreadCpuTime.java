/*
 * Public-field carrier for a thread CPU sample, holding time in both milliseconds and nanoseconds,
 * a long array of CPU figures, and thread details as framework records and JMX CompositeData.
 */
package kr.obnetec.framework.dao;

import javax.management.openmbean.CompositeData;

import kr.obnetec.common.BaseDto;

public class EnThreadCpuTime extends BaseDto {
	static final long serialVersionUID = 8487124772038807841L;

	public String vendor;

	public long milliSec;

	public long nanoSec;

	public long[] cpuTimeInfo;

	public EnThreadInfo[] enThreadInfos;

	public CompositeData[] threadInfoCompositeData;
}
