package kr.obnetec.framework.resource.dto;

import kr.obnetec.common.BaseDto;

/**
 * Serializable settings of one resource, read and written through ResourceManager.getResoures and
 * setResoures. oldName carries the previous name when a resource is renamed.
 */
public class ResourceElement extends BaseDto {
	private static final long serialVersionUID = 1L;

	public String name;

	public String oldName;

	public String className;

	public String jndiName;

	public String description;

	public boolean action;

	public boolean statistics;
}
