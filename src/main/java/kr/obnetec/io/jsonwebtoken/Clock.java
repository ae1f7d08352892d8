package kr.obnetec.io.jsonwebtoken;

import java.util.Date;

/**
 * A Clock supplies the current point in time, so that it can be replaced by a fixed one, e.g. in tests.
 */
public interface Clock {

    /**
     * A fixed implementation makes time-based results repeatable.
     */
    Date now();
}
