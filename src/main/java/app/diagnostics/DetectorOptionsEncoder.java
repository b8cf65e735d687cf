package app.diagnostics;

import ai.onnxruntime.a_2;

public final class DetectorOptionsEncoder implements encoding.ValueEncoder {
    /**
     * Shared instance; the encoder holds no per-instance state.
     */
    public static final DetectorOptionsEncoder INSTANCE = new DetectorOptionsEncoder();

    static {
        // Two fields with tags 1 and 2, laid out like OptionsEncoder under another name. Each
        // TagSpec is separate, so the tags stay distinct.
        androidx.camera.core.impl.d2_2 builder = encoding.FieldDescriptors.builder("detectorOptions");
        prototags.TagSpec tag1 = new prototags.TagSpec(2, 0);
        tag1.tag = 1;
        androidx.camera.core.impl.d2_2 builder2 = com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2.q(tag1, builder, "errorCode");
        prototags.TagSpec tag2 = new prototags.TagSpec(2, 0);
        tag2.tag = 2;
        com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2.t(tag2, builder2);
    }

    @Override 
    public final void encode(Object value, Object context) {
        a_2.A(value);
        encoding.EncoderContext encoderContext = (encoding.EncoderContext) context;
        throw null;
    }
}
