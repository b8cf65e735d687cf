/*
 * Three tag-writing modes: the default, ID3v1 only, or ID3v2 only.
 */
package net.sourceforge.lame.mp3;

enum Parse$ID3TAG_MODE {
    ID3TAG_MODE_DEFAULT,
    ID3TAG_MODE_V1_ONLY, /* ID3v1 */
    ID3TAG_MODE_V2_ONLY /* ID3v2 */
}
