/*
 * Encoder of last resort: encode writes nothing and instead throws EncodingException naming the
 * value's class.
 */
package app.lifecycle;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

/** Fallback {@link ObjectEncoder} that fails for types without a registered encoder. */
public final class FallbackEncoder implements ObjectEncoder {
  public static final FallbackEncoder INSTANCE = new FallbackEncoder();

  @Override
  public void encode(Object o, Object objectEncoderContext) {
    ObjectEncoderContext context = (ObjectEncoderContext) objectEncoderContext;
    // o must be non-null for getClass. An anonymous or local class has no canonical name, so the
    // message then ends in "null".
    throw new EncodingException(
            "Couldn't find encoder for type "
                + o.getClass().getCanonicalName());
  }
}
