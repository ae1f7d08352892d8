package kr.obnetec.expression;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.obnetec.util.EnUtility;
import kr.obnetec.util.parse.KeyWordTable;

/**
 * 표현식 내 변수들을 해석한다.
 * 
 * @see kr.obnetec.expression.Variable
 */
public class VariableResolver {

    /**
     * 표현식 내 정의 예약 변수 - null, true, false, sysdate, now
     */
    public final static Variable NULL = new Variable("null", null, true, null);
    /**
     * These instances are static and shared by all resolvers. Being constant, their setValue
     * throws.
     */
    public final static Variable TRUE = new Variable("true", Boolean.TRUE, true, null);
    public final static Variable FALSE = new Variable("false", Boolean.FALSE, true, null);
    /**
     * The "-" value is never returned, since SysDateConstVariable.getValue returns a new Date.
     */
    public final static Variable SYSDATE = new SysDateConstVariable("sysdate", "-", true);
    public final static Variable NOW = new SysDateConstVariable("now", "-", true);

    /**
     * Holds only sysdate and now, not null, true or false.
     */
    private final static Set<String> PREDEFINED_VAR_NAME_SET = new HashSet<String>();

    static {
        PREDEFINED_VAR_NAME_SET.add(SYSDATE.getName());
        PREDEFINED_VAR_NAME_SET.add(NOW.getName());
    }

    /**
     * sysdate, now 예약 변수명인 지 여부를 보고한다.
     * 
     * @param name
     *            변수명
     * @return 예약 변수명 여부
     */
    public final static boolean isPredefinedVariableName(String name) {
        return PREDEFINED_VAR_NAME_SET.contains(name);
    }

    /**
     * sysDate, now, null, true, false 등 예약변수 목록
     */
    protected HashMap constPool = new HashMap();

    /**
     * 변수 저장 불가 여부
     */
    protected boolean readOnly = true;

    /**
     * JavaLang keyword, function parsing 등을 위해 JAVA Language 의 key word 테이블 사용한다.
     */
    protected KeyWordTable keyWordTable = JavaKeyWordTable.INSTANCE;

    /**
     * 기본 생성자
     */
    public VariableResolver() {
        // Each resolver gets its own pool with the five reserved names. Subclasses consult this
        // pool before their own sources.
        this.constPool.put(NULL.getName(), NULL);
        this.constPool.put(TRUE.getName(), TRUE);
        this.constPool.put(FALSE.getName(), FALSE);
        this.constPool.put(SYSDATE.getName(), SYSDATE);
        this.constPool.put(NOW.getName(), NOW);
    }

    /**
     * 변수을 반환한다. 만일 원하는 변수가 없다면 null 을 반환한다.
     * 
     * @param name
     *            변수명
     * @return 변수
     * @see kr.obnetec.expression.Variable
     * @throws ExpressionException
     *             변수 내부에서 수식해석 중 예외 발생 시 throw
     */
    public Variable getVariable(String name) throws ExpressionException {

        // The base only knows the reserved names. Any other name gives null.
        if (this.constPool.containsKey(name)) {
            return (Variable) this.constPool.get(name);
        } else {
            return null;
        }
    }

    /**
     * 변수을 반환한다. 만일 원하는 변수가 없다면 null 을 반환한다. 이 메소드는 exception 이 발생해도 throw 되지 않는다.
     * 
     * @param name
     *            변수명
     * @return 변수
     * @see kr.obnetec.expression.Variable
     */
    public Variable getExistVariable(String name) {
        try {
            // Any exception becomes null. In the base class existVariable is always false, so even
            // the reserved names give null here.
            if (existVariable(name)) {
                return getVariable(name);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 변수의 존재 여부를 반환한다.
     * 
     * @return 변수의 존재 여부
     * @throws ExpressionException
     */
    public boolean existVariable(String name) throws ExpressionException {
        // The base reports no bound variables. The reserved names are not counted.
        return false;
    }

    /**
     * 변수라를 저장한다. 만일 저장에 실패할 경우 예외를 반환한다.
     * 
     * @param var
     *            변수
     * @return 저장 성공 여부
     * @throws ExpressionException
     *             저장 실패 시 throw
     * @see kr.obnetec.expression.Variable
     */
    public boolean setVariable(Variable var) throws ExpressionException {
        // The constant check comes before the read-only check. The base never stores anything: it
        // throws or returns false.
        if (var != null && var.isConstant()) {
            throw new ExpressionException(Messages.getString("VariableResolver.constVar", var.getName())); //$NON-NLS-1$
        } else if (this.readOnly) {
            throw new ExpressionException(Messages.getString("VariableResolver.readonlyVar", var.getName())); //$NON-NLS-1$
        } else {
            return false;
        }
    }

    /**
     * JavaLang keyword, function parsing 등을 위해 JAVA Language 의 key word 테이블 사용한다.
     * 
     * @return key words table
     */
    public KeyWordTable getKeyWordTable() {
        return this.keyWordTable;
    }

    /**
     * JavaLang keyword, function parsing 등을 위해 JAVA Language 의 key word 테이블 사용한다.
     * 
     * @param keyWordTable
     *            key words table
     */
    public void setKeyWordTable(KeyWordTable keyWordTable) {
        this.keyWordTable = keyWordTable;
    }

    /**
     * 
     * 문자열로부터 list 객체를 생성한다.<br>
     * - []형태인지 여부에 따라 list 객체 여부를 판단한다. - List 로서 반환된다.
     * 
     * @param text
     *            list 를 위한 문자열
     * @return List
     */
    public static final List<Object> makeList(String text) {
        return makeList(text, null, null);
    }

    /**
     * 
     * 문자열로부터 list 객체를 생성한다.<br>
     * - []형태인지 여부에 따라 list 객체 여부를 판단한다. - List 로서 반환된다.
     * 
     * @param text
     *            list 를 위한 문자열
     * @param variable
     *            expression 하기 위한 변수값
     * @param keyWordTable
     *            key Word table
     * @return List
     */
    public static final List<Object> makeList(String text, Map<String, Object> variable, KeyWordTable keyWordTable) {

        if (text == null) {
            return null;
        }

        if (EnUtility.isBlank(text)) {
            return null;
        }

        // Trims before the bracket test, so " [1, 2] " is accepted.
        text = text.trim();
        if (!(text.startsWith("[") && text.endsWith("]"))) {
            return null;
        }

        text = text.substring(1, text.length() - 1);

        List<Object> list = new ArrayList<Object>();

        String[] tokens = EnUtility.splitString(text, ',');

        if (tokens != null && tokens.length > 0) {

            for (String token : tokens) {

                token = token.trim();

                // Blank tokens are skipped, so "[1,,2]" yields two elements.
                if (EnUtility.isBlank(token)) {
                    continue;
                }

                // Tokens are tried in this order: quoted text, number, true/false, date,
                // expression, then the raw token.
                if (EnUtility.isString(token)) {
                    list.add(EnUtility.removeQuartMark(token));
                } else if (EnUtility.isNumber(token)) {
                    // BigDecimal keeps the decimal text exact, e.g. "0.1" stays 0.1.
                    list.add(new BigDecimal(token));
                } else if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
                    // Boolean.valueOf ignores case, so "TRUE" gives true.
                    list.add(Boolean.valueOf(token));
                } else {
                    try {
                        list.add(EnUtility.string2Object(token, Date.class));
                    } catch (Throwable e) {
                        // When the date conversion fails, the token is evaluated as an expression
                        // only if variables are given. Any failure there keeps the raw token.
                        if (variable != null) {
                            try {
                                ExpressionResolver expressionResolver = new ExpressionResolver(token, keyWordTable);
                                list.add(expressionResolver.evaluate(variable));
                            } catch (Throwable e1) {
                                list.add(token);
                            }
                        } else {
                            list.add(token);
                        }
                    }
                }

            }
        }

        // "[]" gives an empty list, not null.
        return list;
    }
}
