package app.lifecycle;

import ai.onnxruntime.a_2;
import androidx.camera.core.impl.d2_2;
import app.encoders.FieldDescriptor;
import app.encoders.ObjectEncoder;
import app.encoders.ObjectEncoderContext;
import app.protobuf.ProtobufConfigBuilder;
import com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2;

/**
 * Encoder for a latency message with the fields detectorOptions, errorCode and durationMs;
 * INSTANCE is the shared instance.
 */
public final class DetectorLatencyEncoder implements ObjectEncoder {
    public static final DetectorLatencyEncoder INSTANCE = new DetectorLatencyEncoder();

    // Builds the field descriptors; the results are not kept.
    static {
        d2_2 detectorOptionsBuilder = FieldDescriptor.of("detectorOptions");
        ProtobufConfigBuilder detectorOptionsConfig = new ProtobufConfigBuilder(3, 0);
        // Fields are tagged in declaration order: detectorOptions 1, errorCode 2, durationMs 3.
        detectorOptionsConfig.tag = 1;
        d2_2 errorCodeBuilder = r1_2.u(detectorOptionsConfig, detectorOptionsBuilder, "errorCode");
        ProtobufConfigBuilder errorCodeConfig = new ProtobufConfigBuilder(3, 0);
        errorCodeConfig.tag = 2;
        d2_2 durationMsBuilder = r1_2.u(errorCodeConfig, errorCodeBuilder, "durationMs");
        ProtobufConfigBuilder durationMsConfig = new ProtobufConfigBuilder(3, 0);
        durationMsConfig.tag = 3;
        r1_2.v(durationMsConfig, durationMsBuilder);
    }

    @Override
    public void encode(Object jsonObject, Object objectEncoderContext) {
        a_2.A(jsonObject);
        ObjectEncoderContext context = (ObjectEncoderContext) objectEncoderContext;
        throw null;
    }
}
