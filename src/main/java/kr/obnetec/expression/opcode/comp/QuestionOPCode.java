/*
 * Evaluates the ternary 'cond ? a : b'. prepare evaluates the condition, which must be a Boolean
 * after Variable unwrapping. The right operand must be an EvalExpression whose left and right
 * sub-expressions are the two branches, and only the chosen branch is evaluated. makeResult
 * returns null regardless of its operands.
 */
package kr.obnetec.expression.opcode.comp;

import kr.obnetec.expression.EvalExpression;
import kr.obnetec.expression.Expression;
import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;
import kr.obnetec.util.parse.KeyWord;

/**
 * ? 연산자<br>
 * 'LOperand ? ROperand '에서 사용된다. ROperand = e1 : e2 형태로 두 개의 값을 가지고 있다.
 */
public class QuestionOPCode extends OPCode {
    private static final long serialVersionUID = 8988650420576436471L;

    public QuestionOPCode(String key, int tp, int pri, KeyWord seper, int paramc) {
        super(key, tp, pri, seper, paramc);
    }

    @Override
    public Object prepare(VariableResolver varResolver, Expression lOperand, Expression rOperand)
            throws ExpressionException {
        // A missing left operand leaves lObj null, which fails the Boolean check below and raises
        // an ExpressionException.
        Object lObj = (lOperand != null) ? lOperand.eval(varResolver) : null;
        if (lObj instanceof Variable) {
            lObj = ((Variable) lObj).getValue();
        }
        if (!(lObj instanceof Boolean)) {
            throw new ExpressionException(Messages.getString("QuestionOPCode.isNotBoolean", lObj)); //$NON-NLS-1$
        }
        boolean re = ((Boolean) lObj).booleanValue();
        // The 'a : b' part must reach here as one EvalExpression; anything else is rejected with
        // an ExpressionException.
        if (!(rOperand instanceof EvalExpression)) {
            throw new ExpressionException(Messages.getString("QuestionOPCode.invalidParamCount")); //$NON-NLS-1$
        }
        EvalExpression valueExp = (EvalExpression) rOperand;
        // Only the selected branch is evaluated, so 'x ? a : b' with x true never evaluates b.
        if (re) {
            return valueExp.getLOperand().eval(varResolver);
        } else {
            return valueExp.getROperand().eval(varResolver);
        }
    }

    @Override
    public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
        return null;
    }

    @Override
    public String getDescription() {
        return Messages.getString("QuestionOPCode.desc"); //$NON-NLS-1$
    }
}
