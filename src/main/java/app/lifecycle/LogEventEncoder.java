package app.lifecycle;

import app.encoders.EncoderContext;
import app.encoders.FieldKey;
import app.encoders.ValueEncoder;
import app.encoding.TagHolder;

/**
 * Each field gets its own TagHolder, tagged 1, 2 and 3 in order. Each step takes the key made by
 * the step before, so these statements must stay in this order.
 */
public final class LogEventEncoder implements ValueEncoder {
    public static final LogEventEncoder INSTANCE;

    static {
        INSTANCE = new LogEventEncoder();

        androidx.camera.core.impl.d2_2 logEventKey = FieldKey.newBuilder("logEventKey");

        TagHolder builder1 = new TagHolder(3, 0);
        builder1.tag = 1;
        androidx.camera.core.impl.d2_2 eventCount = com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2.u(
                builder1, logEventKey, "eventCount");

        TagHolder builder2 = new TagHolder(3, 0);
        builder2.tag = 2;
        androidx.camera.core.impl.d2_2 inferenceStats = com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2.u(
                builder2, eventCount, "inferenceDurationStats");

        TagHolder builder3 = new TagHolder(3, 0);
        builder3.tag = 3;

        com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2.v(
                builder3,
                inferenceStats);
    }

    public LogEventEncoder() {}

    @Override
    public final void encode(Object object1, Object object2) {
        // encode always ends by throwing.
        ai.onnxruntime.a_2.A(object1);
        EncoderContext context = (EncoderContext) object2;
        throw null;
    }
}
