/*
 * Declares the five protobuf-tagged fields of a detection log record for the Firebase encoders
 * library and exposes one shared ObjectEncoder INSTANCE. The static initializer runs once at class
 * load. It pairs errorCode, hasResult, isColdCall, imageInfo and detectorOptions with tags 1 to 5,
 * in that order.
 */
package app.diagnostics;

import ai.onnxruntime.SharedHelpers;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class DetectionLogEncoder implements ObjectEncoder {
    public static final DetectionLogEncoder INSTANCE = new DetectionLogEncoder();

    static {
        // Each field builds its own AtProtobuf, and the tag is its protobuf field number, so
        // existing numbers must stay fixed for readers of data already encoded.
        FieldDescriptor.Builder field0 = FieldDescriptor.builder("errorCode");
        AtProtobuf builder1 = new AtProtobuf();
        builder1.tag(1);
        field0.withProperty(builder1.build()).build();
        FieldDescriptor.Builder field1 = FieldDescriptor.builder("hasResult");

        AtProtobuf builder2 = new AtProtobuf();
        builder2.tag(2);
        field1.withProperty(builder2.build()).build();
        FieldDescriptor.Builder field2 = FieldDescriptor.builder("isColdCall");

        AtProtobuf builder3 = new AtProtobuf();
        builder3.tag(3);
        field2.withProperty(builder3.build()).build();
        FieldDescriptor.Builder field3 = FieldDescriptor.builder("imageInfo");

        AtProtobuf builder4 = new AtProtobuf();
        builder4.tag(4);
        field3.withProperty(builder4.build()).build();
        FieldDescriptor.Builder field4 = FieldDescriptor.builder("detectorOptions");

        AtProtobuf builder5 = new AtProtobuf();
        builder5.tag(5);
        field4.withProperty(builder5.build()).build();
    }

    @Override
    public final void encode(Object value, Object contextObject) {
        SharedHelpers.failCastUnlessNull(value);
        // Callers must pass an ObjectEncoderContext here; any other type fails this cast.
        ObjectEncoderContext context = (ObjectEncoderContext) contextObject;
        throw null;
    }
}
