package app.diagnostics;

import ai.onnxruntime.a_2;

public final class InferenceStatsEncoder implements encoding.ValueEncoder {
    /**
     * Shared instance; the encoder holds no per-instance state.
     */
    public static final InferenceStatsEncoder INSTANCE = new InferenceStatsEncoder();

    static {
        // Tags 1, 2 and 3 are assigned in call order. Each TagSpec is a fresh object, so no two
        // fields share a tag.
        androidx.camera.core.impl.d2_2 builder = encoding.FieldDescriptors.builder("logEventKey");
        prototags.TagSpec tag1 = new prototags.TagSpec(2, 0);
        tag1.tag = 1;
        androidx.camera.core.impl.d2_2 builder2 = com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2.q(tag1, builder, "eventCount");
        prototags.TagSpec tag2 = new prototags.TagSpec(2, 0);
        tag2.tag = 2;
        androidx.camera.core.impl.d2_2 builder3 = com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2.q(tag2, builder2, "inferenceDurationStats");
        prototags.TagSpec tag3 = new prototags.TagSpec(2, 0);
        tag3.tag = 3;
        com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2.t(tag3, builder3);
    }

    @Override 
    public final void encode(Object value, Object context) {
        a_2.A(value);
        encoding.EncoderContext encoderContext = (encoding.EncoderContext) context;
        throw null;
    }
}
