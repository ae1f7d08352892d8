package kr.obnetec.template.tag;

import kr.obnetec.util.EnUtility;

/**
 * <pre>
 * 템플릿 문자열을 태그와 일반 문자열로 분리한 데이터를 관리한다.
 * </pre>
 */
public class TemplateToken {
    /**
     * 토큰 타입 : 일반 문자열.
     */
    public static final char TOKEN_TYPE_STR = 'S';

    /**
     * 토큰 타입 : 태그.
     */
    public static final char TOKEN_TYPE_TAG = 'T';

    /**
     * 토큰 텍스트. 각각의 토큰의 목적에 따라 텍스트의 의미가 달라진다.
     */
    public StringBuffer text = new StringBuffer();

    /**
     * 토큰 타입.
     */
    public char type;
    
    /**
     * 토큰이 위치한 파일명.
     */
    public String fileName;
    
    /**
     * 토큰이 위치한 줄. 알 수 없으면 -1.
     */
    public int line;
    /**
     * 토큰이 위치한 컬럼. 알 수 없으면 -1.
     */
    public int column;

    /**
     * Without a source position, line and column are -1 and toString prints no position.
     */
    public TemplateToken(String text, char type) {
        this(text, type, "", -1, -1);
    }
    
    public TemplateToken(String text, char type, String fileName, int line, int column) {
        // The text is copied into a new buffer. A null text throws NullPointerException.
        this.text = new StringBuffer(text);
        this.type = type;
        this.fileName = fileName;
        this.line = line;
        this.column = column;
    }

    public String toString() {
        // Only the position is printed, never the text or type. If line or column is -1, the
        // output starts with ", File: ". For line 3, column 5 and file "a.tpl", it prints "Line:
        // 3, Column: 5, File: a.tpl".
        return ""
                + (this.line == -1 || this.column == -1 ? "" : "Line: "
                        + this.line + ", Column: " + this.column)
                + (EnUtility.isNotBlank(this.fileName) ? ", File: "
                        + this.fileName : "");
    }
}
