package kr.obnetec.expression;

import kr.obnetec.util.EnBeanUtility;

/**
 * 변수 속성을 Bean 특성으로 변수 관리하는 클래스
 */
public class BeanVariableResolver extends VariableResolver {
	private Object bean;

	/**
	 * 생성자
	 *
	 * @param bean 변수 관리 객체
	 */
	public BeanVariableResolver(final Object bean) {
		this.bean = bean;
		// Writable, so setVariable can fall through and write into the bean.
		this.readOnly = false;
	}

	/**
	 * 해당 변수 제공(없는 경우 자동 생성)
	 *
	 * @param name 변수명
	 * @return {@link Variable} 변수 정보 객체
	 */
	@Override
	public Variable getVariable(final String name) throws ExpressionException {
		// Variables already registered in the resolver take precedence over bean fields.
		Variable var = super.getVariable(name);
		if (var != null)
			return var;
		try {
			// Each call builds a new Variable around the value read along the name path. Any
			// failure while reading is reported with the variable name.
			Object obj = EnBeanUtility.getFieldValueDrillDown(this.bean, name, true, keyWordTable);
			return new Variable(name, obj, this);
		} catch (final Exception e) {
			throw new ExpressionException(Messages.getString("BeanVariableResolver.cannotMakeVar", name), e); //$NON-NLS-1$
		}
	}

	/**
	 * 해당변수 존재 여부
	 *
	 * @param name 변수명
	 */
	@Override
	public boolean existVariable(final String name) throws ExpressionException {
		if (this.bean == null || name == null)
			return false;
		// Checks only whether the bean's class declares the name. Variables registered in the
		// resolver are not consulted.
		return EnBeanUtility.existField(this.bean.getClass(), name);
	}

	/*
	 * (non-Javadoc)
	 * @see kr.obnetec.expression.VariableResolver#setVariable(kr.obnetec.expression.Variable)
	 */
	@Override
	public boolean setVariable(final Variable var) throws ExpressionException {
		if (var == null)
			return false;
		// The bean is written only when normal registration reports failure.
		if (super.setVariable(var))
			return true; // 일반 변수등록 성공
		if (var.getName() == null)
			return false; // null 체크
		try {
			EnBeanUtility.setFieldValueDrillDown(this.bean, var.getName(), var.getValue(), false, keyWordTable);
			return true; // 기존변수 설정 성공
		} catch (final Exception e) {
			throw new ExpressionException(Messages.getString("BeanVariableResolver.cannotSetVar", var.getName()), e); //$NON-NLS-1$
		}
	}
}
