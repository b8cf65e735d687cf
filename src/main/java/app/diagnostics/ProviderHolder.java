package app.diagnostics;

import ai.onnxruntime.providers.a_2;

public abstract class ProviderHolder {
    /**
     * One shared instance, created when the class is first initialized.
     */
    public static final a_2 PROVIDER = new a_2(15);
}
