/*
 * Describes a four-field log record for the Firebase encoders library and exposes one shared
 * ObjectEncoder INSTANCE. The static initializer runs once when the class loads. It pairs
 * callingSource, supportedFormats, durationMs and errorCode with protobuf tags 1 through 4, in
 * that order.
 */
package app.diagnostics;

import ai.onnxruntime.SharedHelpers;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class CallingSourceLogEncoder implements ObjectEncoder {
    public static final CallingSourceLogEncoder INSTANCE = new CallingSourceLogEncoder();

    static {
        // Each name gets its own AtProtobuf whose tag is its protobuf field number, so changing a
        // number changes how that field is identified in encoded output.
        FieldDescriptor.Builder field0 = FieldDescriptor.builder("callingSource");
        AtProtobuf builder1 = new AtProtobuf();
        builder1.tag(1);
        field0.withProperty(builder1.build()).build();
        FieldDescriptor.Builder field1 = FieldDescriptor.builder("supportedFormats");

        AtProtobuf builder2 = new AtProtobuf();
        builder2.tag(2);
        field1.withProperty(builder2.build()).build();
        FieldDescriptor.Builder field2 = FieldDescriptor.builder("durationMs");

        AtProtobuf builder3 = new AtProtobuf();
        builder3.tag(3);
        field2.withProperty(builder3.build()).build();
        FieldDescriptor.Builder field3 = FieldDescriptor.builder("errorCode");

        AtProtobuf builder4 = new AtProtobuf();
        builder4.tag(4);
        field3.withProperty(builder4.build()).build();
    }

    @Override
    public final void encode(Object value, Object contextObject) {
        SharedHelpers.failCastUnlessNull(value);
        // The context argument must be an ObjectEncoderContext, or this cast throws
        // ClassCastException.
        ObjectEncoderContext context = (ObjectEncoderContext) contextObject;
        throw null;
    }
}
