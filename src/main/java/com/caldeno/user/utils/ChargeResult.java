/*
 * Immutable outcome of a charge attempt, built only through the three static factory methods.
 */
package com.caldeno.user.utils;

public final class ChargeResult {
    public final boolean success;
    public final boolean networkError;
    public final String errorMessage;

    public static ChargeResult success() {
        return new ChargeResult(true, false, null);
    }

    public static ChargeResult error(String errorMessage) {
        return new ChargeResult(false, false, errorMessage);
    }

    public static ChargeResult networkError() {
        return new ChargeResult(false, true, null);
    }

    /**
     * Private, so every instance is one of three shapes: success, an error with a message, or a
     * network error with no message.
     */
    private ChargeResult(boolean success, boolean networkError, String errorMessage) {
        this.success = success;
        this.networkError = networkError;
        this.errorMessage = errorMessage;
    }
}
