/*
 * Empty class with no fields, methods or constructors declared.
 */
package kr.obnetec.bci.javassist.runtime;

public class Inner
{
}
