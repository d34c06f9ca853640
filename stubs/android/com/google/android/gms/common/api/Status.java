// Stand-in for Google Play services' Status: a code (0 = success) and a message.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() { return statusCode == 0; }

    public String getStatusMessage() { return statusMessage; }

    @Override public String toString() { return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}"; }
}
