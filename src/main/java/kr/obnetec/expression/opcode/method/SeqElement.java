/*
 * Keeps one named counter that hands out sequential numbers as BigDecimal. The counter can restart
 * at 1 when the calendar day changes or when it reaches a given maximum. next updates the counter,
 * records today's date in yyyyMMdd form and counts the call. save and load turn the counter and
 * last date into and back from a "value|date" string, so the state can be carried over.
 */
package kr.obnetec.expression.opcode.method;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kr.obnetec.util.EnUtility;

/**
 * 시퀀스 관리 대상
 *
 */
public class SeqElement {
    private String group;
    /**
     * The counter starts at 0, so the first plain next call returns 1.
     */
    private final AtomicLong atomic = new AtomicLong();
    private String lastDate;
    /**
     * Counts calls to next since construction; load does not change it.
     */
    private int accessCount;

    /**
     * 생성자
     *
     * @param group
     */
    public SeqElement(String group) {
        this.group = group;
        lastDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /**
     * 최대값 지정 없이 다음 시퀀스값 조회
     *
     * @param resetEveryday
     * @return
     */
    public BigDecimal next(boolean resetEveryday) {
        return next(resetEveryday, Long.MAX_VALUE);
    }

    /**
     * 다음 시퀀스값 조회
     *
     * @param resetEveryday
     * @param maxValue
     * @return
     */
    public BigDecimal next(boolean resetEveryday, long maxValue) {
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        long next = 1L;

        // On a new day with reset enabled, the counter is set to 1 and 1 is returned. Otherwise a
        // counter already at maxValue wraps to 1, and any other value is incremented: with
        // maxValue 3 the calls give 1, 2, 3, 1, 2.
        if (resetEveryday == true && !date.equals(lastDate)) {
            atomic.set(1);
        }
        else if (!atomic.compareAndSet(maxValue, 1)) {
            next = atomic.incrementAndGet();
        }

        final BigDecimal nextValue = new BigDecimal(next);
        // lastDate is updated on every call, even without daily reset, so the day check always
        // compares against the previous call.
        lastDate = date;
        accessCount++;
        return nextValue;
    }

    /**
     * Format: the current counter value, a "|" separator, then lastDate, or nothing after the
     * separator when lastDate is null.
     */
    public String save() {
        return new StringBuilder().append(atomic.get()).append("|")
               .append((lastDate != null) ? lastDate : "").toString();
    }

    /**
     * Null input or a null split result leaves the state unchanged; a first token that is not a
     * number throws NumberFormatException from Long.parseLong.
     */
    public void load(String str) {
        if (str == null) return;
        String[] tokens = EnUtility.splitString(str, '|');
        if (tokens == null) return;

        if (tokens.length > 0) atomic.set(Long.parseLong(tokens[0]));
        if (tokens.length > 1) lastDate = tokens[1];
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Format is group=value, followed by "(lastDate)" only when lastDate is not blank.
        return new StringBuilder().append(group).append("=").append(atomic.get())
               .append((EnUtility.isBlank(lastDate)) ? "" : ("(" + lastDate + ")")).toString();
    }

    public int getAccessCount() {
        return accessCount;
    }
}
