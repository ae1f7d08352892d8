package kr.obnetec.expression.opcode.method;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.EnUtility;

/**
 * <pre>
 * class GetSeqMethod 
 *   일련번호를 얻어본다. 그러나 get과 연동을 이용해야만 한다.
 * NV2000520,100,MR(X),Y -> get 
 *    마스터 번호
 * SEQ NO		DATE TYPE	SEQ NO	
 * 기 본	서 식:	14,, ,	( 일련번호 자리수, 날짜자리수)
 * 값	예 제:	9,14,	(일련번호 9자리수, 날짜자리수는 안나옴)
 * 					(일련번호 자동 1증가)
 *  
 * ${get(seq($subNum, '0', 'uname', false),14, ' ')}
 * ${addTetrim(seq($subNum, '0', 'uname', true),14, ' ')}
 * </pre>
 */

public class GetSeqMethod extends MethodOPCode {

  	/** 컨텍스트에 시퀀스 소스가 없을 때 쓰는 기본 소스. */
  	public static SequenceSource DEFAULT_SOURCE = new SequenceSource() {
  		private final Map<String, SeqElement> SEQ_TABLE = Collections.synchronizedMap(new HashMap<String, SeqElement>());
  		@Override
  		public BigDecimal nextNumber(String group, boolean daily) {
  			return makeSeqElement(group).next(daily);
  		}
  		private synchronized SeqElement makeSeqElement(String group) {
  			SeqElement element = SEQ_TABLE.get(group);
  			// The first request for a group creates its counter, and a null group is one more key.
  			if(element == null) SEQ_TABLE.put(group, element = new SeqElement(group)); 
  			return element;
  		}
  	};
  	
   /**
    * Instantiates a new gets the seq method.
    *
    * @param key the key
    * @param tp the tp
    * @param pri the pri
    */
   public GetSeqMethod(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	/* (비Javadoc)
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
	 */
	@Override
	public Object makeResult(final VariableResolver varResolver, final ArrayList params) throws ExpressionException
	{
		int paramSize = params.size();
		// Zero to four parameters are accepted. With none, the raw next number is returned
		// unformatted.
		if(paramSize > 4) throw new ExpressionException(Messages.getString("GetSeqMethod.invalidParamCount")); //$NON-NLS-1$				
		String group = null;
		boolean daily = false;
		
		// The group parameter must be a String, and other types fail the cast.
		if(paramSize > 2) group = (String) params.get(2);
		if(paramSize > 3) daily = "true".equals("" +params.get(3)); //$NON-NLS-1$ //$NON-NLS-2$
				
		// 시퀀스 소스를 구해서 다음 번호를 얻는다.
		SequenceSource source = SequenceSource.getContextSequenceSource();
		// When no context source is returned, the shared in-memory default keeps the counters.
		if(source == null) source = DEFAULT_SOURCE;
		// The number is drawn before the length is parsed, so a length that fails to parse still
		// consumes a number.
		BigDecimal nextNum = source.nextNumber(group, daily);
		
		if(paramSize == 0) return nextNum;
		
		// nextNum 처리를 한다. 
		int length = Integer.parseInt("" + params.get(0)); //$NON-NLS-1$

		char padding = '0';
		if(paramSize > 1) {
			Object obj = params.get(1);
			String paddingText = obj == null ? "" : obj.toString();
			// A null or blank padding parameter keeps zero padding.
			if(!EnUtility.isBlank(paddingText)) padding = paddingText.charAt(0);
		}


		return EnUtility.deTrimAndCut(nextNum + "", length, padding, true);
	}

	/* (비Javadoc)
	 * @see kr.obnetec.expression.opcode.method.MethodOPCode#getSignature()
	 */
	@Override
	public String getSignature() {
		return "length, \"padding\", \"group\", daily";//$NON-NLS-1$
	}  
	
	@Override
	public String getDescription() {
		return Messages.getString("GetSeqMethod.4");
	}


}
