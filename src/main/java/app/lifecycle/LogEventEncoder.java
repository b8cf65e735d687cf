package app.lifecycle;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

/**
 * Each field gets its own AtProtobuf, tagged 1, 2 and 3 in order. Each step takes the key made by
 * the step before, so these statements must stay in this order.
 */
public final class LogEventEncoder implements ObjectEncoder {
    public static final LogEventEncoder INSTANCE;

    static {
        INSTANCE = new LogEventEncoder();

        FieldDescriptor.Builder logEventKey = FieldDescriptor.builder("logEventKey");

        AtProtobuf builder1 = new AtProtobuf();
        builder1.tag(1);
        logEventKey.withProperty(builder1.build()).build();
        FieldDescriptor.Builder eventCount = FieldDescriptor.builder("eventCount");

        AtProtobuf builder2 = new AtProtobuf();
        builder2.tag(2);
        eventCount.withProperty(builder2.build()).build();
        FieldDescriptor.Builder inferenceStats = FieldDescriptor.builder("inferenceDurationStats");

        AtProtobuf builder3 = new AtProtobuf();
        builder3.tag(3);

        inferenceStats.withProperty(builder3.build()).build();
    }

    public LogEventEncoder() {}

    @Override
    public final void encode(Object object1, Object object2) {
        // encode always ends by throwing.
        ai.onnxruntime.SharedHelpers.failCastUnlessNull(object1);
        ObjectEncoderContext context = (ObjectEncoderContext) object2;
        throw null;
    }
}
