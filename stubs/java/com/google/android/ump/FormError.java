/*
 * Stand-in for the User Messaging Platform (not served by the registries here): why the consent form failed.
 */
package com.google.android.ump;

public final class FormError {
    private final int code;
    private final String message;

    public FormError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() { return code; }
    public String getMessage() { return message; }
}
