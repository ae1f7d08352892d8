/*
 * Describes one dataset column by name, type code, type name and width; toString prints e.g.
 * ID(1).
 */
package kr.obnetec.logic.action.etl;

public class DataSetColumn {
	public String name;
	public int type;
	public String typeName;
	public int width;
	
	public String toString() {
		StringBuilder builder = new StringBuilder(String.valueOf(name));
		builder.append("(").append(type).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
		return builder.toString();
	}
}
