/*
 * Singleton ObjectEncoder whose class initializer builds one FieldDescriptor,
 * "identifiedLanguages", with protobuf tag 1; encode passes the value to
 * SharedHelpers.failCastUnlessNull and casts the context to ObjectEncoderContext.
 */
package app.diagnostics;

import ai.onnxruntime.SharedHelpers;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class IdentifiedLanguagesEncoder implements ObjectEncoder {
    public static final IdentifiedLanguagesEncoder INSTANCE = new IdentifiedLanguagesEncoder();

    static {
        FieldDescriptor.Builder builder = FieldDescriptor.builder("identifiedLanguages");
        AtProtobuf tag1 = new AtProtobuf();
        tag1.tag(1);
        builder.withProperty(tag1.build()).build();
    }

    /**
     * The context must be an ObjectEncoderContext or null; any other type fails the cast.
     */
    @Override 
    public final void encode(Object value, Object context) {
        SharedHelpers.failCastUnlessNull(value);
        ObjectEncoderContext encoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
