/*
 * Subtracts the calendar year of the second date from that of the first and returns the difference
 * as a BigDecimal. Each argument may be a Date or text in "yyyy-MM-dd" form. A null argument gives
 * null. Text that cannot be parsed becomes an ExpressionException naming the offending text.
 */
package kr.obnetec.expression.opcode.method;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * 두개의 날짜 문자열의 연도를 뺄셈한다.<br/>
 * 예) "2007-10-17" - "2006-10-17" -> 1 (2007-10-17 과 2006-10-17 사이의 연도)
 */
@SuppressWarnings("unchecked")
public class YearSubtractMethod extends MethodOPCode {

    public YearSubtractMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    @Override
    public Object makeResult(final VariableResolver varResolver, final ArrayList params) throws ExpressionException {
        // Exactly two arguments are required.
        if (params.size() != 2)
            throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));

        Object paramA = params.get(0);
        Object paramB = params.get(1);
        if (paramA == null || paramB == null) {
            return null;
        }

        // Holds whichever text was parsed last, so the error message names the argument that
        // failed to parse.
        String str = null;
        try {
            Date lDate = null;
            Date rDate = null;

            SimpleDateFormat sdf = null;
            if (paramA instanceof Date) {
                lDate = (Date) paramA;
            } else {
                // The formatter is created only when a text argument needs it and is reused for
                // the second argument.
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                lDate = sdf.parse(str = paramA.toString());
            }

            if (paramB instanceof Date) {
                rDate = (Date) paramB;
            } else {
                if (sdf == null)
                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                rDate = sdf.parse(str = paramB.toString());
            }

            if (lDate == null || rDate == null)
                return null;

            // Only the YEAR field is compared, with the default time zone; months and days are
            // ignored, so "2007-01-01" minus "2006-12-31" gives 1. The result is negative when the
            // first date's year is earlier.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lDate);
            long lMonth = calendar.get(Calendar.YEAR);
            calendar.setTime(rDate);
            long rMonth = calendar.get(Calendar.YEAR);

            return new BigDecimal(lMonth - rMonth);
        } catch (ParseException e) {
            throw new ExpressionException(Messages.getString("MonthSubtractMethod.invalidDateFormat", str), e);
        }
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    @Override
    public String getSignature() {
        return "date1, " + "date2";
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    @Override
    public String getDescription() {
        return Messages.getString("YearSubtractMethod.1");
    }

}
