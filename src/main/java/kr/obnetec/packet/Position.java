/*
 * Serializable document position (file, line, column) whose text form shows only the parts that
 * are set.
 */
package kr.obnetec.packet;

import java.io.Serializable;

import kr.obnetec.util.EnUtility;

public class Position implements Serializable {
	private static final long serialVersionUID = 2630979864560562011L;

	public String	file;
	public int		line;
	public int		column;

	public Position(String file) {
		this(file, 0, 0);
	}

	public Position(String file, int line, int column) {
		this.file = file;
		this.line = line;
		this.column = column;
	}

	public String toString() {
		StringBuffer	sb = new StringBuffer();
		if (line > 0)
			sb.append(Messages.getString("Line")).append(line);
		if (column > 0) {
			if (line > 0)
				sb.append(",");
			sb.append(Messages.getString("Column")).append(column);
		}
		if (!EnUtility.isBlank(file)) {
			if (sb.length() > 0) {
				sb.insert(0, file + "(");
				sb.append(")");
			} else {
				sb.append(file);
			}
		}
		return sb.toString();
	}
}
