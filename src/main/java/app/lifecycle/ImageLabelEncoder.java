package app.lifecycle;

import ai.onnxruntime.a_2;
import androidx.camera.core.impl.d2_2;
import app.encoders.FieldDescriptor;
import app.encoders.ObjectEncoder;
import app.encoders.ObjectEncoderContext;
import app.protobuf.ProtobufConfigBuilder;
import com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2;

/**
 * Encoder for an image label message with four fields; INSTANCE is the shared instance.
 */
public final class ImageLabelEncoder implements ObjectEncoder {
    public static final ImageLabelEncoder INSTANCE = new ImageLabelEncoder();

    // Builds the field descriptors; the results are not kept.
    static {
        d2_2 categoryBuilder = FieldDescriptor.of("category");
        ProtobufConfigBuilder categoryConfig = new ProtobufConfigBuilder(3, 0);
        // Fields are tagged in declaration order: category 1, classificationConfidence 2,
        // trackingId 3, labelCount 4. Tags must stay unique.
        categoryConfig.tag = 1;
        d2_2 confidenceBuilder = r1_2.u(categoryConfig, categoryBuilder, "classificationConfidence");
        ProtobufConfigBuilder confidenceConfig = new ProtobufConfigBuilder(3, 0);
        confidenceConfig.tag = 2;
        d2_2 trackingIdBuilder = r1_2.u(confidenceConfig, confidenceBuilder, "trackingId");
        ProtobufConfigBuilder trackingIdConfig = new ProtobufConfigBuilder(3, 0);
        trackingIdConfig.tag = 3;
        d2_2 labelCountBuilder = r1_2.u(trackingIdConfig, trackingIdBuilder, "labelCount");
        ProtobufConfigBuilder labelCountConfig = new ProtobufConfigBuilder(3, 0);
        labelCountConfig.tag = 4;
        r1_2.v(labelCountConfig, labelCountBuilder);
    }

    @Override
    public void encode(Object jsonObject, Object objectEncoderContext) {
        a_2.A(jsonObject);
        ObjectEncoderContext context = (ObjectEncoderContext) objectEncoderContext;
        throw null;
    }
}
