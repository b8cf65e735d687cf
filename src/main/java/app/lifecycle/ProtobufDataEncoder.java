/*
 * Writes objects to an output stream in protobuf wire format. encodeObject dispatches on the
 * runtime type: strings, byte arrays, floats and doubles are written directly, other numbers and
 * booleans pass through encodeInt64 or encodeInt32, and maps become nested entry messages. Any
 * other type tries a registered object encoder, then a registered value encoder, then enum
 * numbering, and finally the fallback encoder. Nested messages are encoded twice, first to measure
 * their length prefix. The output field is mutable state that encodeNested swaps during that
 * measuring pass.
 */
package app.lifecycle;

import androidx.camera.core.impl.d2_2;
import app.diagnostics.CountingOutputStream;
import app.diagnostics.ValueEncoderContextImpl;
import app.encoders.EncodingException;
import app.encoders.FieldDescriptor;
import app.encoders.ObjectEncoder;
import app.encoders.ObjectEncoderContext;
import app.encoders.ValueEncoder;
import app.protobuf.ProtobufConfigBuilder;
import com.google.android.gms.internal.mlkit_vision_face_bundled.r1_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

/**
 * A data encoder that will encode proto3 wire format.
 *
 * <p>Collection items are each encoded as a separate field.
 *
 * <p>Floats will be encoded using IEEE754 single precision encoding.
 *
 * <p>Doubles will be encoded using IEEE754 double precision encoding.
 *
 * <p>{@link Map} fields will be encoded as sequence of key/value message.
 */
public final class ProtobufDataEncoder implements ObjectEncoderContext {

  public static final Charset UTF_8 = Charset.forName("UTF-8");

  public static final FieldDescriptor KEY_DESCRIPTOR;

  public static final FieldDescriptor VALUE_DESCRIPTOR;

  public static final MapEncoder MAP_ENCODER;

  static {
    // Map entries become nested messages with the key under tag 1 and the value under tag 2, the
    // layout protobuf uses for map fields.
    d2_2 keyBuilder = FieldDescriptor.of("key");
    ProtobufConfigBuilder keyConfig = new ProtobufConfigBuilder(3, 0);
    keyConfig.tag = 1;
    KEY_DESCRIPTOR = r1_2.s(keyConfig, keyBuilder);
    d2_2 valueBuilder = FieldDescriptor.of("value");
    ProtobufConfigBuilder valueConfig = new ProtobufConfigBuilder(3, 0);
    valueConfig.tag = 2;
    VALUE_DESCRIPTOR = r1_2.s(valueConfig, valueBuilder);
    MAP_ENCODER = MapEncoder.INSTANCE;
  }

  public final ValueEncoderContextImpl valueEncoderContext = new ValueEncoderContextImpl(this, 1);

  /**
   * Not final, because encodeNested points it at a counting stream while sizing a nested message
   * and then restores it.
   */
  public OutputStream output;

  public final Map objectEncoders;
  public final Map valueEncoders;
  public final ObjectEncoder fallbackEncoder;

  public ProtobufDataEncoder(
      ByteArrayOutputStream output,
      Map objectEncoders,
      Map valueEncoders,
      ObjectEncoder fallbackEncoder) {
    this.output = output;
    this.objectEncoders = objectEncoders;
    this.valueEncoders = valueEncoders;
    this.fallbackEncoder = fallbackEncoder;
  }

  public static int getFieldNumber(FieldDescriptor it) {
    Protobuf annotation = (Protobuf) it.getAnnotation(Protobuf.class);
    if (annotation != null) {
      return ((ProtobufImpl) annotation).tag;
    }
    throw new EncodingException("Field has no @Protobuf config");
  }

  @SuppressWarnings("unchecked")
  public void encodeObject(FieldDescriptor field, Object obj, boolean skipDefault)
      throws IOException {
    // Null is skipped whatever skipDefault says, and that includes null items inside a collection.
    if (obj == null) {
      return;
    }

    if (obj instanceof CharSequence) {
      CharSequence charSequence = (CharSequence) obj;
      // skip empty strings
      if (skipDefault && charSequence.length() == 0) {
        return;
      }

      // The key byte is the field number shifted left three bits, ORed with wire type 2. Field 3
      // holding "hi" writes 26 (0x1A), then the length 2, then the two bytes.
      writeVarInt32((getFieldNumber(field) << 3) | 2);
      // The length prefix counts UTF-8 bytes, not chars: "é" is one char but two bytes.
      byte[] bytes = charSequence.toString().getBytes(UTF_8);
      writeVarInt32(bytes.length);
      output.write(bytes);
      return;
    }

    if (obj instanceof Collection<?>) {
      for (Object collectionItem : (Collection<?>) obj) {
        // Items use skipDefault false, so a zero or an empty string inside a list still takes its
        // place. A nested collection is flattened into the same field.
        encodeObject(field, collectionItem, /*skipDefault=*/ false);
      }
      return;
    }

    if (obj instanceof Map<?, ?>) {
      Map<?, ?> mapObject = (Map<?, ?>) obj;
      for (Map.Entry<?, ?> entry : mapObject.entrySet()) {
        // An entry whose key and value are both defaults is still written, as a zero-length
        // message.
        encodeNested(MAP_ENCODER, field, entry, /*skipDefault=*/ false);
      }
      return;
    }

    // Double and Float are tested before Number because both are Numbers and would otherwise pass
    // through longValue and lose their fraction.
    if (obj instanceof Double) {
      double valueDouble = (Double) obj;
      // -0.0 == 0 is true in Java, so negative zero is skipped too, while NaN is always written.
      if (skipDefault && valueDouble == 0) {
        return;
      }
      writeVarInt32((getFieldNumber(field) << 3) | FIXED64);
      output.write(
          ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(valueDouble).array());
      return;
    }

    if (obj instanceof Float) {
      float valueFloat = (Float) obj;
      if (skipDefault && valueFloat == 0) {
        return;
      }
      writeVarInt32((getFieldNumber(field) << 3) | FIXED32);
      output.write(
          ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(valueFloat).array());
      return;
    }

    if (obj instanceof Number) {
      encodeInt64(field, ((Number) obj).longValue(), skipDefault);
      return;
    }

    if (obj instanceof Boolean) {
      boolean valueBool = (Boolean) obj;
      encodeInt32(field, valueBool ? 1 : 0, skipDefault);
      return;
    }

    if (obj instanceof byte[]) {
      byte[] valueBytes = (byte[]) obj;
      if (skipDefault && valueBytes.length == 0) {
        return;
      }
      writeVarInt32((getFieldNumber(field) << 3) | LENGTH_DELIMITED);
      writeVarInt32(valueBytes.length);
      output.write(valueBytes);
      return;
    }

    // Lookup is by exact runtime class, so a subclass of a registered type finds no encoder here
    // and falls through to the later checks.
    ObjectEncoder objectEncoder = (ObjectEncoder) objectEncoders.get(obj.getClass());
    if (objectEncoder != null) {
      encodeNested(objectEncoder, field, obj, skipDefault);
      return;
    }

    ValueEncoder valueEncoder = (ValueEncoder) valueEncoders.get(obj.getClass());
    if (valueEncoder != null) {
      valueEncoderContext.configure(field, skipDefault);
      valueEncoder.encode(obj, valueEncoderContext);
      return;
    }

    if (obj instanceof ProtoEnum) {
      // Registered encoders are checked first, so one registered for an enum class takes
      // precedence. Enum values always skip zero, so a number or ordinal of 0 writes nothing.
      encodeInt32(field, ((ProtoEnum) obj).getNumber(), /*skipDefault=*/ true);
      return;
    }

    if (obj instanceof Enum<?>) {
      encodeInt32(field, ((Enum<?>) obj).ordinal(), /*skipDefault=*/ true);
      return;
    }

    encodeNested(fallbackEncoder, field, obj, skipDefault);
  }

  public void encodeInt32(FieldDescriptor field, int value, boolean skipDefault)
      throws IOException {
    // This check runs before the annotation lookup, so a zero with skipDefault set never fails,
    // even on a field with no @Protobuf config.
    if (skipDefault && value == 0) {
      return;
    }
    Protobuf annotation = (Protobuf) field.getAnnotation(Protobuf.class);
    if (annotation == null) {
      throw new EncodingException("Field has no @Protobuf config");
    }
    ProtobufImpl config = (ProtobufImpl) annotation;
    int tag = config.tag;
    // The encoding is chosen by ordinal position: 0 writes a plain varint, 1 a zigzag varint and 2
    // fixed 32-bit little-endian. Any other ordinal writes nothing, not even the tag.
    switch (config.intEncoding.ordinal()) {
      case 0:
        writeVarInt32(tag << 3);
        // A negative int takes five bytes here, because writeVarInt32 shifts without sign.
        writeVarInt32(value);
        break;
      case 1:
        writeVarInt32(tag << 3);
        // Zigzag maps small magnitudes to small codes: -1 gives (-2) ^ (-1) = 1, 1 gives 2, and -2
        // gives 3.
        writeVarInt32((value << 1) ^ (value >> 31));
        break;

      case 2:
        writeVarInt32((tag << 3) | FIXED32);
        output.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
        break;
    }
  }

  /**
   * Both add overloads pass skipDefault true, so zeros, empty strings and empty nested messages
   * that an encoder adds leave no bytes.
   */
  @Override
  public ObjectEncoderContext add(FieldDescriptor field, Object value)
      throws IOException {
    encodeObject(field, value, true);
    return this;
  }

  @Override
  public ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
    encodeInt64(field, value, true);
    return this;
  }

  public void encodeInt64(FieldDescriptor field, long value, boolean skipDefault)
      throws IOException {
    if (skipDefault && value == 0) {
      return;
    }
    Protobuf annotation = (Protobuf) field.getAnnotation(Protobuf.class);
    if (annotation == null) {
      throw new EncodingException("Field has no @Protobuf config");
    }
    ProtobufImpl config = (ProtobufImpl) annotation;
    int tag = config.tag;
    switch (config.intEncoding.ordinal()) {
      case 0:
        writeVarInt32(tag << 3);
        writeVarInt64(value);
        break;
      case 1:
        writeVarInt32(tag << 3);
        // This is the 64-bit zigzag, with the sign taken by shifting 63, and it gives -1 to 1 and
        // 1 to 2.
        writeVarInt64((value << 1) ^ (value >> 63));
        break;

      case 2:
        writeVarInt32((tag << 3) | FIXED64);
        output.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
        break;
    }
  }

  public void encodeNested(
      ObjectEncoder encoder, FieldDescriptor field, Object value, boolean skipDefault)
      throws IOException {

    // The first pass writes only to a counting stream, to learn the length prefix, and the second
    // writes the real bytes. The encoder must produce identical bytes both times. Each nesting
    // level doubles the work: a message three levels deep is encoded eight times.
    long size;
    try (CountingOutputStream countingStream =
        new CountingOutputStream(1)) { // Use the counting output stream to get the size
      OutputStream oldOutput = output;
      output = countingStream;
      try {
        encoder.encode(value, this);
      } finally {
        // Restored in finally, so a failing encoder does not leave later writes going to the
        // counting stream.
        output = oldOutput;
      }
      size = countingStream.count();
    }

    // When skipDefault holds, an empty nested message is dropped entirely, tag included.
    if (skipDefault && size == 0) {
      return;
    }

    writeVarInt32((getFieldNumber(field) << 3) | LENGTH_DELIMITED);
    writeVarInt64(size);
    encoder.encode(value, this);
  }

  /**
   * Writes seven bits per byte, low bits first, with the high bit marking that more bytes follow.
   * 300 becomes 0xAC and then 0x02.
   */
  public void writeVarInt32(int value) throws IOException {
    while ((value & ~0x7F) != 0) {
      output.write((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    output.write(value & 0x7F);
  }

  public void writeVarInt64(long value) throws IOException {
    // A negative long keeps all 64 bits through the unsigned shift, so it takes ten bytes.
    while ((value & ~0x7FL) != 0) {
      output.write(((int) value & 0x7F) | 0x80);
      value >>>= 7;
    }
    output.write((int) value & 0x7F);
  }

  /**
   * These are the protobuf wire-type numbers for length-delimited, 32-bit and 64-bit fields.
   * Varint is wire type 0, which is why plain tags are just shifted.
   */
  private static final int LENGTH_DELIMITED = 2;
  private static final int FIXED32 = 5;
  private static final int FIXED64 = 1;
}
