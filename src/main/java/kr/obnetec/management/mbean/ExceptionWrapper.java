/*
 * An IOException carrying a location label and another throwable: its message and both stack-trace
 * printers show the wrapped throwable's output prefixed by "[where]". With no wrapped throwable,
 * printing falls back to IOException's own trace.
 */
package kr.obnetec.management.mbean;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

import kr.obnetec.util.EnUtility;

public class ExceptionWrapper extends IOException {

	private String where;
	private Throwable throwable;

	ExceptionWrapper(String where, Throwable throwable) {
		// The cast picks the String constructor, since a bare null would match both the String and
		// Throwable constructors.
		super((String) null);
		this.where = where;
		this.throwable = throwable;
	}

	@Override
	public String getMessage() {
		String msg = this.throwable == null ? null : this.throwable.getMessage();
		// Example: where "load" and cause message "bad" give "[load]bad"; a blank where and null
		// cause give "".
		return (EnUtility.isBlank(this.where) ? "" : "[" + this.where + "]") + (msg == null ? "" : msg); //$NON-NLS-1$
	}

	@Override
	public void printStackTrace(PrintStream s) {
		if (this.throwable != null) {
			if (!EnUtility.isBlank(this.where)) s.print("[" + this.where + "] "); //$NON-NLS-1$
			this.throwable.printStackTrace(s);
		} else
			super.printStackTrace(s);
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		if (this.throwable != null) {
			if (!EnUtility.isBlank(this.where)) s.print("[" + this.where + "] "); //$NON-NLS-1$
			this.throwable.printStackTrace(s);
		} else
			super.printStackTrace(s);
	}
}
