package app.diagnostics;

import ai.onnxruntime.SharedHelpers;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class OptionsEncoder implements ObjectEncoder {
    /**
     * Shared instance; the encoder holds no per-instance state.
     */
    public static final OptionsEncoder INSTANCE = new OptionsEncoder();

    static {
        // Tags 1 and 2 are assigned in call order, each on a fresh AtProtobuf so no two fields share
        // one. The layout matches DetectorOptionsEncoder.
        FieldDescriptor.Builder builder = FieldDescriptor.builder("options");
        AtProtobuf tag1 = new AtProtobuf();
        tag1.tag(1);
        builder.withProperty(tag1.build()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("errorCode");
        AtProtobuf tag2 = new AtProtobuf();
        tag2.tag(2);
        builder2.withProperty(tag2.build()).build();
    }

    @Override 
    public final void encode(Object value, Object context) {
        SharedHelpers.failCastUnlessNull(value);
        ObjectEncoderContext encoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
