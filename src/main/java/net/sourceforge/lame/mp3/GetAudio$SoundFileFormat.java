/*
 * Nine sound file format constants, starting with sf_unknown.
 */
package net.sourceforge.lame.mp3;

public enum GetAudio$SoundFileFormat {
    sf_unknown,
    sf_raw,
    sf_wave,
    sf_aiff,
    sf_mp1,
    sf_mp2,
    sf_mp3,
    sf_mp123,
    sf_ogg
}
