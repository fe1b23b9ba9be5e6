/*
 * Local stand-in for Google Play services' Status (com.google.android.gms.common.api.Status):
 * the outcome of a call, code SUCCESS or FAILED, with an optional message.
 */
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
