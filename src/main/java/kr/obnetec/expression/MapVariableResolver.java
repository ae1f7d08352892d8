/*
 * Resolves expression variables against a caller-supplied Map and allows writes. Reads and writes
 * go to the base VariableResolver first; only when it declines is the map used, by plain key for a
 * FlatMap and otherwise through EnBeanUtility drill-down with the keyword table.
 */
package kr.obnetec.expression;

import java.util.Map;

import kr.obnetec.util.EnBeanUtility;

/**
 * @see Variable
 * @see Variable#Variable(String, Object, VariableResolver)
 */
public class MapVariableResolver extends VariableResolver
{
	protected Map<String,Object> variables;

	public MapVariableResolver(Map variables)
	{
		// Keeps the given map itself, so values put by expressions show up in the caller's map.
		this.variables = variables;
		this.readOnly = false;
	}

	protected void setValue(String var, Object obj) throws ExpressionException
	{
		if (variables instanceof FlatMap) {
			variables.put(var, obj);
		}else{
			try
			{
				EnBeanUtility.setFieldValueDrillDown(variables, var, obj, true, getKeyWordTable());
			}
			catch(Exception e)
			{
				// A failed drill-down write is wrapped in an ExpressionException naming the
				// variable and value.
				throw new ExpressionException(Messages.getString("MapVariableResolver.cannotSetVar",var,obj),e);
			}
		}
	}

	protected Object getValue(String var) throws ExpressionException
	{
		try
		{
			Object obj = null;
			if (variables instanceof FlatMap) {
				obj = variables.get(var);
			}else{
				obj = EnBeanUtility.getFieldValueDrillDown(variables, var, true, getKeyWordTable());
			}
			return obj;
		}
		catch(Exception e)
		{
			throw new ExpressionException(Messages.getString("MapVariableResolver.cannotMakeVar",var),e);
		}
	}

	/**
	 * 새로운 객체를 만들어 반환한다. variables map 에는 추가하지 않는다.
	 * @see kr.obnetec.expression.VariableResolver#getVariable(java.lang.String)
	 */
	public Variable getVariable(String var) throws ExpressionException
	{
		return getVariable(var,true);
	}

	public Variable getVariable(String var,boolean force) throws ExpressionException
	{
		Variable _var = super.getVariable(var);
		if(_var != null)
		{
			return _var;
		}
		// With force false, a name unknown to the base resolver yields null instead of a new
		// Variable read from the map.
		if(force)
		{
			return new Variable(var,getValue(var),this);
		}

		return null;
	}

	public boolean existVariable(String var) throws ExpressionException
	{
		if(variables == null || var == null)
		{
			return false;
		}
		// Checks only the exact top-level key, without the drill-down that getValue applies to
		// non-FlatMap maps.
		return variables.containsKey(var);
	}

	public boolean setVariable(Variable var)
		throws ExpressionException
	{
		if(var == null)
		{
			return false;
		}
		// The base resolver gets the first chance; only when it reports false is the value written
		// to the map.
		if(super.setVariable(var))
		{
			return true;
		}
		setValue(var.getName(),var.getValue());
		return true;
	}

	public Map<String,Object> getVariables()
	{
		return variables;
	}

	public String toString()
	{
		return variables != null ? variables.toString() : null;
	}
}
