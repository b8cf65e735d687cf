package app.diagnostics;

import ai.onnxruntime.a_2;
import androidx.camera.core.impl.d2_2;
import com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2;
import encoding.EncoderContext;
import encoding.FieldSpec;
import encoding.ValueEncoder;
import support.TagHolder;

/**
 * The static block chains three field specs, "language", "durationMs" and "errorCode", with tags 1
 * to 3 assigned in that order.
 */
public final class LanguageLogEncoder implements ValueEncoder {
    public static final LanguageLogEncoder INSTANCE = new LanguageLogEncoder();

    static {
        d2_2 field0 = FieldSpec.named("language");
        TagHolder builder1 = new TagHolder(2, 0);
        builder1.tag = 1;
        d2_2 field1 = r1_2.q(builder1, field0, "durationMs");

        TagHolder builder2 = new TagHolder(2, 0);
        builder2.tag = 2;
        d2_2 field2 = r1_2.q(builder2, field1, "errorCode");

        TagHolder builder3 = new TagHolder(2, 0);
        builder3.tag = 3;
        r1_2.t(builder3, field2);
    }

    @Override
    public final void encode(Object value, Object contextObject) {
        a_2.A(value);
        EncoderContext context = (EncoderContext) contextObject;
        throw null;
    }
}
