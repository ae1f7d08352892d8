/*
 * Locates a text paragraph by character offset, length and kept-line number, and maps that onto
 * the Position interface: Y is the line, width is the length, X is 0, and page, table, row and
 * column are -1. The string form "TXT:offset,length,line" round-trips through toString and
 * fromString, and containment and ordering look only at offsets.
 */
package kr.obnetec.parse;

import kr.obnetec.util.EnUtility;

public class TxtPosition implements Position {

	private final static long serialVersionUID = -4002951208044081117L;

	/**
	 * -1 marks an unset offset or line; fromString resets both to it before parsing.
	 */
	private int offset = -1;
	private int length;
	private int line = -1;

	public TxtPosition() {
	}

	public TxtPosition(int offset, int length, int line) {
		this.offset = offset;
		this.length = length;
		this.line = line;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TxtPosition)) {
			return false;
		}
		TxtPosition p = (TxtPosition)obj;
		if (offset == p.offset &&
				length == p.length &&
				line == p.line) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return new StringBuilder("TXT:").append(offset).append(",").append(length).append(",").append(line).toString();
	}

	@Override
	public boolean fromString(String text) throws Exception {
		// length is not reset, so a failed parse keeps the previous length; a non-numeric token
		// throws NumberFormatException from parseInt.
		offset = -1;
		line = -1;
		if (text != null && text.startsWith("TXT:")) {
			text = text.substring(4);
			String[] tokens = EnUtility.splitString3(text, ',');
			if (tokens.length != 3) {
				return false;
			}
			offset = Integer.parseInt(tokens[0]);
			length = Integer.parseInt(tokens[1]);
			line = Integer.parseInt(tokens[2]);

			return true;
		}
		return false;
	}

	@Override
	public boolean contains(Position position) {
		if (position != null && position instanceof TxtPosition) {
			int offset = ((TxtPosition)position).getOffset();
			// Half-open range tested on the other position's start only: offset 3, length 2
			// contains offsets 3 and 4 but not 5.
			if (this.offset <= offset && offset < (this.offset + this.length)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int compareTo(Position position) {
		// Orders by offset alone, so equal offsets with different lengths compare as 0; null or
		// another Position type gives -1.
		if (position != null && position instanceof TxtPosition) {
			int offset = ((TxtPosition)position).getOffset();
			if (this.offset < offset) {
				return -1;
			} else if (this.offset > offset) {
				return 1;
			}
		} else {
			return -1;
		}
		return 0;
	}

	// getter
	public int getOffset() {
		return offset;
	}

	public int getLine() {
		return line;
	}

	@Override
	public float getX() {
		return 0;
	}

	@Override
	public float getY() {
		return line;
	}

	@Override
	public float getWidth() {
		return length;
	}

	@Override
	public float getHeight() {
		return -1;
	}

	@Override
	public int getPage() {
		return -1;
	}

	@Override
	public int getTable() {
		return -1;
	}

	@Override
	public int getColumn() {
		return -1;
	}

	@Override
	public int getColumnSpan() {
		return 0;
	}

	@Override
	public int getRow() {
		return -1;
	}

	@Override
	public int getRowSpan() {
		return 0;
	}

	// setter
	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
