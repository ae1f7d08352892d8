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
 * <pre>
 * 두 날자값(String) 간의 개월 수의 차이를 구한다
 * 음수가 나올 수도 있다
 * </pre>
 * 
 */
public class MonthSubtractMethod extends MethodOPCode {
	/** 날짜 문자열의 파싱 형식 */
	final static String	DATE_FORMAT	= "yyyy-MM-dd";

	/**
	 * <pre>
	 * 생성자
	 * </pre>
	 * 
	 * @param key 코드로 사용될 키값
	 * @param tp MethodOPCode에서 사용되는 타입
	 * @param pri OPCode의 우선순위
	 */
	public MonthSubtractMethod(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	/**
	 * 
	 * <pre>
	 * 결과를 만들어서 돌려준다
	 * </pre>
	 * 
	 * 
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
	 * 
	 * @param varResolver 변수처리기
	 * @param params getMethod에서 얻어 온것으로 계산식의 결과에 대한 parameter 값
	 * @return 계산된 결과
	 * @throws ExpressionException 계산중 문제가 생기면 발생
	 */
	public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
		// Exactly two parameters are required.
		if (params.size() != 2) throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount"));
		Object paramA = params.get(0);
		Object paramB = params.get(1);
		// If either date is null, the result is null rather than an error.
		if (paramA == null || paramB == null) return null;
		String str = null;
		try {
			Date lDate = null;
			Date rDate = null;
			SimpleDateFormat sdf = null;
			if (paramA instanceof Date)
				lDate = (Date)paramA;
			else {
				// Text is parsed as yyyy-MM-dd, and one formatter is shared by both parameters.
				// SimpleDateFormat is lenient by default, so an out-of-range month rolls into the
				// next year, and trailing text after the date is ignored.
				sdf = new SimpleDateFormat(DATE_FORMAT);
				lDate = sdf.parse(str = paramA.toString());
			}
			if (paramB instanceof Date)
				rDate = (Date)paramB;
			else {
				if (sdf == null) sdf = new SimpleDateFormat(DATE_FORMAT);
				rDate = sdf.parse(str = paramB.toString());
			}
			if (lDate == null || rDate == null) return null;
			// Uses the default time zone and locale calendar.
			Calendar c = Calendar.getInstance();
			c.setTime(lDate);
			// Months are counted as year * 12 + month index, and the day of month is ignored. For
			// example, month index 0 of year Y against month index 11 of year Y-1 gives 12Y - (12Y
			// - 12 + 11) = 1.
			long lMonth = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
			c.setTime(rDate);
			long rMonth = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
			// The result is positive when the first date falls in a later month than the second.
			return new java.math.BigDecimal(lMonth - rMonth);
		} catch (java.text.ParseException e) {
			throw new ExpressionException(Messages.getString("MonthSubtractMethod.invalidDateFormat", str), e);
		}
	}

	/**
	 * <pre>
	 * 파라미터에 대한 타입을 문자열로 돌려준다
	 * </pre>
	 * 
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#getSignature()
	 * @return 이 메쏘드의 파라미터 정보
	 */
	public String getSignature() {
		return "date1, date2";
	}

	/**
	 * <pre>
	 * 이 OPCode에 대한 설명을 돌려준다
	 * </pre>
	 * 
	 * @return 이 OPCode에 대한 설명
	 */
	public String getDescription() {
		return Messages.getString("MonthSubtractMethod.1");
	}
}
