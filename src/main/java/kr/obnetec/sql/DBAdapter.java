/*
 * Takes one Connection from DBHelper at construction and runs the updates, queries, calls and
 * batches declared here on it. A begin, the statements and a commit or rollback therefore share
 * one transaction. begin turns auto-commit off, and commit and rollback end the transaction by
 * turning it back on. close returns the connection through dbInfo and clears the field, and
 * finalize calls close as a fallback.
 */
package kr.obnetec.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import kr.obnetec.sql.connection.DBInfo;
import kr.obnetec.util.EnBeanUtility;

/**
 * <p>
 * 트랜잭션을 제어할 수 있는 데이터베이스 액션 클래스.
 * </p>
 *
 * <p>
 * 사용이 끝나면 close() 메소드를 호출해 커넥션을 닫아야 한다.
 * 닫지 않은 경우 finalize 에서 close 를 시도한다.
 * </p>
 */
public class DBAdapter extends DBHelper {
	
	/**
	 * Null after close; begin then returns quietly while commit and rollback throw.
	 */
	private Connection internalConnection;
	
	public DBAdapter() throws DBException {
		this(null, null);
	}
	
	public DBAdapter(DBInfo info) throws DBException {
		this(null, info);
	}
	
	public DBAdapter(Object caller) throws DBException {
		this(caller, null);
	}
	
	public DBAdapter(Object caller, DBInfo info) throws DBException {
		super(caller, info);
		
		// The connection is taken once, after DBHelper has handled caller and info, and kept until
		// close.
		internalConnection = getConnection();
	}

	/**
	 * 트랜잭션을 시작한다.
	 */
	public void begin() throws DBException {
		try {
			// A null or closed connection makes begin a no-op, unlike commit and rollback, which
			// throw.
			if (internalConnection != null && !internalConnection.isClosed()) {
				internalConnection.setAutoCommit(false);
			} else {
				return;
			}
		} catch (SQLException se) {
			throw new DBException(Messages.getString("sql.dbAdapter.sqlException"), se);
		}
	}

	/**
	 * 트랜잭션을 커밋한다.
	 * 
	 * @throws DBException
	 */
	public void commit() throws DBException {
		try {
			if (internalConnection == null) {
				throw new DBException(Messages.getString("sql.dbAdapter.connIsNull"));
			} else if (internalConnection.isClosed()) {
				throw new DBException(Messages.getString("sql.dbAdapter.connClosed"));
			} else {
				internalConnection.commit();

				// Auto-commit is restored only after a successful commit; if commit throws, the
				// connection stays in manual mode.
				internalConnection.setAutoCommit(true);
			}
		} catch (SQLException se) {
			throw new DBException(Messages.getString("sql.dbAdapter.sqlException"), se);
		}
	}

	/**
	 * 트랜잭션을 롤백한다.
	 * 
	 * @throws DBException
	 */
	public void rollback() throws DBException {
		try {
			if (internalConnection == null) {
				throw new DBException(Messages.getString("sql.dbAdapter.connIsNull"));
			} else if (internalConnection.isClosed()) {
				throw new DBException(Messages.getString("sql.dbAdapter.connClosed"));
			} else {
				internalConnection.rollback();

				// As in commit, auto-commit comes back on only if the rollback itself succeeds.
				internalConnection.setAutoCommit(true);
			}
		} catch (SQLException se) {
			throw new DBException(Messages.getString("sql.dbAdapter.sqlException"), se);
		}
	}

	/**
	 * 사용중이던 커넥션을 닫는다.
	 */
	public void close() {
		dbInfo.closeConnection(internalConnection);
		// Clearing the field makes later commit or rollback report a null connection rather than
		// use a returned one.
		internalConnection = null;
	}

	/**
	 * 가비지 컬렉션 시 커넥션을 닫는다.
	 */
	protected void finalize() throws Throwable {
		close();
	}

	/**
	 * 내부 커넥션으로 executeUpdate 를 수행한다.
	 */
	public int executeUpdate(String selectQuery, int timeout)
			throws DBException {

		return executeUpdateInternal(internalConnection, selectQuery, timeout);
	}

	/**
	 * 내부 커넥션으로 executeQuery 를 수행한다.
	 * 
	 * @throws DBException
	 */
	public DBRowSet executeQuery(String selectQuery, int timeout,
			int skipRows, int fetchRows) throws DBException {
		return executeQueryInternal(internalConnection, selectQuery, timeout,
				skipRows, fetchRows);
	}
	
	/**
	 * 내부 커넥션으로 프로시저 호출을 수행한다.
	 * 
	 * @throws DBException
	 */
	public void executeCall(String selectQuery, int timeout)
			throws DBException {		
		executeCallInternal(internalConnection, selectQuery, timeout);
	}

	/**
	 * executeQueryLargeResult 의 내부 구현.
	 */
	@SuppressWarnings("resource")
	private ResultSet executeQueryInternalLargeResult(Connection conn,
			String selectQuery, int timeout) throws DBException {
		// On success the statement stays open, because under JDBC closing it would close the
		// returned ResultSet. On failure it is closed here: DBException passes through unchanged
		// and SQLException is wrapped.
		PreparedStatement stmt = null;

		try {
			StringBuffer sqlBuffer = new StringBuffer(selectQuery);
			// makeSqlStr rewrites sqlBuffer in place and returns the parameters to bind from the
			// inherited parameter field.
			Parameter[] param = makeSqlStr(sqlBuffer, parameter);

			stmt = conn.prepareStatement(sqlBuffer.toString());
			stmt.setQueryTimeout(timeout);

			if(param != null) {
				setValues(stmt, param, 0);
			}

			ResultSet rset = stmt.executeQuery();
			// The fetch size is a hint for how many rows the driver pulls at a time as the caller
			// iterates.
			rset.setFetchSize(getFetchSize());

			return rset;
		} catch (SQLException | DBException e) {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ce) {
				}
			}
			if (e instanceof DBException)
				throw (DBException) e;
			throw new DBException(Messages.getString("sql.dbAdapter.sqlException"), e);
		}
	}

	/**
	 * 쿼리를 실행하고 결과를 DBRowSet 으로 옮기지 않고 JDBC ResultSet 그대로 리턴한다.
	 * 
	 * @return ResultSet
	 * @throws DBException
	 */
	public ResultSet executeQueryLargeResult(String selectQuery)
			throws DBException {

		// A JDBC query timeout of 0 means no time limit.
		return executeQueryInternalLargeResult(internalConnection, selectQuery,
				0);
	}

	/**
	 * 쿼리를 실행하고 결과를 DBRowSet 으로 옮기지 않고 JDBC ResultSet 그대로 리턴한다.
	 * 
	 * @return ResultSet
	 * @throws DBException
	 */
	public ResultSet executeQueryLargeResult(String selectQuery, int timeout)
			throws DBException {

		return executeQueryInternalLargeResult(internalConnection, selectQuery,
				timeout);
	}

	private void setBatchParam(String selectQuery, Object data,
			Parameter[] param) throws DBException {

		ResultSet rset = null;
		Map map = null;

		// Values come from a Map, or from the ResultSet's current row, by parameter name; any
		// other data type leaves every parameter with Null.VARCHAR.
		if (data instanceof Map) {
			map = (Map) data;
		} else if (data instanceof ResultSet) {
			rset = (ResultSet) data;
		}

		Object obj;
		String name;

		for (int i = 0; i < param.length; i++) {

			name = param[i].getName();

			obj = null;

			if (map != null) {
				try {
					obj = EnBeanUtility.getFieldValueDrillDown(map, name);
				} catch (Exception e) {
					throw new DBException(Messages.getString("sql.dbAdapter.cannotFindParamValue"), e);
				}

			} else if (rset != null) {
				try {
					obj = EnBeanUtility.getFieldValueDrillDown(rset, name);
				} catch (Exception e) {
					throw new DBException(Messages.getString("sql.dbAdapter.cannotFindParamValue"), e);
				}
			}

			if (obj == null) {
				// A missing value is still recorded, as Null.VARCHAR, so every Parameter keeps one
				// value per row.
				param[i].addValue(Null.VARCHAR);
			} else {
				// 값이 List 인 경우 각 요소를 차례로 다음 파라미터에 addValue 한다.
				if (obj instanceof List) {
					// A List is spread over consecutive parameters: a list of 3 for param[i] adds
					// to param[i], param[i+1] and param[i+2], and the outer loop resumes after
					// them.
					List list = (List) obj;

					for(int j=0; j<list.size(); j++) {						
						if (j > 0) i++;
						param[i].addValue(list.get(j));
					}
				} else {
					param[i].addValue(obj);
				}
			}
		}
	}

	/**
	 * 같은 쿼리를 여러 레코드의 파라미터값으로 배치 처리한다.
	 * 
	 * @throws DBException
	 */
	public int[] executeUpdateBatch(String selectQuery, ResultSet data,
			int timeout, int commitPerRow) throws DBException {
		PreparedStatement stmt = null;

		try {
			int rowCount = 0;
			StringBuffer sqlBuffer = new StringBuffer(selectQuery);
			Parameter[] param = null;

			if (data.next()) {
				// 첫번째 행 초기화
				param = makeSqlStr(sqlBuffer, data);
				selectQuery = sqlBuffer.toString();
				
				rowCount++;
				
				// commitPerRow 0 means no limit. The limit is checked before next(), so no row is
				// skipped: with 3, rows 2 and 3 are added and the loop stops at rowCount 3 with
				// the cursor on row 3.
				while ((commitPerRow == 0 || rowCount < commitPerRow) && data.next()) {
					setBatchParam(selectQuery, data, param);
					
					rowCount++;
				} 
				
			}else{
				// An empty ResultSet prepares no statement and yields null rather than an empty
				// array.
				return null;
			}

			stmt = internalConnection.prepareStatement(selectQuery);
			stmt.setQueryTimeout(timeout);

			// setValues picks row i's value from each Parameter, so the batch entries follow the
			// order the rows were read; nothing here commits.
			for (int i = 0; i < rowCount; i++) {
				setValues(stmt, param, i);
				stmt.addBatch();
			}

			int[] ec = stmt.executeBatch();

			return ec;
		} catch (SQLException se) {
			// Only SQLException is wrapped; a DBException from makeSqlStr or setBatchParam passes
			// through, and finally still closes the statement.
			throw new DBException(Messages.getString("sql.dbAdapter.sqlException"), se);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();

					stmt = null;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 배치를 사용하여 쿼리 수행한다.
	 * 
	 * @throws DBException
	 */
	public int[] executeUpdateBatch(String selectQuery, ResultSet data)
			throws DBException {

		// Timeout 0 and commitPerRow 0: no time limit, and every row of data goes into one batch.
		return executeUpdateBatch(selectQuery, data, 0, 0);
	}

	/**
	 * 지정한 행 수까지 배치를 사용하여 쿼리 수행한다.
	 * 
	 * @throws DBException
	 */
	public int[] executeUpdateBatch(String selectQuery, ResultSet data,
			int commitPerRow) throws DBException {

		// Timeout 0, so the batch has no query time limit.
		return executeUpdateBatch(selectQuery, data, 0, commitPerRow);
	}
}
