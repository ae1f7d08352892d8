/*
 * Location of a paragraph: page, box coordinates and size, and for table content the table, row,
 * column and spans. Table.makeTables treats table -1 as outside any table.
 */
package kr.obnetec.parse;

import java.io.Serializable;

public interface Position extends Serializable, Comparable<Position> {

    public int getPage();

    public float getX();

    public float getY();

    public float getWidth();

    public float getHeight();

    public int getTable();

    public int getColumn();

    public int getColumnSpan();

    public int getRow();

    public int getRowSpan();

    public String toString();

    public boolean fromString(String string) throws Exception;

    public boolean contains(Position position);

}
