package kr.obnetec.bci.javassist.bytecode;

import kr.obnetec.bci.javassist.CannotCompileException;

/**
 * This exception is thrown when a field, method, or constructor
 * is added to a class file though its signature is already used by
 * another field, method, or constructor.  
 *
 */
public class DuplicateMemberException extends CannotCompileException {
    /**
     * Constructs a <code>DuplicateMemberException</code> with the
     * specified detail message.
     *
     * @param s         the detail message.
     */
    public DuplicateMemberException(String s) {
	// Being a CannotCompileException, callers that catch compile failures also catch this
	// duplicate-signature case.
	super(s);
    }
}
