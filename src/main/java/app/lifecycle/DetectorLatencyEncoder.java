/*
 * Firebase ObjectEncoder for a record with detectorOptions, errorCode and durationMs fields,
 * shared through the INSTANCE singleton because it holds no per-instance state. Its static
 * initializer runs once, when the class is first loaded, and pairs each field name with a protobuf
 * tag through AtProtobuf.
 */
package app.lifecycle;

import ai.onnxruntime.SharedHelpers;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class DetectorLatencyEncoder implements ObjectEncoder {
    public static final DetectorLatencyEncoder INSTANCE = new DetectorLatencyEncoder();

    // Builds the field descriptors; the results are not kept.
    static {
        FieldDescriptor.Builder detectorOptionsBuilder = FieldDescriptor.builder("detectorOptions");
        AtProtobuf detectorOptionsConfig = new AtProtobuf();
        // Tags 1, 2 and 3 follow the order the fields are listed in, and each must stay unique
        // within the message, as protobuf field numbers must.
        detectorOptionsConfig.tag(1);
        detectorOptionsBuilder.withProperty(detectorOptionsConfig.build()).build();
        FieldDescriptor.Builder errorCodeBuilder = FieldDescriptor.builder("errorCode");
        AtProtobuf errorCodeConfig = new AtProtobuf();
        errorCodeConfig.tag(2);
        errorCodeBuilder.withProperty(errorCodeConfig.build()).build();
        FieldDescriptor.Builder durationMsBuilder = FieldDescriptor.builder("durationMs");
        AtProtobuf durationMsConfig = new AtProtobuf();
        durationMsConfig.tag(3);
        durationMsBuilder.withProperty(durationMsConfig.build()).build();
    }

    @Override
    public void encode(Object jsonObject, Object objectEncoderContext) {
        SharedHelpers.failCastUnlessNull(jsonObject);
        // The context arrives untyped, so anything other than an ObjectEncoderContext fails here
        // with ClassCastException.
        ObjectEncoderContext context = (ObjectEncoderContext) objectEncoderContext;
        throw null;
    }
}
