package kr.obnetec.expression.opcode.ext;

/**
 * OPCode에 signature 를 알기 위한 것이다.
 */
public interface SignatureBase {
    /**
     * OPCode 의 키값을 반환한다.
     */
    String getCode();

    /**
     * OPCode 의 signature를 반환한다.
     */
    String getSignature();

    /**
     * OPCode의 사용 설명을 반환한다.
     */
    String getDescription();
}
