/*
 * Resolves expression variables against a TemplateData, falling back to that data whenever the
 * inherited resolver does not handle a name. getVariable and setVariable both consult the
 * superclass first and only then read or write the data through its deep accessors with the
 * inherited keyWordTable, while existVariable checks only the data's top-level keys.
 */
package kr.obnetec.template.tag;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.template.TemplateData;

public class TagVariableResolver extends VariableResolver {
    private TemplateData variables;
    
    public TagVariableResolver(TemplateData map) {
        this.variables = map;
        this.readOnly = false;
    }

    @Override
    public Variable getVariable(String name) throws ExpressionException {
        Variable var = super.getVariable(name);
        if (var != null) {
            return var;
        } else { 
            try {
                // Any failure from getDeep is wrapped together with the name, so callers only ever
                // see an ExpressionException.
                var = new Variable(name, variables.getDeep(name, keyWordTable), this);
                return var;
            } catch (Exception e) {
                throw new ExpressionException("Cannot make variable! - " + name, e);
            }
        }
    }

    @Override
    public boolean existVariable(String name) throws ExpressionException {
        if (this.variables == null || name == null) {
            return false;
        } else {
            return this.variables.containsKey(name);
        }
    }

    @Override
    public boolean setVariable(Variable var) throws ExpressionException {
        if (var == null) {
            return false;
        } else if (super.setVariable(var)) {
            return true;
        } else {
            try {
                // Exceptions from putDeep are reported as false instead of being thrown.
                this.variables.putDeep(var.getName(), var.getValue(), this.keyWordTable);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
