package kr.obnetec.framework.jdbc;

import kr.obnetec.common.BaseDto;

/**
 * {@link BaseDto}를 extends 받고 커서를 set 하기 위한 field를 제공한다.
 */
public class ListElementDto extends BaseDto {
    /**
     * The cursor field below is transient, so it is not serialized and is null after
     * deserialization.
     */
    private static final long serialVersionUID = -8528741791773218391L;
    
    /**
     * 커서
     */
    public transient String cursor;
}
