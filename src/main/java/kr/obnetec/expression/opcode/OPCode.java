/*
 * Serves as the base for the operator and keyword codes of the expression evaluator. An operation
 * runs as prepare, which evaluates the left and then the right operand expression, and then eval,
 * which calls the subclass's makeResult. When the static statistics flag is on, eval also adds one
 * call and the elapsed milliseconds to a shared table keyed by the code. toStringStatistics
 * renders that table and clearStatistics empties it. The flag, the table and MATH_CONTEXT are
 * static, so all instances share them.
 */
package kr.obnetec.expression.opcode;

import java.math.MathContext;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Set;

import kr.obnetec.expression.Expression;
import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.parse.KeyWord;

/**
 * OPCode 연산자 나 키워드에 대응하는 코드 클래스
 * 
 */
public abstract class OPCode extends KeyWord {
	/**
	 * Shared decimal precision; DECIMAL64 means 16 significant digits with half-even rounding.
	 */
	public static MathContext MATH_CONTEXT = MathContext.DECIMAL64;

	/**
	 * 통계자료 수집여부
	 */
	public static boolean statistics = false;

	/**
	 * 통계자료 초기화
	 */
	public static final void clearStatistics() {
		statisticsTable.clear();
	}

	/**
	 * 통계자료 문자열
	 */
	public static final String toStringStatistics() {
		return toStringStatistics("");
	}

	/**
	 * 통계자료 문자열
	 * 
	 * @param prefix 각 줄 앞에 붙일 문자열
	 */
	public static final String toStringStatistics(String prefix) {

		// Each row shows the code, its call count and its summed milliseconds, in the order codes
		// were first recorded, since the table is a LinkedHashMap; a code called twice, taking 3
		// ms and 5 ms, shows 2 and 8.
		StringBuffer buffer = new StringBuffer();
		prefix = (prefix == null) ? "" : prefix;
		buffer.append(prefix).append("========================\n");
		buffer.append(prefix).append("OPCode \tCall \tETime\n");
		buffer.append(prefix).append("------------------------\n");

		NumberFormat nf = NumberFormat.getInstance();
		String[] ops = statisticsTable.keySet().toArray(new String[statisticsTable.size()]);
		for (int i = 0; i < ops.length; i++) {
			double[] value = statisticsTable.get(ops[i]);
			buffer.append(prefix)
			        .append(ops[i])
			        .append("\t")
			        .append(nf.format(value[0]))
			        .append("\t")
			        .append(nf.format(value[1]))
			        .append("\n");
		}
		buffer.append(prefix).append("========================\n");
		return buffer.toString();
	}

	/**
	 * 실행횟수 통계
	 */
	public static final LinkedHashMap<String, double[]> statisticsTable = new LinkedHashMap<String, double[]>();

	/**
	 * @see KeyWord
	 */
	public OPCode(String key, int tp) {
		super(key, tp, 0, null, 1);
	}

	/**
	 * @see KeyWord
	 */
	public OPCode(String key, int tp, int pri) {
		super(key, tp, pri, null, 1);
	}

	/**
	 * @see KeyWord
	 */
	public OPCode(String key, int tp, int pri, KeyWord seper, int paramc) {
		super(key, tp, pri, seper, paramc);
	}

	/**
	 * lOperand와 rOperand를 먼저 평가한 뒤 실행한다.
	 */
	public Object prepare(VariableResolver varResolver, Expression lOperand, Expression rOperand)
	        throws ExpressionException {
		Object lObj = lOperand != null ? lOperand.eval(varResolver) : null;
		Object rObj = rOperand != null ? rOperand.eval(varResolver) : null;
		return eval(varResolver, lObj, rObj);
	}

	public Object eval(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
		try {
			// The start time is taken even when statistics is off; a call that throws is never
			// counted, because the table is updated only after makeResult returns.
			long etime = System.currentTimeMillis(); // 통계용
			Object result = makeResult(varResolver, lop, rop);
			if (statistics) {
				etime = System.currentTimeMillis() - etime;
				double[] dd = statisticsTable.get(getCode());
				if (dd == null) {
					dd = new double[] { 0, 0 };
					statisticsTable.put(getCode(), dd);
				}
				dd[0]++;
				dd[1] += etime;
			}
			return result;
		} catch (ExpressionException e) {
			throw e;
		} catch (RuntimeException e) {
			// 런타임 예외는 감싸지 않고 그대로 던진다.
			throw e;
		} catch (Exception e) {
			throw new ExpressionException(Messages.getString("OPCode.unknownError"), e);
		}
	}

	public abstract Object makeResult(VariableResolver varResolver, Object lop, Object rop)
	        throws ExpressionException;

	public void getVariables(Set<String> set) {
	}

	public void cleanVariables(Set<String> set) {
	}

	public String getDescription() {
		return null;
	}

	public String toString(Object lop, Object rop) {
		return new StringBuilder("[").append(this).append("](").append(lop).append(", ").append(rop).append(")").toString();
	}

}
