package kr.obnetec.expression;

import java.util.Map;

import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.parse.KeyWordTable;

/**
 * for Loop 용 표현식 resolver
 */
public class ForLoopExpressionResolver extends MultiExpressionResolver {
	/** 변수명 객체 */
	protected String iteratorVarName;
	/** 시작 표현식 */
	protected ExpressionResolver startExp;
	/** 종료 표현식 */
	protected ExpressionResolver endExp;

	/**
	 * 생성자
	 *
	 * @param values
	 * @param keyTable
	 * @param iteratorVarName
	 * @param start
	 * @param end
	 * @throws ExpressionException
	 * @see MultiExpressionResolver#MultiExpressionResolver(String[], KeyWordTable)
	 */
	public ForLoopExpressionResolver(final String[] values, final KeyWordTable keyTable, final String iteratorVarName, final String start,
			final String end) throws ExpressionException {
		// The start and end texts are parsed once here and evaluated again on every evaluate call.
		super(values, keyTable);
		this.iteratorVarName = iteratorVarName;
		this.startExp = new ExpressionResolver(start, keyTable);
		this.endExp = new ExpressionResolver(end, keyTable);
	}

	/**
	 * 생성자
	 *
	 * @param exps
	 * @param keyTable
	 * @param iteratorVarName
	 * @param start
	 * @param end
	 * @throws ExpressionException
	 * @see MultiExpressionResolver#MultiExpressionResolver(BaseExpressionResolver[], KeyWordTable)
	 */
	public ForLoopExpressionResolver(final BaseExpressionResolver[] exps, final KeyWordTable keyTable, final String iteratorVarName,
			final String start, final String end) throws ExpressionException {
		super(exps, keyTable);
		this.iteratorVarName = iteratorVarName;
		this.startExp = new ExpressionResolver(start, keyTable);
		this.endExp = new ExpressionResolver(end, keyTable);
	}

	/**
	 * 생성자(내부용)
	 */
	protected ForLoopExpressionResolver() {
		super();
	}

	/**
	 * {@link ForLoopExpressionResolver} 객체 생성
	 *
	 * @return {@link BaseExpressionResolver}
	 */
	@Override
	protected BaseExpressionResolver newInstance() {
		return new ForLoopExpressionResolver();
	}

	/**
	 * {@link ForLoopExpressionResolver} 복사
	 *
	 * @param resolver {@link BaseExpressionResolver}
	 * @return {@link BaseExpressionResolver}
	 */
	@Override
	protected BaseExpressionResolver copyInternal(final BaseExpressionResolver resolver) {
		ForLoopExpressionResolver forLoopExpressionResolver = (ForLoopExpressionResolver) resolver;
		forLoopExpressionResolver.iteratorVarName = this.iteratorVarName;
		// The copy shares the start and end resolvers by reference.
		forLoopExpressionResolver.startExp = this.startExp; // copy 허용
		forLoopExpressionResolver.endExp = this.endExp; // copy 허용

		return super.copyInternal(resolver);
	}

	/**
	 * 반복 제어 변수 이름 제공
	 *
	 * @return 반복 제어 변수 이름
	 */
	public String getIteratorVarName() {
		return this.iteratorVarName;
	}

	/**
	 * 반복 횟수 제어 모드
	 *
	 * @return true: 반복횟수 포함(end 인덱스 포함), false: 반복횟수 미포함(end 인덱스 미포함)
	 */
	protected boolean isEndToEqual() {
		// By default the end is exclusive: start 0 and end 3 run i = 0, 1, 2.
		return false;
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.expression.BaseExpressionResolver#evaluate(java.lang.Object)
	 */
	@Override
	public Object evaluate(final Object variables) throws ExpressionException {
		// Both bounds are fixed before the loop starts, so changes made in the body do not alter
		// the iteration count. A null result counts as 0. Non-numeric text throws here, before the
		// monitor is started.
		int startIndex = this.startExp != null ? toNumber(this.startExp.evaluate(variables)) : 0; // 시작/종료 번호
		int endIndex = this.endExp != null ? toNumber(this.endExp.evaluate(variables)) : 0;
		Throwable t = null;
		Object result = null;
		VariableResolver variableResolver = null;

		/* 타임아웃 관련 처리 */
		final ExpressionMonitor monitor = getContextMonitor();
		// Reset after monitor.start, so the elapsed time excludes start(). This earlier value
		// covers failures raised inside start().
		long eTime = System.currentTimeMillis();
		try {
			if (monitor != null) {
				// Returning here still runs the finally block, so end() is called even though
				// start() never was.
				if (monitor.isCanceled())
					return null;
				monitor.start(this, variables);
			}

			// Only a VariableResolver goes through Variable objects. Anything else is written by
			// field path, which must already exist.
			variableResolver = variables instanceof VariableResolver ? (VariableResolver) variables : null;
			// 매 횟수마다 인덱스 관리 처리
			boolean endToEqual = isEndToEqual(); // 종료값 포함 유틸리티 [i; i <= end]
			eTime = System.currentTimeMillis();
			for (int i = startIndex; endToEqual ? i <= endIndex : i < endIndex; i++) { // loop
				// Cancellation is checked before each iteration. It returns null instead of the
				// last iteration's result.
				if (monitor != null && monitor.isCanceled())
					return null;
				try {
					if (variableResolver != null) {
						// getVariable auto-registers the iterator, which then receives the int
						// index.
						Variable variable = variableResolver.getVariable(this.iteratorVarName); // 자동 변수 등록(map variable)
						variable.setValue(i);
					} else {
						EnBeanUtility.setFieldValueDrillDown(variables, this.iteratorVarName, i); // 없는 경우는 예외
					}
				} catch (Exception e) {
					throw new ExpressionException(Messages.getString("ForLoopExpressionResolver.iteratorSetFail", i), e); //$NON-NLS-1$
				}
				try {
					// Only the last iteration's result is kept. Zero iterations leave it null.
					result = super.evaluate(variables, false);
				} catch (ExpressionException e) {
					// An exception flagged as a loop exit ends the loop quietly with null.
					if (isExistException(e))
						return null; // troubleshooting(context exception 처리(exit))
					else
						throw new ExpressionException(Messages.getString("ForLoopExpressionResolver.iteratorException", i, e.getMessage()), //$NON-NLS-1$
								(Exception) e.getCause(), e.getExpression(), e.getPosition());
				}
			}
		} catch (ExpressionException e) {
			// The exception rewrapped per iteration arrives here too. It is recorded in t so that
			// end() receives it.
			if (isExistException(e))
				return null; // troubleshooting(context exception 처리(exit))
			t = e;
			throw e;
		} catch (RuntimeException e) {
			if (isExistException(e))
				return null; // troubleshooting(context exception 처리(exit))
			t = e;
			throw e;
		} finally {
			// The iterator is cleared on every exit path. For map resolvers the key is removed;
			// otherwise the variable or field is set to null. Failures are ignored so that they
			// cannot replace the original result or exception.
			try { // 증가 변수 클리어
				if (variableResolver != null) { // variable 처리
					if (variableResolver instanceof MapVariableResolver) {
						Map<String, Object> map = ((MapVariableResolver) variableResolver).getVariables();
						if (map != null) {
							map.remove(this.iteratorVarName);
						}
					} else {
						Variable variable = variableResolver.getVariable(this.iteratorVarName);
						variable.setValue(null);
					}
				} else { // bean 처리(exception 처리했던 부분)
					EnBeanUtility.setFieldValueDrillDown(variables, this.iteratorVarName, null);
				}
			} catch (Exception e) { // null 처리 예외는 무시
			}
			if (monitor != null) {
				monitor.end(this, variables, result, t, System.currentTimeMillis() - eTime); // 종료 goal 실행
			}
		}
		return result;
	}

	/*
	 * for Loop 정상 종료 예외 filfer
	 */
	private boolean isExistException(Throwable e) {
		Throwable c = EnUtility.getCause(e);
		// Tests the cause returned by EnUtility.getCause, falling back to the exception itself
		// when that is null.
		c = c == null ? e : c;
		if (c instanceof ForLoopExitFlag)
			return true;
		return false;
	}

	/*
	 * 숫자 변환
	 */
	private int toNumber(Object object) {
		if (object != null) {
			if (object instanceof Number) {
				return ((Number) object).intValue();
			} else {
				// Text is parsed as a double and then truncated: "2.9" gives 2 and "-1.5" gives
				// -1. Non-numeric text throws NumberFormatException.
				return Double.valueOf(object.toString()).intValue(); // 문자 번환 처리
			}
		}

		return 0;
	}

	/**
	 * 시작 인덱스 반환
	 *
	 * @return 시작 인덱스
	 */
	public int getStart(Object variables) throws ExpressionException {
		// Evaluated again on each call with the same conversion as evaluate, so the value can
		// differ between calls.
		return this.startExp != null ? toNumber(this.startExp.evaluate(variables)) : 0;
	}

	/**
	 * 끝 인덱스 반환
	 *
	 * @return 끝 인덱스
	 */
	public int getEnd(Object variables) throws ExpressionException {
		return this.endExp != null ? toNumber(this.endExp.evaluate(variables)) : 0;
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.expression.BaseExpressionResolver#toString(java.lang.String)
	 */
	@Override
	public String toString(String prefix) {
		prefix = prefix == null ? "" : prefix; //$NON-NLS-1$
		final StringBuffer buffer = new StringBuffer();
		buffer.append(String.valueOf(prefix) + "LOOP(" + this.iteratorVarName + "=" + this.startExp + "..." + this.endExp + ")\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// Cuts the prefix at its first '[' before indenting the body, so "  [1]" becomes "  " plus
		// four spaces.
		int idx = prefix.indexOf('[');
		if (idx != -1)
			prefix = prefix.substring(0, idx);
		buffer.append(super.toString(String.valueOf(prefix) + "    ")); //$NON-NLS-1$
		return buffer.toString();
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.expression.BaseExpressionResolver#getExpression()
	 */
	@Override
	public String getExpression() {
		return getExpression("Loop"); //$NON-NLS-1$
	}

	/**
	 * 해당 resolver 를 구성하는 표현식 값 반환
	 *
	 * @param title
	 * @return 표현식 표현값
	 */
	public String getExpression(final String title) {
		return title + "(" + this.iteratorVarName + "=" + this.startExp + "..." + this.endExp + ")"; //$NON-NLS-1$
	}

	/**
	 * 시작 표현식 반환
	 *
	 * @return 시작 표현식
	 */
	public ExpressionResolver getStartExp() {
		return this.startExp;
	}

	/**
	 * 종료 표현식 반환
	 *
	 * @return 종료 표현식
	 */
	public ExpressionResolver getEndExp() {
		return this.endExp;
	}
}
