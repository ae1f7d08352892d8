package kr.obnetec.expression;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kr.obnetec.expression.opcode.OPCode;
import kr.obnetec.expression.opcode.SeparatorOPCode;
import kr.obnetec.expression.opcode.asign.AssignOPCode;
import kr.obnetec.expression.opcode.calc.AddOPCode;
import kr.obnetec.expression.opcode.calc.CalcOPCode;
import kr.obnetec.expression.opcode.calc.ModOPCode;
import kr.obnetec.expression.opcode.calc.SubtractOPCode;
import kr.obnetec.expression.opcode.comp.CompareOPCode;
import kr.obnetec.expression.opcode.logical.AndOPCode;
import kr.obnetec.expression.opcode.logical.LogicalOPCode;
import kr.obnetec.expression.opcode.method.MethodOPCode;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.parse.KeyWord;
import kr.obnetec.util.parse.KeyWordTable;
import kr.obnetec.util.parse.ParseException;
import kr.obnetec.util.parse.ParseUtility;
import kr.obnetec.util.parse.Token;
import kr.obnetec.util.parse.Tokenizer;

/**
 * 수학 표현식을 해석하는 클래스<br>
 * Compiled 되면 표현식을 트리구조로 생성함.<br>
 * 프로그래밍 언어의 구문을 지원하도록 기능을 확장<br>
 */
public class ExpressionResolver extends BaseExpressionResolver implements Serializable
{
	protected String expression;
	protected Expression rootOperand;
	protected Tokenizer tokenizer = null;
	
	protected ExpressionResolver() {}
	
	/**
	 * 표현식을 인자로 받아서 초기화 한다.
	 * 
	 * @param exp 표현식
	 * @throws ExpressionException
	 */
	public ExpressionResolver(String exp) throws ExpressionException
	{
		this(exp, JavaKeyWordTable.INSTANCE);
	}
	
	/**
	 * 표현식과 예약어 테이블을 인자로 받아서 초기화 한다.
	 * 
	 * @param exp 표현식
	 * @param keyTable 예약어 테이블
	 * @throws ExpressionException
	 */
	public ExpressionResolver(String exp, KeyWordTable keyTable) throws ExpressionException
	{
		// A null expression is stored as "", which produces no tokens and leaves rootOperand null,
		// so evaluate returns null.
		expression = exp == null ? "" : exp;
		setKeyWordTable(keyTable == null ? JavaKeyWordTable.INSTANCE : keyTable );
		
		try {
			tokenizer = new Tokenizer(expression, this.keyWordTable);
		} catch (ParseException e) {
			String msg = e.getMessage();
			if( EnUtility.isBlank(msg) )
				msg = Messages.getString("ExpressionResolver.cannotParseToken");
			throw new ExpressionException(
					msg,
					e, expression, e.getPosition());
		}
		if ( tokenizer != null && tokenizer.countTokens() > 0 )
			this.rootOperand = makeTree();
	}
	
	/**
	 * 토크나이저를 인자로 받아서 초기화 한다.
	 * @param tokenizer
	 * @throws ExpressionException
	 */
	public ExpressionResolver(Tokenizer tokenizer) throws ExpressionException
	{
		this.tokenizer = tokenizer;
		// A null tokenizer leaves the expression, keyword table and tree unset.
		if( tokenizer != null )
		{
			this.expression = tokenizer.getExpression();
			this.setKeyWordTable( tokenizer.getKeywordTable() );
			if ( tokenizer.countTokens() > 0 )
				this.rootOperand = makeTree();
		}
	}
	
	/**
	 * 동일한 형태의 새로운 인스턴스를 생성해서 반한한다.
	 * 
	 * @return
	 */
	protected BaseExpressionResolver newInstance()
	{
		BaseExpressionResolver resolver = new ExpressionResolver();
		resolver.setKeyWordTable(this.keyWordTable);
		return resolver;
	}
	
	/**
	 * 객체를 복사하고 복사된 인스턴스를 반환한다.<br>
	 * 
	 * @return
	 */
	protected BaseExpressionResolver copyInternal(BaseExpressionResolver resolver)
	{
		ExpressionResolver expression = (ExpressionResolver) resolver;
		expression.expression = this.expression;
		// The expression tree is shared by reference with the copy, not rebuilt.
		expression.rootOperand = this.rootOperand;
		return super.copyInternal(resolver);
	}
	
	/**
	 * 변수 매핑데이터를 사용하여 표현식을 계산하고 결과값을 반환한다.
	 * 
	 * @param variables 변수 매핑데이터
	 * @return 계산 결과
	 * @throws ExpressionException 
	 */
	public Object evaluate(Object variables) throws ExpressionException
	{
		// When a condition expression is present and evaluates false, the result is null, and the
		// monitor is never started.
		ExpressionMeta meta = this.getMeta();
		if( meta != null )
		{
			ExpressionResolver conResolver = meta.getConditionExpression();
			if ( conResolver != null )
			{
				boolean result = conResolver.evaluateBoolean(variables);
				if( result == false )
					return null;
			}
		}
		
		// 모니터링 처리
		ExpressionMonitor monitor = this.getContextMonitor();

		long eTime = System.currentTimeMillis();

		// 값읽기 전략 수립
		VariableResolver varResolver = null;
		// The order matters: a VariableResolver is used as is before any Map, ResultSet or bean
		// wrapping. A null argument gets an empty VariableResolver.
		if ( variables instanceof VariableResolver )
			varResolver = (VariableResolver) variables;
		else if ( variables instanceof Map )
			varResolver = new MapVariableResolver((Map)variables);
		else if ( variables instanceof ResultSet )
			varResolver = new ResultSetVariableResolver((ResultSet)variables);
		else if( variables != null )
			// beandata
			varResolver = new BeanVariableResolver(variables);
		else
			varResolver = new VariableResolver();
		varResolver.setKeyWordTable(keyWordTable);
		
		Throwable t = null;
		Object result = null;
		try {
			if ( monitor != null ) {
				// A cancelled monitor gives a null result, but the finally block still calls
				// monitor.end even though start was skipped.
				if( monitor.isCanceled() )
					return null;
				monitor.start(this, varResolver);
			}
			// The timer is reset after monitor.start, so the reported duration covers evaluation
			// only.
			eTime = System.currentTimeMillis();
			
			result = rootOperand != null ? rootOperand.eval(varResolver) : null;
			// A Variable result is unwrapped, so callers receive its value rather than the holder.
			if( result instanceof Variable )
				result = ((Variable)result).getValue();
			return result;
		} catch( ExpressionException e ) {
			if( e.getExpression() == null )
				e.setExpression(this.toString());
			t = e;
			throw e;
		} catch( EvalException e ) {
			ExpressionException ex = new ExpressionException(
					e.getMessage(), e, this.toString(), e.getOffset());
			t = ex;
			throw ex;
		} catch( RuntimeException e ) {
			t = e;
			throw e;
		}
		catch( Exception e ) {
			Throwable throwable = e.getCause();
			if( throwable == null )
				throwable = e;
			ExpressionException ex = new ExpressionException(
				throwable.getMessage(), (throwable instanceof Exception) ? (Exception)throwable : e, this.toString(), 0);
			t = ex;
			throw ex;
		} finally {
			if ( monitor != null )
				monitor.end(this, varResolver, result, t, System.currentTimeMillis() - eTime);
		}
	}
	
	/**
	 * Counts the separators still expected inside one keyword's parameter list. A keyword with 3
	 * parameters expects 2 separators. Each one is turned into a SeparatorOPCode whose priority is
	 * one above the keyword's own.
	 */
	private static class SepaInfo {
		private KeyWord seperKeyword = null;
		private KeyWord seperRealKeyword = null; 
		private int seperCount = 0;
		
		private SepaInfo(KeyWord kw) {
			this.seperKeyword = kw.getSeperator();
			this.seperRealKeyword = new SeparatorOPCode(this.seperKeyword.getCode(), 1, kw.getPriority() + 1);
			this.seperCount = kw.getParamCount() - 1;
		}
	}
	
	/**
	 * 파싱된 키워드 순서에 따라 표현식을 생성한다.
	 */
	protected Expression makeTree() throws ExpressionException
	{
		Stack stack = new Stack();		// 파싱된 키워드와 표현식을 담기위한 변수
		Stack sepaStack = new Stack();	// 콤마 등 파라미터 구분자의 사용이 일반적인 키워드용, 구분자외에 용도로 쓰이는 키워드는 해당 사항 없음
		
		Token token = null;

		try {
			// 모든 토큰을 탐색함
			while ( this.tokenizer.hasMoreTokens() )
			{
				// 이전에 수집된 정보를 기반으로 부분 표현식을 생성한다.
				this.makeExpression(stack);
								
				// 토큰 받아오기
				token = this.tokenizer.nextToken();

				// 토큰이 연산자 타입일경우 함수 파라메터 부분에서 콤마등을 처리하기 위함.
				if( token.isKeyWord() ) {
					KeyWord keyWord = token.getKeyword(); 
					SepaInfo sepaInfo = !sepaStack.isEmpty() ? (SepaInfo) sepaStack.peek() : null;
					// 중간의 Seperator가 시작된 operator와 동일 할때.. 체크해서 seperator 를 별도로 처리함.
					if( sepaInfo != null && keyWord.getCode().equals(sepaInfo.seperKeyword.getCode()) ) {
						if( sepaInfo.seperCount > 0 ) { // 남은 구분자 개수만큼만 실제 구분자로 치환함
							sepaInfo.seperCount--;
							token.setKeyword( sepaInfo.seperRealKeyword );
						}
						if( sepaInfo.seperCount == 0 )
							sepaStack.pop();
					}
					// The keyword's own separator info is pushed after the check above, so it
					// applies only to the tokens that follow it.
					if( token.getKeyword().getSeperator() != null )
						sepaStack.push( new SepaInfo(token.getKeyword()) );	// sepaInfo를 스텍에 담아서 다음 토큰부터 사용 조건을 체크함. ( 해당 분리자만 적용되도록 )
					// 타입이 0인 키워드는 연산자로 사용할 수 없음
					if( token.getKeyword().getType() == KeyWord.KEYWORD_TYPE_NONE )
						throw new ExpressionException(
							Messages.getString("ExpressionResolver.syntaxErrorOPCode", new Object[]{token.getKeyword()}),
							expression, token.getOffset());
					// 메소드 키워드(타입 5) 다음에 여는 괄호(타입 2)가 오지 않는 경우 오류처리
					if( token.getKeyword().getType() == KeyWord.KEYWORD_TYPE_METHOD && this.tokenizer.hasMoreTokens() )
					{
						Token nextToken = this.tokenizer.peekToken();
						if( nextToken.getKeyword().getType() != KeyWord.KEYWORD_TYPE_PRTH_L )
							throw new ExpressionException(
								Messages.getString("ExpressionResolver.syntaxErrorParent", new Object[]{token.getKeyword()}),
								expression, token.getOffset());
					}
					stack.push(token);
				}
				// 값(상수, 변수)일 경우
				else
				{
					// 훅을 걸기위한, 메타데이터에 처리를 위임함.
					ExpressionMeta meta = this.getMeta();
					
					// 값에해당하는 표현식 클래스를 생성한다.
					// 상수일경우 상수값을, 변수일경우 변수명을 value에 담는다.
					ValueExpression valueExpression = 
						meta != null ?
								meta.makeValueExpression(token.getValue(), token.getOffset())
								: new ValueExpression(token.getValue(), token.getOffset());
							
					// stack에 valueExpression을 push한다.
					if ( valueExpression != null )
						stack.push(valueExpression);
				}
			}
			
			// 최종적으로 부분표현식을 재생성한다.
			makeExpression(stack);
		}
		catch( ExpressionException e ) {
			throw e;
		} catch (EmptyStackException e) {
			// The offset comes from the last token read, since the empty stack surfaced while
			// processing it.
			throw new ExpressionException(
					Messages.getString("ExpressionResolver.emptyStack"), 
					e, expression, token.getOffset() );
		} catch (Exception e) {
			String msg = e.getMessage();
			if( msg == null )
				msg = e.getClass().getName();
			throw new ExpressionException(
				Messages.getString("ExpressionResolver.undefinedsyntaxError", new Object[]{msg}),
				e, expression, token.getOffset() );
		}
		
		// 하나만 남았다면 최상위 Expression 개체인지 검사한다.
		if ( stack.size() == 1 )
		{
			Object obj = stack.pop();
			if( obj instanceof Expression ) {
				/** 최상위 Expression 개체로 판단되면 그를 반환한다. */
				return (Expression)obj;
			} else if( obj instanceof Token ) {
				Token t = (Token) obj;
				KeyWord kw = t.getKeyword();
				if( kw != null && kw instanceof MethodOPCode ) {
					return new EvalExpression(kw, t.getOffset(), null, null);
				} 
				throw new ExpressionException(
						Messages.getString("ExpressionResolver.undefinedsyntaxError2"), expression, token.getOffset() );
			} else
				throw new ExpressionException(
					Messages.getString("ExpressionResolver.undefinedsyntaxError2"));
		}
		
		// 표현식이 없는데 수식을 제공한경우
		if ( stack.size() == 0 )
			return null;
		
		/** 이외의 경우 모두 오류로 처리한다. */
		// 적용되지 않은 토큰을 확인하려함
		Token errorToken = null;
		// Leftover entries are a syntax error. The topmost leftover token gives the error offset,
		// and an open bracket among them reports unbalanced brackets.
		for( int i=stack.size()-1; i>=0; i-- ) {
			if( stack.get(i) instanceof Token ) {
				errorToken = (Token) stack.get(i);
				break;
			}
		}
		if( errorToken != null ) {
			KeyWord keyWord = errorToken.getKeyword();
			// 매칭하지 못한 경우엔 괄호는 짝이 안맞는 경우로 봄.
			if( keyWord != null && keyWord.getType() == KeyWord.KEYWORD_TYPE_PRTH_L ) {
				throw new ExpressionException(
					Messages.getString("ExpressionResolver.syntaxErrorStackP"),
					expression, errorToken.getOffset());
			}
			throw new ExpressionException(
				Messages.getString("ExpressionResolver.syntaxErrorStack"),
				expression, errorToken.getOffset());
		}
		
		throw new ExpressionException(
			Messages.getString("ExpressionResolver.syntaxErrorStack"),
			expression, -1);
	}
	
	/** 
	 * 기본연산자를 반환한다.
	 * 변수 중복 구문 ( A B ) 과 같은 표현식이 있을 경우 그사이에 연산자를 채워넣게 되는데 그때 그 연산자를 결정한다.
	 *  
	 * @return
	 */
	protected KeyWord getDefaultOperator() {
		KeyWordTable keyWordTable = this.getKeyWordTable();
		// Returns null when no keyword table is set, which makes adjacent operands a syntax error.
		return keyWordTable != null ? keyWordTable.getDefaultOperator() : null;
	}
	
	/**
	 * 파싱된 키워드와 표현식중 식으로 치환가능한 부분을 재조합하여 표현식 구성도를 생성한다.
	 */
	private void makeExpression(Stack stack) throws ExpressionException
	{
		while ( stack.size() > 1 )
		{
			Expression lOperand = null;
			Expression rOperand = null;
			Object opcObj = null;
			Object	 ropObj = stack.peek();
			
			// 식으로 만들수 있다면 수행함.
			if ( ropObj instanceof Expression )
			{
				// 피연산자를 추출함.
				rOperand = (Expression)stack.pop();
				opcObj = stack.peek();
				
				// ropObj 피연산자가 식으로 생성되고 opcObj 도 식으로 된경우가 두 변수 사이에 키워드가 없는 중복변수 사용이다.
				if ( opcObj instanceof Expression )
				{
					// An EvalExpression that still has no right operand takes the expression above
					// it directly. Nothing new is pushed, and the loop checks the stack again.
					if( opcObj instanceof EvalExpression &&
						((EvalExpression)opcObj).getROperand() == null ) {
						EvalExpression exp = (EvalExpression) opcObj;
						exp.setROperand(rOperand);
						continue;
					}
					// Two expressions with no keyword between them, as in "A B", are joined with
					// the table's default operator. When the table has none, this is a syntax
					// error.
					stack.pop();
					KeyWord opCode = this.getDefaultOperator();
					if ( opCode == null )
						throw new ExpressionException(
							Messages.getString("ExpressionResolver.syntaxErrorVarDup"), expression, rOperand.getOffset() );
					
					Expression opcExp = (Expression)opcObj;
					// 둘을 직접 연결할수는 없고 키워드로 연결해야 한다.
					EvalExpression newExp = new EvalExpression(opCode, opcExp.getOffset(), opcExp, rOperand);
					// 또하나의 피연산자의 경우 (register = count + 4 / 3 의경우에서 4 / 3 이 합쳐질때;일경우엔 하나만 가져옴.)
					if ( opcExp instanceof EvalExpression )
					{
						EvalExpression lExpBase = (EvalExpression)opcExp;
						// 괄호식이면 재배치하지 않음
						if( !lExpBase.isParenthesis() ) {
							// If getRExpression finds a node, the new operator is grafted in as
							// that node's right child and takes over its old right operand, while
							// lExpBase stays the root. For example, if it returns the node of a +
							// b for *, then a + b followed by c gives a + (b * c).
							EvalExpression lExp = lExpBase.getRExpression(opCode);
							if( lExp != null ) {
								newExp.setLOperand(lExp.getROperand());
								lExp.setROperand(newExp);
								newExp = lExpBase;
							}
						}
					}
					stack.push(newExp);
					continue;
				}
				
				if ( !(opcObj instanceof Token) )
					throw new ExpressionException(
							Messages.getString("ExpressionResolver.syntaxErrorOPCode", new Object[]{opcObj.getClass().getName()}));
				
				Token token = (Token) stack.pop();
				KeyWord keyWord = token.getKeyword();
				int kType = keyWord.getType();
				// An open bracket under an operand stays on the stack, and reduction stops until
				// the matching closing bracket arrives.
				if( kType == KeyWord.KEYWORD_TYPE_PRTH_L ) {
					stack.push(token);	// 여는 괄호는 스킵
					stack.push(rOperand);
					break;
				} else if( kType == KeyWord.KEYWORD_TYPE_PRTH_R ) {
					throw new ExpressionException(
							Messages.getString("ExpressionResolver.syntaxErrorParent2"), expression, token.getOffset()); // 닫는 괄호 뒤에 피연산자가 올 수 없음
				}
				else {
					// ropObj 피연산자가 식으로 생성되고 opcObj 는 opcode로 생성된상태에서 peek으로 한번 더 peek을 호출해야 양변 관계가 완성된다.
					if( kType == KeyWord.KEYWORD_TYPE_OPCODE_ONEOP || kType == KeyWord.KEYWORD_TYPE_METHOD )
						lOperand = null;
					else if ( stack.isEmpty() ) 
					{
						// With nothing left on the stack, + and - act as signs: -5 is built as 0 -
						// 5. Any other operator is an error.
						if( keyWord instanceof SubtractOPCode || keyWord instanceof AddOPCode )
							lOperand = new ValueExpression(Integer.valueOf(0));
						else
							throw new ExpressionException(
								Messages.getString("ExpressionResolver.syntaxErrorNoLeftOp", new Object[]{token.getValue()}), expression, token.getOffset() );
					} else {
						// 이전 객체를 추출함.
						Object lopObj = stack.peek();
						// LVariable OPcode RVariable ==> Expression Expression LVariable OPcode RVariable
						if ( lopObj instanceof Expression ) 
						{ 
							lOperand = (Expression)stack.pop(); 
						}
						else if( kType != KeyWord.KEYWORD_TYPE_SEPARATOR ) {
							// 단항 부호(+, -)는 좌항을 0으로 처리함
							if( keyWord instanceof SubtractOPCode || keyWord instanceof AddOPCode )
								lOperand = new ValueExpression(Integer.valueOf(0));
							else {
								Object temp = lopObj;
								if( temp instanceof Token )
									temp = ((Token)temp).getValue();
								throw new ExpressionException(
									Messages.getString("ExpressionResolver.syntaxErrorLeftOp", new Object[]{temp}),
									expression, token.getOffset() );
							}
						}
					}
					
					// 새로운 수식을 생성함.
					EvalExpression newExp = null;
						
					// 비교식이 연속되면 and로 연결함
					if( keyWord instanceof CompareOPCode && lOperand instanceof EvalExpression ) {
						EvalExpression lExpression = (EvalExpression) lOperand;
						if( lExpression.getOpCode() instanceof CompareOPCode ) {
							Expression second = new EvalExpression(keyWord, token.getOffset(), 
									lExpression.getROperand(), rOperand);
							KeyWord opcode = new AndOPCode("and", 3, 20);
							newExp = new EvalExpression(opcode, -1, lOperand, second);
						}
					}
					if( newExp == null )
						newExp = new EvalExpression(keyWord, token.getOffset(), lOperand, rOperand);
					
					if ( lOperand instanceof EvalExpression )
					{
						EvalExpression lExpBase = (EvalExpression)lOperand;
						if( !lExpBase.isParenthesis() ) {
							EvalExpression lExp = lExpBase.getRExpression(keyWord);
							if( lExp != null ) {
								newExp.setLOperand(lExp.getROperand());
								lExp.setROperand(newExp);
								newExp = lExpBase;
							}
						}
					}
					stack.push(newExp);
				}
				continue;
			}
			
			
			// 스텍의 제일 처음 객체가 Token(opcode 또는 피연산자)인경우만 대처함.
			if ( !( ropObj instanceof Token ) )
				throw new ExpressionException(
						Messages.getString("ExpressionResolver.syntaxErrorRightOp", 
							new Object[]{ropObj.getClass().getName()}));
			// 스텍에 들어있는 토큰을 읽어옴
			Token token = (Token) ropObj;
			int kType = token.getKeyword().getType();
			
			// 닫는 괄호가 발견된 경우
			// ( expression ) 구조일때 expression만 추출함.
			if ( kType == KeyWord.KEYWORD_TYPE_PRTH_R ) 
			{
				stack.pop();	// )를 제거
				String rPChar = token.getValue();	// )의 문자열 로딩
				Object expObj = stack.peek(); // 복잡한 구조(변수, 피연산자, 식... 등이 올수 있음)

				// 괄호사이에 Expression이 있는경우
				if( expObj instanceof Expression ) {				
					Expression pthExp = (Expression) stack.pop();
					if( pthExp instanceof EvalExpression )
						((EvalExpression)pthExp).setParenthesis(true);
					// A closing bracket with only an expression beneath it and nothing further
					// down has no opening partner.
					if( stack.empty() )
						throw new ExpressionException(
								Messages.getString("ExpressionResolver.syntaxErrorParent4"),
								expression, token.getOffset());
					Object prthObj = stack.peek();
					// 괄호사이에 수식, 변수 등이 있고 그 좌측이 여는 괄호일 경우 짝을 검사함
					if( prthObj instanceof Token ) {
						Token tokenL = (Token) prthObj;
						KeyWord kwL = tokenL.getKeyword();
						if( kwL.getType() == KeyWord.KEYWORD_TYPE_PRTH_L ) {
							String lPChar = tokenL.getValue();
							if( !isValidParenthesesPair(rPChar.charAt(0), lPChar.charAt(0)) )
								throw new ExpressionException(
										Messages.getString("ExpressionResolver.syntaxErrorParent3", new Object[]{lPChar, rPChar}),
										expression, tokenL.getOffset());
							stack.pop();	// 좌측 괄호제거
						}
					}
					stack.push( pthExp );
				} else if ( expObj instanceof Token ) 
				{
					Token tokenL = (Token) expObj;
					KeyWord kwL = tokenL.getKeyword();
					if( kwL.getType() == KeyWord.KEYWORD_TYPE_PRTH_L ) {
						String lPChar = tokenL.getValue();
						if( !isValidParenthesesPair(rPChar.charAt(0), lPChar.charAt(0)) )
							throw new ExpressionException(
									Messages.getString("ExpressionResolver.syntaxErrorParent3", new Object[]{lPChar, rPChar}),
									expression, tokenL.getOffset());
						// Empty brackets: right after a method keyword they form a method call
						// with no argument; otherwise they leave an EmptyExpression. If nothing is
						// left under the open bracket, peek throws EmptyStackException, which
						// makeTree reports as an empty stack.
						stack.pop();
						// 다음 연산자가 메소드 연산자인지 검사하기 위함.
						Object method = stack.peek();
						if( method instanceof Token ) {
							Token mToken = (Token) method;
							if( mToken.isKeyWord() && mToken.getKeyword().getType() == KeyWord.KEYWORD_TYPE_METHOD ) {
								// 메소드 뒤에 피연산자가 없으면 인자 없는 메소드 식을 만듬
								Token tk = (Token) method;
								EvalExpression methodExp = new EvalExpression(tk.getKeyword(), tk.getOffset(), null, null);
								stack.pop();
								stack.push(methodExp);
							} else
								stack.push( new EmptyExpression() );
						}
					} else {
						throw new ExpressionException(
								Messages.getString("ExpressionResolver.syntaxErrorParent2"), expression, token.getOffset());
					}
				}
			}
			// 좌항만 갖는 연산자(타입 4)인 경우
			else if ( kType == KeyWord.KEYWORD_TYPE_OPCODE_ONEOP )
			{
				stack.pop();
				lOperand = null;
				Object lopObj = stack.peek(); 
				if ( lopObj instanceof Expression)
				{
					// 좌측변수를 추출함..
					lOperand = (Expression)stack.pop();
					EvalExpression newExp = new EvalExpression(token.getKeyword(), token.getOffset(), lOperand, null);
					
					if( lOperand instanceof EvalExpression )
					{
						EvalExpression lExpBase = (EvalExpression)lOperand;
						if( !lExpBase.isParenthesis() ) {
							EvalExpression lExp = lExpBase.getRExpression(token.getKeyword());
							if( lExp != null ) {
								newExp.setLOperand(lExp.getROperand());
								lExp.setROperand(newExp);
								newExp = lExpBase;
							}
						}
					}
					stack.push(newExp); // push됬다가 다시 제일 처음에 돌아와 처리됨.
				} 
				else 
				{
					stack.push(token);
					break;
				} 
			}
			else {
				// Any other token on top is still waiting for its right operand.
				break;
			}
		}
	}	
	
	/**
	 * 두 문자열(정확히는 하나의 문자)를 테스트 하여 유효한 짝인지 여부를 반환한다.<br>
	 * 
	 * @return
	 */
	private static boolean isValidParenthesesPair(char c1, char c2) {
		// The check is symmetric, so the two characters may be passed in either order.
		if( c1 == '(' && c2 == ')' )
			return true;
		if( c1 == ')' && c2 == '(' )
			return true;
		if( c1 == '{' && c2 == '}' )
			return true;
		if( c1 == '}' && c2 == '{' )
			return true;
		if( c1 == '[' && c2 == ']' )
			return true;
		if( c1 == ']' && c2 == '[' )
			return true;
		return false;
	}
	
	
	/**
	 * 생성된 표현식 객체 구성도를 반환한다. (외부참조)
	 * 
	 * @return 생성된 표현식 객체 구성도
	 */
	public Expression getRootOperand() {
		return rootOperand;
	}
	
	/**
	 * 초기화시 입력된 표현식을 반환한다.
	 */
	public String getExpression() {
		return expression;
	}
	
	/**
	 * 단일변수 표현식인지 여부를 반환한다.
	 * 
	 * @return
	 */
	public boolean isSingleVariableExpression()
	{
		if ( rootOperand instanceof ValueExpression )
		{
			Object value = ((ValueExpression)rootOperand).getValue();

			if( value != null && value instanceof String )
				return ParseUtility.isVariable( (String) value );
		} 		
		return false;
	}
	

	/**
	 * 현재 표현식을 문자열형태로 반환한다.<br>
	 * 조건식이 있으면 if(조건식) 을 표현식 앞에 붙인다.
	 */
	public String toString(String prefix)
	{
		// 조건부 처리를 위해서 여기서...
		String conditionExp = null;
		ExpressionMeta meta = this.getMeta();
		if( meta != null ) {
			ExpressionResolver expressionResolver = meta.getConditionExpression();
			if( expressionResolver != null )
				conditionExp = expressionResolver.getExpression();
		}

		// The condition, when present, is shown as "if(cond) " between the prefix and the
		// expression.
		return (prefix != null ? prefix : "") + (EnUtility.isBlank(conditionExp) ? "" : "if(" + conditionExp + ") ") + expression;
	}
	
	
	/**
	 * 표현식을 분석해서 사용된 변수의 name을 반환한다.
	 * 
	 * @return 변수명 배열
	 */
	public String[] getVariableNames() throws ParseException
	{
		Set<String> set = new LinkedHashSet<String>();
		getVariableNames(expression, keyWordTable, set);
		return set.toArray(new String[set.size()]);
	}
	
	/**
	 * 표현식을 분석해서 사용된 변수의 name을 set에 계속 추가한다.
	 * 
	 * @param set 변수명들을 담을 set
	 */
	public void getVariableNames(Set<String> set) throws ParseException
	{
		getVariableNames(expression, keyWordTable, set);
	}

	public static void getVariableNames(String expression, KeyWordTable keyWordTable, Set<String> set) throws ParseException
	{
		if( EnUtility.isBlank(expression) )
			return;
		Tokenizer tokenizer = new Tokenizer(expression, keyWordTable);
		Token token;
		String name;
		for ( int i=0 ; i<tokenizer.countTokens(); i++ )
		{
			token = tokenizer.nextToken();
			name = token.getValue();
			// Keywords are excluded. The LinkedHashSet keeps first-seen order and ignores repeats.
			if ( !set.contains(name) && token.isVariableWord() && !token.isKeyWord() ) 
				set.add(name);
		}		
	}
	
	/**
	 * 표현식을 라인단위로 분석해서 라인단위의 표현식들을 반환한다.
	 * Multi - line 단위의 구조지원을 위한 조치.
	 * 
	 * @param text
	 * @param sepa
	 * 
	 * @return
	 */
	public static String[] getExpressionTexts(String text, char sepa )
	{
		return getExpressionTexts(text, sepa, JavaKeyWordTable.INSTANCE);
	}
	
	/**
	 * 표현식을 라인단위로 분석해서 라인단위의 표현식들을 반환한다.
	 * Multi - line 단위의 구조지원을 위한 조치.
	 * 
	 * @param text
	 * @param sepa
	 * @param keyWordTable
	 * 
	 * @return
	 */
	public static String[] getExpressionTexts(String text, char sepa, KeyWordTable keyWordTable )
	{
		String[] lines = splitString(text, sepa, keyWordTable);		
		List<String> list = new ArrayList<String>();
		if ( lines != null )
		{
			String line;
			for ( int i=0; i<lines.length; i++ )
			{
				int offset;
				line = lines[i];
				// Chunks that are blank, or become blank once comments are removed, are dropped.
				if( EnUtility.isBlank(line) )
					continue;
				// A chunk may hold several line comments. Each pass removes one, from // up to and
				// including its newline, until none is left.
				for ( ; ; )
				{
					offset = findLineCommentStartOffset(line, keyWordTable);
					if ( offset == -1 ) {
						if( !EnUtility.isBlank(line) )
							list.add(line);
						break;
					}
					int idx = line.indexOf("\n", offset);
					if ( idx == -1 )
						idx = line.length();
					else 
						idx++;
						
					StringBuffer buffer = new StringBuffer(line);
					buffer.replace(offset, idx, "");
					line = buffer.toString();
				}
			}			
		}
		
		return (String[])list.toArray(new String[list.size()]);
	}

	/**
	 * 예약어나 Token에 대한 인식없이 단순 문자열 비교를 이용하여 문자열을 분석한다.
	 * 
	 * @param str
	 * @param delimiter
	 * @param keyWordTable
	 * @return
	 */
	private static String[] splitString(String str, char delimiter, KeyWordTable keyWordTable)
	{
		if(str == null)
			return null;

		// Delimiters inside quoted text are swapped for this placeholder so the split below
		// ignores them, then restored in each piece. For example, a=';';b split on ';' gives a=';'
		// and b.
		final char DUMMY = '\uFFFF';

		char[] chs = str.toCharArray();

		// 문자열이 시작되었음을 알리기 위한 변수
		int sqIdx = -1;

		// 문자열이 시작되었음을 알리기 위한 변수
		int dqIdx = -1;

		for( int i=0; i<chs.length; i++ )
		{
			// 문자열 시작이 될수 있는 경우를 체크함.
			if( chs[i] == '\'' && keyWordTable.isQuotMark(chs[i]))	{							// 문자열 시작 처리
				// Single and double quotes are tracked separately. A quote left unclosed at the
				// end leaves its delimiters active.
				if( sqIdx != -1 ) {
					for( int j=sqIdx; j<i; j++ )
						chs[j] = chs[j] == delimiter ? DUMMY : chs[j];
					sqIdx = -1;
				}
				else
					sqIdx = i;
			}
			else if( chs[i] == '"' && keyWordTable.isQuotMark(chs[i]) ) {							// 문자열 시작 처리
				if( dqIdx != -1 ) {
					for( int j=dqIdx; j<i; j++ )
						chs[j] = chs[j] == delimiter ? DUMMY : chs[j];
					dqIdx = -1;
				}
				else
					dqIdx = i;
			}
		}

		List<String> temp = new LinkedList<String>();
		int s=0, c=0;
		int i=0;
		while( i<chs.length )
		{
			if( chs[i] == delimiter ) {
				c = i - s;
				String word = new String(chs, s, c).replace(DUMMY, delimiter);
				temp.add(word);
				s = ++i; 
			} else {
				i++;
			}
		}

		// The text after the last delimiter is always added, so a trailing delimiter yields a
		// final empty piece and an empty string yields one empty piece.
		c = i - s;
		String word = new String(chs, s, c).replace(DUMMY, delimiter);
		temp.add(word);
		return (String[])temp.toArray( new String[temp.size()] );
	}	

	/**
	 * 표현식 라인단위의 표현식을 분석해서 라인단위의 주석의 시작부분을 반환한다.
	 * 
	 * 시작 자리의 반환인 이유는 라인 단위 표현식의 Parsing 구조를 위한 조치이다.
	 * Multi - line 단위의 구조지원을 위한 조치.
	 * 
	 * @param exp
	 * @param keyWordTable
	 * @return
	 */
	public static int findLineCommentStartOffset(String exp, KeyWordTable keyWordTable)
	{
		try {
			Tokenizer tokenizer = new Tokenizer(exp, keyWordTable);
			for ( int i=0; i<tokenizer.countTokens(); i++ )
			{
				// 모든 토큰들을 계속 얻어온다.
				Token token = tokenizer.getToken(i);
				// /로 시작하여야 주석일수 있다.
				if((token.getValue()).equals("/"))
				{
					// 그 다음토큰까지 있어야 한다.
					if(i<tokenizer.countTokens()-1)
					{
						// 다음 토큰을 얻어온다.
						Token token2 = tokenizer.getToken(i+1);
						// 또 /여야 한다.
						if((token2.getValue()).equals("/"))
						{
							// 두 / 가 붙어 있어야 주석 시작 기호이다.
							if(token2.getOffset()-token.getOffset()==1)
							{
								// 시작자리를 반환한다.
								return token.getOffset();
							}
						}
					}
				}
			}		
		}
		catch( Exception e ) {}
		
		return -1;		
	}

	/**
	 * 대입 표현식의 좌항을 분석해서 변수이름들을 반환한다.
	 * 대입 표현식의 대입의 연산순서를 계산해서 좌항의 순서대로 생성하여 반환한다.
	 * 
	 * 대입 연산자 '='에 대한 가공 작업을 목표로 한다. 한 라인 표현식에서 좌항의 순서는 좌에서 우로
	 * 일반적 가공 표현식의 패턴을 따른다.
	 * J=K=L=M 이라면 J=(K=(L=M)) 이다.
	 * 
	 * @see EvalExpression
	 * @see AssignOPCode
	 * @see BaseExpressionResolver.getLeftVariableName
	 * @see BaseExpressionResolver.getLeftVariableNames
	 * @see BaseExpressionResolver.getRightVariableName
	 */
	public void getLeftVariableNames(Set<String> set) 
	{
		if( set == null )
			return;
		
		Expression exp = rootOperand;
		
		// 본 표현식 구조에서는 미리 연산순서가 결정되어서 생성되므로 그 순서대로 추출하면 좌항순서대로 추출이 가능함
		// 대입식이 아닌 부분을 만나면 탐색을 멈춤
		while ( exp != null && isAssignExpression( exp ) )
		{
			// LOperand OPCode ROperand
			EvalExpression evalExpression = (EvalExpression)exp;
			
			String var = getVariableName( evalExpression.getLOperand() );
			
			if( var != null )
				set.add(var);
			
			exp = evalExpression.getROperand();
		}
	}

	/**
	 * 식 에서 변수명을 반환한다.
	 * 
	 * @param exp 표현식
	 * @return 변수명, 변수가 아니면 null 반환
	 */
	private static String getVariableName( Expression exp )
	{
		// ValueExpression 만 검사하면 되는 이유는 이외의 표현식은
		// 계산을 하면서 만들어지는 식들이다.
		if ( exp==null || !(exp instanceof ValueExpression ) )
			return null;
		
		// value를 파악한다.
		Object value = ((ValueExpression)exp).getValue();
		if( value == null )
			return null;
		
		// value를 검사해야 됨.. 변수가 아니면 안됨.
		final String valueString = value.toString();
		if( ParseUtility.isVariable(valueString) )
			return valueString;
		
		return null;
	}

	/**
	 * 식 에서 대입식인지 판별한다.
	 * 대입연산자를 쓴 것을 대입식으로 판단한다.
	 * 
	 * @param exp
	 * @return
	 */
	private static boolean isAssignExpression( Expression exp )
	{
		if ( exp!= null && exp instanceof EvalExpression
			 && ( (EvalExpression) exp ).getOpCode() instanceof AssignOPCode )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 대입 표현식의 우항을 분석해서 사용된 변수의 name을 반환한다.
	 * 위의 표현식의 우항 부분(등호 오른쪽)의 변수이름들을 Expression 트리를 Traverse하여 반환한다.
	 * 
	 * @param set 결과가 담길 set
	 * 
	 * @see EvalExpression
	 * @see AssignOPCode
	 * @see BaseExpressionResolver.getRightVariableName
	 * @see BaseExpressionResolver.getRightVariableNames
	 * @see BaseExpressionResolver.getLeftVariableName
	 */
	public void getRightVariableNames(Set<String> set)
	{
		// Variables of the condition expression count as right-side variables too. The meta
		// adjusts the final set last.
		ExpressionMeta meta = this.getMeta();
		if( meta != null ) {
			ExpressionResolver conResolver = meta.getConditionExpression();
			if( conResolver != null )
				findRightVariableNames( null, conResolver.getRootOperand(), set);
		}
		findRightVariableNames( null, rootOperand, set);
		
		if( meta != null )
			meta.resetVariableNames(set);
	}
	
	/**
	 * 생성된 Expression Tree 구성도를 Traverse하여 변수이름들을 반환한다.
	 * 다른 Expression 객체들은 피연산자 이므로 할 필요가 없다.
	 * 자식 Expression을 Traverse 한다.
	 * 
	 * @param parent exp의 부모 표현식, 최상위에서는 null
	 * @param exp 탐색할 표현식
	 * @param set 결과가 붙을 set
	 */
	public void findRightVariableNames( EvalExpression parent, 
				Expression exp, Set<String> set )
	{
		if ( exp==null )
			return;
		
		// 값이면 값을 얻어옴
		if ( exp instanceof ValueExpression ) 
		{
			// 대입식 왼쪽의 값은 제외 시키기 위함.
			if( !isAssignExpression(parent) || parent.getLOperand() != exp ) {
				// exp의 value를 파악한다.
				Object value = ((ValueExpression)exp).getValue();
				String var = getVariableName(exp);
				if( var != null )
					set.add(var);
				
				// 값이 표현식이면 재귀적으로 우항 변수를 수집함
				if( value != null && value instanceof ExpressionResolver )
					((ExpressionResolver)value).getRightVariableNames(set);
			}
		}
		// 표현식 타입이면, Expression Tree의 좌우 자식 표현식으로 따라감 
		else if ( exp instanceof EvalExpression ) 
		{
			EvalExpression evalExpression = (EvalExpression)exp;
			KeyWord keyword = evalExpression.getOpCode();
			
			// (A, B, 1.0)과같이 변수를 포함하고 있는 OPCode가 들어가는 케이스를 커버함.
			Set<String> tempSet = set;
			// For an OPCode, names are gathered in a separate set seeded by getVariables and
			// passed through cleanVariables before they are merged into the caller's set.
			if( keyword instanceof OPCode ) {
				tempSet =new LinkedHashSet<String>();
				OPCode opCode = (OPCode)keyword;
				opCode.getVariables(tempSet);
			}
			
			// 표현식일 경우에는
			// Expression Tree를 left-first-branch로 내려가며 끝까지 탐색한다.
			findRightVariableNames( evalExpression, evalExpression.getLOperand(), tempSet );
			findRightVariableNames( evalExpression, evalExpression.getROperand(), tempSet );
			
			if( keyword instanceof OPCode ) {
				OPCode opCode = (OPCode)keyword;
				opCode.cleanVariables(tempSet);
				set.addAll(tempSet);
			}			
		}
	}
	
	/**
	 * 대입 표현식의 좌항을 분석해서 변수의 name을 반환한다.
	 * 대입 표현식의 대입의 연산순서를 계산해서 좌항 처음의 변수명을 반환한다.
	 * 
	 * 대입 연산자 '='에 대한 가공 작업을 목표로 한다. 한 라인 표현식에서 좌항의 순서는 좌에서 우로
	 * 일반적 가공 표현식의 패턴을 따른다.
	 * 만약 좌우의 패턴이 이 형식을 따르지 않는다면 null을 반환하게 된다.
	 * J=K=L=M 이라면 J=(K=(L=M)) 이다. J 가 반환되어야 한다.
	 * 
	 * @return 결과 변수명
	 * 
	 * @see EvalExpression
	 * @see AssignOPCode
	 * @see BaseExpressionResolver.getLeftVariableNames
	 * @see BaseExpressionResolver.getRightVariableName
	 * @see BaseExpressionResolver.getRightVariableNames
	 */
	public String getLeftVariableName()
	{
		String[] temp = getLeftVariableNames();
		return temp != null && temp.length != 0 ? temp[0] : null;
	}

	/**
	 * 현재 표현식의 생성 토크나이저를 반환한다.
	 * 
	 * @return 토크나이저
	 */
	public Tokenizer getTokenizer() {
		return tokenizer;
	}

	/**
	 * 토크나이저가 정규화한 표현식을 반환한다.<br>
	 * 토크나이저가 없으면 원래 표현식을 반환한다.
	 * 
	 * @return
	 */
	public String getNormalizedText() {
		return tokenizer != null ? tokenizer.getNormalizedText() : this.getExpression();
	}
	
	/**
	 * 표현식이 사칙 연산<br>
	 * 계산(+,-,*,/,%,**)만 이루어졌는지 여부를 반환한다.<br>
	 * 만약 대입 연산, 관계 연산 등이 있을 경우 false를 반환한다.
	 * 
	 * @return 사칙연산 여부
	 */
	public boolean isCalcExpression()
	{
		Expression exp = this.getRootOperand();
		
		// Only the root operator is inspected, so a + (b > c) still counts as a calculation.
		// Method calls also count.
		if ( !( exp instanceof EvalExpression ) )
			return false;
		
		KeyWord keyWord = ( ( EvalExpression )exp ).getOpCode();
		
		if(    keyWord instanceof AddOPCode || keyWord instanceof SubtractOPCode
			|| keyWord instanceof ModOPCode || keyWord instanceof CalcOPCode 
			|| keyWord instanceof MethodOPCode)
			return true;
		else
			return false;
	}
	
	/**
	 * 표현식이 대입 연산<br>
	 * 만 이루어졌는지 여부를 반환한다.
	 * 
	 * @return 대입연산 여부
	 */
	public boolean isAssignExpression()
	{
		Expression exp = this.getRootOperand();
		
		if ( !( exp instanceof EvalExpression ) )
			return false;
		
		KeyWord keyWord = ( ( EvalExpression )exp ).getOpCode();
		
		if( keyWord instanceof AssignOPCode )
			return true;
		else
			return false;
	}

	/**
	 * 표현식이 관계연산(&gt;, &lt;, ==, &gt;=, &lt;=, !=) 또는 논리연산<br>
	 * 만 이루어졌는지 여부를 반환한다.
	 * 
	 * @return 관계연산 여부
	 */
	public boolean isCompareExpression() {
		Expression exp = this.getRootOperand();
		
		if ( !( exp instanceof EvalExpression ) )
			return false;
		
		KeyWord keyWord = ( ( EvalExpression )exp ).getOpCode();
		
		if(    keyWord instanceof CompareOPCode
			|| keyWord instanceof LogicalOPCode )
			return true;
		else
			return false;
	}

	/**
	 * 표현식이 조건 연산(관계연산, 논리연산)<br>
	 * 만 이루어졌는지 여부를 반환한다.<br>
	 * asign이 true이면 대입 연산도 조건 연산으로 본다.
	 * 
	 * @param asign
	 * @return
	 */
	public boolean isConditionExpression(boolean asign) {
		Expression exp = this.getRootOperand();
		if( exp == null )
			return false;
		if ( !( exp instanceof EvalExpression ) )
			return false;
		EvalExpression evalExpression = (EvalExpression) exp;
		KeyWord opCode = evalExpression.getOpCode();
		if( opCode == null )
			return false;
		if(   !( opCode instanceof CompareOPCode )
		   && !( opCode instanceof LogicalOPCode ) 
		   && !( asign && opCode instanceof AssignOPCode ) )
			return false;
		return true;
	}
}
