/*
 * Singleton ObjectEncoder whose class initializer builds one FieldDescriptor, "api", carrying
 * protobuf tag 1; encode checks the value through SharedHelpers.failCastUnlessNull, then casts the
 * context to ObjectEncoderContext.
 */
package app.diagnostics;

import ai.onnxruntime.SharedHelpers;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class ApiEncoder implements ObjectEncoder {
    /**
     * Sole shared instance; the class keeps no instance state.
     */
    public static final ApiEncoder INSTANCE = new ApiEncoder();

    static {
        FieldDescriptor.Builder builder = FieldDescriptor.builder("api");
        AtProtobuf tag1 = new AtProtobuf();
        tag1.tag(1);
        builder.withProperty(tag1.build()).build();
    }

    @Override 
    public final void encode(Object value, Object context) {
        SharedHelpers.failCastUnlessNull(value);
        ObjectEncoderContext encoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
