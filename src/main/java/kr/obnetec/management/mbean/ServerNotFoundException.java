/*
 * An IOException subtype with an optional message and no state of its own.
 */
package kr.obnetec.management.mbean;

import java.io.IOException;

public class ServerNotFoundException extends IOException {
	public ServerNotFoundException() {
		super();
	}

	public ServerNotFoundException(String s) {
		super(s);
	}
}
