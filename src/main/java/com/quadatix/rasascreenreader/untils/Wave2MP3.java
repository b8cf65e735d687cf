/*
 * Converts an uncompressed PCM WAV file into an MP3 written to a content Uri, reporting progress
 * and the outcome through ConversionCallback. readWavHeader walks the RIFF chunks once to learn
 * the format and where the sample data begins. convertFile then reopens the file, skips to that
 * offset, feeds whole-frame chunks to the LAME-based Mp3Encoder and writes its output, finishing
 * with an encoder flush. convert runs this work on a new thread, while runConvert runs it on the
 * calling thread.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;
import android.net.Uri;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import de.sciss.jump3r.mp3.MPEGMode;

import audio.LameConfig;
import encoder.Mp3Encoder;

/**
 * Converts PCM WAV files to MP3.
 * <p>
 * Uses the project's existing LAME encoder ({@link Mp3Encoder}).
 */
public class Wave2MP3 {

    /**
     * VBR quality level.
     */
    private final static int LAME_VBR_QUALITY = 2;
    /**
     * Whether VBR encoding is used.
     */
    private final static boolean USE_VBR = true;

    /**
     * Runs synchronously on the caller's thread, so the callbacks fire on that thread too.
     */
    public static void runConvert(ConversionCallback callback, File wavFile, Context context, Uri mp3Uri) {
        convertFile(callback, wavFile, context, mp3Uri);
    }

    /**
     * Callback invoked on worker thread for progress and when the conversion completes or errors.
     */
    public interface ConversionCallback {
        /**
         * Called first with the plain status text, then after each chunk with a percentage
         * appended.
         */
        void onProgress(String message);

        /**
         * Called after all encoded bytes, including the final flush, have been written and the
         * stream flushed.
         */
        void onSuccess(Uri mp3Uri);

        /**
         * Receives the exception message, or a localized unknown-error text when the message is
         * null.
         */
        void onFailure(String error);
    }

    /**
     * Holds the format fields and data-chunk location parsed by readWavHeader; the private
     * constructor limits creation to this class.
     */
    public static class WavHeader {
        int channels;
        int sampleRate;
        int bitsPerSample;
        /**
         * Byte offset from the start of the file to the first sample byte; it is 44 for the common
         * layout of a RIFF header, a 16-byte fmt chunk and a data chunk header.
         */
        long dataOffset;
        /**
         * Length of the data chunk as declared in its header, read as an unsigned 32-bit value.
         */
        long dataSize;

        private WavHeader() {
        }
    }

    /**
     * Little-endian unsigned 16-bit read. Masking each byte with 0xff stops sign extension, so
     * bytes 0x44,0xAC give 0xAC44 = 44100.
     */
    private static int readLE16(byte[] buf, int offset) {
        return (buf[offset] & 0xff) | ((buf[offset + 1] & 0xff) << 8);
    }

    /**
     * Same as readLE16 but for 32 bits. Long masks make a top byte of 0x80 or more yield a
     * positive value instead of a negative int.
     */
    private static long readLE32(byte[] buf, int offset) {
        return (buf[offset] & 0xffL)
                | ((buf[offset + 1] & 0xffL) << 8)
                | ((buf[offset + 2] & 0xffL) << 16)
                | ((buf[offset + 3] & 0xffL) << 24);
    }

    /**
     * Starts a background thread that converts PCM {@code wavFile} to MP3 written to {@code outputMp3Uri}.
     *
     * @param context         app context (needed for content-resolver lookup)
     * @param wavFile         input WAV file
     * @param outputMp3Uri    output MP3 URI
     * @param callback        completion callback (invoked on the worker thread)
     */
    public static void convert(Context context, File wavFile, Uri outputMp3Uri, ConversionCallback callback) {
        // Returns immediately without keeping the thread, so callers learn of completion only
        // through the callback.
        Thread worker = new Thread(
                () -> runConvert(callback, wavFile, context, outputMp3Uri),
                "Wave2MP3-Thread"
        );
        worker.start();
    }

    private static void convertFile(ConversionCallback callback, File wavFile, Context context, Uri outputMp3Uri) {
        InputStream in = null;
        OutputStream out = null;
        Mp3Encoder encoder = null;
        try {
            if (callback != null) {
                callback.onProgress(PublicVals.getString(R.string.Wave2MP3_converting));
            }

            // Opens and closes its own stream, so the sample data is read below through a second
            // stream.
            WavHeader header = readWavHeader(wavFile);

            int bitsPerSample = header.bitsPerSample;
            // Only these widths give a whole number of bytes per sample, which the bitsPerSample /
            // 8 in bytesPerFrame relies on.
            if (bitsPerSample != 8 && bitsPerSample != 16 && bitsPerSample != 24 && bitsPerSample != 32) {
                throw new IOException("Unsupported PCM bit depth: " + header.bitsPerSample);
            }
            LameConfig config = new LameConfig(
                    header.sampleRate,
                    bitsPerSample,
                    header.channels
            );

            MPEGMode mode = (header.channels == 1) ? MPEGMode.MONO : MPEGMode.STEREO;
            encoder = new Mp3Encoder(config, mode);

            in = new BufferedInputStream(new FileInputStream(wavFile));
            // Positions the stream at the first sample byte. skipFully stops quietly at end of
            // file, after which the read loop sees end of stream.
            skipFully(in, header.dataOffset);

            out = context.getContentResolver().openOutputStream(outputMp3Uri);
            if (out == null) {
                throw new IOException("Unable to open output stream for " + outputMp3Uri);
            }

            int bytesPerFrame = header.channels * (bitsPerSample / 8);
            int chunkSize = 32768;
            // Rounds the 32768-byte request down to whole frames, so a full read never splits a
            // frame. For example, stereo 24-bit uses 6 bytes per frame, giving 5461 × 6 = 32766. A
            // header with zero channels makes bytesPerFrame 0, and the division then throws, which
            // ends in onFailure.
            chunkSize = ((chunkSize / bytesPerFrame) * bytesPerFrame);
            // Covers frames wider than 32768 bytes, for which the division above gives 0.
            if (chunkSize < bytesPerFrame) chunkSize = bytesPerFrame;

            byte[] buffer = new byte[chunkSize];
            // Output buffer for encoded MP3 data.
            byte[] output = new byte[17408];
            long remaining = header.dataSize;
            long written = 0;

            while (remaining > 0) {
                // Caps the last read at the bytes left in the data chunk, so chunks after the data
                // are never fed to the encoder.
                int toRead = (int) Math.min(chunkSize, remaining);
                int read = in.read(buffer, 0, toRead);
                // A file shorter than its declared data size ends the loop early and still goes on
                // to the flush and onSuccess.
                if (read < 0) break;
                if (read == 0) continue;

                int encoded = encoder.encode(read, buffer, output);
                if (encoded > 0) {
                    out.write(output, 0, encoded);
                }

                remaining -= read;
                written += read;

                if (callback != null && header.dataSize > 0) {
                    // For example, 50000 of 200000 bytes gives 25; the min keeps the value at 100
                    // at most.
                    int percent = (int) Math.min(100, (written * 100) / header.dataSize);
                    callback.onProgress(PublicVals.getString(R.string.Wave2MP3_converting) + " " + percent + "%");
                }
            }

            // Must follow the loop: it drains data the encoder has buffered but not yet emitted,
            // which would otherwise be missing from the end of the MP3.
            int flushed = encoder.flush(output);
            if (flushed > 0) {
                out.write(output, 0, flushed);
            }
            out.flush();

            if (callback != null) {
                callback.onSuccess(outputMp3Uri);
            }

        } catch (Exception e) {
            // Any failure, including I/O errors, an unsupported bit depth or a bad header, is
            // reported here instead of being thrown to the caller.
            if (callback != null) {
                String msg = e.getMessage();
                callback.onFailure(msg != null ? msg : PublicVals.getString(R.string.Wave2MP3_unknown_error));
            }
        } finally {
            // Runs in finally, so the encoder and both streams are released on success and failure
            // alike; errors on close are ignored.
            if (encoder != null) {
                try {
                    encoder.close();
                } catch (Exception ignored) {
                }
            }
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Reads the 12-byte RIFF/WAVE preamble, then loops over 8-byte chunk headers, parsing fmt,
     * skipping other chunks and stopping at the first data chunk. offset tracks the byte position,
     * so at data it points to the first sample, for example 12 + 8 + 16 + 8 = 44 for a minimal
     * file. A file with no data chunk reaches end of stream in readFully and throws. A fmt chunk
     * placed after data is never read and gives the missing-fmt error.
     */
    private static WavHeader readWavHeader(File file) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buf = new byte[12];
            readFully(in, buf);
            if (buf[0] != 'R' || buf[1] != 'I' || buf[2] != 'F' || buf[3] != 'F'
                    || buf[8] != 'W' || buf[9] != 'A' || buf[10] != 'V' || buf[11] != 'E') {
                throw new IOException("Not a valid RIFF/WAVE file");
            }

            WavHeader header = new WavHeader();
            long offset = 12;
            boolean fmtRead = false;
            byte[] chunkHeader = new byte[8];

            while (true) {
                readFully(in, chunkHeader);
                offset += 8;
                String chunkId = new String(chunkHeader, 0, 4, StandardCharsets.US_ASCII);
                long chunkSize = readLE32(chunkHeader, 4) & 0xffffffffL;

                if (chunkId.equals("fmt ")) {
                    byte[] fmt = new byte[(int) chunkSize];
                    readFully(in, fmt);
                    offset += chunkSize;

                    // In the standard WAV layout, bytes 2, 4 and 14 of the fmt body hold the
                    // channel count, sample rate and bits per sample.
                    header.channels = readLE16(fmt, 2);
                    header.sampleRate = (int) readLE32(fmt, 4);
                    header.bitsPerSample = readLE16(fmt, 14);

                    // RIFF pads an odd-sized chunk with one byte, which must be skipped to land on
                    // the next chunk header.
                    if (chunkSize % 2 != 0) {
                        skipFully(in, 1);
                        offset += 1;
                    }
                    fmtRead = true;
                } else if (chunkId.equals("data")) {
                    header.dataOffset = offset;
                    header.dataSize = chunkSize;
                    break;
                } else {
                    skipFully(in, chunkSize);
                    offset += chunkSize;
                    if (chunkSize % 2 != 0) {
                        skipFully(in, 1);
                        offset += 1;
                    }
                }
            }

            if (!fmtRead) {
                throw new IOException("WAV file missing fmt chunk");
            }
            return header;
        } finally {
            in.close();
        }
    }

    /**
     * Loops because read may return fewer bytes than asked. Unlike in skipFully, end of stream
     * here is an error.
     */
    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int pos = 0;
        while (pos < buf.length) {
            int read = in.read(buf, pos, buf.length - pos);
            if (read < 0) {
                throw new IOException("Unexpected end of WAV file");
            }
            pos += read;
        }
    }

    /**
     * When skip makes no progress, reads one byte to move forward. End of stream ends the loop
     * without error, possibly before n bytes are skipped.
     */
    private static void skipFully(InputStream in, long n) throws IOException {
        long remaining = n;
        while (remaining > 0) {
            long skipped = in.skip(remaining);
            if (skipped <= 0) {
                if (in.read() < 0) break;
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    /**
     * A null-tolerant close that swallows IOException, so cleanup in finally cannot throw after
     * the callback has already been sent.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }


}
