// Stand-in for Google Play services' GoogleApiClient: only a connected flag, no binding to Play services.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private volatile boolean connected;

    private GoogleApiClient() {}

    public void connect() { connected = true; }

    public void disconnect() { connected = false; }

    public boolean isConnected() { return connected; }

    public static final class Builder {
        public Builder(Context context) {}

        /** Nothing to set up: Places works on any connected client. */
        public Builder addApi(Api api) { return this; }

        public GoogleApiClient build() { return new GoogleApiClient(); }
    }
}
