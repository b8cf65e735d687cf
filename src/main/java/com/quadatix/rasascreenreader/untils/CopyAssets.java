/*
 * Copies the model asset tree under files/bin into the app's private bin directory, either on the
 * calling thread or on a worker thread behind a non-cancelable progress dialog.
 * copyModelWithProgress picks the path: with a live Activity it shows the dialog, sets the copying
 * flag and starts a thread running copyModelAndNotify. That thread calls copyModelInternal and
 * posts the result back to the main thread. copyModelInternal skips work when the existing tree
 * passes isModelComplete and hasAllAssets; otherwise it deletes the tree, copies it again
 * recursively and checks it once more. On failure showCopyResult offers a retry that reenters
 * copyModelWithProgress.
 */
package com.quadatix.rasascreenreader.untils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.RasaApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyAssets {
    private static final String TAG = "CopyAssets";
    // True from the start of a background copy until it has succeeded or its error dialog was
    // closed.
    private static volatile boolean gCopying = false;

    public static boolean isCopying() {
        return gCopying;
    }

    /**
     * Runs on the worker thread started by copyModelWithProgress. Any exception from the copy is
     * logged and counted as a failure, and the finally block hands the result to the main looper
     * in every case, so the dialogs are only touched on the UI thread.
     */
    public static void copyModelAndNotify(Context context, boolean overWriteContents, AlertDialog dialog) {
        boolean success = false;
        try {
            success = copyModelInternal(context, overWriteContents);
        } catch (Exception e) {
            Logger.e(TAG, "خطا در کپی", e);
            success = false;
        } finally {
            final boolean finalSuccess = success;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Clears the flag on success; on failure it stays set while the error dialog is
                // shown.
                gCopying = !finalSuccess;
                showCopyResult(dialog, finalSuccess, context, overWriteContents);
            });
        }
    }

    /**
     * Dismisses the progress dialog if it is still visible. Only a failure produces further UI: a
     * non-cancelable dialog whose retry button restarts the whole copy with the same overwrite
     * flag and whose close button clears the copying flag.
     */
    public static void showCopyResult(AlertDialog dialog, boolean success, Context context, boolean overWriteContents) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (!success) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
            errorDialog.setTitle(PublicVals.getString(R.string.CopyAssets_error_title));
            errorDialog.setMessage(PublicVals.getString(R.string.CopyAssets_error_message));
            errorDialog.setCancelable(false);
            errorDialog.setPositiveButton(PublicVals.getString(R.string.CopyAssets_retry), (d, which) -> copyModelWithProgress(context, overWriteContents));
            errorDialog.setNegativeButton(PublicVals.getString(R.string.CopyAssets_close), (d, which) -> gCopying = false);
            errorDialog.show();
        }
    }


    /**
     * Recursively mirrors an asset folder into targetFolder. An asset path whose listing is null
     * or empty is treated as a file and streamed across; anything else is recursed into. A failed
     * file copy deletes the partial target and propagates the exception, which stops the walk, so
     * files copied earlier stay in place.
     */
    private static void copyAssetFolderWithValidation(Context context, String assetFolder, File targetFolder) throws IOException {
        String[] files = context.getAssets().list(assetFolder);
        if (files == null) return;

        targetFolder.mkdirs();

        for (String filename : files) {
            String assetPath = assetFolder + "/" + filename;
            File targetFile = new File(targetFolder, filename);
            Logger.d("copyAssetFolderWithValidation", assetFolder + "/" + filename);
            // بررسی وجود فایل قبلی
            if (targetFile.exists() && targetFile.length() > 0) {
                continue; // فایل قبلاً کپی شده
            }

            String[] subFiles = context.getAssets().list(assetPath);
            if (subFiles == null || subFiles.length <= 0) {
                // این یک فایل است
                Logger.d(TAG, "در حال کپی: " + filename);
                try (InputStream in = context.getAssets().open(assetPath);
                     OutputStream out = new FileOutputStream(targetFile)) {

                    byte[] buffer = new byte[8192];
                    int read;
                    long totalBytes = 0;

                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        totalBytes += read;

                        // نمایش پیشرفت برای فایل‌های بزرگ
                        if (totalBytes % (1024 * 512) < 8192) {
                            // With full 8192-byte reads the running total is a multiple of 8192,
                            // so the check above fires once per 512 KB. For example, at 524288
                            // bytes the remainder is 0 and a line is logged, while at 8192 bytes
                            // the remainder is 8192 and nothing is logged.
                            Logger.d(TAG, String.format("کپی %s: %d KB", filename, totalBytes / 1024));
                        }
                    }

                    // اعتبارسنجی نهایی
                    if (targetFile.length() == 0) {
                        // A zero-byte asset therefore fails the copy; the catch below logs it,
                        // removes the file and rethrows it.
                        throw new IOException("فایل خالی کپی شد: " + filename);
                    }

                } catch (Exception e) {
                    Logger.e(TAG, "خطا در کپی فایل: " + filename, e);
                    targetFile.delete();
                    throw e;
                }
            } else {
                // این یک پوشه است
                copyAssetFolderWithValidation(context, assetPath, targetFile);
            }
        }
    }

    /**
     * Returns true as soon as the worker starts, not when the copy finishes; the real result then
     * arrives through showCopyResult. Without a usable Activity, or if building the dialog throws,
     * it copies on the calling thread and returns that copy's result. This method and
     * copyModelInternal lock the same class monitor, so the worker's copy cannot begin until this
     * method returns.
     */
    public synchronized static boolean copyModelWithProgress(Context context, boolean overWriteContents) {
        // بررسی وضعیت Activity قبل از ایجاد Dialog
        Activity currentActivity = null;
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        } else {
            // A non-Activity context falls back to the application's current Activity to host the
            // dialog.
            currentActivity = RasaApplication.getCurrentActivity();
        }

        // بررسی امن وضعیت Activity
        if (currentActivity == null ||
                currentActivity.isFinishing() ||
                currentActivity.isDestroyed()) {

            // اگر Activity در وضعیت مناسب نیست، مستقیم کپی را انجام بدهیم
            return copyModelInternal(context, overWriteContents);
        }

        final Activity finalActivity = currentActivity;

        AlertDialog progressDialog = null;

        try {
            // اطمینان از اینکه Activity هنوز در وضعیت نرمال است
            if (!finalActivity.isFinishing() && !finalActivity.isDestroyed()) {

                AlertDialog.Builder progressBuilder = new AlertDialog.Builder(finalActivity);
                progressBuilder.setTitle(finalActivity.getResources().getString(R.string.strAPP_Name));
                progressBuilder.setMessage(PublicVals.getString(R.string.CopyAssets_please_wait) +
                        "\n" + PublicVals.getString(R.string.CopyAssets_preparing_models));
                progressBuilder.setCancelable(false);

                progressDialog = progressBuilder.create();

                if (progressDialog.getWindow() != null) {
                    progressDialog.getWindow().setDimAmount(0.6f);
                }
                progressDialog.show();
                PublicVals.announceForAccessibility(progressDialog.getWindow().getDecorView(), PublicVals.getString(R.string.CopyAssets_preparing_models_voice));
            }
        } catch (Exception e) {
            Logger.e(TAG, "Dialog error: " + e.getMessage());
            // در صورت خطا، مستقیم کپی را انجام دهیم
            return copyModelInternal(context, overWriteContents);
        }


        final AlertDialog finalProgressDialog = progressDialog;

        // The flag is set before the thread starts, so isCopying reports true at once. The worker
        // gets the Activity rather than the original context, so a retry dialog attaches to that
        // Activity.
        gCopying = true;
        new Thread(() -> copyModelAndNotify(finalActivity, overWriteContents, finalProgressDialog)).start();

        return true;
    }

    // تابع کمکی برای حذف دایرکتوری
    private static void deleteDirectory(File dir) {
        // Deletes children depth-first, so each directory is already empty when its own delete
        // runs; a plain file goes straight to the delete.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectory(file);
                }
            }
        }
        dir.delete();
    }

    /**
     * Returns true without copying when overwrite is off and the existing tree passes both checks.
     * Otherwise it wipes the tree and copies it again, returning false on any exception or if the
     * fresh tree fails isModelComplete.
     */
    private synchronized static boolean copyModelInternal(Context context, boolean overWriteContents) {
        try {
            File targetDir = new File(context.getFilesDir(), "bin");

            // بررسی وجود مدل
            if (!overWriteContents) {
                if (isModelComplete(targetDir) && hasAllAssets(context, "files/bin", targetDir)) {
                    Logger.d(TAG, "مدل از قبل موجود و کامل است");
                    return true;
                }
            }

            Logger.d(TAG, "شروع کپی مدل (ممکن است چند دقیقه طول بکشد)...");
            // Wiping first keeps the copy routine from skipping non-empty files left by an earlier
            // run.
            if (targetDir.exists()) deleteDirectory(targetDir);
            copyAssetFolderWithValidation(context, "files/bin", targetDir);
            // اعتبارسنجی نهایی
            if (!isModelComplete(targetDir)) {
                Logger.e(TAG, "مدل پس از کپی ناقص است!");
                return false;
            }
            Logger.d(TAG, "کپی مدل با موفقیت انجام شد");
            return true;

        } catch (Exception e) {
            Logger.e(TAG, "خطا در کپی مدل", e);
            return false;
        }
    }

    // Every asset file must exist in the target tree with a non-zero length.
    private static boolean hasAllAssets(Context context, String assetFolder, File targetFolder) throws IOException {
        String[] files = context.getAssets().list(assetFolder);
        // A null listing counts as nothing to check.
        if (files == null) return true;
        for (String filename : files) {
            String assetPath = assetFolder + "/" + filename;
            File targetFile = new File(targetFolder, filename);
            String[] subFiles = context.getAssets().list(assetPath);
            // Uses the same file test as the copy routine: an empty listing marks a file, which
            // must be a regular file with data. A folder recurses, and the first missing file ends
            // the walk with false.
            if (subFiles == null || subFiles.length <= 0) {
                if (!targetFile.isFile() || targetFile.length() == 0) return false;
            } else if (!hasAllAssets(context, assetPath, targetFile)) {
                return false;
            }
        }
        return true;
    }

    // بررسی کامل بودن مدل
    private static boolean isModelComplete(File modelDir) {
        // Only a loose check. The top-level directory passes as soon as it holds one file longer
        // than 1 byte or one non-empty subdirectory. For example, bin holding a 2-byte file
        // passes, while bin holding only a 1-byte file or empty folders fails. hasAllAssets is the
        // per-file check.
        if (!modelDir.exists() || !modelDir.isDirectory()) return false;

        File[] files = modelDir.listFiles();
        if (files == null || files.length < 1) return false;

        for (File file : files) {
            if (file.isFile() && file.length() > 1) {
                return true;
            }
            if (file.isDirectory()) {
                File[] files2 = file.listFiles();
                if (files2 != null) {
                    if (files2.length > 0) return true;
                }
            }
        }
        return false;
    }
}
