package app.diagnostics;

import ai.onnxruntime.a_2;

public final class ApiEncoder implements encoding.ValueEncoder {
    /**
     * Shared instance; the encoder holds no per-instance state.
     */
    public static final ApiEncoder INSTANCE = new ApiEncoder();

    static {
        // Single field with tag 1. Any field added later needs its own unused tag.
        androidx.camera.core.impl.d2_2 builder = encoding.FieldDescriptors.builder("api");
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
