package kr.obnetec.expression;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kr.obnetec.util.parse.KeyWordTable;
import kr.obnetec.util.parse.ParseException;

/**
 * 다중 표현식 문자열을 파싱하여 추출된 문자열 토큰들을 복수개의 단일 표현식으로 해석하고, 이들의 호출, 수행, 문자화, 토큰 등의 기능을
 * 제공한다.
 * 
 * @see ExpressionResolver
 */
public class MultiExpressionResolver extends BaseExpressionResolver {

    /**
     * 탑재된 표현식 해석자 배열
     */
    protected BaseExpressionResolver[] resolvers;

    /**
     * 표현식 문자열을 사용하여 자바 예약어 규칙을 따라 다중 표현식 해석 객체를 초기화된다.
     * 
     * @param exp
     *            표현식 문자열들을 가진 문자열(;로 구분된다.)
     * @throws ExpressionException
     *             표현식의 파싱 과정 중 예외 상황 발생 시 throw
     */
    public MultiExpressionResolver(String exp) throws ExpressionException {
        // Uses ';' as the separator and the Java keyword table.
        this(exp, ';', JavaKeyWordTable.INSTANCE);
    }

    /**
     * 표현식 문자열과 예악렁 규칙을 정의한 테이블을 사용하여 다중 표현식 해석 객체를 초기화된다.
     * 
     * @param exp
     *            표현식 문자열들을 가진 문자열(;로 구분된다.)
     * @param keyTable
     *            예악렁 규칙을 정의한 테이블
     * @throws ExpressionException
     *             표현식의 파싱 과정 중 예외 상황 발생 시 throw
     * @see ExpressionResolver
     * @see KeyWordTable
     */
    public MultiExpressionResolver(String exp, KeyWordTable keyTable) throws ExpressionException {
        this(exp, ';', keyTable);
    }

    /**
     * 표현식 문자열 구분자와 정의된 예악렁 규칙에 따라 다중 표현식 해석 객체를 초기화된다.
     * 
     * @param exp
     *            표현식 문자열들을 가진 문자열
     * @param sepa
     *            표현식 문자열 구분자
     * @param keyTable
     *            예악렁 규칙을 정의한 테이블
     * @throws ExpressionException
     *             표현식의 파싱 과정 중 예외 상황 발생 시 throw
     * @see ExpressionResolver
     * @see KeyWordTable
     */
    public MultiExpressionResolver(String exp, char sepa, KeyWordTable keyTable) throws ExpressionException {
        // The text is split on the separator under the given keyword rules, and each piece becomes
        // one member resolver, in order.
        this(ExpressionResolver.getExpressionTexts(exp, sepa, keyTable), keyTable);
    }

    /**
     * 표현식 문자열 배열을 사용하여 다중 표현식 해석 객체를 초기화된다.
     * 
     * @param exps
     *            표현식 문자열 배열
     * @param keyTable
     *            예악렁 규칙을 정의한 테이블
     * @throws ExpressionException
     *             표현식의 파싱 과정 중 예외 상황 발생 시 throw
     * @see ExpressionResolver
     * @see KeyWordTable
     */
    public MultiExpressionResolver(String[] exps, KeyWordTable keyTable) throws ExpressionException {
        // A null array leaves resolvers null. evaluate then returns null and isEmpty reports true.
        if (exps != null) {
            resolvers = new ExpressionResolver[exps.length];
            for (int i = 0; i < resolvers.length; i++) {
                // Members get keyTable as passed, even if it is null. The null fallback below then
                // replaces it on every member.
                resolvers[i] = new ExpressionResolver(exps[i], keyTable);
            }
        }
        // This must come after the members are built, because setKeyWordTable pushes the table
        // down to every member that exists at the time of the call.
        setKeyWordTable(keyTable == null ? JavaKeyWordTable.INSTANCE : keyTable);
    }

    /**
     * protected 파생 객체 생성용
     */
    protected MultiExpressionResolver() {
    }

    /**
     * 내부 표현식 해석 객체들을 사용하여 표현식 해석 객체를 초기화된다.
     * 
     * @param resolvers
     *            내부 표현식 해석 객체들
     */
    public MultiExpressionResolver(BaseExpressionResolver[] resolvers) {
        // The array is stored as given, not copied. No keyword table is set, so the base default
        // stays.
        this.resolvers = resolvers;
    }

    /**
     * 내부 표현식 해석 객체들과 예악렁 규칙을 사용하여 표현식 해석 객체를 초기화된다.
     * 
     * @param resolvers
     *            내부 표현식 해석 객체들
     * @param keyTable
     *            예악렁 규칙을 정의한 테이블
     */
    public MultiExpressionResolver(BaseExpressionResolver[] resolvers, KeyWordTable keyTable) {
        // The array is stored as given. setKeyWordTable then overwrites the table of every member
        // in it.
        this.resolvers = resolvers;
        setKeyWordTable(keyTable == null ? JavaKeyWordTable.INSTANCE : keyTable);
    }

    @Override
    protected BaseExpressionResolver newInstance() {
        // This is the empty target for copy(). copyInternal fills in the members afterwards.
        return new MultiExpressionResolver();
    }

    /**
     * 현재 객체를 복제한다.
     * 
     * @param resolver
     *            복제 대상 객체
     * @return 대상 객체
     * @see kr.obnetec.expression.BaseExpressionResolver#copyInternal(kr.obnetec.expression.BaseExpressionResolver)
     */
    @Override
    protected BaseExpressionResolver copyInternal(BaseExpressionResolver resolver) {

        // Assumes the target came from newInstance of this class.
        MultiExpressionResolver multiExpressionResolver = (MultiExpressionResolver) resolver;

        if (this.resolvers != null) {
            // Each member is copied, so the copy shares no member objects with this one. Null
            // members stay null.
            multiExpressionResolver.resolvers = new BaseExpressionResolver[this.resolvers.length];
            for (int i = 0; i < this.resolvers.length; i++) {
                multiExpressionResolver.resolvers[i] = this.resolvers[i] != null ? this.resolvers[i].copy() : null;
            }
        }

        // Base state is copied after the members.
        return super.copyInternal(resolver);
    }

    /**
     * 변수들로부터 내부 표현식 문자열을 해석한다.
     * <p>
     * 내부 표현식들을 순차적으로 수행하고 그중 가장 나중에 나온 결과를 반환한다.
     * </p>
     * 
     * @param variables
     *            변수들
     * @return 결과 객체
     * @throws ExpressionException
     *             표현식 해석 중 예외 상황 발생 시 throw
     * @see kr.obnetec.expression.ExpressionVariable
     * @see kr.obnetec.expression.BaseExpressionResolver#evaluate(java.lang.Object)
     */
    public Object evaluate(Object variables) throws ExpressionException {
        return evaluate(variables, true);
    }

    /**
     * 변수들로부터 내부 표현식 문자열을 해석한다.
     * <p>
     * 내부 표현식들을 순차적으로 수행하고 그중 가장 나중에 나온 결과를 반환한다.
     * </p>
     * 
     * @param variables
     *            변수들
     * @param monitorAction
     *            모니터 통지 여부
     * @return 결과 객체
     * @throws ExpressionException
     *             표현식 해석 중 예외 상황 발생 시 throw
     * @see kr.obnetec.expression.ExpressionVariable
     */
    protected Object evaluate(Object variables, boolean monitorAction) throws ExpressionException {

        // With no member array, the result is null and the monitor is never told. An empty array
        // still runs through the monitor with a null result.
        if (this.resolvers == null) {
            return null;
        }

        // When monitorAction is false, the monitor is skipped entirely: no cancel checks, no start
        // and no end.
        ExpressionMonitor monitor = monitorAction ? this.getContextMonitor() : null;
        long eTime = System.currentTimeMillis();
        Throwable t = null;
        Object result = null;

        try {
            if (monitor != null) {
                // Cancelling before start returns null. The finally block still calls end.
                if (monitor.isCanceled()) {
                    return null;
                }
                monitor.start(this, variables);
            }

            // Timing restarts here, so the reported time leaves out monitor.start.
            eTime = System.currentTimeMillis();

            // Members run in array order. Each result overwrites the previous one and only the
            // last is returned, so a member that assigns a variable must come before members that
            // read it (see sort).
            for (BaseExpressionResolver resolver : this.resolvers) {
                // A cancel between members returns null and discards the results already computed.
                if (monitor != null && monitor.isCanceled()) {
                    return null;
                }
                try {
                    result = evaluate(resolver, variables);
                } catch (ExpressionException e) {
                    // t carries the failure to monitor.end in the finally block. The first failing
                    // member stops all later ones.
                    t = e;
                    throw e;
                } catch (EvalException e) {
                    // Keeps the evaluator's offset and the text of the failing member.
                    ExpressionException ex = new ExpressionException(e.getMessage(), e, resolver.toString(), e.getOffset());
                    t = ex;
                    throw ex;
                } catch (RuntimeException e) {
                    t = e;
                    throw e;
                } catch (Exception e) {
                    // For checked exceptions, the cause's message is preferred. Position 0 is used
                    // because no offset is known.
                    Throwable throwable = e.getCause();
                    if (throwable == null) {
                        throwable = e;
                    }
                    ExpressionException ex = new ExpressionException(throwable.getMessage(), (throwable instanceof Exception ? (Exception) throwable : e),
                            resolver.toString(), 0);
                    t = ex;
                    throw ex;
                }
            }

            return result;
        } finally {
            if (monitor != null) {
                // The elapsed time is in milliseconds. On failure, result is still null and t
                // holds the error.
                monitor.end(this, variables, result, t, System.currentTimeMillis() - eTime);
            }
        }
    }

    /**
     * 변수들로부터 내부 표현식 문자열을 해석한다.
     * <p>
     * 표현식 해석은 위임 객체를 사용한다.
     * </p>
     * 
     * @param resolver
     *            표현식 해석 위임 객체
     * @param variables
     *            변수들
     * @return 결과 객체
     * @throws ExpressionException
     *             표현식 해석 중 예외 상황 발생 시 throw
     * @see kr.obnetec.expression.BaseExpressionResolver#evaluate(java.lang.Object)
     */
    protected Object evaluate(BaseExpressionResolver resolver, Object variables) throws ExpressionException {
        // This is the hook for subclasses to wrap the evaluation of each member.
        return resolver.evaluate(variables);
    }

    /**
     * 다중 표현식 객체를 문자화한다.
     * 
     * @param prefix
     *            구분 태그
     * @return 문자화 결과 문자열
     * @see kr.obnetec.expression.BaseExpressionResolver#toString(java.lang.String)
     */
    @Override
    public String toString(String prefix) {

        // A null prefix is treated as empty.
        prefix = (prefix == null ? "" : prefix);

        StringBuffer buffer = new StringBuffer();

        if (this.resolvers != null) {
            for (int i = 0; i < this.resolvers.length; i++) {
                if (i > 0) {
                    buffer.append("\r\n");
                }
                // Labels are 1-based, e.g. with prefix "p" the members print as "p[1]", "p[2]",
                // one per line, joined with CRLF.
                buffer.append(this.resolvers[i].toString(prefix + "[" + (i + 1) + "]"));
            }
        }

        return buffer.toString();
    }

    /**
     * 내부 표현식들에서 발견된 모든 변수명들을 추출한다.
     * <p>
     * key words를 제외하고 int, double 등 숫자형태와 문자열형태와 정의된 constance 변수는 제외된다.
     * 
     * @return 변수명 배열
     * @throws ParseException
     *             표현식 내 변수명 분석 중 예외 상황 발생 시 throw
     * @see kr.obnetec.expression.ExpressionResolver
     * @see kr.obnetec.expression.BaseExpressionResolver#getVariableNames()
     */
    public String[] getVariableNames() throws ParseException {

        if (this.resolvers == null) {
            return null;
        }

        // Keeps first-seen order and drops repeats across members, e.g. members using {a, b} and
        // {b, c} give [a, b, c].
        LinkedHashSet<String> set = new LinkedHashSet<String>();

        for (int i = 0; i < this.resolvers.length; i++) {
            for (String name : this.resolvers[i].getVariableNames()) {
                set.add(name);
            }
        }

        return set.toArray(new String[set.size()]);
    }

    /**
     * 내부 표현식들에서 발견된 모든 변수명들을 추출한다.
     * <p>
     * key words를 제외하고 int, double 등 숫자형태와 문자열형태와 정의된 constance 변수는 제외된다.
     * 
     * @param set
     *            변수명 수집대상 집합
     * @throws ParseException
     *             표현식 내 변수명 분석 중 예외 상황 발생 시 throw
     * @see kr.obnetec.expression.ExpressionResolver
     * @see kr.obnetec.expression.BaseExpressionResolver#getVariableNames()
     */
    public void getVariableNames(Set<String> set) throws ParseException {

        if (this.resolvers == null) {
            return;
        }

        for (BaseExpressionResolver resolver : this.resolvers) {
            resolver.getVariableNames(set);
        }
    }

    /**
     * 내부 표현식들에서 좌변으로 변경되는 변수명들을 추출한다.
     * 
     * @param set
     *            변수명 수집대상 집합
     * @see kr.obnetec.expression.BaseExpressionResolver#getLeftVariableNames(java.util.Set)
     */
    public void getLeftVariableNames(Set<String> set) {

        if (this.resolvers == null) {
            return;
        }

        for (BaseExpressionResolver resolver : this.resolvers) {
            resolver.getLeftVariableNames(set);
        }
    }

    /**
     * 내부 표현식들에서 참조되는 변수명들을 추출한다.
     * 
     * @param set
     *            변수명 수집대상 집합
     * @see kr.obnetec.expression.BaseExpressionResolver#getRightVariableNames(java.util.Set)
     */
    public void getRightVariableNames(Set<String> set) {

        if (this.resolvers == null) {
            return;
        }

        for (BaseExpressionResolver resolver : this.resolvers) {
            resolver.getRightVariableNames(set);
        }
    }

    /**
     * 내포된 표현식들을 선행 표현식과 후행 표현식 관계에 의해 재배열 함으로써 해석 순서를 정의한다.
     * <code>
     *  e.g.
     *  <ol>
     *      <li> v0 = v1 + v2
     *      <li> v1 = v2 + v3
     *      <li> v3 = 300;
     *  </ol>
     *  위 식의 순서를 [1, 2, 3] 순서로 실행하면 에러가 난다.
     *  [3, 2, 1] 순서로 실행하여야 은닉변수가 미정의로 넘어가는 확률을 제거될 수 있다.
     *  이와 같이 순서를 재배열하는 메소드이다.
     *  </code>
     *  만일 재배열 작업이 실패하면 예외를 반환한다.
     *  
     * @return
     *      관계에 의해 재배열된 표현식들 중 정의하지 않은 채로 참조되는 은닉변수명
     * @throws Exception
     *      모종의 이유로 관계 형성이 맞아떨어지지 않을 때 => chain exception
     *  
     */
    public String[] sort() throws Exception {

        if (this.resolvers == null) {
            return null;
        }

        List<SortObject> soList = new LinkedList<SortObject>();

        for (BaseExpressionResolver resolver : this.resolvers) {
            SortObject so = new SortObject(resolver, resolver.getLeftVariableNames(), resolver.getRightVariableNames());
            soList.add(so);
        }

        int cnt = soList.size();

        // Walks from the end. Each element moves to the earliest earlier slot it must precede
        // (compareTo < 0). Example from the doc: [v0=v1+v2, v1=v2+v3, v3=300] becomes [v3=300,
        // v1=v2+v3, v0=v1+v2].
        for (int i = cnt - 1; i >= 0; i--) {
            SortObject so = soList.get(i);

            int idx = -1;

            for (int j = i - 1; j >= 0; j--) {
                SortObject so2 = soList.get(j);
                if (so.compareTo(so2) < 0) {
                    if (so2.compareTo(so) < 0) {
                        throw new Exception(Messages.getString("MultiExpressionResolver.circularReference", so, so2));
                    }
                    idx = j;
                }
            }

            if (idx >= 0) {
                soList.remove(i);
                soList.add(idx, so);

                // Cancels the loop's decrement, so the element just shifted into slot i is
                // examined next.
                i++;
            }
        }

        SortObject[] sos = soList.toArray(new SortObject[soList.size()]);

        for (int i = 0; i < sos.length; i++) {
            // The sorted order is written back into the same array. Its length never changes.
            this.resolvers[i] = sos[i].resolver;
        }

        Set<String> rSet = new LinkedHashSet<String>();

        // Collects every name any member reads.
        for (int i = sos.length - 1; i >= 0; i--) {
            if (sos[i].rightVars != null) {
                for (String var : sos[i].rightVars) {
                    rSet.add(var);
                }
            }
        }

        // Then drops every name any member assigns, regardless of position. In the doc example,
        // [v2] remains.
        for (int i = sos.length - 1; i >= 0; i--) {
            if (sos[i].leftVars != null) {
                for (String var : sos[i].leftVars) {
                    rSet.remove(var);
                }
            }
        }

        // Returns null, not an empty array, when every read name is assigned somewhere.
        return rSet.isEmpty() ? null : rSet.toArray(new String[rSet.size()]);
    }

    /**
     * 관계된 표현식들을 정렬하기 위한 내부 클래스
     */
    static class SortObject implements Comparable {
        private BaseExpressionResolver resolver;
        private String[] leftVars;
        private String[] rightVars;

        SortObject(BaseExpressionResolver resolver, String[] leftVars, String[] rightVars) {
            this.resolver = resolver;
            this.leftVars = leftVars;
            this.rightVars = rightVars;
        }

        private boolean isEmptyLeft() {
            // Null and zero-length both count as having no assignment.
            return this.leftVars != null && this.leftVars.length != 0 ? false : true;
        }

        private boolean containRight(String var) {
            if (this.rightVars != null) {
                for (String v : this.rightVars) {
                    if (var.equals(v)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }

        private boolean containLeft(String var) {
            if (this.leftVars != null) {
                for (String v : this.leftVars) {
                    if (var.equals(v)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }

        /**
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object o) {

            if (o == this || !(o instanceof SortObject)) {
                return 0;
            }

            SortObject target = (SortObject) o;

            // An expression that assigns nothing goes after any that assigns a name it reads, and
            // otherwise keeps its place. Two such expressions compare equal.
            if (this.isEmptyLeft()) {
                if (this.rightVars != null) {
                    for (String var : this.rightVars) {
                        if (var != null && target.containLeft(var)) {
                            return 1;
                        }
                    }
                }
                return 0;
            }

            // Left names are checked before right names, so when each reads what the other
            // assigns, the result is -1.
            for (String var : this.leftVars) {
                if (var == null) {
                    continue;
                }
                if (target.containRight(var)) {
                    return -1;
                }
            }

            for (String var : this.rightVars) {
                if (var == null) {
                    continue;
                }
                if (target.containLeft(var)) {
                    return 1;
                }
            }

            return 0;
        }

        /**
         * @see java.lang.Object#toString()
         */
        public String toString() {

            StringBuffer lBuffer = new StringBuffer();
            if (this.leftVars != null) {
                for (int i = 0; i < this.leftVars.length; i++) {
                    if (lBuffer.length() > 0) {
                        lBuffer.append(", ");
                    }
                    lBuffer.append(this.leftVars[i]);
                }
            }

            StringBuffer rBuffer = new StringBuffer();
            if (this.rightVars != null) {
                for (int i = 0; i < this.rightVars.length; i++) {
                    if (rBuffer.length() > 0) {
                        rBuffer.append(", ");
                    }
                    rBuffer.append(this.rightVars[i]);
                }
            }

            // Debug form, e.g. "x = y ---> [x], [y]".
            return this.resolver.toString() + " ---> [" + lBuffer + "], [" + rBuffer + "]";
        }
    }

    /**
     * 내부 표현식의 비존재 여부를 보고한다.
     * 
     * @return 내부 표현식 비존재 여부
     */
    public boolean isEmpty() {
        // Null and zero length both count as empty.
        return this.resolvers == null || this.resolvers.length == 0;
    }

    /**
     * 내부 표현식의 개수를 반환한다.
     * 
     * @return 내부 표현식 개수
     */
    public int getResolverCount() {
        return this.resolvers != null ? this.resolvers.length : 0;
    }

    /**
     * 내부 표현식 목록 중 하나를 새롭게 변경한다.
     * 
     * @param oldResolver
     *            구 표현식
     * @param newResolver
     *            신 표현식
     * @return 교체된 표현식의 개수
     */
    public int replace(BaseExpressionResolver oldResolver, BaseExpressionResolver newResolver) {

        int cnt = 0;

        if (this.resolvers != null) {

            for (int i = 0; i < this.resolvers.length; i++) {
                // Matches by identity and replaces every occurrence. The count tells how many were
                // replaced.
                if (oldResolver == this.resolvers[i]) {
                    this.resolvers[i] = newResolver;
                    cnt++;
                }
            }

            return cnt;

        } else {
            return cnt;
        }
    }

    /**
     * 내부 표현식 목록 중 하나가 속해있는 멤버 인덱스를 반환한다.
     * 
     * @param resolver
     *            멤버 표현식 객체
     * @return 멤버 인덱스(없는 경우 -1)
     */
    public int indexof(BaseExpressionResolver resolver) {

        if (this.resolvers != null) {

            for (int i = 0; i < this.resolvers.length; i++) {
                // Matches by identity and returns the first position.
                if (resolver == this.resolvers[i]) {
                    return i;
                }
            }

            return -1;

        } else {
            return -1;
        }
    }

    /**
     * @see kr.obnetec.expression.BaseExpressionResolver#setKeyWordTable(kr.obnetec.util.parse.KeyWordTable)
     */
    @Override
    public void setKeyWordTable(KeyWordTable keyWordTable) {
        super.setKeyWordTable(keyWordTable);

        // Only members present now get the table. Members added later through addExpression or
        // setResolvers keep their own table.
        if (this.resolvers != null) {
            for (BaseExpressionResolver resolver : this.resolvers) {
                resolver.setKeyWordTable(keyWordTable);
            }
        }
    }

    /**
     * 합성된 표현식을 반환한다.
     * 
     * @return 합성된 표현식
     * @see kr.obnetec.expression.BaseExpressionResolver#getExpression()
     */
    public String getExpression() {
        // Always empty. The member texts are available through toString(prefix).
        return "";
    }

    /**
     * 표현식을 첫 번째 멤버로 설정한다.
     * 
     * @param exp
     *            첫 번째 멤버로 설정될 표현식
     */
    public void addExpressionFirst(BaseExpressionResolver exp) {
        addExpression(0, exp);
    }

    /**
     * 멤버 표현식을 끝에 추가한다.
     * 
     * @param exp
     *            멤버 표현식
     */
    public void addExpression(BaseExpressionResolver exp) {
        addExpression(-1, exp);
    }

    /**
     * 멤버 표현식을 삽입한다.
     * 
     * @param index
     *            멤버 인덱스
     * @param exp
     *            표현식 멤버
     */
    public void addExpression(int index, BaseExpressionResolver exp) {

        if (exp == null) {
            return;
        }

        // A new array is built on every add, so an array obtained earlier from getResolvers no
        // longer reflects the members.
        LinkedList<BaseExpressionResolver> list = new LinkedList<BaseExpressionResolver>();

        if (this.resolvers != null) {
            for (BaseExpressionResolver r : this.resolvers) {
                list.add(r);
            }
        }

        // A member already present (by equals) is ignored. A negative index appends. An index past
        // the end throws from LinkedList.add.
        if (!list.contains(exp)) {
            if (index >= 0) {
                list.add(index, exp);
            } else {
                list.add(exp);
            }
            this.resolvers = list.toArray(new BaseExpressionResolver[list.size()]);
        }
    }

    /**
     * 내부 표현식 목록을 반환한다.
     * 
     * @return 내부 표현식 목록
     */
    public BaseExpressionResolver[] getResolvers() {
        // This is the live array. sort and replace write into it in place.
        return this.resolvers;
    }

    /**
     * 내부 표현식 목록을 설정한다.
     * 
     * @param resolvers
     *            내부 표현식 목록
     */
    public void setResolvers(BaseExpressionResolver[] resolvers) {
        this.resolvers = resolvers;
    }
}
