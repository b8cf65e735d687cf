/*
 * Declares the protobuf field layout of a model description record for the Firebase encoders
 * library and offers it through one shared ObjectEncoder INSTANCE. The class-load initializer
 * walks nine field names in order: name, version, source, uri, hash, modelType, size, hasLabelMap
 * and isManifestModel. Each gets a freshly built AtProtobuf whose tag matches its position, 1 to
 * 9.
 */
package app.diagnostics;

import ai.onnxruntime.SharedHelpers;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

/**
 * The static block chains nine field specs from "name" through "isManifestModel", with tags 1 to
 * 9. Each AtProtobuf takes the next tag and the previous field, so inserting a field shifts every
 * later tag.
 */
public final class ModelInfoEncoder implements ObjectEncoder {
    /**
     * Created during class initialization, so by the time outside code reads it the static
     * initializer below has also finished.
     */
    public static final ModelInfoEncoder INSTANCE = new ModelInfoEncoder();

    static {
        // Each descriptor takes its number only from its own tag call, so adding a field means
        // choosing an unused number while leaving the existing ones as they are.
        FieldDescriptor.Builder field0 = FieldDescriptor.builder("name");
        AtProtobuf builder1 = new AtProtobuf();
        builder1.tag(1);
        field0.withProperty(builder1.build()).build();
        FieldDescriptor.Builder field1 = FieldDescriptor.builder("version");

        AtProtobuf builder2 = new AtProtobuf();
        builder2.tag(2);
        field1.withProperty(builder2.build()).build();
        FieldDescriptor.Builder field2 = FieldDescriptor.builder("source");

        AtProtobuf builder3 = new AtProtobuf();
        builder3.tag(3);
        field2.withProperty(builder3.build()).build();
        FieldDescriptor.Builder field3 = FieldDescriptor.builder("uri");

        AtProtobuf builder4 = new AtProtobuf();
        builder4.tag(4);
        field3.withProperty(builder4.build()).build();
        FieldDescriptor.Builder field4 = FieldDescriptor.builder("hash");

        AtProtobuf builder5 = new AtProtobuf();
        builder5.tag(5);
        field4.withProperty(builder5.build()).build();
        FieldDescriptor.Builder field5 = FieldDescriptor.builder("modelType");

        AtProtobuf builder6 = new AtProtobuf();
        builder6.tag(6);
        field5.withProperty(builder6.build()).build();
        FieldDescriptor.Builder field6 = FieldDescriptor.builder("size");

        AtProtobuf builder7 = new AtProtobuf();
        builder7.tag(7);
        field6.withProperty(builder7.build()).build();
        FieldDescriptor.Builder field7 = FieldDescriptor.builder("hasLabelMap");

        AtProtobuf builder8 = new AtProtobuf();
        builder8.tag(8);
        field7.withProperty(builder8.build()).build();
        FieldDescriptor.Builder field8 = FieldDescriptor.builder("isManifestModel");

        AtProtobuf builder9 = new AtProtobuf();
        builder9.tag(9);
        field8.withProperty(builder9.build()).build();
    }

    @Override
    public final void encode(Object value, Object contextObject) {
        SharedHelpers.failCastUnlessNull(value);
        // The context argument must be an ObjectEncoderContext, otherwise this cast throws.
        ObjectEncoderContext context = (ObjectEncoderContext) contextObject;
        throw null;
    }
}
