/*
 * Groups table paragraphs into one grid per page and table number. A Table holds rows indexed by
 * the Position row, each Row holds cells indexed by the Position column, and each Cell keeps its
 * paragraphs in the order added. Tables come only from makeTables, since the constructor is
 * private. Missing rows and columns are filled with empty placeholders, so list indexes match
 * position indexes.
 */
package kr.obnetec.parse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Table {

    private int page;

    private int index;

    private List<Row> list = new ArrayList<Row>();

    public static class Row {

        private List<Cell> list = new ArrayList<Cell>();

        private void addParagraph(Paragraph paragraph) {
            if (paragraph == null) return;
            Position position = paragraph.getPosition();
            if (position == null) return;
            int column = position.getColumn();
            // Negative columns are dropped. Missing columns up to the target are padded: with 1
            // cell and column 3, three cells are added so that index 3 exists.
            if (column < 0) return;
            int pc = list.size();
            if (column >= pc) {
                for (int i = 0; i < column - pc + 1; i++) {
                    list.add(new Cell());
                }
            }
            list.get(column).addParagraph(paragraph);
        }

        public Cell getCell(int column) {
            return list.get(column);
        }

        public int indexOf(Cell cell) {
            return list.indexOf(cell);
        }

        public int getColumnCount() {
            return list.size();
        }

        public Cell[] getCells() {
            return list.toArray(new Cell[list.size()]);
        }

        /**
         * A padded cell never receives a paragraph, so its text is null and its position getters
         * return -1.
         */
        public static class Cell {

            private Position position;

            private List<Paragraph> list = new ArrayList<Paragraph>();

            private void addParagraph(Paragraph paragraph) {
                if (paragraph == null) return;
                // The first paragraph added supplies the cell's position.
                if (position == null) position = paragraph.getPosition();
                list.add(paragraph);
            }

            /**
             * All Paragraph text
             */
            public String getText() {
                int pc = getParagraphCount();
                if (pc == 0) return null;
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < pc; i++) {
                    // A separator is added even before a null entry, so the text has one line per
                    // paragraph.
                    if (i > 0) buffer.append("\n");
                    Paragraph paragraph = getParagraph(i);
                    if (paragraph != null) buffer.append(paragraph.getText());
                }
                return buffer.toString();
            }

            public Paragraph getParagraph(int idx) {
                return list.get(idx);
            }

            public int indexOf(Paragraph paragraph) {
                return list.indexOf(paragraph);
            }

            public int getParagraphCount() {
                return list.size();
            }

            public Paragraph[] getParagraphs() {
                return list.toArray(new Paragraph[list.size()]);
            }

            public int getPage() {
                return position != null ? position.getPage() : -1;
            }

            public int getTable() {
                return position != null ? position.getTable() : -1;
            }

            public int getColumn() {
                return position != null ? position.getColumn() : -1;
            }

            public int getColumnSpan() {
                return position != null ? position.getColumnSpan() : -1;
            }

            public int getRow() {
                return position != null ? position.getRow() : -1;
            }

            public int getRowSpan() {
                return position != null ? position.getRowSpan() : -1;
            }

        }

    }

    private Table(int page, int index) {
        this.page = page;
        this.index = index;
    }

    private void addParagraph(Paragraph paragraph) {
        if (paragraph == null) return;
        Position position = paragraph.getPosition();
        if (position == null) return;
        int row = position.getRow();
        // Rows pad the same way as columns: with 2 rows and row 4, rows 2 to 4 are added.
        if (row < 0) return;
        int pc = list.size();
        if (row >= pc) {
            for (int i = 0; i < row - pc + 1; i++) {
                list.add(new Row());
            }
        }
        list.get(row).addParagraph(paragraph);
    }

    /**
     * List.get throws for an index beyond the padded size.
     */
    public Row getRow(int row) {
        return list.get(row);
    }

    public int indexOf(Row row) {
        return list.indexOf(row);
    }

    public int getRowCount() {
        return list.size();
    }

    public Row[] getRows() {
        return list.toArray(new Row[list.size()]);
    }

    public int getPage() {
        return page;
    }

    public int getIndex() {
        return index;
    }

    /**
     * paragraph list 중 table 에 해당하는 것들을 분류한다.
     */
    static Table[] makeTables(Paragraph[] paragraphs) {
        // The LinkedHashMap keeps tables in the order of their first paragraph; the key joins page
        // and table, e.g. 2.1 for page 2, table 1.
        Map<String, Table> map = new LinkedHashMap<String, Table>();
        if (paragraphs != null) {
            for (Paragraph paragraph : paragraphs) {
                Position position = paragraph.getPosition();
                // Paragraphs without a position, or with table -1, are outside any table; array
                // entries must be non-null.
                if (position == null || position.getTable() == -1) continue;
                String index = new StringBuilder().append(position.getPage()).append(".")
                        .append(position.getTable()).toString();
                Table table = map.get(index);
                if (table == null) {
                    table = new Table(position.getPage(), position.getTable());
                    map.put(index, table);
                }
                table.addParagraph(paragraph);
            }
        }
        // Returns null, not an empty array, when no paragraph belongs to a table.
        if (map.isEmpty()) return null;
        Object[] ids = map.keySet().toArray();
        Table[] tables = new Table[ids.length];
        for (int i = 0; i < ids.length; i++) {
            tables[i] = map.get(ids[i]);
        }
        return tables;
    }

}
