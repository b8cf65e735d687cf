/*
 * Static helpers used across the app for user messages, time and device strings, padding and
 * simple file writes and deletes. Message helpers pick a context (the application context, then
 * PublicVals), return quietly when none exists, and marshal the UI call onto the main looper when
 * called from another thread. Toasts and TopMessage popups share this path. File helpers either
 * throw IOException or report failure through a boolean or a log entry, depending on the method.
 */
package com.quadatix.rasascreenreader;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.RandomUtils;
import com.quadatix.rasascreenreader.untils.TopMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class Utils {

    public static void ShowMessage(String msg) {
        Context context = RasaApplication.appContext != null
                ? RasaApplication.appContext
                : PublicVals.getContext();
        // If both sources were null, the overload below tries PublicVals once more and then does
        // nothing.
        ShowMessage(context, msg);
    }

    public static void ShowMessagePopup(String msg, boolean isError) {
        Context context = RasaApplication.appContext != null
                ? RasaApplication.appContext
                : PublicVals.getContext();
        ShowMessagePopup(context, msg, isError);
    }

    public static void ShowMessage(Context ctx, String msg) {

        if (ctx == null)
            ctx = PublicVals.getContext();

        if (ctx == null)
            return;

        final Context target = ctx;

        // Toasts must be shown from the main looper, so calls from a background thread are posted
        // to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(target, msg, Toast.LENGTH_LONG).show();
        } else {
            new Handler(Looper.getMainLooper())
                    .post(() -> Toast.makeText(target, msg, Toast.LENGTH_LONG).show());
        }
    }

    public static void ShowMessagePopup(Context ctx, String msg, boolean isError) {

        if (ctx == null)
            ctx = PublicVals.getContext();

        if (ctx == null)
            return;

        final Context target = ctx;

        // isError chooses between TopMessage.error and TopMessage.success. Either one is run
        // directly on the main thread or posted there from other threads.
        if (!isError) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                TopMessage.success(target, msg);
            } else {
                new Handler(Looper.getMainLooper())
                        .post(() -> TopMessage.success(target, msg));
            }
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                TopMessage.error(target, msg);
            } else {
                new Handler(Looper.getMainLooper())
                        .post(() -> TopMessage.error(target, msg));
            }
        }
    }
    public static void ShowMessagePopupError(String msg){
        ShowMessagePopup(msg, true);
    }

    public static void ShowMessagePopupSuccess(String msg){
        ShowMessagePopup(msg, false);
    }

    public static void ShowMessageDebug(String msg){
        // Nothing is shown unless PublicVals reports debug mode.
        if(PublicVals._isDebugMode()){
            ShowMessage(msg);
        }
    }

    public static int fnRandom(int _max) {
        return RandomUtils.nextInt(_max);
    }

    public static String getCurrentTimeString() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // Builds a localized phrase from the hour, minute and second. Parts that are zero are
        // omitted, so 14:00:30 gives prefix + "14" + and + "30" + seconds.
        StringBuilder timeString = new StringBuilder(PublicVals.getString(R.string.Utils_time_prefix));

        // Handle hour = 0 (midnight)
        if (hour == 0) {
            // Midnight reads as 24, so 00:05:00 gives prefix + "24" + and + "5" + minutes.
            hour = 24; // Convert 0 to 24
        }

        timeString.append(hour);

        if (minute > 0) {
            timeString.append(PublicVals.getString(R.string.Utils_and)).append(minute).append(PublicVals.getString(R.string.Utils_minutes));
        }

        if (second > 0) {
            timeString.append(PublicVals.getString(R.string.Utils_and)).append(second).append(PublicVals.getString(R.string.Utils_seconds));
        }

        return timeString.toString();
    }

    public static String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String deviceName;
        if (model.startsWith(manufacturer)) {
            // The result is the trimmed manufacturer and model joined by ";".
            deviceName = manufacturer.trim() + ";" + model.trim();
        } else {
            deviceName = manufacturer.trim() + ";" + model.trim();
        }
        return !deviceName.contains(";") ? " ;".concat(deviceName) : deviceName;
    }

    public static int getSimCount() {
        return 2;
    }

    public static void saveByteArrayToFile(String filePath, byte[] byteArray)
            throws IOException {

        File file = new File(filePath);

        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // Missing parent directories are created first; an existing file is overwritten, and
            // write errors are thrown to the caller.
            parent.mkdirs();
        }

        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {

            bos.write(byteArray);
            bos.flush();
        }
    }

    public static boolean saveDataToFile(String data, String dirPath, String fileName) {

        // No directories are created here, so a missing dirPath makes the open fail and the method
        // return false. getBytes() uses the platform default charset.
        File file = new File(dirPath, fileName);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data.getBytes());
            fos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String setStrLength(String Val, int len, char ch) {
        StringBuilder valBuilder = new StringBuilder(Val);
        // Pads on the left only; for example ("7", 3, '0') gives "007". Strings already at or over
        // len come back unchanged and are not cut.
        while (valBuilder.length() < len) {
            valBuilder.insert(0, ch);
        }
        return valBuilder.toString();
    }

    public static void writetext(String path, String mfilename) {

        try {

            try (FileOutputStream fos = new FileOutputStream(path)) {

                // The UTF-8 byte order mark is written before the text, which is then encoded as
                // UTF-8. An existing file is overwritten, and errors are only logged.
                fos.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
                fos.write(mfilename.getBytes(StandardCharsets.UTF_8));
            }

        } catch (Exception e) {
            Logger.e("WriteText", e.toString());
        }
    }

    public static boolean DeleteFile(String filepath, String filename) {
        try {
            // ساخت مسیر کامل فایل
            String fullPath;
            // Adds the separator only when it is missing, so ("/a/b", "c.txt") and ("/a/b/",
            // "c.txt") both give "/a/b/c.txt".
            if (filepath.endsWith(File.separator)) {
                fullPath = filepath + filename;
            } else {
                fullPath = filepath + File.separator + filename;
            }

            File file = new File(fullPath);

            // بررسی وجود فایل
            if (!file.exists()) {
                Logger.w("DeleteFile", "فایل وجود ندارد: " + fullPath);
                // Returns false in three cases: the file does not exist, delete() fails or an
                // exception is thrown. Each case is logged.
                return false;
            }

            // حذف فایل
            boolean deleted = file.delete();

            if (deleted) {
                Logger.d("DeleteFile", "فایل با موفقیت حذف شد: " + fullPath);
            } else {
                Logger.e("DeleteFile", "حذف فایل ناموفق بود: " + fullPath);
            }

            return deleted;

        } catch (Exception e) {
            Logger.e("DeleteFile", "خطا در حذف فایل: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
