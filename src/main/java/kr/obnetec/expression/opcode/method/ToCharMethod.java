/*
 * Formats a date argument as text with SimpleDateFormat. An optional second argument gives the
 * pattern; "yyyy-MM-dd" is used when it is absent or null. A null date gives null. Formatting
 * failures are rethrown as ExpressionException carrying both the value and the pattern.
 */
package kr.obnetec.expression.opcode.method;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 날짜형태를 문자열로 변환<br/>
 * 예) 2007.10.17
 */
@SuppressWarnings("unchecked")
public class ToCharMethod extends MethodOPCode {

    /**
     * Pattern used when the caller passes no second argument or passes null for it.
     */
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd";

    public ToCharMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    @Override
    public Object makeResult(final VariableResolver varResolver, final ArrayList params) throws ExpressionException {
        // One or two arguments are allowed: the value and an optional pattern.
        if (params.size() < 1 || params.size() > 2)
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));

        Object paramA = params.get(0);
        Object paramB = null;
        if (params.size() == 2) {
            paramB = params.get(1);
        }
        // The null check comes before the pattern is read, so a null value returns null even when
        // the pattern is malformed.
        if (paramA == null) {
            return null;
        }
        if (paramB == null) {
            paramB = DEFAULT_FORMAT;
        }

        try {
            // A new formatter is built on each call, so no SimpleDateFormat is shared between
            // calls; 17 Oct 2007 with pattern "yyyy.MM.dd" gives "2007.10.17".
            SimpleDateFormat dateFormat = new SimpleDateFormat(paramB.toString());
            return dateFormat.format(paramA);
        } catch (IllegalArgumentException e) {
            throw new ExpressionException(Messages.getString("ToCharMethod.invalidDateFormat", paramA, paramB));
        }
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    @Override
    public String getSignature() {
        return "date, " + "\"pattern\"";
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    @Override
    public String getDescription() {
        return Messages.getString("ToCharMethod.1");
    }

}
