/*
 * Firebase ObjectEncoder for an image label record with category, classificationConfidence,
 * trackingId and labelCount fields, shared as the stateless INSTANCE singleton. Its static
 * initializer runs once, at class load, and pairs each field name with a protobuf tag through
 * AtProtobuf.
 */
package app.lifecycle;

import ai.onnxruntime.SharedHelpers;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class ImageLabelEncoder implements ObjectEncoder {
    public static final ImageLabelEncoder INSTANCE = new ImageLabelEncoder();

    // Builds the field descriptors; the results are not kept.
    static {
        FieldDescriptor.Builder categoryBuilder = FieldDescriptor.builder("category");
        AtProtobuf categoryConfig = new AtProtobuf();
        // The tags run from 1 to 4 in the order the fields are listed, and each number must stay
        // unique within the message for the protobuf encoding to tell the fields apart.
        categoryConfig.tag(1);
        categoryBuilder.withProperty(categoryConfig.build()).build();
        FieldDescriptor.Builder confidenceBuilder = FieldDescriptor.builder("classificationConfidence");
        AtProtobuf confidenceConfig = new AtProtobuf();
        confidenceConfig.tag(2);
        confidenceBuilder.withProperty(confidenceConfig.build()).build();
        FieldDescriptor.Builder trackingIdBuilder = FieldDescriptor.builder("trackingId");
        AtProtobuf trackingIdConfig = new AtProtobuf();
        trackingIdConfig.tag(3);
        trackingIdBuilder.withProperty(trackingIdConfig.build()).build();
        FieldDescriptor.Builder labelCountBuilder = FieldDescriptor.builder("labelCount");
        AtProtobuf labelCountConfig = new AtProtobuf();
        labelCountConfig.tag(4);
        labelCountBuilder.withProperty(labelCountConfig.build()).build();
    }

    @Override
    public void encode(Object jsonObject, Object objectEncoderContext) {
        SharedHelpers.failCastUnlessNull(jsonObject);
        // The context arrives untyped, so anything other than an ObjectEncoderContext fails here
        // with ClassCastException.
        ObjectEncoderContext context = (ObjectEncoderContext) objectEncoderContext;
        throw null;
    }
}
