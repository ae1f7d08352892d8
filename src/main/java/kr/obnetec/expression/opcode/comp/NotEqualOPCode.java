/*
 * Negates EqualOPCode's result, keeping the same nullCheck setting, so with it on, two nulls give
 * false.
 */
package kr.obnetec.expression.opcode.comp;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 같지 않음 비교 연산자<br>
 * 'a ~= b','a != b'에 사용된다.
 */
public class NotEqualOPCode extends EqualOPCode {
    private static final long serialVersionUID = -2159250637796994078L;

    public NotEqualOPCode(String key, int tp, int pri, boolean nc) {
        super(key, tp, pri, nc);
    }

    @Override
    public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
        // The cast holds because EqualOPCode.makeResult returns a Boolean on every path.
        return !(((Boolean) super.makeResult(varResolver, lop, rop)).booleanValue());
    }

    @Override
    public String getDescription() {
        return Messages.getString("NotEqualOPCode.0");
    }

}
