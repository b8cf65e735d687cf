package com.quadatix.rasascreenreader.eye1.face;

import android.graphics.ImageDecoder;

/**
 * Forwards the header callback to FaceEnrollActivity.limitDecodeSize before pixels are decoded.
 */
public final class ImageHeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        FaceEnrollActivity.limitDecodeSize(decoder, info, source);
    }
}
