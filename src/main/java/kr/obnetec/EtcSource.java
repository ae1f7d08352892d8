package kr.obnetec;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * etc를 관리하기 위한 base class.
 * </pre>
 *
 */
public class EtcSource {
    /** 기타 데이터 저장용 table */
    private final Map<String, Object> etcDataTable = Collections.synchronizedMap(new HashMap<String, Object>());

    /** 이 객체의 상세 설정을 위한 문자열 값. (ex. xml형식의 문자열) */
    private String description;

    /**
     *  임의이 데이터를 설정한다.
     * @param name not null
     * @param etcData not null
     * @return previous object
     */
    public Object setEtcData(String name, Object etcData) {
        // Replaces any value under the same name and returns the old one, or null when nothing was
        // stored under it.
        return etcDataTable.put(name, etcData);
    }

    /**
     * 임의의 데이터를 리턴한다.
     * @param name not null
     * @return object if defined
     */
    public Object getEtcData(String name) {
        return etcDataTable.get(name);
    }

    /**
     * 임의의 데이터를 삭제한다.
     * @param name not null
     * @return object if removed
     */
    public Object removeEtcData(String name) {
        return etcDataTable.remove(name);
    }

    /**
     * <pre>
     * etc data name list를 리턴한다.
     *
     * &#64;return etc data name array. (never null)
     * </pre>
     */
    public String[] getEtcDataNames() {
        // Returns a copy of the names at this moment, and an empty array when nothing is stored.
        // Later changes to the table do not affect the returned array.
        return etcDataTable.keySet().toArray(new String[etcDataTable.size()]);
    }

    /**
     * 설정값(description)을 리턴한다.
     * @return
     */
    public String getEtcDescription() {
        return description;
    }

    /**
     * 설정값(description)을 설정한다.
     */
    public void setEtcDescription(String desc) {
        this.description = desc;
    }

}
