// Stand-in for Google Play services' GoogleApiClient. The real client binds to the Google Play
// services app; this stand-in has nothing to bind to, so connect() succeeds on the next turn of
// the main looper and the APIs it names (LocationServices) work from the device's own services.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** A client for the APIs it was built with; connected after connect() until disconnect(). */
public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<Api> apis;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, List<Api> apis) {
        this.context = context;
        this.callbacks = callbacks;
        this.apis = apis;
    }

    public Context getContext() {
        return context;
    }

    /** True when the client was built with this API. */
    public boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }

    /** Connects, then calls onConnected(null) on every callback, in a post on the main looper. */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Builds a GoogleApiClient. */
    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Kept for the caller: the stand-in's connect() has no way to fail, so it is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, apis);
        }
    }
}
