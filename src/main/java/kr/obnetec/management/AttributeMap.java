package kr.obnetec.management;

import java.util.LinkedHashMap;

/**
 * AttributeMap
 * 
 * MBean attribute name and value pairs, kept in insertion order.
 */
public class AttributeMap extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
