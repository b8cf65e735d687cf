/*
 * Plays one sound at a time from a file path, a byte array or an app asset through a single
 * MediaPlayer. Each play method first calls stop, which releases the previous player and deletes
 * any temporary file. It then hands a path or asset descriptor to initializeMediaPlayer, which
 * prepares synchronously, runs the start listeners and starts playback. When playback completes
 * the player stops itself and then notifies the end listeners. Errors are printed and leave
 * isPlaying false.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.quadatix.rasascreenreader.PublicVals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoundPlayer {
    private final Context context;
    private MediaPlayer mediaPlayer;
    private boolean isPlaying = false;
    private final List<OnStartPlayListener> startPlayListeners = new ArrayList<>();
    private final List<OnEndPlayListener> endPlayListeners = new ArrayList<>();
    /**
     * Holds the cache file written by play(byte[]). stop and each failure path delete it, so at
     * most one exists per player.
     */
    private File tempFile; // نگهداری فایل موقت
    private float gVolume;

    public SoundPlayer(Context context) {
        this.context = context;
    }

    // پخش فایل صوتی از مسیر فایل
    public void play(String path) {
        stop();

        try {
            // An empty path is turned into an exception, so the catch below resets isPlaying as
            // for any other failure.
            if (path == null || path.isEmpty()) {
                throw new IllegalArgumentException("File path cannot be null or empty");
            }
            initializeMediaPlayer(path, null);
        } catch (Exception e) {
            isPlaying = false;
            e.printStackTrace();
        }
    }

    // پخش فایل صوتی از داده‌های باینری (byte array)
    public void play(byte[] soundData) {
        stop();

        try {
            // The bytes go to a temporary .mp3 in the cache directory because the player is given
            // a path. The file must outlive this call, so stop deletes it, not this method.
            tempFile = File.createTempFile("sound", ".mp3", context.getCacheDir());
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(soundData);
            }
            initializeMediaPlayer(tempFile.getAbsolutePath(), null);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            isPlaying = false;
            e.printStackTrace();
            if (tempFile != null) {
                tempFile.delete();
                tempFile = null;
            }
        }
    }

    // پخش فایل صوتی از مسیر Assets
    public void playAssets(String assetsFilePath) {
        stop();

        try {
            // The descriptor comes from the application context in PublicVals, not from the
            // context given to the constructor.
            AssetFileDescriptor afd = PublicVals.getContext().getAssets().openFd(assetsFilePath);
            PublicVals.getSoundPlayer().SetVolume(1);
            if (assetsFilePath != null && !assetsFilePath.isEmpty()) {
                initializeMediaPlayer(null, afd);
                // initializeMediaPlayer catches its own errors, so the descriptor is closed here
                // after both success and failure.
                afd.close();
            } else {
                throw new IllegalArgumentException("File path cannot be null or empty");
            }
        } catch (Exception e) {
            isPlaying = false;
            e.printStackTrace();
        }
    }

    // مقداردهی اولیه MediaPlayer
    private void initializeMediaPlayer(String path, AssetFileDescriptor afd) {
        try {
            mediaPlayer = new MediaPlayer();
            if (afd != null) {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                mediaPlayer.setDataSource(path);
            }

            SetVolume(gVolume);
            // تنظیم Listener برای فراخوانی هنگام پایان پخش
            mediaPlayer.prepare();
            // stop releases the player and deletes the temp file before the end listeners run, so
            // they already see isPlaying false.
            mediaPlayer.setOnCompletionListener(mp -> {
                stop();
                for (OnEndPlayListener listener : endPlayListeners) {
                    listener.onEndPlay();
                }
            });

            // فراخوانی متد onStartPlay
            for (OnStartPlayListener listener : startPlayListeners) {
                // Start listeners run before start is called, on this thread, while the sound has
                // not yet begun.
                listener.onStartPlay();
            }

            isPlaying = true;
            mediaPlayer.start();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A failure releases the half-built player and deletes the temp file, which leaves the
            // object ready for the next play call.
            isPlaying = false;
            e.printStackTrace();
            if (tempFile != null) {
                tempFile.delete();
                tempFile = null;
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    // توقف پخش و آزادسازی منابع
    public void stop() {
        // With nothing loaded it only resets isPlaying, so each play method can call it
        // unconditionally.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
        isPlaying = false;
    }

    // متد نظارت بر وضعیت پخش
    public boolean isPlaying() {
        return isPlaying;
    }

    // متد توقف موقت
    public void pause() {
        // Pausing clears isPlaying but keeps the player, and nothing here resumes it. A later stop
        // or play releases it.
        if (mediaPlayer != null && isPlaying) {
            mediaPlayer.pause();
            isPlaying = false;
        }
    }

    // اضافه کردن Listener برای شروع پخش
    public void addOnStartPlayListener(OnStartPlayListener listener) {
        startPlayListeners.add(listener);
    }

    // حذف Listener برای شروع پخش
    public void removeOnStartPlayListener(OnStartPlayListener listener) {
        startPlayListeners.remove(listener);
    }

    // اضافه کردن Listener برای پایان پخش
    public void addOnEndPlayListener(OnEndPlayListener listener) {
        endPlayListeners.add(listener);
    }

    // حذف Listener برای پایان پخش
    public void removeOnEndPlayListener(OnEndPlayListener listener) {
        endPlayListeners.remove(listener);
    }

    // ذخیره مقدار حجم صدا
    public void SetVolume(float volume) {
        gVolume = volume;
    }

    // اینترفیس برای Listener شروع پخش
    public interface OnStartPlayListener {
        void onStartPlay();
    }

    // اینترفیس برای Listener پایان پخش
    public interface OnEndPlayListener {
        void onEndPlay();
    }
}
