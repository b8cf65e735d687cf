package app.diagnostics;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

public abstract class ClientFactory {
    /**
     * Implementations build the Api.Client from the given context, looper, config, options and
     * listeners.
     */
    public abstract Api.Client createClient(Context context, Looper looper, ClientSettings config, Api.ApiOptions options, ConnectionCallbacks callback, OnConnectionFailedListener failureListener);
}
