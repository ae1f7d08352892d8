package kr.obnetec.util.parse;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;

import kr.obnetec.util.EnUtility;

/**
 * Parsing 오류 처리 Exception
 */
public class ParseException extends Exception {

	/**
	 * Parsing 대상 Expression
	 */
	private String expression;

	/**
	 * Error position
	 */
	private int position;

	/**
	 * Creates a new <code>ParseException</code> instance.
	 * @param msg Error message
	 */
	public ParseException(String msg) {
		// A position of -1 means the position is unknown. getMessage then omits the column, and
		// getDetailMessage returns null.
		this(msg, null, null, -1);
	}

	/**
	 * Creates a new <code>ParseException</code> instance.
	 * @param msg Error message
	 * @param e Error object
	 */
	public ParseException(String msg, Exception e) {
		this(msg, e, null, -1);
	}

	/**
	 * Creates a new <code>ParseException</code> instance.
	 * @param msg Error message
	 * @param exp Parsing 대상 Expression
	 * @param pos Error position
	 */
	public ParseException(String msg, String exp, int pos) {
		this(msg, null, exp, pos);
	}

	/**
	 * Creates a new <code>ParseException</code> instance.
	 * @param msg Error message
	 * @param e Error object
	 * @param exp Parsing 대상 Expression
	 * @param pos Error position
	 */
	public ParseException(String msg, Exception e, String exp, int pos) {
		super(msg, e);
		expression = exp;
		position = pos;
	}

	/**
	 * Error message 반환
	 * 
	 * @return Error message
	 */
	public String getMessage() {
		String msg = super.getMessage();
		// A null message becomes empty, so the result can start directly with " - [".
		StringBuffer buffer = new StringBuffer(msg != null ? msg : ""); //$NON-NLS-1$
		if (expression != null) {
			buffer.append(" - [").append(expression).append("]"); //$NON-NLS-1$ //$NON-NLS-2$
			// Position 0 is still reported. Only negative positions drop the column part.
			if (position >= 0) {
				buffer.append(" ").append(Messages.getString("ParseException.column")).append(position); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return buffer.toString();
	}

	/**
	 * Error message만 반환
	 * @return Error message
	 */
	public String getMessageOnly() {
		return super.getMessage();
	}

	/**
	 * Stack trace print
	 */
	public void printStackTrace() {
		// This writes to System.out, not System.err. The writer is created with autoflush on.
		printStackTrace(new PrintWriter(new OutputStreamWriter(System.out), true));
	}

	/**
	 * Stack trace print
	 */
	public void printStackTrace(PrintStream s) {
		printStackTrace(new PrintWriter(new OutputStreamWriter(s), true));
	}

	/**
	 * Stack trace print
	 */
	public void printStackTrace(PrintWriter s) {
		// The expression with its caret marker is printed ahead of the trace and is skipped when
		// there is no detail.
		String detailMessage = getDetailMessage(""); //$NON-NLS-1$
		if (!EnUtility.isBlank(detailMessage)) s.println(detailMessage);
		super.printStackTrace(s);
		s.flush();
	}

	/**
	 * 에러 데이터 기반 String 반환
	 * @return 에러 데이터 String
	 */
	public String getDetailMessage(String prefix) {
		if (expression == null || position == -1) return null;
		StringBuffer buffer = new StringBuffer();

		int pos = position;
		// A leading line break does not take a column on the printed line, so the caret moves
		// left. For "\r\nA+" at position 3, pos becomes 1, which gives "-^" under the '+'. This
		// adjustment applies only when the expression has more than 2 characters.
		if (expression.length() > 2) {
			if (expression.charAt(0) == '\r' || expression.charAt(0) == '\n') pos--;
			if (expression.charAt(1) == '\n') pos--;
		}

		byte[] temp = new byte[Math.max(pos, 0)];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = '-';
		}
		buffer.append(prefix).append((Messages.getString("ParseException.errorPosition") + position)).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		buffer.append(prefix).append(expression).append("\r\n"); //$NON-NLS-1$
		// The marker line is pos dashes followed by '^', aligned under the error column.
		buffer.append(prefix).append(new String(temp) + "^"); //$NON-NLS-1$
		return buffer.toString();
	}

	/**
	 * Parsing 대상 Expression 반환
	 * @return Expression
	 */
	public String getExpression() {
		return expression;
	}

	/**
	 * Error 위치 반환
	 * @return Error 위치
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Parsing 대상 Expression 설정
	 * @param expr Expression
	 */
	public void setExpression(String expr) {
		expression = expr;
	}

	/**
	 * Error 위치 설정
	 * @param pos Error 위치
	 */
	public void setPosition(int pos) {
		position = pos;
	}
}
