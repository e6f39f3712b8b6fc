/*
 * Checked exception with an optional message and cause; the message-only constructor passes an
 * explicit null cause.
 */
package com.fenlalio.moefragmentex.core;

public class RuleParseException extends Exception {

    public RuleParseException() {
    }

    public RuleParseException(String detailMessage) {
        super(detailMessage, null);
    }

    public RuleParseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
