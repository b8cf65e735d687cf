/*
 * Singleton ObjectEncoder whose class initializer builds three FieldDescriptors,
 * "inferenceCommonLogEvent", "options" and "imageInfo", tagged 1, 2 and 3; encode passes the value
 * to SharedHelpers.failCastUnlessNull and casts the context to ObjectEncoderContext. Names and
 * tags match InferenceCommonLogEncoder field for field.
 */
package app.diagnostics;

import ai.onnxruntime.SharedHelpers;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class InferenceCommonEventEncoder implements ObjectEncoder {
    /**
     * Shared instance; the class keeps no per-instance state.
     */
    public static final InferenceCommonEventEncoder INSTANCE = new InferenceCommonEventEncoder();

    static {
        FieldDescriptor.Builder builder = FieldDescriptor.builder("inferenceCommonLogEvent");
        AtProtobuf tag1 = new AtProtobuf();
        tag1.tag(1);
        builder.withProperty(tag1.build()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("options");
        AtProtobuf tag2 = new AtProtobuf();
        tag2.tag(2);
        builder2.withProperty(tag2.build()).build();
        FieldDescriptor.Builder builder3 = FieldDescriptor.builder("imageInfo");
        AtProtobuf tag3 = new AtProtobuf();
        tag3.tag(3);
        builder3.withProperty(tag3.build()).build();
    }

    /**
     * A non-null context that is not an ObjectEncoderContext fails the cast with
     * ClassCastException.
     */
    @Override 
    public final void encode(Object value, Object context) {
        SharedHelpers.failCastUnlessNull(value);
        ObjectEncoderContext encoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
