/*
 * Runs SQL through JDBC with named placeholders written as :name, optionally prefixed IN:, OUT: or
 * INOUT:. Values are collected by name in a per-instance map, and makeSqlStr rewrites each
 * placeholder to ? while building a positional Parameter list. The static setValues/setParameter
 * routines then bind that list, registering OUT types only on callable statements. Each public
 * execute method opens a connection from the DBInfo chosen at construction, runs the rewritten
 * statement, closes the statement and returns the connection through the same DBInfo. executeCall
 * also copies OUT/INOUT results back into the parameter map.
 */
package kr.obnetec.sql;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kr.obnetec.sql.connection.DBInfo;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;

/**
 * JDBC interface를 쉽게 사용할 수 있도록 하기 위한 helper class이다.
 **/
public class DBHelper {

	protected static final NumberFormat LOG_NUM_FORMAT = NumberFormat.getInstance();

	/**
	 * Connection source for this instance, fixed at construction and used both to open and to
	 * release connections.
	 */
	protected DBInfo dbInfo;
	/**
	 * Shared by all instances but read only inside init, so changing it later does not affect
	 * helpers already built.
	 */
	protected static DBInfo defaultDBInfo;

	/**
	 * Values looked up by placeholder name on every execution; entries persist across calls until
	 * removed or cleared, and executeCall writes OUT/INOUT results back into it.
	 */
	protected Map parameter = new HashMap();

	/**
	 * Handed to each DBRowSet built by executeQueryInternal; takes effect only on later queries.
	 */
	protected int fetchSize = 0;

	/** the default constructor */
	public DBHelper() throws DBException {
		init(null, null);
	}

	/*
	 * constructor to specific DB information
	 *
	 * @param info DB information to connect
	 */
	public DBHelper(DBInfo info) throws DBException {
		init(null, info);
	}

	/**
	 * constructor to specific object
	 *
	 * @param caller object which consume this class
	 */
	public DBHelper(Object caller) throws DBException {
		init(caller, null);
	}

	/**
	 * constructor to specific object and specific DB information
	 *
	 * @param caller object which consume this class
	 * @param info DB information to connect
	 */
	public DBHelper(Object caller, DBInfo info) throws DBException {
		init(caller, info);
	}

	/**
	 * 기본으로 사용할 DB 정보를 설정한다.
	 *
	 * @param conInfo the default DB information
	 */
	public static synchronized void setDefaultDBInfo(DBInfo conInfo) {
		defaultDBInfo = conInfo;
	}

	/**
	 * An explicit info wins over the default; with both null construction fails, so the
	 * no-argument and caller-only constructors need setDefaultDBInfo to have been called first.
	 */
	private void init(Object caller, DBInfo info) throws DBException {
		if (info == null && defaultDBInfo == null) throw new DBException("Cannot find DB information!");
		if (info != null) dbInfo = info;
		else if (defaultDBInfo != null) dbInfo = defaultDBInfo;
	}

	/**
	 * Any exception from dbInfo.getConnection, or a null connection, becomes a DBException, so
	 * callers either get a non-null connection or an exception.
	 */
	protected Connection getConnection() throws DBException {
		Connection conn = null;

		if (dbInfo == null) {
			throw new DBException(Messages.getString("sql.dbHelper.cannotFindDB"));
		}

		try {
			conn = dbInfo.getConnection();

		} catch(Exception e) {
			throw new DBException(Messages.getString("sql.dbHelper.cannotConnectToDB"), e);
		}

		if (conn == null) {
			throw new DBException(Messages.getString("sql.dbHelper.cannotConnectToDB"));
		}

		return conn;
	}

	/**
	 * Binds data in array order at JDBC positions 1..n, taking each value from valueMap by the
	 * parameter's name; a name absent from the map yields null, which is bound as a null string.
	 */
	public static void setValues(PreparedStatement stmt, Parameter[] data, Map<String, Object> valueMap)
	throws DBException {
		if(data == null && valueMap == null) return;

		String paramName = null;

		try {
			// JDBC positions start at 1, hence the loop from 1 and the data[i-1] access.
			for(int i=1; i<=data.length; i++) {
				paramName = data[i-1].getName();
				setParameter(stmt, data[i-1].getType(), i, valueMap.get(paramName));
			}

		} catch(Exception e) {
			// paramName still holds the name being bound when the failure happened, so the message
			// points at the offending parameter.
			throw new DBException(Messages.getString("sql.dbHelper.paramSetError", paramName), e);
		}
	}

	public static void setValues(PreparedStatement stmt, Parameters params, Map<String, Object> valueMap)
	throws DBException {
		setValues(stmt, params.getParams(), valueMap);
	}

	/**
	 * A null Parameters is a no-op; otherwise binds the first stored value (index 0) of each
	 * parameter.
	 */
	public static void setValues(PreparedStatement stmt, Parameters params)
	throws DBException {
		if (params ==  null) {
			return;
		}
		setValues(stmt, params.getParams(), 0);
	}

	/**
	 * paramIdx picks which stored value of each Parameter to bind; the execute methods in this
	 * class always pass 0.
	 */
	public static void setValues(PreparedStatement stmt, Parameter[] data, int paramIdx)
	throws DBException {

		if(data == null) return;

		String paramName = null;
		try {
			for(int i=1; i<=data.length; i++) {
				paramName = data[i-1].getName();
				setParameter(stmt, data[i-1].getType(), i, data[i-1].getValue(paramIdx) );
			}

		} catch(Exception e) {
			throw new DBException(Messages.getString("sql.dbHelper.paramSetError", paramName), e);
		}
	}

	// parameter type: 0 = IN, 1 = OUT, 2 = INOUT
	private static void setParameter(PreparedStatement stmt, int type, int i, Object paramValue)
	throws SQLException {
		// Types 0 and 2 bind a value, 1 and 2 register an OUT type, so INOUT does both;
		// registration only happens on a CallableStatement, so OUT markers on a plain
		// PreparedStatement are skipped.
		CallableStatement callStmt = null;
		if (stmt instanceof CallableStatement) {
			callStmt = (CallableStatement)stmt;
		}

		// The java.sql Date, Timestamp and Time checks must come before java.util.Date because
		// they are subclasses of it; reordering would send them all to setTimestamp.
		if (type == 0 || type == 2) {
			// Non-BigDecimal numbers go through toString, so Double 0.1 becomes BigDecimal "0.1"
			// rather than the binary expansion, and Integer 42 becomes 42. Any type not listed
			// throws SQLException, which setValues wraps with the parameter name.
			if(paramValue == null)			stmt.setString(i, null);
			else if(paramValue instanceof String)	stmt.setString(i, (String)paramValue);
			else if(paramValue instanceof Number)	stmt.setBigDecimal(i, paramValue instanceof BigDecimal ? (BigDecimal)paramValue : new BigDecimal(paramValue.toString()));
			else if(paramValue instanceof Null)		stmt.setNull(i, ((Null)paramValue).getDbType());
			else if(paramValue instanceof Date)		stmt.setDate(i, (Date)paramValue);
			else if(paramValue instanceof Timestamp)	stmt.setTimestamp(i, (Timestamp)paramValue);
			else if(paramValue instanceof Time)		stmt.setTime(i, (Time)paramValue);
			else if(paramValue instanceof Calendar)		stmt.setTimestamp(i, new Timestamp(((Calendar)paramValue).getTime().getTime()));
			else if(paramValue instanceof java.util.Date)	stmt.setTimestamp(i, new Timestamp(((java.util.Date)paramValue).getTime()));
			else if(paramValue instanceof byte[])		stmt.setBytes(i, (byte[])paramValue);
			else if(paramValue instanceof Boolean)		stmt.setBoolean(i, ((Boolean)paramValue).booleanValue());
			else if(paramValue instanceof CharacterStreamParameter) {
				CharacterStreamParameter csp = (CharacterStreamParameter) paramValue;
				// The reader and length come from the wrapper, so the length must match the
				// content it supplies.
				stmt.setCharacterStream(i, csp.getReader(), csp.getLength());
			}
			else if(paramValue instanceof BinaryStreamParameter) {
				BinaryStreamParameter bsp = (BinaryStreamParameter) paramValue;
				stmt.setBinaryStream(i, bsp.getInputStream(), bsp.getLength());
			}
			else throw new SQLException(Messages.getString("sql.dbHelper.notSupportType", paramValue.getClass().getName()));
		}

		// The OUT SQL type is inferred from the Java type of the placeholder value, and a Null
		// constant supplies its own type. A null value, or any unlisted type, falls back to OTHER.
		if (callStmt != null && (type == 1 || type == 2)) {
			if(paramValue instanceof String)			callStmt.registerOutParameter(i, java.sql.Types.VARCHAR);
			else if(paramValue instanceof Number)		callStmt.registerOutParameter(i, java.sql.Types.NUMERIC);
			else if(paramValue instanceof Null)			callStmt.registerOutParameter(i, ((Null)paramValue).getDbType());
			else if(paramValue instanceof Date)			callStmt.registerOutParameter(i, java.sql.Types.DATE);
			else if(paramValue instanceof Timestamp)	callStmt.registerOutParameter(i, java.sql.Types.TIMESTAMP);
			else if(paramValue instanceof Time)			callStmt.registerOutParameter(i, java.sql.Types.TIME);
			else if(paramValue instanceof Calendar)		callStmt.registerOutParameter(i, java.sql.Types.TIMESTAMP);
			else if(paramValue instanceof java.util.Date)	callStmt.registerOutParameter(i, java.sql.Types.TIMESTAMP);
			else if(paramValue instanceof byte[])		callStmt.registerOutParameter(i, java.sql.Types.BINARY);
			else if(paramValue instanceof Boolean)		callStmt.registerOutParameter(i, java.sql.Types.BOOLEAN);
			else if(paramValue instanceof CharacterStreamParameter) {
				CharacterStreamParameter csp = (CharacterStreamParameter) paramValue;
				// The wrapper's isClob flag chooses between CLOB and LONGVARCHAR; the binary case
				// does the same with isBlob.
				callStmt.registerOutParameter(i, (csp.isClob() ? java.sql.Types.CLOB : java.sql.Types.LONGVARCHAR));
			}
			else if(paramValue instanceof BinaryStreamParameter) {
				BinaryStreamParameter bsp = (BinaryStreamParameter) paramValue;
				callStmt.registerOutParameter(i, (bsp.isBlob() ? java.sql.Types.BLOB : java.sql.Types.LONGVARBINARY));
			}
			else callStmt.registerOutParameter(i, java.sql.Types.OTHER);
		}
	}

	/**
	 * Returns the index of the first delimiter at or after sidx, or text.length() if none. ':' ,
	 * '.' and '_' are not delimiters. For "id = :id AND" with sidx at the colon, it returns the
	 * index of the space after "id", so the token is ":id".
	 */
	private static int getNextIdx(String text, int sidx)
	{
		char ch = 0;
		int i = sidx;
		for(; i < text.length(); i++)
		{
			ch = text.charAt(i);
			if(ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r'
					|| ch == '\'' || ch == ',' || ch == '"'
					|| ch == '(' || ch == ')' || ch == '|'
					|| ch == '+' || ch == '-' || ch == '*'
					|| ch == '/' || ch == '%' || ch == '~'
					|| ch == '&' || ch == '^' || ch == '<'
					|| ch == '>' || ch == '=' || ch == '!') return i;
		}
		return i;
	}

	// returns 0 (IN), 1 (OUT) or 2 (INOUT) and strips the prefix from the name
	private static int getParameterType(StringBuffer pName)
	{
		// Names without a colon are IN. The prefix is everything before the last colon and is
		// removed in place on a match. For "INOUT:total" the buffer becomes "total" and 2 is
		// returned; an unknown prefix such as "x:y" returns 0 and leaves the name intact.
		if(pName == null) return 0;
		String name = pName.toString();

		int idx = name.lastIndexOf(':');
		if(idx == -1) return 0;

		try {
			String prefix = name.substring(0, idx);
			if(prefix.equalsIgnoreCase("OUT")) {
				pName.delete(0, idx+1);
				return 1;
			} else if(prefix.equalsIgnoreCase("INOUT")) {
				pName.delete(0, idx+1);
				return 2;
			} else if(prefix.equalsIgnoreCase("IN")) {
				pName.delete(0, idx+1);
				return 0;

			} else return 0;

		} catch(Exception e) {
			// Any failure falls back to IN without changing the name.
			return 0;
		}
	}

	/**
	 * Rewrites without data, so the returned Parameters carry names and types only; they are
	 * stored into params when it is non-null.
	 */
	public static String makeSqlStr(String sql, Parameters params)
	throws DBException {
		StringBuffer buffer = new StringBuffer(sql);
		Parameter[] param = makeSqlStr(buffer, null);

		if (params != null) {
			params.setParams(param);
		}
		return buffer.toString();
	}

	public static Parameter[] makeSqlStr(StringBuffer buffer)
	throws DBException {
		return makeSqlStr(buffer, null);
	}

	/**
	 * Lines starting with "--" are dropped. Each :name is then replaced with ?, and the matching
	 * Parameter is appended so list order equals ? order. When data is a Map or ResultSet, values
	 * are resolved by name through EnBeanUtility.getFieldValueDrillDown; any other data type is
	 * rejected. The rewritten SQL replaces the buffer's contents.
	 */
	public static Parameter[] makeSqlStr(StringBuffer buffer, Object data)
	throws DBException
	{
	    String tempSql = buffer.toString();
	    // Only whole lines whose first characters are "--" are removed; indented or trailing
	    // comments stay, and the surviving lines are rejoined with single newlines.
	    if(tempSql.indexOf("--") != -1) {

	        buffer.delete(0, buffer.length());

	        String[] lines = EnUtility.splitString(tempSql, '\n');
	        for(String line : lines) {
	            if(line.startsWith("--")) continue;
	            if(buffer.length() > 0) buffer.append("\n");
	            buffer.append(line);
	        }
	        tempSql = buffer.toString();
	    }

		StringBuffer sql = new StringBuffer(tempSql.length());

		// Grows in the same order ? markers are written, which keeps each Parameter aligned with
		// its JDBC position.
		ArrayList dataArr = null;
		ResultSet rset = null;
		Map map = null;

		if (data != null) {
			if (data instanceof Map) {
				map = (Map) data;
				dataArr = new ArrayList(map.size());
			} else if(data instanceof ResultSet) {
				rset = (ResultSet) data;
				try {
					ResultSetMetaData metaData = rset.getMetaData();
					dataArr = new ArrayList(metaData.getColumnCount());
				} catch (Exception e) {
					// Metadata only sizes the list, so a failure here costs nothing but the
					// initial capacity.
					dataArr = new ArrayList();
				}
			} else {
				throw new DBException(Messages.getString("sql.dbHelper.invalidParamData"));
			}
		} else {
			dataArr = new ArrayList();
		}

		Parameter[] params = null;
		int sidx = 0, eidx = 0, type;
		String name = null;
		StringBuffer tName = null;
		Object param = null;

		for(;;) {
			// sidx finds the next colon while eidx marks the end of the last consumed token, so
			// the text between them is copied unchanged.
			sidx = tempSql.indexOf(':', sidx);
			if(sidx == -1) {
				sql.append(tempSql.substring(eidx));
				break;
			}

			sql.append(tempSql.substring(eidx, sidx));
			eidx = getNextIdx(tempSql, sidx);
			// A colon followed directly by a delimiter is not a placeholder: in "x := 1" the token
			// length is 1, so ":" is copied and scanning continues after it.
			if(eidx - sidx <= 1) {
				sql.append(tempSql.substring(sidx, eidx));
				sidx = eidx;
				continue;
			}

			// The token between the colon and the delimiter, with any IN:/OUT:/INOUT: prefix then
			// stripped.
			tName = new StringBuffer(tempSql.substring(sidx+1, eidx));
			type = getParameterType(tName);
			name = tName.toString();

			if(data != null) {
				if (map != null) {
					try {
						param = EnBeanUtility.getFieldValueDrillDown(map, name);
					} catch (Exception e) {
						throw new DBException(Messages.getString("sql.dbHelper.cannotFindParamData"), e);
					}
				} else if (rset != null) {
					try {
						param = EnBeanUtility.getFieldValueDrillDown(rset, name);
					} catch (Exception e) {
						throw new DBException(Messages.getString("sql.dbHelper.cannotFindParamData"), e);
					}
				}

				if (param != null) {

					// Arrays are turned into lists so both expand the same way. ids = [3,5,7] in
					// "IN (:ids)" becomes "IN (?, ?, ?)" with three Parameters named ids; an empty
					// collection writes no marker and adds no parameter.
					if( param instanceof Collection || param instanceof Object[]) {
						if (param instanceof Object[]) {
							Object[] array = (Object[]) param;
							ArrayList list = new ArrayList(array.length);

							for (int i = 0; i < array.length; i++) {
								list.add(array[i]);
							}

							param = list;
						}

						Collection list = (Collection)param;
						int i = 0;
						for (Iterator iter = list.iterator(); iter.hasNext();) {
							Object paramEle = iter.next();
							if (i > 0) {
								sql.append(", ");
							}
							sql.append("?");
							dataArr.add(new Parameter(name, type, paramEle));
							i++;
						}

					}
					else {
						sql.append("?");

						dataArr.add(new Parameter(name, type, param));
					}

				}
				else {
					// A missing or null value is bound as Null.VARCHAR, which setParameter turns
					// into setNull.
					sql.append("?");
					dataArr.add(new Parameter(name, type, Null.VARCHAR));
				}
			} else {
				// Without data, each Parameter gets a name and type but no value.
				sql.append("?");

				dataArr.add(new Parameter(name, type));
			}
			sidx = eidx;
		}

		params = new Parameter[dataArr.size()];
		params = (Parameter[])dataArr.toArray(params);

		String sqlStr = sql.toString();
		// Overwrites the caller's buffer in place, which is how the one-argument and String
		// overloads return the rewritten SQL.
		buffer.delete(0, buffer.length());
		buffer.append(sqlStr);

		return params;
	}



	/**
	 * Rewrites sql against the instance parameter map and binds value 0 of each Parameter. The
	 * result set is closed as soon as the DBRowSet constructor returns, so rows are usable
	 * afterwards only if that constructor has taken them.
	 */
	protected DBRowSet executeQueryInternal(Connection conn, String sql, int timeoutSeconds,
			int skipCount, int getCount) throws DBException {
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			StringBuffer sqlBuffer = new StringBuffer(sql);
			Parameter[] params = makeSqlStr(sqlBuffer, parameter);
			stmt = conn.prepareStatement(sqlBuffer.toString());

			// A timeout of 0 means no limit under JDBC, which is what the shorter overloads pass.
			stmt.setQueryTimeout(timeoutSeconds);

			if (params != null) {
				setValues(stmt, params, 0);
			}

			rset = stmt.executeQuery();
			return new DBRowSet(rset, skipCount, getCount, fetchSize);

		} catch (SQLException e) {
			// Only SQLException is wrapped here; DBExceptions from makeSqlStr or setValues pass
			// through unchanged.
			throw new DBException(Messages.getString("sql.dbAdapter.sqlException"), e);

		} finally {
			// Close failures are ignored so they neither replace the returned value nor mask an
			// exception already thrown; the result set closes before its statement.
			try {
				if (rset != null) {
					rset.close();
					rset = null;
				}
			} catch (Exception ignore) {
			}
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Same rewrite-and-bind steps as the query path; returns the count from executeUpdate and
	 * closes the statement in every case.
	 */
	protected int executeUpdateInternal(Connection conn, String sql, int timeoutSeconds)
	throws DBException {
		PreparedStatement stmt = null;

		try {
			StringBuffer sqlBuffer = new StringBuffer(sql);
			Parameter[] params = makeSqlStr(sqlBuffer, parameter);

			stmt = conn.prepareStatement(sqlBuffer.toString());
			stmt.setQueryTimeout(timeoutSeconds);

			if (params != null) {
				setValues(stmt, params, 0);
			}

			int ec = stmt.executeUpdate();

			return ec;

		} catch (SQLException e) {
			throw new DBException(Messages.getString("sql.dbAdapter.sqlException"), e);

		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Uses prepareCall so setParameter sees a CallableStatement and registers OUT/INOUT types.
	 */
	void executeCallInternal(Connection conn, String sql, int timeoutSeconds) throws DBException {
		CallableStatement stmt = null;

		try {
			StringBuffer sqlBuffer = new StringBuffer(sql);
			Parameter[] params = makeSqlStr(sqlBuffer, parameter);

			stmt = conn.prepareCall(sqlBuffer.toString());
			stmt.setQueryTimeout(timeoutSeconds);

			if (params != null) {
				setValues(stmt, params, 0);
			}

			stmt.execute();

			// copy OUT/INOUT values back into the parameter map
			Object value;
			// Parameter i sits at JDBC position i+1. Each non-IN value is read back and written
			// into the map under its name; a null result is skipped, leaving the earlier value in
			// place.
			for(int i=0;i<params.length;i++) {
				if (params[i].getType() != 0) {
					value = stmt.getObject(i+1);
					if(value != null) {
						try {
							EnBeanUtility.setFieldValueDrillDown(parameter, params[i].getName(), value);
						} catch (Exception e) {
							throw new DBException(Messages.getString("sql.dbHelper.cannotSetOutParam"), e);
						}
					}
				}
			}

		} catch (SQLException e) {
			throw new DBException(Messages.getString("sql.dbAdapter.sqlException"), e);

		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * SQL문의 parameter를 등록한다.
	 *
	 * @param	name	key
	 * @param	value	value to add
	 * @see		#removeParameter(String)
	 * @see		#clearParameter()
	 */
	public void setParameter(String name, Object value) throws DBException {
		// Neither name nor value may be null; a SQL NULL is expressed with a Null constant, or by
		// leaving the name out, which binds Null.VARCHAR.
		if (name == null) {
			throw new DBException(Messages.getString("sql.dbHelper.paramNameIsNull"));
		}
		if (value == null) {
			throw new DBException(Messages.getString("sql.dbHelper.paramValueIsNull"));
		}
		// A second call with the same name replaces the earlier value.
		parameter.put(name, value);
	}
	public void setParameter(String name, boolean value) throws DBException {
		// The primitive overloads box the value and go through the null checks above.
		setParameter(name, Boolean.valueOf(value));
	}
	public void setParameter(String name, byte value) throws DBException {
		setParameter(name, Byte.valueOf(value));
	}
	public void setParameter(String name, double value) throws DBException {
		setParameter(name, Double.valueOf(value));
	}
	public void setParameter(String name, float value) throws DBException {
		setParameter(name, Float.valueOf(value));
	}
	public void setParameter(String name, long value) throws DBException {
		setParameter(name, Long.valueOf(value));
	}
	public void setParameter(String name, int value) throws DBException {
		setParameter(name, Integer.valueOf(value));
	}
	public void setParameter(String name, short value) throws DBException {
		setParameter(name, Short.valueOf(value));
	}
	public void setParameter(String name, char value) throws DBException {
		setParameter(name, Character.valueOf(value));
	}

	/**
	 * removed the parameter set from <code>setParameter( String, Object )</code>
	 *
	 * @param	name	key(parameter name)
	 * @return  the added Object
	 * @see 	#setParameter(String, Object)
	 * @see 	#clearParameter()
	 */
	public Object removeParameter(String name) {
		// Returns the removed value, or null if the name was not set.
		return parameter.remove(name);
	}

	/**
	 * removes all of the Parameter from <code>setParameter( String, Object)</code>
	 *
	 * @see		#setParameter(String, Object)
	 * @see		#removeParameter(String)
	 */
	public void clearParameter() {
		parameter.clear();
	}

	public Object getParameter(String name) {
		return parameter.get(name);
	}

	public Set getParameterNames() {
		// The key set is a live view of the map, so later setParameter or removeParameter calls
		// show up in it.
		return parameter.keySet();
	}

	/**
	 * @return Returns the fetch size.
	 */
	public int getFetchSize() {
		return fetchSize;
	}
	/**
	 * @param i The fetch size to set.
	 */
	public void setFetchSize(int i) {
		fetchSize = i;
	}

	/**
	 * 질의문을 수행하고, 영향받은 record 수를 반환한다.
	 *
	 * @param	sql 질의문
	 * @return	영향을 받은 record 수
	 *
	 * @see #executeUpdate(String, int)
	 * @see #executeQuery(String)
	 */
	public int executeUpdate(String sql) throws DBException {
		// Delegates with timeout 0, meaning no limit.
		return executeUpdate(sql, 0);
	}

	/**
	 * 질의문을 수행하고, 영향받은 record 수를 반환한다.
	 *
	 * @param	sql 질의문
	 * @param	timeoutSeconds 제한시간(초)
	 * @return	영향을 받은 record 수
	 *
	 * @see #executeUpdate(String)
	 * @see #executeQuery(String, int)
	 */
	public int executeUpdate(String sql, int timeoutSeconds) throws DBException {
		// A connection is opened per call and handed back to dbInfo in finally even on failure; if
		// getConnection throws, closeConnection receives null.
		Connection conn = null;
		try {
			conn = getConnection();
			return executeUpdateInternal(conn, sql, timeoutSeconds);

		} finally {
			dbInfo.closeConnection(conn);
			conn = null;
		}
	}

	/**
	 * 질의문을 수행한다.
	 *
	 * @param sql 질의문
	 * @return 조회된 record의 집합
	 *
	 * @see #executeQuery(String, int)
	 * @see #executeUpdate(String)
	 * @see #executeCall(String)
	 */
	public DBRowSet executeQuery(String sql) throws DBException {
		// Uses no timeout, skip 0 and getCount -1, the same values executeQuery(String, int)
		// passes.
		return executeQuery(sql, 0, 0, -1);
	}

	public DBRowSet executeQuery(String sql, int skipCount, int getCount) throws DBException {
		return executeQuery(sql, 0, skipCount, getCount);
	}

	/**
	 * 질의문을 수행한다.
	 *
	 * @param sql 질의문
	 * @param timeoutSeconds 제한시간(초)
	 * @return 조회된 레코드의 집합
	 *
	 * @see #executeQuery(String, int, int, int)
	 * @see #executeUpdate(String)
	 * @see #executeQuery(String)
	 */
	public DBRowSet executeQuery(String sql, int timeoutSeconds) throws DBException {
		return executeQuery(sql, timeoutSeconds, 0, -1);
	}

	/**
	 * 질의문을 수행한다.
	 *
	 * @param sql 질의문
	 * @param timeoutSeconds 제한시간(초)
	 * @param skipCount skip할 record 수
	 * @param getCount 조회될 record 최대 수
	 * @return 조회된 레코드의 집합
	 *
	 * @see #executeQuery(String, int)
	 * @see #executeUpdate(String, int)
	 * @see #executeCall(String, int)
	 */
	public DBRowSet executeQuery(String sql, int timeoutSeconds, int skipCount, int getCount) throws DBException {

		// Same per-call connection handling as executeUpdate; the connection is released after
		// executeQueryInternal has built the DBRowSet.
		Connection conn = null;
		try {
			conn = getConnection();
			return executeQueryInternal(conn, sql, timeoutSeconds, skipCount, getCount);

		} finally {
			dbInfo.closeConnection(conn);
			conn = null;
		}
	}

	/**
	 * 질의문을 수행한다. (Stored Procedure 호출)
	 *
	 * @param sql 질의문
	 *
	 * @see #executeCall(String, int)
	 * @see #executeUpdate(String)
	 * @see #executeQuery(String)
	 */
	public void executeCall(String sql) throws DBException {
		// Delegates with timeout 0, meaning no limit.
		executeCall(sql, 0);
	}

	/**
	 * 질의문을 수행한다. (Stored Procedure 호출)
	 *
	 * @param sql 질의문
	 * @param timeoutSeconds 제한시간(초)
	 *
	 * @see #executeCall(String)
	 * @see #executeUpdate(String, int)
	 * @see #executeQuery(String, int)
	 */
	public void executeCall(String sql, int timeoutSeconds) throws DBException {
		// After this returns, OUT/INOUT results can be read with getParameter under their
		// placeholder names.
		Connection conn = null;
		try {
			conn = getConnection();
			executeCallInternal(conn, sql, timeoutSeconds);

		} finally {
			dbInfo.closeConnection(conn);
			conn = null;
		}
	}

}
