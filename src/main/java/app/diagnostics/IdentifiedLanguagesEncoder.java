package app.diagnostics;

import ai.onnxruntime.a_2;

public final class IdentifiedLanguagesEncoder implements encoding.ValueEncoder {
    /**
     * Shared instance; the encoder holds no per-instance state.
     */
    public static final IdentifiedLanguagesEncoder INSTANCE = new IdentifiedLanguagesEncoder();

    static {
        // One field, tag 1. Any added field needs its own distinct tag number.
        androidx.camera.core.impl.d2_2 builder = encoding.FieldDescriptors.builder("identifiedLanguages");
        prototags.TagSpec tag1 = new prototags.TagSpec(2, 0);
        tag1.tag = 1;
        com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2.t(tag1, builder);
    }

    @Override 
    public final void encode(Object value, Object context) {
        a_2.A(value);
        encoding.EncoderContext encoderContext = (encoding.EncoderContext) context;
        throw null;
    }
}
