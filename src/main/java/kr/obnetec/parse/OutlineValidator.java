package kr.obnetec.parse;

import java.util.List;

public interface OutlineValidator {

    /**
     * parsing 말미에 확정된 outline 트리 전달
     */
    public abstract void parsed(Outline outline);

    /**
     * 후보 outline 검사
     */
    public abstract boolean isOutlineTarget(String text, Paragraph paragraph, Outline newOne,
            Outline last, OutlineRuleContext context);

    /**
     * 최종적으로 만들어진 Outline 트리 검사
     */
    public abstract void validate(Outline outline, List<String> errorList, List<String> warningList);

}
