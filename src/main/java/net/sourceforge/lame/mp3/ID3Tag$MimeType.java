/*
 * Four picture MIME type constants, starting with MIMETYPE_NONE.
 */
package net.sourceforge.lame.mp3;

enum ID3Tag$MimeType {
    MIMETYPE_NONE,
    MIMETYPE_JPEG,
    MIMETYPE_PNG,
    MIMETYPE_GIF
}
