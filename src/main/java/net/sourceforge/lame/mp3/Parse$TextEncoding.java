/*
 * Three text encoding constants: raw, Latin-1, and UCS-2.
 */
package net.sourceforge.lame.mp3;

/**
 * text encoding
 */
enum Parse$TextEncoding {
    TENC_RAW,
    TENC_LATIN1,
    TENC_UCS2
}
