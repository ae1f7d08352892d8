package kr.obnetec.expression;

import java.math.BigDecimal;

import kr.obnetec.expression.opcode.OPCode;
import kr.obnetec.expression.opcode.asign.AssignOPCode;
import kr.obnetec.expression.opcode.calc.DivideOPCode;
import kr.obnetec.expression.opcode.calc.DividedByZeroException;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.util.parse.KeyWord;

/**
 * 2개 피연사자를 가진 표현식 정의 클래스
 */
public class EvalExpression extends Expression {
	private KeyWord opCode;
	private int offset;

	private Expression lOperand;
	private Expression rOperand;

	private boolean parenthesis; // group 의 괄호 식별구성, parse time refer

	/**
	 * 생성자
	 *
	 * @param op
	 * @param offset
	 * @param l
	 * @param r
	 */
	public EvalExpression(final KeyWord op, final int offset, final Expression l, final Expression r) {
		this(op, offset, l, r, false);
	}

	/**
	 * 생성자
	 *
	 * @param op
	 * @param off
	 * @param l
	 * @param r
	 * @param ph
	 */
	EvalExpression(final KeyWord op, final int off, final Expression l, final Expression r, final boolean ph) {
		this.opCode = op;
		setSeperator(op.getSeperator());
		this.offset = off;
		this.lOperand = l;
		this.rOperand = r;
		this.parenthesis = ph;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see kr.obnetec.expression.Expression#eval(kr.obnetec.expression.VariableResolver)
	 */
	@Override
	public Object eval(final VariableResolver varResolver) throws ExpressionException {
		// Keywords that are not OPCode instances fail here, before either operand is evaluated.
		if (!(opCode instanceof OPCode)) {
			throw new ExpressionException(Messages.getString("EvalExpression.isNotOpCode", opCode.getCode())); //$NON-NLS-1$
		}
		try {
			return ((OPCode) opCode).prepare(varResolver, lOperand, rOperand);
		} catch (final EvalException re) {
			// Rethrown unchanged so the innermost node's offset survives. This catch must stay
			// before the RuntimeException catch, or each parent node would wrap the exception
			// again.
			throw re;
		} catch (final DividedByZeroException de) {
			// When the ignore flag is set, division by zero yields 0 under MATH_CONTEXT. A warning
			// is logged only if a context logger exists and warn is enabled.
			if (!DivideOPCode.divideZeroIgnore) {
				throw de;
			} else { // zero 나누기 예외 무시
				ILogger logger = BaseLogger.getContextLogger();
				if (logger != null && logger.isWarn()) {
					logger.warn(Messages.getString("EvalExpression.divideZero", toString())); //$NON-NLS-1$
				}
				return new BigDecimal(0, OPCode.MATH_CONTEXT);
			}
		} catch (final RuntimeException re) {
			// Other runtime failures are wrapped with this node so that an offset is available.
			throw new EvalException(re.getMessage(), re, this);
		} catch (final ExpressionException ee) {
			// Only an unset position is filled in, so the deepest node that reports a position
			// keeps it.
			if (ee.getPosition() == -1) {
				ee.setPosition(offset);
			}
			throw ee;
		}
	}

	@Override
	public String toString() {
		if (opCode != null && opCode instanceof OPCode) {
			return ((OPCode) opCode).toString(lOperand, rOperand);
		}
		// Fallback form for non-OPCode keywords, for example "[op](l, r)".
		return new StringBuilder("[").append(opCode == null ? "" : opCode).append("](").append(lOperand).append(", ").append(rOperand) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(")").toString();
	}

	/**
	 * left/right operand 재성정(priority 재정렬, 다중 assign 트리 변형)
	 *
	 * @param opcode
	 * @return 재설정한 operand 노드(null: 재설정작업 없는경우)
	 */
	EvalExpression getRExpression(final KeyWord opcode) {
		// 다음 연산자가 높은 경우 single assign 재성정
		if (opCode.getPriority() >= opcode.getPriority() && !(opCode instanceof AssignOPCode && opcode instanceof AssignOPCode)) // 좌측 assign 우선(우측결합)
			return null;
		// 현재 연산자가 작은 경우 재성정 체크 대상
		if (rOperand instanceof EvalExpression) {
			// Walks down the right spine past non-parenthesized nodes. It returns the deepest node
			// whose operator binds looser than opcode, or null when this node already binds at
			// least as tightly. Chained assignments are the exception: they keep descending, which
			// makes "a = b = c" associate to the right.
			EvalExpression exp = (EvalExpression) rOperand;
			if (!exp.isParenthesis()) { // top 제외안함(반환값이 그룹값 조정값임)
				EvalExpression rExp = exp.getRExpression(opcode);
				return rExp != null ? rExp : this;
			} else { // group op은 우선안함
				return this;
			}
		} else {
			return this;
		}
	}

	public Expression getLOperand() {
		return lOperand;
	}

	public KeyWord getOpCode() {
		return opCode;
	}

	public Expression getROperand() {
		return rOperand;
	}

	public void setLOperand(final Expression operand) {
		lOperand = operand;
	}

	public void setOpCode(final KeyWord code) {
		opCode = code;
	}

	public void setROperand(final Expression operand) {
		rOperand = operand;
	}

	public boolean isParenthesis() {
		return parenthesis;
	}

	public void setParenthesis(final boolean b) {
		this.parenthesis = b;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see kr.obnetec.expression.Expression#getOffset()
	 */
	@Override
	public int getOffset() {
		return offset;
	}
}
