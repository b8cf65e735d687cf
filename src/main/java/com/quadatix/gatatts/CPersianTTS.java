/*
 * Static front end to the native PersianTTS library. init copies bundled data files from the app's
 * assets into files/Data/, then hands that path, the package name, the license settings, the
 * sample rate and the user-dictionary argument to the native GINIT. The other methods forward to
 * native calls for speech, voice settings, phonetics, user dictionaries, device identifiers,
 * license updates and string encoding. All state is held in static fields shared by every caller.
 */
package com.quadatix.gatatts;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CPersianTTS {
    public static String dataPath = "";
    public static String packageName = "";
    public static Context appContext;
    /**
     * Becomes true after the first init; later init calls still run GINIT but skip the speed and
     * volume reset.
     */
    public static boolean initialized;
    private static native  void GINIT(Object context,String dataPath,String packageName,String pathCompanyName,String pathProductName,int sampleRate, String pathLicenseFile);
    private static native byte[] GSpeak(String text);
    private static native int GCheckLockExist();
    private static native void GSetPitch( int pitch);
    private static native void GSetVolume(double volume);
    private static native void GSetSpeed( int speed);
    private static native void GSetSampleRate(int sampleRate);
    private static native String GetDeviceProperty();
    private static native String GetDeviceID();
    private static native String GetPhonetic(String text);
    private static native int ReCreateUserDic(String inpLines,String outputLocation,int mode);
    private static native void GUpdateLicense(long date);
    private static native String  GEncodeStrWithPattern(String text);
    private static native String  GDecodeStrWithPattern(String text);
    private static native void  SetSpeakerVoice(int noVoice);

    static {
        System.loadLibrary("PersianTTS");
    }

    public static int checkLock() {
        return GCheckLockExist();
    }


    public static void setSpeed( int speed) {
        GSetSpeed(speed);
    }

    public static void setVolume(double volume) {
        GSetVolume(volume);
    }

    public static void setPitch(int pitch) {
        GSetPitch(pitch);
    }
    public static void setSampleRate(int sampleRate) {
        GSetSampleRate(sampleRate);
    }


    public static void init(Context context, String licensePathCompanyName, String licencePath, int sampleRate, String UserDic) {

        appContext = context.getApplicationContext();
        // Always ends in a slash, so native code can append file names directly.
        dataPath = appContext.getFilesDir().getAbsolutePath() + "/Data/";

        packageName = appContext.getPackageName();
        Context context0 = appContext;
        String internalFilePath = context0.getFilesDir().getAbsolutePath() + "/Data/";

        File dataFile = new File(internalFilePath);

        // If directory doesn't exist, create it; assets are copied only when it is there
        if (dataFile.exists() || dataFile.mkdirs()) {
            String[] assetFiles = {"0A894BFA.DDL","1F7090A0.DDL", "9BCCA94F.DDL","FFE09EA0.DDL","UserDic.txt"};

            for (String fileName : assetFiles) {
                File outFile = new File(dataFile, fileName);
                // An existing file is never overwritten, so once a name is on disk a newer asset
                // with that name is not copied again.
                if (!outFile.exists()) {
                    try (InputStream in = context0.getAssets().open(fileName);
                         OutputStream out = new FileOutputStream(outFile)) {
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } catch (IOException e) {
                        // The loop continues after a failed copy; a partly written file is removed
                        // so that a later run copies it again.
                        outFile.delete();
                        Log.e("CGataTTS", "Failed to copy asset file: " + fileName, e);
                    }
                }
            }
        }
        // GINIT runs even if the directory could not be created or a copy failed, and it receives
        // the caller's context rather than appContext.
        GINIT(context,dataPath,packageName,licensePathCompanyName,licencePath,sampleRate,UserDic);
        if (initialized) return;

        // Only the first successful pass resets speed and volume to 0.
        setSpeed(0);
        setVolume(0);

        initialized = true;
    }

    public static byte[] speak(String text) {
        return GSpeak(text);
    }

    public static int recreateUserDic(int mode,String inpTXT, String outDic) {
        // Reorders the arguments so that mode goes last, as ReCreateUserDic expects.
        return ReCreateUserDic(inpTXT,outDic,mode);
    }

    public static String getPhonetic(String text) {
        return GetPhonetic(text);
    }
    public static String getDeviceProperty(){
        return GetDeviceProperty();
    }
    public static String getDeviceId() {
        return GetDeviceID();
    }

    public static void updateLicense (long date) {
        GUpdateLicense(date);
    }

    public static String encodeStr (String text) {
        // Null or empty input returns "" without calling native code; decodeStr below does the
        // same.
        if (text == null || text.isEmpty())
            return "" ;
        return GEncodeStrWithPattern(text);
    }

    public static String decodeStr (String text) {
        if (text == null || text.isEmpty())
            return "" ;
        return GDecodeStrWithPattern(text);
    }

    public static void setSpeakerVoice (int no) {
        SetSpeakerVoice(no);
    }
}
