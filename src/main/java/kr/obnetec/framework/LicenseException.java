/*
 * Checked exception with only a message, declared as thrown by the branding license check.
 */
package kr.obnetec.framework;

public class LicenseException extends Exception {
    private static final long serialVersionUID = -2455856632256057230L;

    public LicenseException(String msg) {
        super(msg);
    }
}
