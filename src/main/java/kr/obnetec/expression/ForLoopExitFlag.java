package kr.obnetec.expression;

/**
 * {@link ForLoopExpressionResolver} 정상 exit 구현 인터페이스
 *
 * <pre>
 *  - break/loop exit script 구현용
 *  - 루프 처리 중 발생한 예외(또는 그 원인)가 이 인터페이스를 구현하면 예외 없이 루프 종료
 *
 *  ex)
 *  class BreakExitException extends RuntimeException implements ForLoopExitFlag {}
 * </pre>
 *
 */
public interface ForLoopExitFlag {
}
