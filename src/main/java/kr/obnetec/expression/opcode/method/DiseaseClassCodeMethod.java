/*
 * Tests whether a disease class code such as "C151" falls within a comma-separated condition list
 * of single codes, ranges like "C00-C20", and entries prefixed with "!" that exclude. The
 * condition string is parsed once into Condition objects and kept in a shared cache, while the
 * code is split into a letter and a number by Code. The result is TRUE only when some
 * non-excluding condition matches and no excluding one does; null or blank input gives FALSE,
 * while malformed codes or conditions throw.
 */
package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.EnUtility;

/**
 * <pre>
 * class DiseaseClassCodeMethod
 *   질병분류 코드 용
 * </pre>
 */

public class DiseaseClassCodeMethod extends MethodOPCode 
{
	/**
	 * Shared by every instance and thread; the map keeps insertion order, and once a put pushes it
	 * past 5000 entries the oldest inserted condition string is dropped.
	 */
	private static final Map<String, List<Condition>> CONDITION_CACHE = Collections.synchronizedMap(new LinkedHashMap<String, List<Condition>>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, List<Condition>> eldest) {
			if(size()>5000) return true;
			return false;
		}
	});
	
	public DiseaseClassCodeMethod(final String key, final int tp, final int pri) 
	{
		super(key, tp, pri);
	}

	/* (비Javadoc)
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
	 */
	@Override
	public Object makeResult(final VariableResolver varResolver, final ArrayList<Object> params) throws ExpressionException
	{
		if(params.size() != 2) throw new ExpressionException(Messages.getString("LengthMethod.invalidParamCount")); //$NON-NLS-1$
		
		// 우선 C001 을 분석한다.
		Object codeParam = params.get(0);
		if(codeParam == null) return Boolean.FALSE;
		
		String text = codeParam.toString();
		if(EnUtility.isBlank(text)) return Boolean.FALSE;

		text = text.trim();
		// A malformed code, such as a lowercase letter or a non-digit tail, throws here instead of
		// giving FALSE.
		Code code = new Code(text);
		
		// 조건 문자열을 분석한 결과는 캐시 하자.
		Object conditionParam = params.get(1);
		if(conditionParam == null) return Boolean.FALSE;
		
		String condition = conditionParam.toString();
		if(EnUtility.isBlank(condition)) return Boolean.FALSE;
		
		// Keys are the untrimmed condition text; get and put are separate calls, so two threads
		// may parse the same string at once and the later put replaces the earlier list.
		List<Condition> conditionList = CONDITION_CACHE.get(condition);
		if(conditionList == null) {
			conditionList = new ArrayList<Condition>();

			String[] tokens = EnUtility.splitString(condition, ',');
			for (String token : tokens) {
				if(EnUtility.isBlank(token)) continue;
				token = token.trim();
				
				Condition element = null;
				int idx = token.indexOf('-');
				// Any hyphen makes a range; the "!" is removed later by the Condition constructor,
				// so "!C00-C10" is an excluding range.
				if(idx == -1 ) element = new SingleCondition(token);
				else element = new RangeCondition(token);

				conditionList.add(element);
			}

			// 분석이 모두 성공한 경우에만 캐시에 넣는다.
			CONDITION_CACHE.put(condition, conditionList);
		}
		
		// 단지 리스트가 있다면!!!
		if(conditionList.isEmpty()) return Boolean.FALSE;
		
		// 이제 리스트를 돌려본다.
		for (Condition element : conditionList) {
			// Example: "C00-C20,!C15" with code "C151": the range matches, then "!C15" is a prefix
			// of "C151", so the result is FALSE; with "C142" it is TRUE. A list of only "!"
			// entries gives FALSE.
			if(element.converse) continue;
			if(element.isOk(code)) {
				for (Condition converseElement : conditionList) {
					if(!converseElement.converse) continue;
				
					// !로 시작하는 놈이고면 
					if(converseElement.isOk(code)) {
						return Boolean.FALSE;
					}
				}
				
				// 선택조건에는 들어가고, 제외는 안되는 경우
				return Boolean.TRUE;
			}
		}
		
		return Boolean.FALSE;
	}
	
	private static class Code
	{
		/** 질병 코드의 전 문자열. */
		private String text;
		/** 질병코드의 영문자 값*/
		private char character;
		/** 질병코드의 뒤의 숫자값이다. */
		private int number;
		
		private Code(String text) throws ExpressionException
		{
			// Needs a letter plus at least one digit; "C001" gives character 'C' and number 1, so
			// leading zeros survive only in text.
			if(text.length() < 2) throw new ExpressionException(Messages.getString("DiseaseClassCodeMethod.invalidCode",text)); //$NON-NLS-1$
			
			character = text.charAt(0);
			if(character <'A' || character > 'Z') throw new ExpressionException(Messages.getString("DiseaseClassCodeMethod.invalidCode",text)); //$NON-NLS-1$
			
			try { 
				number = Integer.parseInt(text.substring(1));
			} catch(NumberFormatException e) {
				throw new ExpressionException(Messages.getString("DiseaseClassCodeMethod.invalidCode",text)); //$NON-NLS-1$
			}

			this.text = text;
		}
		
		/**
		 * 역시 혹시 모를 상황에 대비해야 한다.
		 */
		@Override
		public String toString() { return this.text; }
		
		
		/**
		 * 주어진 코드가 이 코드로 시작하는 하위 코드인지 확인한다.
		 * @param code
		 * @return
		 */
		public boolean isDescendants(Code code)
		{
			if(code == null) return false;
			// Matching is by text prefix, so "C01" covers "C01", "C012" and "C019".
			return code.text.startsWith(this.text);
		}
	}
	
	private static abstract class Condition
	{
		protected boolean converse;
		
		protected Condition(String text) throws ExpressionException
		{
   		// Tokens arrive trimmed and non-blank, so charAt(0) is safe; only one leading "!" is
   		// stripped.
   		if(text.charAt(0) == '!') {
   			converse = true;
   			text = text.substring(1);
  		}
   		
   		init(text);
		}
		
		abstract void init(String text) throws ExpressionException;
		
		abstract boolean isOk(Code code);
	}
	
	private static class SingleCondition extends Condition
	{
		private Code code;
		
		private SingleCondition(String text) throws ExpressionException {
			super(text);
		}

		@Override
		void init(String text) throws ExpressionException
		{
			code = new Code(text);
		}

		@Override
		boolean isOk(Code code)
		{
			if(code == null) return false;
			return this.code.isDescendants(code);
		}
	}
	
	private static class RangeCondition extends Condition
	{
		private Code startCode;
		private Code endCode;
		
		private RangeCondition(String text) throws ExpressionException {
			super(text);
		}

		@Override
		void init(String text) throws ExpressionException
		{
			// Splits at the first hyphen; both ends must share the same letter, so "C00-D10"
			// throws.
			int index = text.indexOf('-');
			if(index == -1) throw new ExpressionException(Messages.getString("DiseaseClassCodeMethod.invalidCondition",text)); //$NON-NLS-1$
			
			startCode = new Code(text.substring(0,index));
			endCode = new Code(text.substring(index+1));
			
			// 두개의 문자열을 틀린 경우
			if(startCode.character != endCode.character) {
				throw new ExpressionException(Messages.getString("DiseaseClassCodeMethod.invalidCondition",text)); //$NON-NLS-1$
			}
		}

		/** 
		 * 조건에 맞는지 확인을 하는 놈이다. 
		 */
		@Override
		boolean isOk(Code code)
		{
			if(code == null) return false;
			
			// 두개의 문자열이 같지 않은답니다. 시작값과 같은거면 하위로서 다시 처리대상이 될 수 있고
			if(code.character != startCode.character) return false;
			
			// 완전히 같거나, 하위이면요...
			if(startCode.isDescendants(code)) return true;
			// Needed because the numeric check below scales the end only by length: for "C00-C20",
			// code "C209" scales the end to 200 and would fail, but the prefix "C20" accepts it.
			if(endCode.isDescendants(code)) return true;
			

			// A code shorter than either end, such as "C1" against "C00-C20", is rejected by the
			// length check below.
			int sl = startCode.text.length();
			int el = endCode.text.length();
			int cl = code.text.length();
		
			// 길이검사.... 균형이 안되니까...
			if(cl<sl || cl<el) return false;
			
			// 이제 각각 맞추기를 한다... 문자열의 길이가 틀리단께...
			int sNum = startCode.number;
			// Each end is padded with zeros to the code's length and compared numerically: for
			// "C00-C20" and "C151" the range becomes 0 to 200, and 151 is inside.
			int sGap = cl - sl;
			if(sGap >0) {
				for (int i = 0; i < sGap; i++) sNum *= 10;
			}
			
			int eNum = endCode.number;
			int eGap = cl - el;
			if(eGap >0) {
				for (int i = 0; i < eGap; i++) eNum *= 10;
			}
			
			int num = code.number;
			if(sNum <= num && num <= eNum) return true;
			return false;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSignature()
	{
		return "code, condition";
	} 
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription()
	{
		return Messages.getString("DiseaseClassCodeMethod.desc");
	} 
}
