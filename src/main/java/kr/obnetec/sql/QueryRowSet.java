/*
 * Runs SQL-like select, where and order-by requests over the rows of a RowSet and returns the
 * result as a new QueryRowSet. Select lists and order-by text are split with Tokenizer and small
 * keyword tables. Select expressions and where conditions are compiled by ExpressionResolver
 * against one shared operator table. querySubSet scans this set's rows, keeps those whose
 * condition holds, and appends one evaluated value per select column to the result. It then sorts
 * the result key by key and restores this set's cursor.
 */
package kr.obnetec.sql;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.expression.ValueExpression;
import kr.obnetec.expression.opcode.NotOPCode;
import kr.obnetec.expression.opcode.SeparatorOPCode;
import kr.obnetec.expression.opcode.asign.AssignOPCode;
import kr.obnetec.expression.opcode.calc.AddOPCode;
import kr.obnetec.expression.opcode.calc.DivideOPCode;
import kr.obnetec.expression.opcode.calc.ModOPCode;
import kr.obnetec.expression.opcode.calc.MultiOPCode;
import kr.obnetec.expression.opcode.calc.PlusStrOPCode;
import kr.obnetec.expression.opcode.calc.SubtractOPCode;
import kr.obnetec.expression.opcode.comp.EqualOPCode;
import kr.obnetec.expression.opcode.comp.GreatThenEqualOPCode;
import kr.obnetec.expression.opcode.comp.GreatThenOPCode;
import kr.obnetec.expression.opcode.comp.IsOPCode;
import kr.obnetec.expression.opcode.comp.LessThenEqualOPCode;
import kr.obnetec.expression.opcode.comp.LessThenOPCode;
import kr.obnetec.expression.opcode.comp.NotEqualOPCode;
import kr.obnetec.expression.opcode.ext.BetweenOPCode;
import kr.obnetec.expression.opcode.ext.DecodeMethod;
import kr.obnetec.expression.opcode.ext.InOPCode;
import kr.obnetec.expression.opcode.ext.LikeOPCode;
import kr.obnetec.expression.opcode.logical.AndOPCode;
import kr.obnetec.expression.opcode.logical.OrOPCode;
import kr.obnetec.expression.opcode.method.FloorMethod;
import kr.obnetec.expression.opcode.method.LTrimMethod;
import kr.obnetec.expression.opcode.method.NvlMethod;
import kr.obnetec.expression.opcode.method.PowerMethod;
import kr.obnetec.expression.opcode.method.RTrimMethod;
import kr.obnetec.expression.opcode.method.RoundMethod;
import kr.obnetec.expression.opcode.method.StrLengthMethod;
import kr.obnetec.expression.opcode.method.SubStrMethod;
import kr.obnetec.expression.opcode.method.ToCharMethod;
import kr.obnetec.expression.opcode.method.ToDateMethod;
import kr.obnetec.util.parse.KeyWord;
import kr.obnetec.util.parse.KeyWordTable;
import kr.obnetec.util.parse.ParseUtility;
import kr.obnetec.util.parse.Token;
import kr.obnetec.util.parse.Tokenizer;

/**
 * <p><code>QueryRowSet</code>는 SQL Query문과 같은 기능을 <code>RowSet</code>로 구현한 것이다.</p>
 * 
 *
 * @see RowSet
 */
public class QueryRowSet extends RowSet {

	//Constructor
	/**
	 * 기본생성자
	 *
	 */
	public QueryRowSet() throws RowSetException {
		super();
	}

	/**
	 * 주어진 헤더 컬럼의 이름으로 하는 <code>Column</code> 객체들을 생성하여
	 * 새로운 <code>QueryRowSet</code> 객체를 생성한다. 
	 * 
	 * @param columnNames 헤더 컬럼들의 이름 
	 */
	public QueryRowSet(String[] columnNames) throws RowSetException {
		super(columnNames);
	}

	/**
	 * 주어진 <code>Column</code> 객체들로 새로운 <code>QueryRowSet</code> 객체를 생성한다.
	 * 
	 * @param cols <code>Column</code> 객체들
	 */
	public QueryRowSet(Column[] cols) throws RowSetException {
		super(cols);
	}

	/**
	 * 주어진 <code>RowSet</code>의 속성과 컬럼들을 공유하는 새로운 <code>QueryRowSet</code> 객체를 생성한다.
	 * 
	 * @param set <code>RowSet</code> 객체
	 */
	public QueryRowSet(RowSet set) throws RowSetException {
		// The implicit no-argument superclass constructor runs first; these assignments then
		// replace its properties and column set with the references held by set, so changes made
		// through either object show in both.
		this.properties = set.properties;
		this.columnSet = set.columnSet;
	}


	//Objects

	private static final transient WhereKeyWordTable KEYWORD_TABLE = new WhereKeyWordTable();
	
	/**
	 * Keyword table for order-by text: only the comma is a keyword, so column names, indexes and
	 * ASC or DESC arrive as plain tokens.
	 */
	private static class OrderByColumnKeyWordTable extends KeyWordTable {
		final static KeyWord KEYWORD_COMMA = new KeyWord(",", 1);
		static final KeyWord[] KEYWORD_TABLE = {KEYWORD_COMMA};
		
		public KeyWord[] getKeyWordTable() {
			return KEYWORD_TABLE;
		}
	}
	
	/**
	 * One sort key parsed from order-by text; a columnIdx of -1 means the key was given by name,
	 * and orderBy resolves it with findColumn before sorting.
	 */
	private static class OrderByCondition {
		int columnIdx = -1;
		String columnName; //columnIdx = -1일 경우, columnName으로 찾는다.
		int method = -1; //1: ASC, 2: DESC
		String methodStr;
		
		public String toString() {
			return columnName+((methodStr != null) ? " "+methodStr : "");
		}
	}

	/**
	 * 컬럼명 문자열을 <code>OrderByCondition</code> 객체들로 변환한다.
	 * 
	 * @param str 컬럼명이 포함된 문자열
	 */
	private static OrderByCondition[] parseOrderStr(String str) throws Exception {
		// Null or blank text means no ordering, and callers treat the null result as "do not
		// sort".
		if(str == null || str.trim().length() == 0) return null;
		ArrayList temp = new ArrayList();

		OrderByColumnKeyWordTable keyWordTable = new OrderByColumnKeyWordTable();
		Tokenizer tokens = new Tokenizer(str, keyWordTable);

		OrderByCondition column = null;
		Token oldToken = null;
		// Each key is a name or number, optionally followed by ASC or DESC, and keys are split by
		// commas; "NAME DESC, 2" yields a NAME key with method 2 and a key with columnIdx 2 and
		// method 1.
		NextColumn: while(tokens.hasMoreTokens()) {
			Token token = tokens.nextToken();
			if(token.getKeyword() == OrderByColumnKeyWordTable.KEYWORD_COMMA) {
				// A comma with no pending key, as at the start or right after another comma, is a
				// syntax error.
				if(column == null) throw new ExpressionException(Messages.getString("sql.queryRowSet.cannotFoundOrderColumn"), str, token.getOffset());
				temp.add(column);
				column = null;
				oldToken = token;
			} else {
				// A key already completed by a direction, as in "A ASC B", followed by another
				// token without a comma fails here.
				if(column != null) throw new ExpressionException(Messages.getString("sql.queryRowSet.invalidOrderColumn", column.columnName), str, token.getOffset());
				column = new OrderByCondition();
				if(token.isNumberWord()) column.columnIdx = Integer.parseInt(token.getValue()); //컬럼 Idx로 지정
				else column.columnName = token.getValue();

				// The direction token is consumed with nextToken only after it proves to be ASC or
				// DESC; at the end of the text or before a comma the key defaults to ascending.
				Token nextToken = tokens.peekToken();
				if(nextToken == null || nextToken.getKeyword() == OrderByColumnKeyWordTable.KEYWORD_COMMA) {
					column.method = 1;
					column.methodStr = "ASC";
					oldToken = token;
					continue NextColumn;
				}

				String method = nextToken.getValue().toUpperCase();
				if(method.equals("ASC")) {
					column.method = 1;
					column.methodStr = "ASC";
				} else if(method.equals("DESC")) {
					column.method = 2;
					column.methodStr = "DESC";
				} else throw new ExpressionException(Messages.getString("sql.queryRowSet.syntaxError2", method), str, nextToken.getOffset());
				tokens.nextToken();
				oldToken = nextToken;
			}
		}
		// A trailing comma, as in "A, ", leaves a comma as the last token and is rejected.
		if(oldToken.getKeyword() == OrderByColumnKeyWordTable.KEYWORD_COMMA) throw new ExpressionException(Messages.getString("sql.queryRowSet.syntaxError1"), str, oldToken.getOffset());
		// The last key has no comma after it, so it is added here.
		if(column != null) temp.add(column);

		OrderByCondition[] conds = new OrderByCondition[temp.size()];
		conds = (OrderByCondition[])temp.toArray(conds);
		return conds;
	}

	/**
	 * 정렬 조건이 <code>OrderByCondition</code> 객체들로 주어질 때,
	 * 이에 따라 <code>QueryRowSet</code>객체의 멤버변수 값들을 정렬한다.
	 * 
	 * @param orderCond <code>OrderByCondition</code> 객체들
	 */
	private void orderBy(OrderByCondition[] orderCond) throws RowSetException {
		for(int i = 0; i < orderCond.length; i++) {
			// A name is resolved once and written back into the condition, so later passes reuse
			// the index.
			if(orderCond[i].columnIdx == -1) orderCond[i].columnIdx = findColumn(orderCond[i].columnName);
			if(orderCond[i].columnIdx < 0) throw new RowSetException(Messages.getString("sql.queryRowSet.invalidColumnName", orderCond[i].columnName));
			// Each pass relies on the earlier keys being sorted already, so the keys must be
			// applied in this order: key 0 over all rows, then each further key inside runs of
			// equal earlier keys.
			orderBy(orderCond, i);
		}
	}

	/**
	 * Sorts by key idx only within runs of rows whose earlier keys are equal, so earlier keys must
	 * already be sorted to make equal rows adjacent. Rows with "A" and "1" in keys 0 and 1 get the
	 * run key "1.A1.1", each value prefixed by its length, and join one run.
	 */
	private void orderBy(OrderByCondition[] orderCond, int idx) throws RowSetException {
		OrderByCondition nowCol = orderCond[idx];
		if(idx == 0) {
			// The first key sorts the whole set, rows 1 through getRowCount().
			orderBy(1, getRowCount(), nowCol);
			return;
		}
		int startRowIdx = -1;
		int length = 0;
		String cellStr = null;
		// Rows are 1-based; only adjacent rows with the same run key form a run, and one-row runs
		// are skipped since they need no sorting.
		for(int i = 1; i <= getRowCount(); i++) {
			StringBuffer tempBuffer = new StringBuffer();
			for(int j = 0; j < idx; j++) {
				String keyStr = String.valueOf(getStringI(orderCond[j].columnIdx, i));
				// The length prefix keeps keys apart: "AB","C" gives "2.AB1.C" while "A","BC"
				// gives "1.A2.BC", so they never join one run.
				tempBuffer.append(keyStr.length()).append('.').append(keyStr);
			}
			if(startRowIdx == -1) {
				startRowIdx = i;
				length++;
				cellStr = tempBuffer.toString();
			} else if(cellStr.equals(tempBuffer.toString())) {
				length++;
			} else {
				if(length > 1) orderBy(startRowIdx, length, nowCol);
				startRowIdx = i;
				length = 1;
				cellStr = tempBuffer.toString();
			}
		}
		// Flushes the final run, which the loop leaves open after its last row.
		if(length > 1) orderBy(startRowIdx, length, nowCol);
	}

	private void orderBy(int startRowIdx, int length, OrderByCondition condition) throws RowSetException {
		// Delegates to the key column's sort with direction code 1 or 2, over length rows starting
		// at startRowIdx.
		columnSet.get(condition.columnIdx).sort(condition.method, startRowIdx, length);
	}

	/**
	 * 컬럼명 문자열이 주어질 때,
	 * 이에 따라 <code>QueryRowSet</code>객체의 멤버변수 값들을 정렬한다.
	 * 
	 * @param orderStr 컬럼명
	 */
	public void orderBy(String orderStr) throws RowSetException {
		OrderByCondition[] orderCond = null;
		try {
			orderCond = parseOrderStr(orderStr);
			if(orderCond == null) return;
		} catch(Exception e) {
			// Parse failures, including ExpressionException with its offset, are wrapped so
			// callers see only RowSetException.
			throw new RowSetException(Messages.getString("sql.queryRowSet.cannotMakeOrderColumn"), e);
		}
		orderBy(orderCond);
	}
	
	/**
	 * Operators, separators and function names shared by where conditions and select-column
	 * expressions; both are compiled by ExpressionResolver against the single static KEYWORD_TABLE
	 * instance.
	 */
	private static class WhereKeyWordTable extends KeyWordTable {
		static final KeyWord[] KEYWORD_TABLE = {
			new SeparatorOPCode(",", 1),
			new KeyWord("(", 2),
			new KeyWord(")", 6),
			new NotOPCode("NOT", 4, 50),
			new EqualOPCode("=", 3, 30, false),
			new NotEqualOPCode("<>", 3, 30, false),
			new IsOPCode("IS", 3, 30, new KeyWord("NOT", 1), 2),
			new LikeOPCode("LIKE", 3, 30),
			new GreatThenOPCode(">", 3, 30),
			new LessThenOPCode("<", 3, 30),
			new GreatThenEqualOPCode(">=", 3, 30),
			new LessThenEqualOPCode("<=", 3, 30),
			new AndOPCode("AND", 3, 20),
			new OrOPCode("OR", 3, 20),
			new AddOPCode("+", 3, 40, false),
			new SubtractOPCode("-", 3, 40),
			new MultiOPCode("*", 3, 41),
			new DivideOPCode("/", 3, 41),
			new ModOPCode("%", 3, 41),
			new PlusStrOPCode("||", 3, 40),
			new InOPCode("IN", 3, 30),
			new BetweenOPCode("BETWEEN", 3, 30, new KeyWord("AND", 1), 2),
			
			new AssignOPCode(":=", 3, 0),
			new ToDateMethod("TO_DATE", 5, 50),
			new ToCharMethod("TO_CHAR", 5, 50),
			new PowerMethod("POWER", 5, 50),
			new SubStrMethod("SUB_STR", 5, 50, false),
			new StrLengthMethod("STR_LENGTH", 5, 50),
			new LTrimMethod("LTRIM", 5, 50),
			new RTrimMethod("RTRIM", 5, 50),
			new DecodeMethod("DECODE", 5, 50),
			new NvlMethod("NVL", 5, 50),
			new RoundMethod("ROUND", 5, 50),
			new FloorMethod("TRUNC", 5, 50)
		};

		public KeyWord[] getKeyWordTable() {
			return KEYWORD_TABLE;
		}

		public String getInfo() {
			return Messages.getString("sql.queryRowSet.keywordTableInfo");
		}

	}
	
	/**
	 * Used only to split a select list: commas end columns, AS introduces an alias, parentheses
	 * track nesting and * stands for all columns; other operators stay plain tokens inside the
	 * expression text.
	 */
	private static class SelectColumnKeyWordTable extends KeyWordTable {
		final static KeyWord KEYWORD_AS = new KeyWord("AS");
		final static KeyWord KEYWORD_LPH = new KeyWord("(");
		final static KeyWord KEYWORD_RPH = new KeyWord(")");
		final static KeyWord KEYWORD_COMMA = new KeyWord(",", 1);
		final static KeyWord KEYWORD_ALL = new KeyWord("*");
		static final KeyWord[] KEYWORD_TABLE = {KEYWORD_AS, KEYWORD_LPH, KEYWORD_RPH, KEYWORD_COMMA, KEYWORD_ALL};
		
		public KeyWord[] getKeyWordTable() {
			return KEYWORD_TABLE;
		}
	}
	
	/**
	 * One output column: its name, the expression text and the resolver compiled from it, which is
	 * evaluated once for each selected row.
	 */
	private static class SelectColumn {
		String name;
		String expression;
		ExpressionResolver expResol;
		
		void setName(String n) {
			// A quoted name, when ParseUtility.isText accepts it, loses its first and last
			// characters, so "'Total Amt'" becomes "Total Amt".
			if(ParseUtility.isText(n)) name = n.substring(1, n.length()-1).trim();
			else name = n.trim();
		}
		
		void setExpression(String exp) throws RowSetException {
			// A blank expression falls back to the name, so a bare reference such as "X" becomes
			// the expression "X".
			expression = ((exp != null && exp.trim().length() != 0) ? exp : name);
			try {
				// Compiling during parsing makes a bad expression fail before any row is read.
				expResol = new ExpressionResolver(expression, QueryRowSet.KEYWORD_TABLE);
			} catch(Exception e) {
				throw new RowSetException(Messages.getString("sql.queryRowSet.invalidColumnExp"), e);
			}
		}
		
		public String toString() {
			return name+((expression != null) ? " {"+expression+"}" : "");
		}
	}
	
	/**
	 * Expands * into one column per current column, from column 1 onward, each with just the
	 * column name as its expression.
	 */
	private void copyAllColumn(ArrayList list) throws RowSetException {
		for(int i = 1; i<=getColumnCount(); i++) {
			SelectColumn col = new SelectColumn();
			col.name = getColumn(i).getName();
			col.setExpression(col.name);
			list.add(col);
		}
	}
	
	private SelectColumn[] makeSelectColumns(String select) throws Exception {
		// A null select yields no columns, and querySubSet then returns an empty set without
		// reading rows.
		if(select == null) return new SelectColumn[0];
		ArrayList temp = new ArrayList();
		SelectColumnKeyWordTable keyWordTable = new SelectColumnKeyWordTable();
		Tokenizer tokens = new Tokenizer(select, keyWordTable);
		
		SelectColumn column = null;
		// sIdx holds the offset of the last top-level comma; starting at -1 makes sIdx+1 point to
		// the first character.
		int sIdx = -1;
		// startColumn marks a column begun by a plain token, endColumn one closed by an AS alias
		// or *, after which only a comma may follow; phCount is the parenthesis depth.
		boolean startColumn = false;
		boolean endColumn = false;
		boolean copyAll = false;
		Token oldToken = null;
		Token preOldToken = null;
		int phCount = 0;
		
		while(tokens.hasMoreTokens()) {
			Token token = tokens.nextToken();
			if(token.getKeyword() == SelectColumnKeyWordTable.KEYWORD_COMMA) {
				// Commas inside parentheses, as in NVL(A, 0), separate function arguments and do
				// not end the column.
				if(phCount != 0) continue;
				if(oldToken == null) throw new ExpressionException(Messages.getString("sql.queryRowSet.syntaxError1"), select, token.getOffset());
				
				//AS로 이름이 지정되지 않은 경우에는 변수, 텍스트, 숫자 또는 ')' 뒤의 마지막 변수나 텍스트를 이름으로 하고, 그 외에는 표현식 전체를 이름으로 한다.
				if(!(endColumn && column == null)) {
					// An AS alias has already built column. Otherwise "X, ..." gives name "X" and
					// a blank expression that falls back to "X", because a preOldToken at or
					// before sIdx is ignored. "A B, ..." with two variables gives name "B" and
					// expression "A". Other columns take their whole text as both name and
					// expression.
					if(column == null) {
						column = new SelectColumn();
						int nameIdx = oldToken.getOffset();
						int expEndIdx = oldToken.getOffset();
						if(preOldToken != null && preOldToken.getOffset() > sIdx
								&& !(!oldToken.isKeyWord() && (oldToken.isVariableWord() || oldToken.isTextWord())
										&& (preOldToken.isTextWord() || preOldToken.isVariableWord() || preOldToken.isNumberWord() ||
												preOldToken.getKeyword() == SelectColumnKeyWordTable.KEYWORD_RPH))) {
							nameIdx = sIdx+1;
							expEndIdx = token.getOffset();
						}
						column.setName(select.substring(nameIdx, token.getOffset()));
						column.setExpression(select.substring(sIdx+1, expEndIdx).trim());
					}
					
					temp.add(column);
				}
				
				// Resets the per-column state; the comma's offset becomes the start of the next
				// column's text.
				column = null;
				startColumn = endColumn = false;
				sIdx = token.getOffset();
			} else if(token.getKeyword() == SelectColumnKeyWordTable.KEYWORD_AS) {
				// The alias token is consumed here; the expression is the text between the
				// previous comma and AS.
				Token nextToken = tokens.nextToken();
				if(nextToken == null || nextToken.getKeyword() == SelectColumnKeyWordTable.KEYWORD_COMMA)
					throw new ExpressionException(Messages.getString("sql.queryRowSet.syntaxError1"), select, token.getOffset());
				column = new SelectColumn();
				column.setName(nextToken.getValue());
				column.setExpression(select.substring(sIdx+1, token.getOffset()).trim());
				endColumn = true;
			} else if(token.getKeyword() == SelectColumnKeyWordTable.KEYWORD_LPH) phCount++;
			else if(token.getKeyword() == SelectColumnKeyWordTable.KEYWORD_RPH) phCount--;
			else if(token.getKeyword() == SelectColumnKeyWordTable.KEYWORD_ALL) {
				//앞에 표현식에 *가 있을 수 있다.
				if(startColumn || phCount != 0) continue;
				// Only one top-level * per select list is accepted.
				if(copyAll)
					throw new ExpressionException(Messages.getString("sql.queryRowSet.syntaxError3", SelectColumnKeyWordTable.KEYWORD_ALL.getCode()), select, token.getOffset());
				copyAllColumn(temp);
				endColumn = true;
				copyAll = true;
			} else {
				//* 또는 AS 이름 뒤에는 다른 토큰이 올 수 없다.
				if(endColumn) throw new ExpressionException(Messages.getString("sql.queryRowSet.syntaxError1"), select, token.getOffset());
				startColumn = true;
			}
			preOldToken = oldToken;
			oldToken = token;
		}
		// A list whose last token is a comma or "(" is rejected.
		if(oldToken.getKeyword() == SelectColumnKeyWordTable.KEYWORD_COMMA || oldToken.getKeyword() == SelectColumnKeyWordTable.KEYWORD_LPH)
			throw new ExpressionException(Messages.getString("sql.queryRowSet.syntaxError1"), select, oldToken.getOffset());
		// The last column has no trailing comma and is built from the final tokens: "A, B C" gives
		// name "C" and expression "B"; here the preceding token must be text, a variable or ")".
		if(!endColumn) {
			Token lastToken = tokens.getToken(tokens.countTokens()-1);
			Token lastPreToken = null;
			if(tokens.countTokens() >= 2) lastPreToken = tokens.getToken(tokens.countTokens()-2);
			int nameIdx = sIdx;
			if(lastPreToken == null || lastPreToken.getKeyword() == SelectColumnKeyWordTable.KEYWORD_COMMA) {
				//토큰이 하나뿐이면 그 토큰을 이름으로 지정한다.
				nameIdx = lastToken.getOffset();
			} else {
				//변수나 텍스트 뒤에 오는 변수, 텍스트는 이름으로 지정한다.
				if(!lastToken.isKeyWord() && (lastToken.isVariableWord() || lastToken.isTextWord()) 
						&& (lastPreToken.isTextWord() || lastPreToken.isVariableWord() ||
								lastPreToken.getKeyword() == SelectColumnKeyWordTable.KEYWORD_RPH)) nameIdx = lastToken.getOffset();
			}
			
			column = new SelectColumn();
			// nameIdx still equal to sIdx means no separate name was found, so name and expression
			// are both the whole trailing text.
			column.setName(select.substring(((nameIdx == sIdx) ? sIdx+1 : nameIdx), select.length()).trim());
			column.setExpression(select.substring(sIdx+1, ((nameIdx == sIdx) ? select.length() : nameIdx)).trim());
		}
		// column is null after a trailing *, whose expanded columns are already in temp.
		if(column != null) temp.add(column);
		return (SelectColumn[])temp.toArray(new SelectColumn[0]);
	}
	
	/**
	 * 현재 <code>QueryRowSet</code>의 행을 조건에 맞게 변환한다.
	 * 
	 * @param cols Select 컬럼들
	 * @param whereCondition Where 검색조건
	 * @param orderBy 정렬 조건
	 * @return 선택된 새로운 <code>QueryRowSet</code> 객체
	 */
	private QueryRowSet querySubSet(SelectColumn[] cols, ExpressionResolver whereCondition, OrderByCondition[] orderBy) throws RowSetException {
		QueryRowSet subSet = new QueryRowSet();
		// The scan moves this set's cursor; the finally block restores nowRowIndex so the caller's
		// position survives both success and failure.
		int tempRow = nowRowIndex;
		try {
			if(cols.length == 0) return subSet;
			//Make Column
			for(int i = 0; i< cols.length; i++) {
				Column subsetCol = new Column(cols[i].name);
				// A select column that is just a reference to an existing column copies that
				// column's properties; computed columns get only the name.
				if(cols[i].expResol.getRootOperand() instanceof ValueExpression &&
						existColumn(cols[i].expression)) {
					getColumn(cols[i].expression).copyProperties(subsetCol);
				}
				subsetCol.setNullableFlag(2);	//표현식으로 Nullable 가능
				subSet.insertColumn(subsetCol);
			}

			//Insert Data
			beforeFirst();
			while(next()) {
				// Rows failing the where condition are skipped; conditions and select expressions
				// are evaluated against this set positioned on the current row.
				if(whereCondition != null)
					if(!whereCondition.evaluateBoolean(this)) continue;
				// Moving afterLast before insertRow appends each selected row at the end, keeping
				// the source order.
				subSet.afterLast();
				subSet.insertRow();
				// Column indexes are 1-based, so select column j-1 fills output column j.
				for(int j = 1; j<=cols.length; j++) {
					Object reObj = cols[j-1].expResol.evaluate(this);
					subSet.updateObject(j, reObj);
				}
			}

			// Sorting runs on the result, so order-by names and positions refer to the output
			// columns.
			if(orderBy != null) subSet.orderBy(orderBy);
			// Leaves the returned set before its first row, ready for next().
			subSet.beforeFirst();
			return subSet;
		} catch(Exception e) {
			// Any failure, including a RowSetException from a nested call, is wrapped with the
			// subset message.
			throw new RowSetException(Messages.getString("sql.queryRowSet.cannotMakeSubset"), e);
		} finally {
			nowRowIndex = tempRow;
		}
	}

	/**
	 * 현재 <code>QueryRowSet</code>의 행을 조건에 맞게 변환한다.
	 * 
	 * @param select <code>Select</code> 표현식
	 * @param where 검색조건
	 * @param orderBy <code>OrderBy</code> 표현식
	 * @return 선택된 새로운 <code>QueryRowSet</code> 객체
	 */
	public QueryRowSet querySubSet(String select, String where, String orderBy) throws RowSetException {
		try {
			SelectColumn[] cols = makeSelectColumns(select);
			ExpressionResolver whereCondition = null;
			// Blank where text means every row is selected.
			if(where != null && where.trim().length() > 0) whereCondition = new ExpressionResolver(where, KEYWORD_TABLE);
			OrderByCondition[] orderCols = parseOrderStr(orderBy);
			return querySubSet(cols, whereCondition, orderCols);
		} catch(RowSetException e) {
			// RowSetException passes through unchanged; only other exceptions, such as
			// ExpressionException, are wrapped.
			throw e;
		} catch(Exception e) {
			throw new RowSetException(Messages.getString("sql.queryRowSet.cannotMakeSubset"), e);
		}
	}
	
	/**
	 * 현재 <code>QueryRowSet</code>의 행을 조건에 맞게 변환한다.
	 * 
	 * @param where 검색조건
	 * @param orderBy <code>OrderBy</code> 표현식
	 * @return 선택된 새로운 <code>QueryRowSet</code> 객체
	 */
	public QueryRowSet querySubSet(String where, String orderBy) throws RowSetException {
		try {
			// "*" selects all current columns under their own names.
			return querySubSet("*", where, orderBy);
		} catch(RowSetException e) {
			throw e;
		} catch(Exception e) {
			throw new RowSetException(Messages.getString("sql.queryRowSet.cannotMakeSubset"), e);
		}
	}
	
	/**
	 * 현재 <code>QueryRowSet</code>의 행을 조건에 맞게 변환한다.
	 * 
	 * @param where 검색조건
	 * @return 선택된 새로운 <code>QueryRowSet</code> 객체
	 */
	public QueryRowSet querySubSet(String where) throws RowSetException {
		try {
			// Empty order text means rows keep the source order.
			return querySubSet("*", where, "");
		} catch(RowSetException e) {
			throw e;
		} catch(Exception e) {
			throw new RowSetException(Messages.getString("sql.queryRowSet.cannotMakeSubset"), e);
		}
	}
}
