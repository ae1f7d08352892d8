/*
 * Public-field snapshot holding a vendor string, a time, an array of long memory values and an
 * array of thread records.
 */
package kr.obnetec.framework.dao;

import kr.obnetec.common.BaseDto;

public class EnPerThreadAllocation extends BaseDto {
	static final long serialVersionUID = -1672492460757649437L;

	public String vendor;

	public long time;

	public long[] memInfo;

	public EnThreadInfo[] thrInfo;
}
