package kr.obnetec.expression;

import java.util.LinkedHashMap;

/**
 * 수행 시 처리용 flat 객체 저장 객체형 정의
 */
public class FlatMap extends LinkedHashMap<String, Object> {
}
