package kr.obnetec.parse;

/**
 * 아웃라인 룰 인터페이스
 *
 */
public interface OutlineRule extends OutlineValidator {

    /**
     * 아웃라인 객체를 만든다.
     *
     * @param text    원본 텍스트
     * @param cs      원본 텍스트 캐릭터 Array
     * @param context 룰 컨텍스트
     * @param stopAll 전체 멈춤 여부
     * @return {@link kr.obnetec.parse.Outline} 객체
     */
    Outline makeOutline(String text, char[] cs, OutlineRuleContext context, boolean stopAll);

    /**
     * Outline Type을 반환한다.
     *
     * @return Type 문자열
     */
    String getType();

    /**
     * Parent를 찾을 수 있는 parent type 목록
     *
     * @param outline 대상 아웃라인
     * @return 찾을 parent type목록
     */
    String[] getParentFindType(Outline outline);

    /**
     * Parent에 대한 validation 과정을 수행한다.
     *
     * @param outline 대상 아웃라인
     * @param parent  부모 아웃라인
     * @param last    마지막 아웃라인
     * @return Parent Outline을 반환한다.
     */
    Outline validateParent(Outline outline, Outline parent, Outline last);

    /**
     * 이전 시퀀스에 해당하는 prefix를 반환한다.
     *
     * @param value 시퀀스 값
     * @return 이전 시퀀스에 해당하는 prefix 값
     */
    String getPreviousPrefix(String value);

}
