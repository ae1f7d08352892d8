package kr.obnetec.util;

/**
 * 강제 종료 예외
 *
 */
public class ExitException extends Exception
{
}
