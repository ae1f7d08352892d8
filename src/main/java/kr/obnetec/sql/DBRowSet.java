package kr.obnetec.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;

/**
 * <p>
 * Description: DB ResultSet Adapter
 * </p>
 */

public class DBRowSet extends QueryRowSet {

    private SQLWarning warning;
    private String cusorName;
    private Statement statement;

    public DBRowSet() throws RowSetException {
        super();
    }

    public DBRowSet(String[] columnNames) throws RowSetException {
        super(columnNames);
    }

    /**
     * @param cols Column[]
     * @throws RowSetException
     */
    public DBRowSet(Column[] cols) throws RowSetException {
        super(cols);
    }

    public DBRowSet(RowSet set) throws RowSetException {
        super(set);
    }

    public DBRowSet(ResultSet rset) throws RowSetException {
        this(rset, 0, -1, 0);
    }

    public DBRowSet(ResultSet rset, int fatchSize) throws RowSetException {
        this(rset, 0, -1, fatchSize);
    }

    /**
     * Copies the rows into memory. skipCount rows are passed over first. A getCount of 0 or less
     * copies every remaining row; otherwise at most getCount rows are copied. Only SQLException
     * becomes RowSetException, and a failed metadata read is ignored one property at a time.
     */
    public DBRowSet(ResultSet rset, int skipCount, int getCount, int fatchSize) throws RowSetException {
        try {
            // A fetch size of 0, which the shorter constructors pass, leaves the choice to the
            // driver. JDBC rejects a negative size with SQLException.
            rset.setFetchSize(fatchSize);
            ResultSetMetaData rsetMetaData = rset.getMetaData();

            for (int i = 1; i <= rsetMetaData.getColumnCount(); i++) {
                Column column = new Column(rsetMetaData.getColumnName(i));
                // Each metadata property is read in its own try, so a driver that cannot supply
                // one of them leaves only that property unset and the column is still added.
                try {
                    column.setLabel(rsetMetaData.getColumnLabel(i));
                }
                catch (Exception ex) {}
                try {
                    column.setDisplaySize(rsetMetaData.getColumnDisplaySize(i));
                }
                catch (Exception ex) {}
                try {
                    column.setType(rsetMetaData.getColumnType(i));
                }
                catch (Exception ex) {}
                try {
                    column.setTypeName(rsetMetaData.getColumnTypeName(i));
                }
                catch (Exception ex) {}
                try {
                    column.setAutoIncrement(rsetMetaData.isAutoIncrement(i));
                }
                catch (Exception ex) {}
                try {
                    column.setCaseSensitive(rsetMetaData.isCaseSensitive(i));
                }
                catch (Exception ex) {}
                try {
                    column.setSearchable(rsetMetaData.isSearchable(i));
                }
                catch (Exception ex) {}
                try {
                    column.setCurrency(rsetMetaData.isCurrency(i));
                }
                catch (Exception ex) {}
                try {
                    column.setNullableFlag(rsetMetaData.isNullable(i));
                }
                catch (Exception ex) {}
                try {
                    column.setSigned(rsetMetaData.isSigned(i));
                }
                catch (Exception ex) {}
                try {
                    column.setReadOnly(rsetMetaData.isReadOnly(i));
                }
                catch (Exception ex) {}
                try {
                    column.setWritable(rsetMetaData.isWritable(i));
                }
                catch (Exception ex) {}
                try {
                    column.setDefinitelyWritable(rsetMetaData.isDefinitelyWritable(i));
                }
                catch (Exception ex) {}
                try {
                    column.setPrecision(rsetMetaData.getPrecision(i));
                }
                catch (Exception ex) {}
                try {
                    column.setScale(rsetMetaData.getScale(i));
                }
                catch (Exception ex) {}
                try {
                    column.setSchemaName(rsetMetaData.getSchemaName(i));
                }
                catch (Exception ex) {}
                try {
                    column.setTableName(rsetMetaData.getTableName(i));
                }
                catch (Exception ex) {}
                try {
                    column.setCatalogName(rsetMetaData.getCatalogName(i));
                }
                catch (Exception ex) {}

                // Every java.util.Date subclass, such as java.sql.Timestamp, is stored as
                // Date.class. If the class name cannot be loaded, the cell class is left unset.
                try {
                    if (Date.class.isAssignableFrom(Class.forName(rsetMetaData.getColumnClassName(i)))) {
                        column.setCellClass(Date.class);
                    }
                    else {
                        column.setCellClass(makeClass(rsetMetaData.getColumnClassName(i)));
                    }
                }
                catch (Exception ex) {}

                columnSet.add(column);
            }

            // Skipped rows are read and discarded. A skipCount larger than the row count leaves
            // nothing to copy.
            for (int i = 0; i < skipCount; i++)
                rset.next();

            int count = 0;

            // next() runs before the count test. With getCount 3, rows one to three pass with
            // count 0, 1 and 2. The fourth call advances the cursor and then stops on 3 != 3.
            while (rset.next() && (getCount <= 0 || count++ != getCount)) {
                HashMap dataMap = new HashMap();

                // Values are keyed by column name, not label, so when two columns share a name the
                // later one overwrites the earlier in the map.
                for (int i = 1; i <= rsetMetaData.getColumnCount(); i++)
                    dataMap.put(rsetMetaData.getColumnName(i), rset.getObject(i));

                afterLast();
                insertRow(dataMap);
            }

            // Leaves the copy positioned before its first row, as a freshly opened ResultSet is.
            beforeFirst();

            // Warnings, cursor name and statement are read after all rows, so warnings raised
            // while reading are included. Any of them stays null if the driver throws.
            try {
                warning = rset.getWarnings();
            }
            catch (Exception ex) {}

            try {
                cusorName = rset.getCursorName();
            }
            catch (Exception ex) {}

            try {
                statement = rset.getStatement();
            }
            catch (Exception ex1) {}
        }
        catch (SQLException e) {
            throw new RowSetException(Messages.getString("sql.dbAdapter.sqlException"), e);
        }
    }

    /**
     * Names without '[' go to Class.forName. The eight source-style primitive array names, such as
     * "int[]", map to their array classes. Any other name, or a load failure, gives Object.class.
     */
    private static Class makeClass(String name) {
        try {
            if (name.indexOf('[') == -1) {
                return Class.forName(name);
            }
            else if (name.equals("byte[]")) {
                return byte[].class;
            }
            else if (name.equals("short[]")) {
                return short[].class;
            }
            else if (name.equals("int[]")) {
                return int[].class;
            }
            else if (name.equals("long[]")) {
                return long[].class;
            }
            else if (name.equals("float[]")) {
                return float[].class;
            }
            else if (name.equals("double[]")) {
                return double[].class;
            }
            else if (name.equals("char[]")) {
                return char[].class;
            }
            else if (name.equals("boolean[]")) {
                return boolean[].class;
            }
            else {
                return Object.class;
            }
        }
        catch (Exception ex) {
            return Object.class;
        }
    }

    /**
     * 반환된 표준 값들에 SQLWarning 개체가 들어 있으면 그 개체가 반환 됩니다.
     * 
     * @return First SQLWarning object reported or null if none
     */
    @Override
    public SQLWarning getWarnings() throws RowSetException {
        // Returns the warnings captured when the rows were copied. Later activity on the source
        // ResultSet is not reflected.
        return warning;
    }

    /**
     * Clears all warnings reported for this ResultSet object. After this method
     * is called, the method getWarnings returns null until a new warning is
     * reported for this ResultSet object.
     */
    @Override
    public void clearWarnings() throws RowSetException {
        warning = null;
    }

    /**
     * <p>
     * Gets the name of the SQL cursor used by this ResultSet.
     * </p>
     * <p>
     * In SQL, a result table is retrieved through a cursor that is named. The
     * current row of a result can be updated or deleted using a positioned
     * update/delete statement that references the cursor name. To insure that
     * the cursor has the proper isolation level to support update, the
     * cursor's select statement should be of the form 'select for update'. If
     * the 'for update' clause is omitted positioned updates may fail.
     * </p>
     * <p>
     * JDBC supports this SQL feature by providing the name of the SQL cursor
     * used by a ResultSet. The current row of a ResulSet is also the current
     * row of this SQL cursor.
     * </p>
     * 
     * @return the ResultSet's SQL cursor name.
     */
    @Override
    public String getCursorName() throws RowSetException {
        return cusorName;
    }

    /**
     * Returns the Statement object that produced this ResultSet object. If the
     * result set was generated some other way, such as by a
     * DatabaseMetaData method, this method returns null.
     * 
     * @return The Statment object that produced this ResultSet object or null
     *         if the result set was produced some other way.
     */
    @Override
    public Statement getStatement() throws RowSetException {
        return statement;
    }

}
