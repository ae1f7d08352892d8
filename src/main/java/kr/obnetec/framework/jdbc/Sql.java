package kr.obnetec.framework.jdbc;

import kr.obnetec.sql.DBException;
import kr.obnetec.sql.DBHelper;
import kr.obnetec.sql.Parameters;
import kr.obnetec.util.EnUtility;

/**
 * SQL문을 정의하기 위한 객체.<br>
 * SQL문의 변수 처리 등을 처리.
 */
public class Sql {
    /**
     * 이 SQL문과 연관된 class.
     */
    private Class<?> clazz;
    
    /**
     * 실제 jdbc에서 사용하는 SQL문
     */
    private String sql;
    
    /**
     * SQL문에 대한 설명.
     * @see #getDesc()
     * @see #setDesc(String)
     */
    private String desc;
    
    /**
     * 변수 부분이 치환된 sql
     */
    private String parsedSql;
    
    /**
     * sql에서 추출된 parameter
     */
    private Parameters parameters;
    
    /**
     * sql문 생성자.
     * @param sql sql문
     */
    public Sql(String sql) throws DBException {
        // clazz and desc stay null with this constructor.
        setSql(sql);
    }

    /**
     * sql문 생성자.<br>
     * @param sql sql
     * @param clazz {@link #clazz}
     * @param desc sql에 대한 설명
     */
    Sql(String sql, Class<?> clazz, String desc) throws DBException {
        setSql(sql);
        
        this.clazz = clazz;
        this.desc = desc;
    }
    
    /**
     * set sql. 비어 있지 않으면 parse하여 {@link #parsedSql}과 {@link #parameters}를 설정한다.
     * @param sql
     */
    void setSql(String sql) throws DBException {
        this.sql = sql;
        
        // Parsing happens right away, so a DBException from makeSqlStr reaches the constructor's
        // caller. A blank sql keeps the raw text but clears parsedSql and parameters, so both
        // getters return null.
        if (!EnUtility.isBlank(sql)) {
            // A new Parameters object is used for every setSql, so values from an earlier sql do
            // not carry over.
            parameters = new Parameters();
            parsedSql = DBHelper.makeSqlStr(sql, parameters);
        } else {
            parameters = null;
            parsedSql = null;
        }
    }
    
    /**
     * 정의된 SQL 문.
     * @return {@link #sql}
     */
    public String getSql() {
        return sql;
    }
    
    /**
     * parse된 SQL 문.
     * @return {@link #parsedSql}
     */
    public String getParsedSql() {
        return parsedSql;
    }
    
    /**
     * parse된 sql의 변수들의 복사본.
     * @return {@link #parameters}
     */
    public Parameters getParameters() {
        // Returns null when the sql was blank.
        return parameters != null ? parameters.copy() : null;
    }

    /**
     * SQL문에 대한 설명.
     * @return {@link #desc}
     */
    public String getDesc() {
        return desc;
    }
    
    /**
     * {@link #desc}를 set 하기 위한 method.
     * @param desc
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * getter for {@link #clazz}
     * @return a {@link #clazz}
     */
    public Class<?> getClazz() {
        return clazz;
    }
    /**
     * setter for {@link #clazz}
     * @param clazz Sets a {@link #clazz}
     */
    public void setClazz(Class<?> clazz) {
        this.clazz = clazz;
    }
}
