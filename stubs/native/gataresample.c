/*
 * Stand-in for the app's native resampler libGataResample (no source of it exists here).
 * ResampleNative converts 16-bit LE PCM from inRate to outRate with libsamplerate (src_simple on
 * floats); quality 0..10 picks the converter. Bad input gives an empty array, never null.
 */
#include <jni.h>
#include <stdlib.h>
#include <samplerate.h>

JNIEXPORT jbyteArray JNICALL Java_com_quadatix_gataresample_CGataResample_ResampleNative(JNIEnv *env, jclass cls,
        jbyteArray input, jint inRate, jint outRate, jint channels, jint quality) {
    (void) cls;
    jsize len = input ? (*env)->GetArrayLength(env, input) : 0;
    long frames = channels > 0 ? len / 2 / channels : 0;
    if (frames <= 0 || inRate <= 0 || outRate <= 0)
        return (*env)->NewByteArray(env, 0);

    int type = quality <= 2 ? SRC_LINEAR : quality <= 5 ? SRC_SINC_FASTEST
             : quality <= 8 ? SRC_SINC_MEDIUM_QUALITY : SRC_SINC_BEST_QUALITY;
    long samples = frames * channels;
    double ratio = (double) outRate / inRate;
    long outFrames = (long) (frames * ratio) + 16;

    unsigned char *bytes = malloc(samples * 2);
    short *in16 = malloc(samples * sizeof(short));
    float *in = malloc(samples * sizeof(float));
    float *out = malloc(outFrames * channels * sizeof(float));
    (*env)->GetByteArrayRegion(env, input, 0, samples * 2, (jbyte *) bytes);
    for (long i = 0; i < samples; i++)
        in16[i] = (short) (bytes[2 * i] | (bytes[2 * i + 1] << 8));
    src_short_to_float_array(in16, in, samples);

    SRC_DATA d = { in, out, frames, outFrames, 0, 0, 1, ratio };
    int err = src_simple(&d, type, channels);
    jbyteArray result;
    if (err != 0) {
        result = (*env)->NewByteArray(env, 0);
    } else {
        long outSamples = d.output_frames_gen * channels;
        short *out16 = malloc((outSamples ? outSamples : 1) * sizeof(short));
        unsigned char *outBytes = malloc((outSamples ? outSamples : 1) * 2);
        src_float_to_short_array(out, out16, outSamples);
        for (long i = 0; i < outSamples; i++) {
            outBytes[2 * i] = (unsigned char) (out16[i] & 0xFF);
            outBytes[2 * i + 1] = (unsigned char) ((out16[i] >> 8) & 0xFF);
        }
        result = (*env)->NewByteArray(env, outSamples * 2);
        if (result) (*env)->SetByteArrayRegion(env, result, 0, outSamples * 2, (const jbyte *) outBytes);
        free(out16);
        free(outBytes);
    }
    free(bytes);
    free(in16);
    free(in);
    free(out);
    return result;
}
