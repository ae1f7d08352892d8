package kr.obnetec.expression.opcode.method;

import java.math.BigInteger;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.log.BaseLogger;

/**
 * <pre>
 * MD5 한 결과를 돌려준다   
 * </pre>
 * 
 */
public class MD5Method extends MethodOPCode {
    /**
     * 생성자
     * 
     * @param key 코드로 사용될 키값
     * @param tp MethodOPCode에서 사용되는 타입
     * @param pri OPCode의 우선순위
     */
    public MD5Method(String key, int tp, int pri) {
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
        // No parameter, or a null parameter, yields null.
        if (params.size() < 1) return null;
        Object param = params.get(0);
        if (param == null) {
            return null;
        }
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            // Byte arrays are hashed as given. Other values are hashed from toString bytes in the
            // platform default charset, so non-ASCII text can hash differently between platforms.
            md.update(((param instanceof byte[]) ? (byte[]) param : param.toString().getBytes()));
            byte[] result = md.digest();
            // Signum 1 keeps the number positive; %032x keeps the leading zeros of all 32 hex digits.
            return String.format("%032x", new BigInteger(1, result));
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ExpressionException(BaseLogger.makeErrorMessage(Messages.getString("MD5Method.error"), e), e);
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
        return "text";
    }

    /**
     * <pre>
     * 이 OPCode에 대한 설명을 돌려준다
     * </pre>
     * 
     * @return 이 OPCode에 대한 설명
     */
    public String getDescription() {
        return Messages.getString("MD5Method.1");
    }
}
