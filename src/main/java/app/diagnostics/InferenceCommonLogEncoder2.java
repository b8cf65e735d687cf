package app.diagnostics;

import ai.onnxruntime.a_2;
import androidx.camera.core.impl.d2_2;
import com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2;
import encoding.EncoderContext;
import encoding.FieldSpec;
import encoding.ValueEncoder;
import support.TagHolder;

/**
 * The static block chains field specs in order, starting from "language"; each new TagHolder is
 * given the next tag, 1 then 2, and receives the previous field.
 */
public final class InferenceCommonLogEncoder2 implements ValueEncoder {
    public static final InferenceCommonLogEncoder2 INSTANCE = new InferenceCommonLogEncoder2();

    static {
        d2_2 field0 = FieldSpec.named("language");
        TagHolder builder1 = new TagHolder(2, 0);
        builder1.tag = 1;
        d2_2 field1 = r1_2.q(builder1, field0, "inferenceCommonLogEvent");

        TagHolder builder2 = new TagHolder(2, 0);
        builder2.tag = 2;
        r1_2.t(builder2, field1);
    }

    @Override
    public final void encode(Object value, Object contextObject) {
        a_2.A(value);
        EncoderContext context = (EncoderContext) contextObject;
        throw null;
    }
}
