/*
 * Compile error whose message quotes the source text near the lexer's current position.
 */
package kr.obnetec.bci.javassist.compiler;

public class SyntaxError extends CompileError {

	private static final long serialVersionUID = -8547507740467277458L;

	public SyntaxError(Lex lex) {
		super("syntax error near \"" + lex.getTextAround() + "\"", lex);
	}
}
