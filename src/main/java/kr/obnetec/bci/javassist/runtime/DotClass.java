/*
 * Returns a NoClassDefFoundError carrying the ClassNotFoundException's message, without throwing
 * it.
 */
package kr.obnetec.bci.javassist.runtime;

public class DotClass {

	public static NoClassDefFoundError fail(ClassNotFoundException e) {
		return new NoClassDefFoundError(e.getMessage());
	}

}
