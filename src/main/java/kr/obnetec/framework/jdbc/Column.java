package kr.obnetec.framework.jdbc;

import java.io.Serializable;

/**
 * <pre>
 * DB 테이블의 컬럼을 처리하기 위한 데이터 객체입니다.
 * </pre>
 */
public class Column implements Serializable {
    private static final long serialVersionUID = 1833552275565115129L;

    /**
     * 컬럼 순서
     */
    public int order;
    
    /**
     * 컬럼명
     */
    public String name;
    
    /**
     * Primary Key 여부.
     */
    public boolean primaryKey;
    
    /**
     * 컬럼 Type. ColumnTypes의 field 참조.
     */
    public int type;
    
    /**
     * 해당 컬럼의 문자열 길이. (DB 별 지원이 다를 수 있음.)
     */
    public String size;
    
    /**
     * 설명
     */
    public String description;
    
    /**
     * Null 가능한지.
     */
    public String nullable;

    /**
     * {@link #name}을 출력.
     */
    public String toString() {
        // Only the name is shown, so a column named ID prints as Column[ID]; type, size and the
        // other fields are left out.
        return new StringBuilder("Column[").append(name).append("]").toString();
    }

    /**
     * Type명을 return.
     * 
     * @return Type명
     * @see kr.obnetec.sql.Column.ColumnTypes#getTypeName(int)
     */
    public String getTypeName() {
        return kr.obnetec.sql.Column.ColumnTypes.getTypeName(type);
    }
    
    /**
     * {@link #nullable}가 <code>"NO"</code>인지.
     * 
     * @return if {@link #nullable}가 "NO" return true
     */
    public boolean isNotNull() {
        // The comparison ignores case and is false when nullable is null, so only an explicit "NO"
        // or "no" marks the column as not null. Values such as "YES", an empty string or null all
        // count as nullable.
        return "NO".equalsIgnoreCase(nullable);
    }

    /**
     * 테이블의 컬럼의 문자열 길이를 return 합니다.
     * {@link #type} 타입이 날짜/시간 계열(TIME, DATE, TIMESTAMP, TIME_WITH_TIMEZONE, TIMESTAMP_WITH_TIMEZONE)이면 null을 return 합니다.
     * 
     * @return {@link #size}
     * @see java.sql.Types
     */
    public String getSizeStr() {
        // 92: TIME, 91: DATE, 93: TIMESTAMP, 2013: TIME_WITH_TIMEZONE, 2014: TIMESTAMP_WITH_TIMEZONE
        if (type == 92 ||
                type == 91 ||
                type == 93 ||
                type == 2013 ||
                type == 2014)
            return null;
        // Every other type returns size unchanged, and size may itself be null.
        return size;
    }
}
