package app.camera.bridge;

import java.lang.reflect.Field;

import app.diagnostics.HolderBase;

public final class InputMethodFieldHolder extends HolderBase {

    // Fallback used when the InputMethodManager fields cannot be found.
    public static final InputMethodFieldHolder UNAVAILABLE = new InputMethodFieldHolder();

    public InputMethodFieldHolder(Field handlerField, Field servedViewField, Field nextServedViewField) {
    }

    /**
     * This no-argument form backs UNAVAILABLE, used when any of the three fields is missing.
     */
    public InputMethodFieldHolder() {
    }
}
