package kr.obnetec.template.tag;

/**
 * 파라미터가 없는 메소드를 실행하기 위한 태그
 * <p><b>Example : invoke.method2</b></p>
 * <pre>
 * 결과값이 사용되지 않는다.
 * [<?invoke.method2 var="charArray" method="toCharArray" /?>]
 * [?print value="charArray" /?]
 * </pre>
 * @see InvokeMethodTag
 */
public class InvokeMethodNoParamTag extends InvokeMethodTag {
    /**
     * InvokeMethodNoParamTag 객체 생성자
     */
    public InvokeMethodNoParamTag() {
        // This is the same as InvokeMethodTag except that the control flag is set to true.
        control = true;
        topLevel = true;
    }
}
