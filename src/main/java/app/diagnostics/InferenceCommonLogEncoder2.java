package app.diagnostics;

import ai.onnxruntime.SharedHelpers;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

/**
 * The static block chains field specs in order, starting from "language"; each new AtProtobuf is
 * given the next tag, 1 then 2, and receives the previous field.
 */
public final class InferenceCommonLogEncoder2 implements ObjectEncoder {
    public static final InferenceCommonLogEncoder2 INSTANCE = new InferenceCommonLogEncoder2();

    static {
        FieldDescriptor.Builder field0 = FieldDescriptor.builder("language");
        AtProtobuf builder1 = new AtProtobuf();
        builder1.tag(1);
        field0.withProperty(builder1.build()).build();
        FieldDescriptor.Builder field1 = FieldDescriptor.builder("inferenceCommonLogEvent");

        AtProtobuf builder2 = new AtProtobuf();
        builder2.tag(2);
        field1.withProperty(builder2.build()).build();
    }

    @Override
    public final void encode(Object value, Object contextObject) {
        SharedHelpers.failCastUnlessNull(value);
        ObjectEncoderContext context = (ObjectEncoderContext) contextObject;
        throw null;
    }
}
