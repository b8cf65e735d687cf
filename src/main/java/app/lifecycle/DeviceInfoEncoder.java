package app.lifecycle;

import ai.onnxruntime.a_2;
import androidx.camera.core.impl.d2_2;
import app.encoders.FieldDescriptor;
import app.encoders.ObjectEncoder;
import app.encoders.ObjectEncoderContext;
import app.protobuf.ProtobufConfigBuilder;
import com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2;

/**
 * Encoder for a message with the fields deviceInfos and errorInfo; INSTANCE is the shared
 * instance.
 */
public final class DeviceInfoEncoder implements ObjectEncoder {
    public static final DeviceInfoEncoder INSTANCE = new DeviceInfoEncoder();

    // Builds the field descriptors; the results are not kept.
    static {
        d2_2 deviceInfosBuilder = FieldDescriptor.of("deviceInfos");
        ProtobufConfigBuilder deviceInfosConfig = new ProtobufConfigBuilder(3, 0);
        // Fields are tagged in declaration order: deviceInfos 1, errorInfo 2. Each field in this
        // message needs its own tag.
        deviceInfosConfig.tag = 1;
        d2_2 errorInfoBuilder = r1_2.u(deviceInfosConfig, deviceInfosBuilder, "errorInfo");
        ProtobufConfigBuilder errorInfoConfig = new ProtobufConfigBuilder(3, 0);
        errorInfoConfig.tag = 2;
        r1_2.v(errorInfoConfig, errorInfoBuilder);
    }

    @Override
    public void encode(Object jsonObject, Object objectEncoderContext) {
        a_2.A(jsonObject);
        ObjectEncoderContext context = (ObjectEncoderContext) objectEncoderContext;
        throw null;
    }
}
