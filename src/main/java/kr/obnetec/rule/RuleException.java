/*
 * Exception for rule processing that can carry an optional code, shown in brackets before the
 * message, and the id of the rule element involved.
 */
package kr.obnetec.rule;

import kr.obnetec.util.EnUtility;

@SuppressWarnings ("serial") 
public class RuleException extends Exception {
    private String code;
    private int elementId;

    public RuleException() {
        this(null, null, null);
    }

    public RuleException(String message, Throwable cause) {
        this(null, message, cause);
    }

    public RuleException(String code, String message) {
        this(code, message, null);
    }

    public RuleException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public RuleException(String message) {
        this(null, message, null);
    }

    public RuleException(Throwable cause) {
        // The cause's message becomes this exception's message, or null when there is no cause.
        this(null, cause != null ? cause.getMessage() : null, cause);
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getMessage () {
        // With code E1 and message bad, this returns [E1]bad; a blank code gives the plain
        // message.
        return EnUtility.isBlank(code) ? super.getMessage() : new StringBuilder().append("[").append(code).append("]").append(super.getMessage()).toString();
    }

    int getElementId() {
        return elementId;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }
}
