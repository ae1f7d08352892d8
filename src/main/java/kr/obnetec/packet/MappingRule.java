package kr.obnetec.packet;

import java.io.Serializable;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.expression.JavaKeyWordTable;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.parse.KeyWordTable;

/**
 * A named value expression with an optional condition. Only the strings are serialized; the parsed
 * expressions are transient and rebuilt on demand after deserialization.
 */
public class MappingRule implements Serializable {
	static final long serialVersionUID = -7232247971744781888L;

	/**
	 * 매핑 이름
	 */
	private String name;

	/**
	 * 매핑 값
	 */
	private String value;

	/**
	 * 매핑 조건
	 */
	private String condition;

	/**
	 * 매핑 표현식
	 */
	private transient ExpressionResolver expression;

	/**
	 * 매핑 조건 표현식
	 */
	private transient ExpressionResolver conditionExpression;

	/**
	 * 생성자
	 */
	public MappingRule() {
		super();
	}

	/**
	 * 매핑룰 생성자
	 * 
	 * @param name
	 *            이름
	 * @param value
	 *            값
	 */
	public MappingRule(String name, String value) {
		this(name, value, null);
	}

	/**
	 * 매핑룰 생성자
	 * 
	 * @param name
	 *            이름
	 * @param value
	 *            값
	 * @param condition
	 *            조건
	 */
	public MappingRule(String name, String value, String condition) {
		super();
		this.name = name;
		this.value = value;
		this.condition = condition;
	}

	/**
	 * 매핑룰 생성자
	 * 
	 * @param name
	 *            이름
	 * @param expression
	 *            값
	 * @param conditionExpression
	 *            조건
	 */
	public MappingRule(String name, ExpressionResolver expression, ExpressionResolver conditionExpression) {
		super();
		this.name = name;
		this.expression = expression;
		this.conditionExpression = conditionExpression;
	}

	/**
	 * 표현식 초기화
	 * 
	 * @throws ExpressionException
	 */
	public void initExpressions() throws ExpressionException {
		// Blank strings leave the current expressions in place.
		if (!EnUtility.isBlank(value)) {
			expression = initExpressions(value);
		}
		if (!EnUtility.isBlank(condition)) {
			conditionExpression = initExpressions(condition);
		}
	}

	/**
	 * 표현식 초기화
	 * 
	 * @param exp
	 *            표현식
	 * @return 표현식결과
	 * @throws ExpressionException
	 */
	protected ExpressionResolver initExpressions(String exp) throws ExpressionException {
		if (!EnUtility.isBlank(exp)) {
			// Parsed with getKeyWordTable(); subclasses override that to change the keywords.
			return new ExpressionResolver(exp, getKeyWordTable());
		}
		return null;
	}

	/**
	 * 키워드 테이블을 반환한다.
	 * 
	 * @return 키워드 테이블
	 */
	protected KeyWordTable getKeyWordTable() {
		return JavaKeyWordTable.INSTANCE;
	}

	@Override
	public String toString() {
		// Shows the raw value first, then the expression text, otherwise an empty string.
		return name + "=" + (value != null ? value : expression != null ? expression.getExpression() : "");
	}

	/**
	 * 매핑 이름을 반환한다.
	 * 
	 * @return 매핑 이름
	 */
	public String getName() {
		return name;
	}

	/**
	 * 매핑 이름을 설정한다.
	 * 
	 * @param name
	 *            매핑 이름
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 매핑 값을 반환한다.
	 * 
	 * @return 매핑 값
	 */
	public String getValue() {
		return value;
	}

	/**
	 * 매핑 값을 설정한다.
	 * 
	 * @param value
	 *            매핑 값
	 */
	public synchronized void setValue(String value) {
		// Clearing the cache makes the next getValueExpression parse the new value. This also
		// drops an expression given to the constructor.
		this.value = value;
		expression = null;
	}

	/**
	 * Parses on first call and caches the result. A blank value gives null and is checked again on
	 * every call.
	 */
	public synchronized ExpressionResolver getValueExpression() throws ExpressionException {
		if (expression == null) {
			expression = initExpressions(value);
		}
		return expression;
	}

	/**
	 * 매핑 조건을 반환한다.
	 * 
	 * @return 매핑 조건
	 */
	public String getCondition() {
		return condition;
	}

	/**
	 * 매핑 조건을 설정한다.
	 * 
	 * @param condition
	 *            매핑 조건
	 */
	public synchronized void setCondition(String condition) {
		this.condition = condition;
		// Clearing the cache makes the next getConditionExpression parse the new condition.
		conditionExpression = null;
	}

	public synchronized ExpressionResolver getConditionExpression() throws ExpressionException {
		if (conditionExpression == null) {
			conditionExpression = initExpressions(condition);
		}
		return conditionExpression;
	}
}
