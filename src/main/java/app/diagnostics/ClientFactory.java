package app.diagnostics;

import android.content.Context;
import android.os.Looper;

public abstract class ClientFactory {
    /**
     * Implementations build the ApiClient from the given context, looper, config, options and
     * listeners.
     */
    public abstract apiclient.ApiClient createClient(Context context, Looper looper, apiclient.ClientConfig config, apicore.ApiOptions options, apicore.ConnectionCallback callback, apicore.ConnectionFailureListener failureListener);
}
