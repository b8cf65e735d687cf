package app.diagnostics;

import ai.onnxruntime.a_2;
import androidx.camera.core.impl.d2_2;
import com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2;
import encoding.EncoderContext;
import encoding.FieldSpec;
import encoding.ValueEncoder;
import support.TagHolder;

/**
 * The static block chains five field specs from "errorCode" through "detectorOptions"; tags run 1
 * to 5 in that order, each builder taking the previous field.
 */
public final class DetectionLogEncoder implements ValueEncoder {
    public static final DetectionLogEncoder INSTANCE = new DetectionLogEncoder();

    static {
        d2_2 field0 = FieldSpec.named("errorCode");
        TagHolder builder1 = new TagHolder(2, 0);
        builder1.tag = 1;
        d2_2 field1 = r1_2.q(builder1, field0, "hasResult");

        TagHolder builder2 = new TagHolder(2, 0);
        builder2.tag = 2;
        d2_2 field2 = r1_2.q(builder2, field1, "isColdCall");

        TagHolder builder3 = new TagHolder(2, 0);
        builder3.tag = 3;
        d2_2 field3 = r1_2.q(builder3, field2, "imageInfo");

        TagHolder builder4 = new TagHolder(2, 0);
        builder4.tag = 4;
        d2_2 field4 = r1_2.q(builder4, field3, "detectorOptions");

        TagHolder builder5 = new TagHolder(2, 0);
        builder5.tag = 5;
        r1_2.t(builder5, field4);
    }

    @Override
    public final void encode(Object value, Object contextObject) {
        a_2.A(value);
        EncoderContext context = (EncoderContext) contextObject;
        throw null;
    }
}
