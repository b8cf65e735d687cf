/*
 * Holds one shared IndexedCallbacks, created once at class load with argument 15.
 */
package app.diagnostics;

import ai.onnxruntime.providers.IndexedCallbacks;

public abstract class ProviderHolder {
    public static final IndexedCallbacks PROVIDER = new IndexedCallbacks(15);
}
