package app.diagnostics;

import ai.onnxruntime.a_2;
import androidx.camera.core.impl.d2_2;
import com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2;
import encoding.EncoderContext;
import encoding.FieldSpec;
import encoding.ValueEncoder;
import support.TagHolder;

/**
 * The static block chains nine field specs from "name" through "isManifestModel", with tags 1 to
 * 9. Each TagHolder takes the next tag and the previous field, so inserting a field shifts every
 * later tag.
 */
public final class ModelInfoEncoder implements ValueEncoder {
    public static final ModelInfoEncoder INSTANCE = new ModelInfoEncoder();

    static {
        d2_2 field0 = FieldSpec.named("name");
        TagHolder builder1 = new TagHolder(2, 0);
        builder1.tag = 1;
        d2_2 field1 = r1_2.q(builder1, field0, "version");

        TagHolder builder2 = new TagHolder(2, 0);
        builder2.tag = 2;
        d2_2 field2 = r1_2.q(builder2, field1, "source");

        TagHolder builder3 = new TagHolder(2, 0);
        builder3.tag = 3;
        d2_2 field3 = r1_2.q(builder3, field2, "uri");

        TagHolder builder4 = new TagHolder(2, 0);
        builder4.tag = 4;
        d2_2 field4 = r1_2.q(builder4, field3, "hash");

        TagHolder builder5 = new TagHolder(2, 0);
        builder5.tag = 5;
        d2_2 field5 = r1_2.q(builder5, field4, "modelType");

        TagHolder builder6 = new TagHolder(2, 0);
        builder6.tag = 6;
        d2_2 field6 = r1_2.q(builder6, field5, "size");

        TagHolder builder7 = new TagHolder(2, 0);
        builder7.tag = 7;
        d2_2 field7 = r1_2.q(builder7, field6, "hasLabelMap");

        TagHolder builder8 = new TagHolder(2, 0);
        builder8.tag = 8;
        d2_2 field8 = r1_2.q(builder8, field7, "isManifestModel");

        TagHolder builder9 = new TagHolder(2, 0);
        builder9.tag = 9;
        r1_2.t(builder9, field8);
    }

    @Override
    public final void encode(Object value, Object contextObject) {
        a_2.A(value);
        EncoderContext context = (EncoderContext) contextObject;
        throw null;
    }
}
