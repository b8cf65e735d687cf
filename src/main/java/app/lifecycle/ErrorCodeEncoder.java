/*
 * Encodes an ErrorEvent by adding its errorCode to the encoder context under a single field key.
 * The key is built once in the static block from the name errorCode and a TagHolder whose tag is
 * set to 1.
 */
package app.lifecycle;

import com.google.android.gms.internal.mlkit_vision_face.zzks;

import app.encoders.EncoderContext;
import app.encoders.FieldKey;
import app.encoders.ValueEncoder;
import app.encoding.TagHolder;

import java.io.IOException;

public final class ErrorCodeEncoder implements ValueEncoder {
    public static final ErrorCodeEncoder INSTANCE;
    public static final FieldKey ERROR_CODE;

    static {
        INSTANCE = new ErrorCodeEncoder();

        androidx.camera.core.impl.d2_2 errorCodeKey = FieldKey.newBuilder("errorCode");

        TagHolder builder1 = new TagHolder(3, 0);
        builder1.tag = 1;

        ERROR_CODE = com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2.s(builder1, errorCodeKey);
    }

    public ErrorCodeEncoder() {}

    @Override
    public final void encode(Object object1, Object object2) throws IOException {
        // Both casts throw ClassCastException when the arguments are not an ErrorEvent and an
        // EncoderContext.
        ErrorEvent event = (ErrorEvent) object1;
        EncoderContext context = (EncoderContext) object2;
        zzks errorCode = event.errorCode;
        context.add(ERROR_CODE, errorCode);
    }
}
