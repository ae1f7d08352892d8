package kr.obnetec.expression;

import java.util.Date;

/**
 * 표현식에서 Date 객체 생성용 constance로서 사용되는 변수이다.
 * 
 * @see kr.obnetec.expression.Variable
 */
public class SysDateConstVariable extends Variable {

    /**
     * @see kr.obnetec.expression.Variable#Variable(String, VariableResolver)
     */
    public SysDateConstVariable(String name) {
        // The resolver is null, so assignments never reach a variable resolver.
        super(name, null);
    }

    /**
     * @see kr.obnetec.expression.Variable#Variable(String, Object, VariableResolver)
     */
    public SysDateConstVariable(String name, Object value) {
        super(name, value, null);
    }

    /**
     * @see kr.obnetec.expression.Variable#Variable(String, Object, boolean, VariableResolver)
     */
    public SysDateConstVariable(String name, Object value, boolean constant) {
        super(name, value, constant, null);
    }

    /**
     * Date 객체를 반환한다.
     * 
     * @return 현재 시스템 시각의 Date 객체
     * @see kr.obnetec.expression.Variable#getValue()
     */
    public Object getValue() {
        // A new Date is made on every read. Any value given to a constructor is never returned.
        return new Date();
    }

    /**
     * 불가함
     * 
     * @see kr.obnetec.expression.Variable#setValue(java.lang.Object)
     */
    public void setValue(Object object) {
    }

}
