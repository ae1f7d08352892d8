/*
 * Parses a text argument into a java.util.Date with SimpleDateFormat. An optional second argument
 * gives the pattern; "yyyy-MM-dd" is used when it is absent or null. Null and Date arguments are
 * returned as they are. Text that does not match the pattern is rethrown as ExpressionException
 * naming the value and the pattern.
 */
package kr.obnetec.expression.opcode.method;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 문자열을 날짜형으로 변경한다. <br/>
 * 예) "2007.10.17" -> date (2007.10.17)
 */
@SuppressWarnings("unchecked")
public class ToDateMethod extends MethodOPCode {

    /**
     * Pattern used when no pattern argument is given or it is null.
     */
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd";
    
    public ToDateMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    @Override
    public Object makeResult(final VariableResolver varResolver, final ArrayList params) throws ExpressionException {
        // One or two arguments are allowed: the text and an optional pattern.
        if (params.size() < 1 || params.size() > 2)
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));

        Object paramA = params.get(0);
        Object paramB = null;
        if (params.size() == 2){
            paramB = params.get(1);
        }
        // A Date returns unchanged without any parsing, so calling this on a value that is already
        // a date is harmless and the pattern is ignored.
        if (paramA == null || paramA instanceof Date) {
            return paramA;
        }
        if( paramB == null)
            paramB = DEFAULT_FORMAT;
        
        try {
            // parse(String) reads only from the start and does not need to consume the whole text,
            // and the formatter is lenient. "2007-10-17abc" parses as 17 Oct 2007 at midnight in
            // the default time zone, and "2007-13-01" rolls over to 1 Jan 2008.
            SimpleDateFormat dateFormat = new SimpleDateFormat(paramB.toString());
            return dateFormat.parse(paramA.toString());
        } catch (ParseException e) {
            throw new ExpressionException(Messages.getString("ToDateMethod.invalidDateFormat", paramA, paramB));
        }
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    @Override
    public String getSignature() { return "str, " + "\"pattern\""; }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    @Override
    public String getDescription() { return Messages.getString("ToDateMethod.1"); }

}
