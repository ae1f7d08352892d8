/*
 * Resolves expression variable names against a JDBC ResultSet. getVariable serves reserved names
 * from the inherited constant pool first, then reads the named value through EnBeanUtility using
 * this resolver's keyword table. existVariable matches the name against the result set's column
 * metadata.
 */
package kr.obnetec.expression;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import kr.obnetec.util.EnBeanUtility;

/**
 * ResultSet 객체내에 표현식 변수가 정의하였는지 여부를 구현하는 변수 해석기
 * 
 * @see VariableResolver
 */
public class ResultSetVariableResolver extends VariableResolver {

    private ResultSet variables;

    /**
     * ResultSet 객체를 기반으로 변수 해석기 객체를 생성한다.
     * 
     * @param rset
     *            ResultSet 객체
     */
    public ResultSetVariableResolver(ResultSet rset) {
        this.variables = rset;
    }

    @Override
    public Variable getVariable(String name) throws ExpressionException {

        // Reserved names such as null, true, false, sysdate and now come from the inherited
        // constant pool, so they win over a column of the same name.
        Variable var = super.getVariable(name);

        if (var != null) {
            return var;
        }

        try {
            // Whatever the lookup returns, even null, is wrapped in a non-constant Variable bound
            // to this resolver. Any failure becomes an ExpressionException that names the
            // variable.
            Object obj = EnBeanUtility.getFieldValueDrillDown(this.variables, name, true, this.keyWordTable);
            return new Variable(name, obj, this);
        }
        catch (Exception e) {
            throw new ExpressionException(Messages.getString("ResultSetVariableResolver.cannotMakeVar", name), e); //$NON-NLS-1$
        }
    }

    @Override
    public boolean existVariable(String name) throws ExpressionException {

        if (this.variables == null || name == null) {
            return false;
        }

        try {
            ResultSetMetaData meta = this.variables.getMetaData();

            int cc = meta.getColumnCount();

            // JDBC column indexes start at 1, so the loop runs from 1 to cc inclusive. The match
            // is exact and case-sensitive, so "amt" does not find a column named "AMT".
            for (int i = 1; i <= cc; i++) {
                String cName = meta.getColumnName(i);
                if (name.equals(cName)) {
                    return true;
                }
            }

            return false;
        }
        catch (Exception e) {
            throw new ExpressionException(Messages.getString("ResultSetVariableResolver.existVarFail", name), e); //$NON-NLS-1$
        }
    }
}
