package app.diagnostics;

import ai.onnxruntime.a_2;

public final class InferenceCommonEventEncoder implements encoding.ValueEncoder {
    /**
     * Shared instance; the encoder keeps no per-instance fields.
     */
    public static final InferenceCommonEventEncoder INSTANCE = new InferenceCommonEventEncoder();

    static {
        // Same descriptor name and tags as InferenceCommonLogEncoder, so keep the two in step.
        // Tags 1, 2 and 3 are assigned in call order.
        androidx.camera.core.impl.d2_2 builder = encoding.FieldDescriptors.builder("inferenceCommonLogEvent");
        prototags.TagSpec tag1 = new prototags.TagSpec(2, 0);
        tag1.tag = 1;
        androidx.camera.core.impl.d2_2 builder2 = com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2.q(tag1, builder, "options");
        prototags.TagSpec tag2 = new prototags.TagSpec(2, 0);
        tag2.tag = 2;
        androidx.camera.core.impl.d2_2 builder3 = com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2.q(tag2, builder2, "imageInfo");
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
