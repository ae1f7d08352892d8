package kr.obnetec.expression;

import java.io.Serializable;

/**
 * 표현식 내 변수를 정의한다. 변수의 생성은 다음 2가지 형태로 생성된다.
 * <ol>
 * <li>바인당용 변수 - 수식 파싱 과정 중에 런타임으로 바인당되는 변수</li>
 * <li>수식상수 - 수식 파싱과정 중에 이미 값들이 결정되는 상수</li>
 * </ol>
 * 
 * @see kr.obnetec.expression.VariableResolver
 */
public class Variable implements Serializable {
    private String name;
    private Object value;
    private boolean constant;
    private VariableResolver resolver;

    /**
     * 변수명을 사용하여 객체를 초기화한다.
     * 
     * @param resolver
     *            상위 변수해석기
     * @param name
     *            변수명
     */
    public Variable(String name, VariableResolver resolver) {
        this(name, null, false, resolver);
    }

    /**
     * 변수명과 바인딩 값을 사용하여 객체를 초기화한다.
     * 
     * @param resolver
     *            상위 변수해석기
     * @param name
     *            변수명
     * @param value
     *            바인딩 값
     */
    public Variable(String name, Object value, VariableResolver resolver) {
        this(name, value, false, resolver);
    }

    /**
     * 변수명과 바인딩 값과 상수 변수 여부를 사용하여 객체를 초기화한다.
     * 
     * @param resolver
     *            상위 변수해석기
     * @param name
     *            변수명
     * @param value
     *            바인딩 값
     * @param constant
     *            상수 변수 여부
     */
    public Variable(String name, Object value, boolean constant, VariableResolver resolver) {
        // A null resolver makes the variable stand-alone: assignments stay local.
        this.name = name;
        this.value = value;
        this.constant = constant;
        this.resolver = resolver;
    }

    /**
     * 변수를 문자화하여 반환한다.
     * 
     * @return 문자화된 변수
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Examples: "Var x{5}" and "Const true{true}".
        return (this.constant ? "Const " : "Var ") + this.name + "{" + this.value + "}";
    }

    /**
     * 고정 변수 여부를 반환한다.
     * 
     * @return 고정 변수 여부
     */
    public boolean isConstant() {
        return this.constant;
    }

    /**
     * 변수명을 반환한다.
     * 
     * @return name
     * @see kr.obnetec.expression.VariableResolver
     */
    public String getName() {
        return this.name;
    }

    /**
     * 변수에 바인당된 값을 반환한다.
     * 
     * @return 변수 할당된 값
     * @see kr.obnetec.expression.Variable#getName()
     */
    public Object getValue() {
        return this.value;
    }

    /**
     * 변수할당자
     * 
     * @param object
     *            변수와 바인딩된 값
     * @throws ExpressionException
     *             상수 변수에 할당하고자 할 경우
     */
    public void setValue(Object object) throws ExpressionException {
        // Constants reject assignment before anything changes.
        if (this.constant) {
            throw new ExpressionException(Messages.getString("Variable.constantVar", this.name)); //$NON-NLS-1$
        } else {
            // The value is stored before the resolver is told. If the resolver throws, this object
            // keeps the new value anyway.
            this.value = object;
            if (this.resolver != null) {
                this.resolver.setVariable(this);
            }
        }
    }

    /**
     * @param name
     *            The name to set.
     */
    public void setName(String name) {
        // Renaming does not notify the resolver.
        this.name = name;
    }
}
