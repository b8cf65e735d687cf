/*
 * Singleton ObjectEncoder whose class initializer builds FieldDescriptors "logEventKey",
 * "eventCount" and "inferenceDurationStats" with protobuf tags 1 to 3, and whose encode checks the
 * value through SharedHelpers.failCastUnlessNull before casting the context to
 * ObjectEncoderContext.
 */
package app.diagnostics;

import ai.onnxruntime.SharedHelpers;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class InferenceStatsEncoder implements ObjectEncoder {
    /**
     * Shared instance; the class holds no other fields, so one object serves all callers.
     */
    public static final InferenceStatsEncoder INSTANCE = new InferenceStatsEncoder();

    static {
        // Tags 1, 2 and 3 are assigned in call order. Each AtProtobuf is a fresh object, so no two
        // fields share a tag.
        FieldDescriptor.Builder builder = FieldDescriptor.builder("logEventKey");
        AtProtobuf tag1 = new AtProtobuf();
        tag1.tag(1);
        builder.withProperty(tag1.build()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("eventCount");
        AtProtobuf tag2 = new AtProtobuf();
        tag2.tag(2);
        builder2.withProperty(tag2.build()).build();
        FieldDescriptor.Builder builder3 = FieldDescriptor.builder("inferenceDurationStats");
        AtProtobuf tag3 = new AtProtobuf();
        tag3.tag(3);
        builder3.withProperty(tag3.build()).build();
    }

    /**
     * A context that is non-null and not an ObjectEncoderContext fails the cast with
     * ClassCastException.
     */
    @Override 
    public final void encode(Object value, Object context) {
        SharedHelpers.failCastUnlessNull(value);
        ObjectEncoderContext encoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
