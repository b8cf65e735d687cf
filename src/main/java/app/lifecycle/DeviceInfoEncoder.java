/*
 * Firebase ObjectEncoder for a record with deviceInfos and errorInfo fields, shared as the
 * stateless INSTANCE singleton. Its static initializer runs once, at class load, and tags each
 * field through AtProtobuf.
 */
package app.lifecycle;

import ai.onnxruntime.SharedHelpers;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class DeviceInfoEncoder implements ObjectEncoder {
    public static final DeviceInfoEncoder INSTANCE = new DeviceInfoEncoder();

    // Builds the field descriptors; the results are not kept.
    static {
        FieldDescriptor.Builder deviceInfosBuilder = FieldDescriptor.builder("deviceInfos");
        AtProtobuf deviceInfosConfig = new AtProtobuf();
        // deviceInfos takes tag 1 and errorInfo takes tag 2, and the two numbers must stay
        // distinct within the message.
        deviceInfosConfig.tag(1);
        deviceInfosBuilder.withProperty(deviceInfosConfig.build()).build();
        FieldDescriptor.Builder errorInfoBuilder = FieldDescriptor.builder("errorInfo");
        AtProtobuf errorInfoConfig = new AtProtobuf();
        errorInfoConfig.tag(2);
        errorInfoBuilder.withProperty(errorInfoConfig.build()).build();
    }

    @Override
    public void encode(Object jsonObject, Object objectEncoderContext) {
        SharedHelpers.failCastUnlessNull(jsonObject);
        // Casting the untyped context throws ClassCastException for anything but an
        // ObjectEncoderContext.
        ObjectEncoderContext context = (ObjectEncoderContext) objectEncoderContext;
        throw null;
    }
}
