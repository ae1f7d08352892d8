package kr.obnetec.sql;

/**
 * Holder for the Parameters that DBHelper.makeSqlStr finds in an SQL text, in their order in the
 * text.
 */
public class Parameters {
	private Parameter[] params;

	public Parameters() {
	}

	public Parameter[] getParams() {
		return params;
	}

	public void setParams(Parameter[] params) {
		this.params = params;
	}

	/**
	 * Deep copy: every Parameter is copied with its own value array, so values set on the copy do
	 * not reach this object.
	 */
	public Parameters copy() {
		Parameters copy = new Parameters();
		if (params != null) {
			Parameter[] newParams = new Parameter[params.length];
			for (int i = 0; i < params.length; i++) {
				Parameter p = params[i];
				if (p != null) {
					Object[] values = p.getValues();
					newParams[i] = new Parameter(p.getName(), p.getType(), values != null ? values.clone() : null);
				}
			}
			copy.params = newParams;
		}
		return copy;
	}
}
