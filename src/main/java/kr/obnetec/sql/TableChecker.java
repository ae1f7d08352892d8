/*
 * Checks through JDBC metadata that a named table exists and that its listed columns match an
 * expected name, type, size and scale. On the first mismatch it throws TableCheckerException. The
 * expected columns come either from the constructor or from createTableChecker, which reads a
 * CREATE TABLE script from a class resource, upper-cases it and parses each column definition.
 * check loads every actual column into a map keyed by name. It then compares each expected column
 * against that map through Column.equals, where a field left at -1 means it is not checked.
 */
package kr.obnetec.sql;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.obnetec.util.EnUtility;
import kr.obnetec.util.parse.KeyWord;
import kr.obnetec.util.parse.KeyWordTable;
import kr.obnetec.util.parse.Tokenizer;

public class TableChecker {
	
	private String		name; //테이블명
	/**
	 * May be null or empty, in which case check only tests that the table exists.
	 */
	private Column[]	columns;	//컬럼들
	
	/**
	 * @param name
	 */
	public TableChecker(String name) {
		this(name, null);
	}
	
	/**
	 * @param name
	 * @param columns
	 */
	public TableChecker(String name, Column[] columns) {
		this.name = name;
		this.columns = columns;
	}
	
	/**
	 * One column description; an expected instance is compared against an actual one built from
	 * metadata, so its -1 fields act as wildcards.
	 */
	public static class Column {
		
		private String name; //컬럼명
		private int type = -1; //타입 -1이면 체크안함
		private int length = -1; //컬럼 길이 -1이면 체크안함
		private int fractionalDigits = -1; //컬럼 자릿수 -1이면 체크안함
		
		public Column(String name) {
			this(name, -1, -1, -1);
		}
		
		public Column(String name, int type) {
			this(name, type, -1, -1);
		}
		
		public Column(String name, int type, int length) {
			this(name, type, length, -1);
		}
		
		public Column(String name, int type, int length, int fractionalDigits) {
			this.name = name;
			this.type = type;
			this.length = length;
			this.fractionalDigits = fractionalDigits;
		}
		
		/**
		 * Reads the current row of DatabaseMetaData.getColumns; the caller moves the cursor and
		 * closes the result set.
		 */
		private Column(ResultSet rset) throws SQLException {
			this.name = rset.getString("COLUMN_NAME");
			this.type = rset.getInt("DATA_TYPE");
			this.length = rset.getInt("COLUMN_SIZE");
			this.fractionalDigits = rset.getInt("DECIMAL_DIGITS");
		}
		
		/**
		 * Omits the type part when the type is -1 and the size part when the length is -1; the
		 * scale is printed only together with a length.
		 */
		public String toString() {
			StringBuffer buffer = new StringBuffer(String.valueOf(name));
			if (type != -1) {
				buffer
						.append("[")
						.append(type)
						.append("(")
						.append(kr.obnetec.sql.Column.ColumnTypes.getTypeName(type))
						.append(")]");
			}
			if (length != -1) {
				buffer
						.append("(")
						.append(length);
				if (fractionalDigits != -1) {
					buffer.append(",").append(fractionalDigits);
				}
				buffer.append(")");
			}
			
			return buffer.toString();
		}
		
		/**
		 * Not symmetric, because this side is the expectation: names must be equal and non-null
		 * and types equal. Length and scale only need to be no larger than the other side's, so an
		 * expected size of 20 accepts an actual 30 but not 10.
		 */
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof Column)) {
				return false;
			}
			Column other = (Column)obj;
			if (name != null && name.equals(other.name)) {
				if (type != -1 && type != other.type) {
					return false;
				}
				if (length != -1 && length > other.length) {
					return false;
				}
				if (fractionalDigits != -1 && fractionalDigits > other.fractionalDigits) {
					return false;
				}
				return true;
			}
			return false;
		}
	}
	
	public void check(Connection connection) throws TableCheckerException, SQLException {
		check(connection, null);
	}
	
	public void check(Connection connection, DatabaseMetaData metaData) throws TableCheckerException, SQLException {
		// Reuses the caller's metadata when given, otherwise asks the connection.
		metaData = metaData == null ? connection.getMetaData() : metaData;
		// The name goes in as a table-name pattern with no catalog or schema filter, so any
		// matching row counts as the table existing.
		ResultSet rset = metaData.getTables(null, null, name, null);
		if (!rset.next()) { //테이블이 없음..
			rset.close();
			// false tells callers that the table itself is missing, not just a column.
			throw new TableCheckerException(Messages.getString("TableChecker.tableNotExist", name), name, false);
		}
		rset.close();
		if (columns != null && columns.length > 0) {
			//컬럼 체크 ..
			rset = metaData.getColumns(null, null, name, null);
			if (!rset.next()) {
				//컬럼은 하나도 없으니 테이블레벨에서 애러 처리
				rset.close();
				throw new TableCheckerException(Messages.getString("TableChecker.columnNotExist", name), name, true);
			}
			// If several tables match the pattern, a later row with the same column name replaces
			// an earlier one.
			Map<String, Column> map = new HashMap<String, Column>();
			do {
				Column column = new Column(rset);
				map.put(column.name, column);
			} while (rset.next());
			rset.close();
			for (int i = 0; i < columns.length; i++) {
				Column expected = columns[i];
				// Null entries and unnamed expectations are skipped rather than failing the check.
				if (expected == null || expected.name == null) {
					continue;
				}
				Column actual = map.get(expected.name);
				if (actual == null) { //없는 컬럼..
					throw new TableCheckerException(Messages.getString("TableChecker.columnNotExist2", name, expected.name), name, true);
				}
				// The order matters: only the expected side's -1 fields are treated as wildcards.
				if (!expected.equals(actual)) {
					//컬럼 정보가 매칭되지 않음.
					throw new TableCheckerException(Messages.getString("TableChecker.columnMissMatch", name, expected.name, expected, actual), name, true);
				}
			}
		}
	}
	
	/**
	 * Returns null when an argument is null, the resource is missing, or no CREATE TABLE followed
	 * by an opening parenthesis is found. Column definitions that fail to parse are dropped, so
	 * the result can list fewer columns than the script.
	 */
	@SuppressWarnings("unchecked")
	public static TableChecker createTableChecker(Class clazz, String sqlName) {
		if (clazz == null || sqlName == null) {
			return null;
		}
		InputStream is = clazz.getResourceAsStream(sqlName);
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Read errors are ignored, so whatever was read is parsed; the bytes are decoded with the
		// platform default charset.
		try {EnUtility.moveStreamData(is, baos);} catch (Exception e) {/*skip*/}
		String sql = new String(baos.toByteArray());
		// Upper-casing makes the keyword search case-insensitive, but it also upper-cases the
		// table and column names that check later looks up.
		sql = sql.toUpperCase();
		
		//테이블명 찾기 위함
		int startIdx = sql.indexOf("CREATE TABLE");
		if (startIdx == -1) {
			return null;
		}
		startIdx += "CREATE TABLE".length();
		int openIdx = sql.indexOf("(", startIdx);
		
		if (openIdx == -1) {
			return null;
		}
		// The text between the keyword and the first parenthesis is the table name, e.g. 'create
		// table emp (' gives EMP.
		String tableName = sql.substring(startIdx, openIdx).trim();
		int bodyEnd = 0;
		{//컬럼 정보 부분
			// closeIdx counts nested parentheses in the body; the first ')' met at depth zero ends
			// the column list, and its index becomes bodyEnd.
			int closeIdx = 0;
			openIdx ++;
			for (int i = openIdx; i < sql.length(); i++) {
				char ch = sql.charAt(i);
				if (ch == '(') {
					closeIdx ++;
				} else if (ch == ')') {
					if (closeIdx > 0) {
						closeIdx --;
					} else {
						bodyEnd = i;
						break;
					}
				}
			}
		}
		
		List<Column> list = new ArrayList<Column>();
		String ddlStr = sql.substring(openIdx, bodyEnd).trim();
		if (!EnUtility.isBlank(ddlStr)) {
			// Gives the tokenizer no keywords.
			KeyWordTable keyWordTable = new KeyWordTable() {
				public KeyWord[] getKeyWordTable() {
					return new KeyWord[0];
				}
			};
			// Splits on commas not followed by a ')' before any '(', which keeps commas inside
			// sizes intact: 'A NUMBER(10,2), B CHAR(5)' gives 'A NUMBER(10,2)' and 'B CHAR(5)'.
			String[] tokens = ddlStr.split(",(?![^(]*\\))");
			for (int i = 0; i < tokens.length; i++) {
				String token = tokens[i].trim();
				if (EnUtility.isBlank(token)) {
					continue;
				}
				try {
					Tokenizer tokenizer = new Tokenizer(token, keyWordTable);
					int tokenCount = tokenizer.countTokens();
					if (tokenCount < 2) {//최소 두개의 토큰은 존재해야함.
						continue;
					}
					String cName = tokenizer.getToken(0).getValue();
					if ("CONSTRAINT".equals(cName)) { //constraint 체크 skip
						//[CONSTRAINT constraint_name] PRIMARY KEY (column_list)
						//[CONSTRAINT constraint_name]
                        //	FOREIGN KEY [index_name] (column_list) REFERENCES tbl_name (column_list)
						continue;
					}
					String cType = tokenizer.getToken(1).getValue();
					int length = -1;
					int fractionalDigits = -1;
					String lenStr = null;
					{
						// The size may be attached to the type token or sit in the next token;
						// either way only the text between its first '(' and ')' is kept.
						int leftIdx = cType.indexOf("(");
						int rightIdx = cType.indexOf(")");
						if (leftIdx != -1 && rightIdx != -1) {
							lenStr = cType.substring(leftIdx + 1, rightIdx).trim();
							cType = cType.substring(0, leftIdx).trim();
						} else if (tokenCount >= 3) {
							lenStr = tokenizer.getToken(2).getValue();
							leftIdx = lenStr.indexOf("(");
							rightIdx = lenStr.indexOf(")");
							if (leftIdx != -1 && rightIdx != -1) {
								lenStr = lenStr.substring(leftIdx + 1, rightIdx).trim();
							} else {
								lenStr = null;
							}
						}
					}
					// '10,2' gives length 10 and scale 2, and '20' gives length 20. A non-numeric
					// size throws, and the catch below drops that column.
					if (!EnUtility.isBlank(lenStr)) {
						int commaIdx = lenStr.indexOf(",");
						if (commaIdx != -1) {
							length = Integer.parseInt(lenStr.substring(0, commaIdx));
							fractionalDigits = Integer.parseInt(lenStr.substring(commaIdx + 1));
						} else {
							length = Integer.parseInt(lenStr);
						}
					}
					Column column = new Column(cName, kr.obnetec.sql.Column.ColumnTypes.getType(cType), length, fractionalDigits);
					list.add(column);
				} catch (Exception e) {
					//skip
				}
			}
		}

		return new TableChecker(tableName, (Column[])list.toArray(new Column[list.size()]));
	}
	
	/**
	 * The braces with the column list appear only when there is at least one column.
	 */
	public String toString() {
		StringBuffer buffer = null;
		if (columns != null && columns.length > 0) {
			buffer = new StringBuffer();
			for (int i = 0; i < columns.length; i++) {
				if (buffer.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(columns[i]);
			}
		}
		return new StringBuilder("TableChecker[").append(name).append("]")
				.append(buffer != null ? new StringBuilder("{").append(buffer).append("}").toString() : "")
				.toString();
	}
}
