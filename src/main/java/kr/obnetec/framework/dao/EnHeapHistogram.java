/*
 * Serializable record pairing a vendor string and a timestamp with a heap histogram kept as one
 * text string.
 */
package kr.obnetec.framework.dao;

import kr.obnetec.common.BaseDto;

public class EnHeapHistogram extends BaseDto {
	static final long serialVersionUID = -3778352489466769474L;

	public String vendor;

	public long time;

	public String heapHistogram;

}
