package com.quadatix.rasascreenreader.eye1.face;

import android.graphics.ImageDecoder;

/**
 * Forwards the header callback to FaceEnrollActivity.applyDecodeLimit before pixels are decoded.
 */
public final class ImageHeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        FaceEnrollActivity.applyDecodeLimit(decoder, info, source);
    }
}
