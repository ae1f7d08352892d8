package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;

/**
 * <pre>
 * 로깅을 수행한다
 * mode를 생략하면 기본 수준(4)으로 로그를 남긴다  
 * </pre>
 * 
 */
public class LoggingMethod extends MethodOPCode {
    /**
     * 생성자
     * 
     * @param key 코드로 사용될 키값
     * @param tp MethodOPCode에서 사용되는 타입
     * @param pri OPCode의 우선순위
     */
    public LoggingMethod(String key, int tp, int pri) {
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
    @SuppressWarnings("rawtypes")
    public Object makeResult(VariableResolver varResolver, ArrayList params) throws ExpressionException {
        // With no parameters nothing is logged and null is returned.
        if (params.isEmpty()) return null;
        int mode = -1;
        String[] messages = null;
        int pc = params.size();
        // With two or more parameters, the first is read as a mode: a number directly, any other
        // value through BaseLogger.getLogMode. If the mode stays -1 (for example, when the first
        // parameter is null), that first parameter is logged as a message too.
        if (pc != 1) {
            Object obj = params.get(0);
            if (obj instanceof Number)
                mode = ((Number) obj).intValue();
            else if (obj != null) mode = BaseLogger.getLogMode(obj.toString());
            ArrayList<String> list = new ArrayList<String>();
            for (int i = (mode == -1) ? 0 : 1; i < pc; i++) {
                obj = params.get(i);
                list.add(obj == null ? "" : obj.toString());
            }
            messages = list.toArray(new String[list.size()]);
        } else {
            // With exactly one parameter it is always treated as a message, even when it is a
            // number.
            Object obj = params.get(0);
            messages = new String[] { obj == null ? "" : obj.toString() };
        }
        ArrayList<String> result = new ArrayList<String>();
        ILogger logger = BaseLogger.getContextLogger();
        if (logger != null) {
            // mode가 없으면 기본 로그 수준 4를 사용한다
            if (mode == -1) mode = ILogger.MODE_DEBUG;
            for (String message : messages) {
                // Only messages the logger reports as printed go into the result.
                if (BaseLogger.print(logger, mode, message, null)) result.add(message);
            }
        } else {
            for (String message : messages) {
                // 로거가 없으면 mode 1만 표준 에러로 출력한다
                if (mode != ILogger.MODE_ERROR)
                    System.out.println(message);
                else
                    System.err.println(message);
                // Without a logger, every message is returned.
                result.add(message);
            }
        }
        // A single message returns that string. Otherwise an Object[] is returned, which can be
        // empty when the logger printed nothing.
        return (result.size() == 1) ? result.get(0) : result.toArray();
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
        return "mode, message ...";
    }

    /**
     * <pre>
     * 이 OPCode에 대한 설명을 돌려준다
     * </pre>
     * 
     * @return 이 OPCode에 대한 설명
     */
    public String getDescription() {
        return Messages.getString("LogMethod.1");
    }
}
