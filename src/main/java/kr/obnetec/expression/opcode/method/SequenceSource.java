package kr.obnetec.expression.opcode.method;

import java.math.BigDecimal;

/**
 * 시퀀스 연산을 위한 시퀀스 소스
 *
 */
public abstract class SequenceSource {
    /**
     * Each thread has its own holder, so a source set on one thread is not seen on others. It is
     * null until set.
     */
    private static class ThreadLocalData {
        public SequenceSource source;
    }
    private static ThreadLocal threadLocal = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new ThreadLocalData();
        }
    };

    public static SequenceSource getContextSequenceSource() {
        return ((ThreadLocalData) threadLocal.get()).source;
    }

    /**
     * Affects the current thread only; passing null clears it.
     */
    public static void setContextSequenceSource(SequenceSource source) {
        ((ThreadLocalData) threadLocal.get()).source = source;
    }

    /**
     * 다음 시퀀스 값 조회
     *
     * @param group 그룹
     * @param resetEveryday 날짜변경시 시작값(1) 복원 여부
     * @return 다음 시퀀스 값
     */
    public abstract BigDecimal nextNumber(String group, boolean resetEveryday);
}
