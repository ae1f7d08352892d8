package kr.obnetec.expression;

import kr.obnetec.util.parse.ParseUtility;

/**
 * 피연산자를 위한 클래스
 * 
 * @see kr.obnetec.expression.Expression
 */
public class ValueExpression extends Expression {

    /**
     * -1 means the position in the source text is unknown.
     */
    private int offset = -1;
    private Object value;

    /**
     * 표현식 상수 객체를 생성한다.
     * 
     * @param val
     *            상수 멤버
     */
    public ValueExpression(Object val) {
        this(val, -1);
    }

    /**
     * 표현식 상수 객체를 생성한다.
     * 
     * @param val
     *            상수 멤버
     * @param off
     *            표현식 문자열 내 표현식 객체가 나온 위치 off set
     */
    public ValueExpression(Object val, int off) {
        this.value = val;
        this.offset = off;
    }

    /**
     * 내부 상수값의 변수 여부에 따라 변수 여부 표식을 지원한다.
     * 
     * @return 변수 여부
     */
    public boolean isVariable() {
        // Only String values can count as variables.
        if (this.value instanceof String && ParseUtility.isVariable((String) this.value)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 표현식 객체를 계산한다.
     * 
     * @return 계산 결과 객체
     * @exception ExpressionException
     *                변수가 정의되지 않았거나, constance를 리턴받지 못했을 경우
     * @see kr.obnetec.expression.Expression#eval(kr.obnetec.expression.VariableResolver)
     */
    public Object eval(VariableResolver varResolver) throws ExpressionException {

        Object obj = null;

        // A null value evaluates to null without touching the resolver.
        if (this.value == null) {
            return null;
        }

        if (this.value instanceof String) {
            try {
                String strValue = (String) this.value;

                // Variable names are tested before numbers and text, so a token that qualifies as
                // a name is never read as a literal.
                if (ParseUtility.isVariable(strValue)) {
                    // Returns the Variable object itself, not its value. Only this branch
                    // tolerates a null varResolver.
                    Variable var = varResolver != null ? varResolver.getVariable(strValue) : null;
                    if (var == null) {
                        throw new ExpressionException(Messages.getString("ValueExpression.undefinedVar", strValue)); //$NON-NLS-1$
                    } else {
                        obj = var;
                    }

                } else if (varResolver.getKeyWordTable().isNumber(strValue)) {
                    // The number format follows the resolver's keyword table. This branch requires
                    // a non-null varResolver.
                    obj = varResolver.getKeyWordTable().toNumber(strValue);

                } else if (ParseUtility.isText(strValue)) {
                    // Drops the first and last characters, the delimiters around the text.
                    obj = strValue.substring(1, strValue.length() - 1);
                } else {
                    // Any other token is returned as raw text.
                    obj = strValue;
                }
            } catch (ExpressionException e) {
                // Only an unset position is filled, so an inner position is kept.
                if (e.getPosition() == -1) {
                    e.setPosition(this.offset);
                }
                throw e;
            }
        } else {
            obj = this.value;
        }

        return obj;
    }

    /**
     * 피연산자를 문자화하여 반환한다.
     * 
     * @return 문자화된 피연산자
     * @see kr.obnetec.expression.Expression#toString()
     */
    public String toString() {
        // A null value prints as "null".
        return "" + this.value;
    }

    /**
     * @return Returns the value.
     */
    public Object getValue() {
        return this.value;
    }

    /**
     * @param value
     *            The value to set.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * @return the offset
     */
    public int getOffset() {
        return this.offset;
    }
}
