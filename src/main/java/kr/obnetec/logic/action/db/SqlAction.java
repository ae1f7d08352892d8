package kr.obnetec.logic.action.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.common.TitledMap;
import kr.obnetec.logic.Closeable;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.sql.DBHelper;
import kr.obnetec.sql.Parameter;
import kr.obnetec.util.EnUtility;

/**
 * SQL 실행하는 액션 클래스
 */
public class SqlAction extends DBAction {
	/**
	 * 매 실행시 마다 SQL을 수행할지 여부 속성 명
	 */
	public static final String EXEC_EVERY_TIME_PROPS_NAME = "executeEverytime";
	/**
	 * SQL 스트링 속성 명
	 */
	public static final String SQL_PROPS_NAME    = "sql";
	/**
	 * 한번에 가져올 결과 수 속성 명
	 */
	public static final String FETCH_SIZE_PROPS_NAME             = "fetchSize";
	
	/**
	 * SQL 문자열
	 */
	private Substitution sql;
	
	/**
	 * 매 실행시 마다 SQL을 수행할지 여부
	 */
	private boolean  executeEverytime;
	
	/**
	 * 한번에 가져올 결과 수
	 */
	private int fetchSize;

	/* (non-Javadoc)
	 * @see kr.obnetec.logic.BaseAction#init(kr.obnetec.logic.LogicHandler, java.lang.String, java.util.Map)
	 */
	@Override
	public void init(LogicHandler handler, String id, Map<String, String> properties) throws LogicException {
		// Action that runs one SQL statement. A query stores a QueryResult under the id; an update
		// stores the affected row count as an Integer.
		super.init(handler, id, properties);

		sql = new Substitution(properties.get(SQL_PROPS_NAME));

		String s = properties.get(EXEC_EVERY_TIME_PROPS_NAME);
		if (s != null) {
			// Only the exact text "true" enables per-execution querying. Otherwise the action
			// works as a cursor and returns one row per execution.
			executeEverytime = "true".equals(s);
		}
		
		s = properties.get(FETCH_SIZE_PROPS_NAME);
		if (!EnUtility.isBlank(s)) {
			try {
				// An unparseable value is ignored and leaves 0. Zero or a negative value keeps the
				// driver's default fetch size.
				fetchSize = Integer.parseInt(s);
			} catch (java.lang.NumberFormatException e) {
				// ignore
			}
		}
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.logic.action.db.DBAction#validateError()
	 */
	@Override
	public String validateError() {
		String message = null;
		// With connName set, connection properties are not validated. At runtime, if that variable
		// is not a ConnectionWrapper, a new connection is still made from those properties.
		if (EnUtility.isBlank(properties.get(CONNECTION_NAME_PROPS_NAME))) {
			message = super.validateError();
		}
		if (message != null) {
			return message;
		}
		
		String text = properties.get(SQL_PROPS_NAME);
		if (EnUtility.isBlank(text)) {
			return Messages.getString("SqlAction.sqlIsNull");
		}
		return null;
	}

	/**
	 * QueryResult 또는 결과 변경 건수를 변수 배열에 설정한다.
	 * @param variables 변수배열
	 * @param monitor 모니터
	 * @param context
	 * @throws Exception 예외 상황
	 * @see kr.obnetec.logic.BaseAction#executeAction(java.util.Map, kr.obnetec.logic.ExecuteMonitor, kr.obnetec.logic.LogicExecuteContext)
	 */
	public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {
		// 매번 쿼리 수행하지 않는 방식이고 이전 결과가 있으면 다음 행만 가져옴.
		if (!executeEverytime) {
			// Cursor mode: when a previous result exists, this execution only advances it by one
			// row and runs no SQL.
			Object object = variables.get(id);
			if (object != null && object instanceof QueryResult) {
				QueryResult queryResult = (QueryResult) object;
				variables.remove(id);
				// The old result is unregistered before copy() moves its resources, so the context
				// never closes resources now held by the copy.
				context.removeCloseable(queryResult);

				// When no row remains, next() closes the resources. The id then stays unset, so
				// the following execution runs the query again.
				if (queryResult.next(monitor)) {
					QueryResult nextResult = queryResult.copy();
					nextResult.fill();
					variables.put(id, nextResult);
					context.addCloseable(nextResult);
				}
				return null;
			}
		}

		boolean connectionCreated = false;
		Connection connection    = null;
		PreparedStatement statement   = null;
		ResultSet resultSet       = null;
		try {
			// 생성된 커넥션 객체가 있는지 확인
			String varName = properties.get(CONNECTION_NAME_PROPS_NAME);
			if (!EnUtility.isBlank(varName)) {
				Object object = variables.get(varName);
				if (object != null && object instanceof ConnectionWrapper) {
					// A borrowed connection is never closed here, because connectionCreated stays
					// false.
					connection = ((ConnectionWrapper) object).connection;
				}
			}
			if (connection == null) {
				// 새로 만듦
				connectionCreated = true;
				connection = getConnection(variables, monitor);
			}

			String sqlLocal = sql.getText(variables);
			if (sql.existTag() && monitor != null && monitor.isLogModDebug()) {
				monitor.debug(Messages.getString("DBAction.connectionDataFixed", SQL_PROPS_NAME, sql, sqlLocal));
			}
			StringBuffer sqlBuffer = new StringBuffer(sqlLocal);
			Parameter[] params = DBHelper.makeSqlStr(sqlBuffer, variables);
			if (monitor != null && monitor.isLogModDebug()) {
				String newSql = sqlBuffer.toString();
				if (!sqlLocal.equals(newSql)) {
					StringBuffer paramBuffer = new StringBuffer();
					if (params != null) {
						for (int i = 0; i < params.length; i++) {
							if (i > 0) {
								paramBuffer.append(", ");
							}
							paramBuffer.append(params[i]);
						}
					}
					monitor.debug(Messages.getString("DBAction.sqlStatement", sqlBuffer, paramBuffer));
				}
			}

			statement = connection.prepareStatement(sqlBuffer.toString());
			if (params != null) {
				DBHelper.setValues (statement, params, 0);
			}
			
			if (fetchSize > 0) {
				statement.setFetchSize(fetchSize);
			}

			boolean result = statement.execute();
			if (result) {
				// select
				resultSet = statement.getResultSet();

				// The connection is handed over only when it was created here; a borrowed one
				// stays with its ConnectionWrapper.
				QueryResult queryResult = new QueryResult(connectionCreated ? connection : null, statement, resultSet, this.id, variables);
				// With an empty result, next() closes the QueryResult at once. A closed, empty
				// result is still stored under the id.
				if (queryResult.next(monitor)) {
					queryResult.fill();
				}
				variables.put(this.id, queryResult);
				context.addCloseable(queryResult);

				// 커서 모드에서는 새로 만든 커넥션을 QueryResult 가 닫으므로 여기서 닫지 않는다.
				if (connectionCreated && !executeEverytime) {
					connection = null;
				}
				// In per-execution mode the result keeps only the first row, and the finally block
				// closes the statement, result set and any connection created here. In cursor mode
				// the QueryResult keeps them open for later rows.
				if (executeEverytime) {
					queryResult.conn = null;
					queryResult.stmt = null;
					queryResult.rset = null;
				} else {
					statement = null;
					resultSet = null;
				}
			} else {
				// insert, update, delete
				int updated = statement.getUpdateCount();
				
				if (monitor != null && monitor.isLogModDebug()) {
					monitor.debug(Messages.getString("SqlAction.updateResult") + updated);
				}

				variables.put(this.id, Integer.valueOf(updated));
			}
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception e) {
					if (monitor != null) {
						monitor.error(Messages.getString("SqlAction.rsetCloseError") + resultSet, e);
					}
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					if (monitor != null) {
						monitor.error(Messages.getString("SqlAction.stmtCloseError") + statement, e);
					}
				}
			}
			if (connectionCreated && connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					if (monitor != null) {
						monitor.error(Messages.getString("SqlAction.conCloseError") + connection, e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * 쿼리 결과를 저장해 둘 객체.
	 */
	public static class QueryResult extends TitledMap implements Closeable{
		/**
		 * Holds the current row as column name to value, plus the open JDBC resources needed to
		 * fetch more rows.
		 */
		private Connection conn;
		private Statement stmt;
		private ResultSet rset;
		private String id;
		private Map<String, Object> variables;

		private ResultSetMetaData meta;

		private QueryResult(Connection conn, Statement stmt, ResultSet rset, String id, Map<String, Object> variables) {
			this.conn = conn;
			this.stmt = stmt;
			this.rset = rset;
			this.id = id;
			this.variables = variables;
		}

		/* (non-Javadoc)
		 * @see kr.obnetec.logic.Closeable#isClosed()
		 */
		public boolean isClosed() {
			// Closed means every resource has been released or handed to a copy.
			if (conn == null && stmt == null && rset == null){
				return true;
			}
			return false;
		}
		
		/* (non-Javadoc)
		 * @see kr.obnetec.logic.Closeable#close(kr.obnetec.logic.ExecuteMonitor)
		 */
		public void close(ExecuteMonitor monitor) throws Exception {
			if (isClosed()) {
				return;
			}

			if (monitor != null && monitor.isLogModDebug()) {
				monitor.debug(Messages.getString("SqlAction.closeQueryResult", EnUtility.getObjectID(conn), EnUtility.getObjectID(stmt), EnUtility.getObjectID(rset)));
			}
			
			try {
				if (rset != null) {
					rset.close();
					rset = null;
				}
			} catch (Exception e) {
				if (monitor != null) {
					monitor.error(Messages.getString("SqlAction.rsetCloseError") + rset, e);
				}
			}
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception e) {
				if (monitor != null) {
					monitor.error(Messages.getString("SqlAction.stmtCloseError") + stmt, e);
				}
			}
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (Exception e) {
				if (monitor != null) {
					monitor.error(Messages.getString("SqlAction.conCloseError") + conn, e);
				}
			}
			// Closing also removes this result from the variables, so a finished cursor disappears
			// from them.
			variables.remove(id);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#finalize()
		 */
		protected void finalize() throws Throwable {
			// 모든 자원의 확보를 해제
			close(null);
			super.finalize();
		}

		/* (non-Javadoc)
		 * @see kr.obnetec.logic.Closeable#getObjectInfo()
		 */
		public String getObjectInfo() {
			return "QueryResult[" + EnUtility.getObjectID(stmt) + "][" + EnUtility.getObjectID(rset) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		/**
		 * ResultSet에서 데이터 패치 한줄.
		 * @param monitor 모니터
		 * @return 성공하면 true
		 * @throws Exception 예외 상황
		 */
		private synchronized boolean next(ExecuteMonitor monitor) throws Exception {
			ResultSet rset = this.rset;
			if (rset == null) {
				return false;
			}

			// Advances exactly one row. At the end it closes everything, so exhausting the cursor
			// releases the connection it owns.
			boolean fetchExist = rset.next();
			setTitle(fetchExist);

			if (!fetchExist) {
				close(monitor);
				return false;
			}
			return true;
		}

		/**
		 * 현재 행의 컬럼 값을 컬럼 명으로 대입.
		 * @throws Exception 예외 상황
		 */
		private synchronized void fill() throws Exception {
			ResultSet rset = this.rset;
			ResultSetMetaData meta = null;
			this.meta = meta = rset.getMetaData();

			int cc = meta.getColumnCount();
			for (int i = 1; i <= cc; i++) {
				String columnName = meta.getColumnName(i);
				// Values are read by column name. When two columns share a name, both reads return
				// the first column's value under the same key.
				Object value = rset.getObject(columnName);

				put(columnName, value);
			}
		}

		/**
		 * 변수 배열에 등록되어 있는 이전 QueryResult 객체의 데이터를 복사.
		 * @return QueryResult 객체
		 */
		private synchronized QueryResult copy() {
			// Ownership moves to the copy. This object is emptied, so finalizing or closing it
			// cannot close resources the copy still uses.
			QueryResult copy = new QueryResult(conn, stmt, rset, id, variables);
			copy.putAll(this);
			copy.setTitle(getTitle());
			copy.meta = meta;

			conn      = null;
			stmt      = null;
			rset      = null;
			id        = null;
			variables = null;
			meta      = null;

			return copy;
		}
	}
}
