package kr.obnetec.logic;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.JavaKeyWordTable;
import kr.obnetec.expression.MultiExpressionResolver;
import kr.obnetec.util.EnUtility;

/**
 * 
 * <b>모니터를 이용해서 로그를 기록한다. 설정된
 * {@link kr.obnetec.logic.ExecuteMonitor} 가 없으면 표준 출력으로 기록을 남긴다.</b>
 */
public class LogLogicElement extends NextableLogicElement {

	/**
	 * error로그 설정을 나타내는 이름.
	 */
	public static final String MODE_ERROR = "error";

	/**
	 * warn로그 설정을 나타내는 이름.
	 */
	public static final String MODE_WARN = "warn";

	/**
	 * info로그 설정을 나타내는 이름.
	 */
	public static final String MODE_INFO = "info";

	/**
	 * debug로그 설정을 나타내는 이름.
	 */
	public static final String MODE_DEBUG = "debug";

	/**
	 * trace로그 설정을 나타내는 이름.
	 */
	public static final String MODE_TRACE = "trace";

	/**
	 * Mode strings are compared with ==, so every stored value must be interned; this literal
	 * already is.
	 */
	private String mode = MODE_INFO;

	private String expression;

	private MultiExpressionResolver expressionResolver;

	public LogLogicElement() {
		super(null, null, null);
	}

	/**
	 * LogLogicElement 를 생성한다.
	 * 
	 * @param mode
	 *            logger 의 mode 를 설정한다. 설정된 logger 가 없을 경우 표준 출력으로 내보낸다.
	 */
	public LogLogicElement(String id, String desc, String next, String mode) {
		super(id, desc, next);
		this.setMode(mode);
	}

	public void init(LogicHandler handler) throws LogicException {
		super.init(handler);
		try {
			this.expressionResolver = new MultiExpressionResolver(this.expression, handler.getKeyWordTable());
		} catch (ExpressionException e) {
			throw new LogicException(Messages.getString("LogLogicElement.expressionError", this.expression), e);
		}
	}

	public LogicElement execute(final LogicExecuteContext context) throws Exception {
		if (this.expressionResolver != null) {
			Object re = this.expressionResolver.evaluate(context.variableMap);

			// A null result is logged as an empty line.
			String message = re != null ? re.toString() : "";

			// \n -> 개행으로 바꾼다.
			message = message.replace("\\n", "\n");
			message = message.replace("\\r", "\r");

			ExecuteMonitor monitor = context.getMonitor();
			if (monitor != null) {
				// Identity comparison works only because setMode interns. With a monitor, an
				// unrecognised mode logs nothing.
				if (MODE_ERROR == mode) {
					monitor.error(message);
				} else if (MODE_WARN == mode) {
					monitor.warn(message);
				} else if (MODE_INFO == mode) {
					monitor.info(message);
				} else if (MODE_DEBUG == mode) {
					monitor.debug(message);
				} else if (MODE_TRACE == mode) {
					monitor.trace(message);
				}
			} else {
				// Without a monitor, only error goes to stderr; every other mode, unrecognised
				// ones included, goes to stdout.
				if (MODE_ERROR == mode) {
					System.err.println(message);
				} else {
					System.out.println(message);
				}
			}
		}
		return super.execute(context);
	}

	/**
	 * Retrieves the expression.
	 * 
	 * @return the expression.
	 */
	public String getExpression() {
		return this.expression;
	}

	public void setExpression(String exp) {
		this.expression = exp;
	}

	/**
	 * 로그 모드를 가져온다.
	 * 
	 * @return 로그 모드.
	 */
	public String getMode() {
		return this.mode;
	}

	/**
	 * 로그 mode를 설정한다.
	 * 
	 * @param mode
	 *            error, warn, info, debug, trace중 하나가 설정된다. null이 사용되면 info가
	 *            기본으로 사용된다.
	 */
	public void setMode(String mode) {
		// Interning lets a mode read from configuration match the MODE constants by identity.
		this.mode = mode != null ? mode.intern() : MODE_INFO;
	}

	/**
	 * 1. id 2. 표현식 오류
	 */
	public String validateError() {
		String message = super.validateError();
		if (message != null) {
			return message;
		}
		if (!EnUtility.isBlank(this.expression)) {
			try {
				// Compiled only to check the expression; the resolver built in init is kept.
				new MultiExpressionResolver(this.expression, JavaKeyWordTable.INSTANCE);
			} catch (ExpressionException e) {
				return Messages.getString("LogLogicElement.expressionError", this.expression);
			}
		}
		return null;
	}

	public String validateWarning() {
		String message = super.validateWarning();
		if (message != null) {
			return message;
		}
		if (EnUtility.isBlank(this.expression)) {
			return Messages.getString("LogLogicElement.expressionIsNull");
		}
		return null;
	}

}
