/*
 * Carries an exception type name alongside the inherited next-element link; apart from its
 * accessors, only validateWarning reads the type.
 */
package kr.obnetec.logic;

import kr.obnetec.util.EnUtility;

public class ExceptionHandlerLogicElement extends NextableLogicElement {

	private String exceptionType;

	public ExceptionHandlerLogicElement() {
		super(null, null, null);
	}

	public ExceptionHandlerLogicElement(String id, String desc, String nextId,
			String exceptionType) {
		super(id, desc, nextId);
		this.exceptionType = exceptionType;
	}

	/**
	 * @return the exceptionType
	 */
	public String getExceptionType() {
		return exceptionType;
	}

	/**
	 * @param exceptionType the exceptionType to set
	 */
	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}

	@Override
	public String validateWarning() {
		String message = super.validateWarning();
		if (message != null) {
			return message;
		}
		// Inherited warnings take precedence, so a blank type is reported only when they are
		// absent.
		if (EnUtility.isBlank(exceptionType)) {
			return Messages
					.getString("ExceptionHandlerLogicElement.exceptionNull");
		}
		return null;
	}

}
