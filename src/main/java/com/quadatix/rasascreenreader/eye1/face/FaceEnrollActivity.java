/*
 * Lets the user enroll a named face for recognition, and delete names already enrolled, with every
 * status message shown, announced to accessibility and optionally spoken aloud. A typed name is
 * required first. A gallery pick or camera capture comes back through onActivityResult, the image
 * is decoded at reduced size on the single worker thread, and the analyzer checks it for a face
 * before the result is posted to the main thread, where a dialog asks for confirmation. On yes the
 * bitmap goes back to the worker, which enrolls it and then recycles it; deletions follow the same
 * worker-then-main path. The analyzer is created and released on the worker, while name lists and
 * sample counts are read from it on the main thread.
 */
package com.quadatix.rasascreenreader.eye1.face;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.eye1.settings.EyeSettings;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.app.ActivityCompat;

/**
 * The pending fields carry one enroll request across the round trip to an external picker or
 * camera app, and across activity recreation.
 */
public class FaceEnrollActivity extends AppCompatActivity {

    private static final String TAG = "FaceEnroll";

    /**
     * Request codes tell apart the results arriving in onActivityResult and
     * onRequestPermissionsResult.
     */
    private static final int REQ_PICK_IMAGE = 3001;
    private static final int REQ_TAKE_PHOTO = 3002;
    private static final int REQ_CAMERA_PERMISSION = 3003;

    /**
     * Upper bound, in pixels, for the longer side of every decoded photo, applied by both decode
     * paths and by applyDecodeLimit.
     */
    private static final int MAX_IMAGE_SIZE = 1280;

    private EditText etName;
    private TextView tvStatus, tvCount;
    private ImageView ivPreview;
    private ListView lvPeople; // لیست نام‌های ثبت‌شده (لمس = حذف)

    private FaceAnalyzer analyzer;
    /**
     * One thread runs tasks one at a time in submission order. Because onCreate queues
     * initAnalyzer first, any task queued later finds analyzer already assigned.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Worker results are posted through this handler so that views are touched only on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** تصویر انتخاب‌شده تا تأیید/لغو ثبت بگیرد */
    private Bitmap pendingBitmap;
    /**
     * Captured when a pick or capture starts and saved in instance state, so a result arriving
     * after recreation still knows which name to enroll.
     */
    private String pendingName;
    /**
     * The file the camera app writes into. Its path is saved in instance state because the
     * activity may be recreated while the camera is in front.
     */
    private File pendingCameraFile;
    private Uri pendingCameraUri;

    /**
     * Static holder with a private constructor, so it cannot be instantiated. Its only job is
     * forwarding settings initialization.
     */
    public static final class EyeSettingsBridge {
        private EyeSettingsBridge() {
        }

        public static void ensureInit(Context context) {
            EyeSettings.init(context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_enroll);
        // Restores what onSaveInstanceState stored, before any pending result is delivered.
        if (savedInstanceState != null) {
            pendingName = savedInstanceState.getString("pendingName");
            String camPath = savedInstanceState.getString("pendingCameraFile");
            if (camPath != null) pendingCameraFile = new File(camPath);
        }
        EyeSettingsBridge.ensureInit(this);

        etName = findViewById(R.id.etFaceName);
        tvStatus = findViewById(R.id.tvFaceStatus);
        tvCount = findViewById(R.id.tvFaceCount);
        ivPreview = findViewById(R.id.ivFacePreview);
        lvPeople = findViewById(R.id.lvKnownPeople);

        findViewById(R.id.btnPickPhoto).setOnClickListener(this::pickPhoto);
        findViewById(R.id.btnTakePhoto).setOnClickListener(this::takePhoto);
        findViewById(R.id.btnCloseEnroll).setOnClickListener(this::closeScreen);

        // لمس هر نام = تأیید حذف
        lvPeople.setOnItemClickListener((parent, v, position, id) -> {
            String name = (String) parent.getItemAtPosition(position);
            confirmDelete(name);
        });

        setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_Preparing), false);

        // Building the analyzer off the main thread keeps the screen responsive. The status stays
        // on preparing until updateReadyStatus runs.
        worker.execute(this::initAnalyzer);
    }

    void initAnalyzer() {
        analyzer = new FaceAnalyzer();
        main.post(this::updateReadyStatus);
    }

    void updateReadyStatus() {
        // The activity may have closed before the analyzer finished loading, so its views are left
        // alone.
        if (isDestroyed()) return;
        if (analyzer.isReady()) {
            setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_Ready), true);
        } else
            setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_FaceDetectionUnavailable), true);
        // The list is filled only at this point because refreshList needs an analyzer to exist.
        refreshList();
    }

    // ================= انتخاب تصویر =================
    private void onPickPhoto() {
        String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_EnterNameFirst), true);
            etName.requestFocus();
            return;
        }
        // A null analyzer means initialization is still running; not ready means it finished but
        // face detection is unavailable.
        if (analyzer == null || !analyzer.isReady()) {
            setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_NotReadyYet), true);
            return;
        }
        // Storing the trimmed name now means later edits to the text field do not change who the
        // photo is enrolled as.
        pendingName = name;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(pick, PublicVals.getString(R.string.Str_FaceEnrollActivity_SelectPhoto) + " " + name), REQ_PICK_IMAGE);
    }

    private void onTakePhoto() {
        String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_EnterNameFirst), true);
            etName.requestFocus();
            return;
        }
        if (analyzer == null || !analyzer.isReady()) {
            setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_NotReadyYet), true);
            return;
        }
        // Stored before the permission check, so the name survives the permission dialog and the
        // camera launch that follows a grant.
        pendingName = name;
        // مجوز دوربین لازم است
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The flow resumes in onRequestPermissionsResult, which calls launchCamera once the
            // permission is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION);
            return;
        }
        launchCamera();
    }

    private void launchCamera() {
        try {
            // فایل موقت داخل کش برنامه
            File dir = new File(getCacheDir(), "face_capture");
            if (!dir.exists()) dir.mkdirs();
            // Timestamp to the second, formatted with Locale.US so the digits stay ASCII whatever
            // the device locale.
            String name = "face_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.US).format(new Date()) + ".jpg";
            pendingCameraFile = new File(dir, name);
            // The authority must match a FileProvider declared as package name plus
            // ".fileprovider"; if the file's path is not covered, this throws and the catch below
            // reports the failure.
            pendingCameraUri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", pendingCameraFile);

            Intent cam = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cam.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            // Lets the camera app write into the content URI it is given.
            cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Null means no installed app handles image capture, so no intent is started.
            if (cam.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(cam, REQ_TAKE_PHOTO);
            } else
                setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_CameraAppNotFound), true);
        } catch (Exception e) {
            Logger.e(TAG, "launchCamera failed: " + e.getMessage());
            setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_CannotOpenCamera), true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA_PERMISSION) {
            // An empty result array means the permission request was interrupted, which is treated
            // like a denial.
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else
                setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_CameraPermissionRequired), true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_PICK_IMAGE) {
            onGalleryResult(resultCode, data);
            return;
        }
        if (requestCode == REQ_TAKE_PHOTO) {
            onCameraResult(resultCode);
        }
    }

    private void onCameraResult(int resultCode) {
        // Success is judged by the result code and by the file existing, not by the returned
        // intent, because this request passes EXTRA_OUTPUT.
        if (resultCode != RESULT_OK || pendingCameraFile == null
                || !pendingCameraFile.exists()) {
            setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_NoPhotoTaken), true);
            return;
        }
        setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_CheckingPhoto), false);
        // The fields are cleared before queuing work, so a later capture cannot reuse or clash
        // with this file.
        File src = pendingCameraFile;
        pendingCameraFile = null;
        pendingCameraUri = null;
        // دیکد سبک + تغییر اندازه به سقف حافظه + چرخش EXIF، سپس حذف فایل موقت.
        worker.execute(() -> {
            Bitmap bmp = loadScaledBitmapFromFile(src);
            // The temporary file is deleted whether or not decoding succeeded. A null bitmap is
            // handed on so handlePickedBitmap can report the error.
            src.delete();
            handlePickedBitmap(bmp);
        });
    }

    private void onGalleryResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_NoPhotoSelected), true);
            return;
        }
        Uri uri = data.getData();
        setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_CheckingPhoto), false);
        // بارگذاری و تحلیل در ترد پس‌زمینه (صف تک‌ترد worker).
        worker.execute(() -> handlePickedBitmap(loadScaledBitmap(uri)));
    }

    /**
     * تصویر را با محدود کردن اندازه دیکد به سقف MAX_IMAGE_SIZE بارگذاری می‌کند.
     */
    private Bitmap loadScaledBitmap(Uri uri) {
        try {
            // API 28 and later use ImageDecoder, with size, allocator and mutability set in
            // applyDecodeLimit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.Source src =
                        ImageDecoder.createSource(getContentResolver(), uri);
                return ImageDecoder.decodeBitmap(src, FaceEnrollActivity::applyDecodeLimit);
            }
            // مسیر سازگاری برای اندروید زیر ۹
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int sample = 1;
            int longSide = Math.max(bounds.outWidth, bounds.outHeight);
            while (longSide / sample > MAX_IMAGE_SIZE) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // A second stream is opened because the bounds pass consumed the first.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (Exception e) {
            Logger.e(TAG, "loadScaledBitmap failed: " + e.getMessage());
            // Null is the failure signal that handlePickedBitmap turns into the open-error
            // message.
            return null;
        }
    }

    /**
     * نسخه فایلی - برای عکس‌های دوربین (همان سقف حافظه و تصحیح چرخش EXIF).
     */
    private Bitmap loadScaledBitmapFromFile(File file) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Same two-pass sampling as the URI path, reading straight from the camera file.
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            int longSide = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1;
            while (longSide / sample > MAX_IMAGE_SIZE) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            if (decoded == null) return null;
            // BitmapFactory ignores the EXIF orientation tag, so the rotation it records is
            // applied by hand here.
            int rotation = readExifRotation(file);
            if (rotation == 0) return decoded;
            Matrix m = new Matrix();
            m.postRotate(rotation);
            // Passing true for filtering smooths the resampled pixels during rotation.
            Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
                    decoded.getHeight(), m, true);
            // createBitmap can return the same instance, so the source is recycled only when a new
            // bitmap was produced.
            if (rotated != decoded) decoded.recycle();
            return rotated;
        } catch (Exception e) {
            Logger.e(TAG, "loadScaledBitmapFromFile failed: " + e.getMessage());
            return null;
        }
    }

    private int readExifRotation(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Mirrored orientations and missing tags fall through to 0, leaving the pixels as
            // decoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Header callback for ImageDecoder. For a 4000x3000 image, scale is 1280/4000 = 0.32, giving a
     * target of 1280x960; images whose long side is already at or below 1280 keep their size.
     */
    static void applyDecodeLimit(ImageDecoder decoder,
                                         ImageDecoder.ImageInfo info,
                                         ImageDecoder.Source src) {
        int w = info.getSize().getWidth();
        int h = info.getSize().getHeight();
        int longSide = Math.max(w, h);
        if (longSide > MAX_IMAGE_SIZE) {
            float scale = MAX_IMAGE_SIZE / (float) longSide;
            decoder.setTargetSize(Math.round(w * scale), Math.round(h * scale));
        }
        // Software pixels that can be read back with getPixels during analysis.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        // Requests a mutable bitmap from the decoder.
        decoder.setMutableRequired(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the name and camera file path are saved; pendingCameraUri is not stored.
        outState.putString("pendingName", pendingName);
        if (pendingCameraFile != null)
            outState.putString("pendingCameraFile", pendingCameraFile.getAbsolutePath());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending bitmap is dropped on the main thread before the analyzer's release is
        // queued.
        recyclePending();
        // The release is queued behind any enroll, analysis or delete still waiting. shutdown lets
        // those queued tasks finish but refuses new ones.
        worker.execute(this::releaseAnalyzer);
        worker.shutdown();
    }

    void onEnrollYes(DialogInterface d, int w) {
        doEnroll();
    }

    void onEnrollNo(DialogInterface d, int w) {
        recyclePending();
        setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_RegistrationCancelled), true);
    }

    /**
     * پیام پس‌زمینه پس از تحلیل عکس: یا تأیید ثبت با کاربر، یا توضیح خطا
     * ("چهره‌ای در عکس پیدا نشد" با گویندگی).
     */
    public void showPickedBitmap(FaceInfo info, Bitmap bmp) {
        if (isDestroyed()) return;
        // A missing result or missing box means no face was found. The bitmap is recycled because
        // nothing keeps it.
        if (info == null || info.box == null) {
            bmp.recycle();
            setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_NoFaceInPhoto), true);
            return;
        }
        // Replaces any photo still held from an earlier pick that was never confirmed or
        // cancelled.
        recyclePending();
        pendingBitmap = bmp;
        ivPreview.setImageBitmap(bmp);
        ivPreview.setContentDescription(PublicVals.getString(R.string.Str_FaceEnrollActivity_PhotoPreview) + pendingName);
        confirmEnroll();
    }

    void showPhotoOpenError() {
        setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_PhotoOpenFailed), true);
    }

    void showEnrollResult(boolean ok, String name) {
        // A result posted back after the screen closed finds the analyzer released.
        if (isDestroyed()) return;
        if (ok) {
            // Read after enrolling, so the count includes the sample just added.
            int samples = countSamples(name);
            String msg = PublicVals.getString(R.string.Str_FaceEnrollActivity_FaceRegistered, name, PersianNumber.toPersian(samples));
            // Fewer than three stored samples appends a hint to add more photos.
            if (samples < 3)
                msg += PublicVals.getString(R.string.Str_FaceEnrollActivity_AddMorePhotosHint);
            setStatus(msg, true);
            ivPreview.setImageDrawable(null);
            refreshList();
        } else
            setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_RegistrationFailed), true);
    }

    private void doEnroll() {
        if (pendingBitmap == null || pendingBitmap.isRecycled()) {
            setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_PhotoNotAvailable), true);
            return;
        }
        setStatus(PublicVals.getString(R.string.Str_FaceEnrollActivity_Registering), false);
        // Copied into locals because the fields change before the worker runs.
        Bitmap bmp = pendingBitmap;
        String nm = pendingName;
        // Clearing the field first keeps recyclePending from recycling a bitmap the worker is
        // still enrolling.
        pendingBitmap = null;
        // The worker recycles it, so the preview lets go of it first.
        ivPreview.setImageDrawable(null);
        worker.execute(() -> enrollInBackground(nm, bmp));
    }

    void showDeleteResult(boolean success, String name) {
        setStatus(success ? PublicVals.getString(R.string.Str_FaceEnrollActivity_FaceDeleted, name)
                : PublicVals.getString(R.string.Str_FaceEnrollActivity_DeleteFailed), true);
        refreshList();
    }

    /**
     * The text is always displayed and announced to accessibility; spoken additionally reads it
     * aloud through text to speech.
     */
    private void setStatus(String msg, boolean spoken) {
        tvStatus.setText(msg);
        tvStatus.setContentDescription(msg);
        tvStatus.announceForAccessibility(msg);
        if (spoken) speak(msg);
    }

    private int countSamples(String name) {
        // Runs on the main thread, after enrollInBackground has posted its result.
        return analyzer.getRecognizer().sampleCount(name);
    }

    private void refreshList() {
        if (analyzer == null) return;
        // Copies the names into a fresh list that the adapter owns.
        java.util.List<String> names = new ArrayList<>(analyzer.getRecognizer().listNames());
        ArrayAdapter<String> a = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, names);
        lvPeople.setAdapter(a);
        if (names.isEmpty()) tvCount.setText(PublicVals.getString(R.string.Str_FaceEnrollActivity_NoFacesRegistered));
        else tvCount.setText(PublicVals.getString(R.string.Str_FaceEnrollActivity_PersonsRegistered, PersianNumber.toPersian(names.size())));
        tvCount.setContentDescription(tvCount.getText().toString());
    }

    /**
     * The question is spoken as well as shown. The positive button queues the removal on the
     * worker thread.
     */
    private void confirmDelete(String name) {
        String msg = PublicVals.getString(R.string.Str_FaceEnrollActivity_DeleteFaceFor, name);
        speak(msg);
        new AlertDialog.Builder(this)
                .setTitle(PublicVals.getString(R.string.Str_FaceEnrollActivity_DeleteFace))
                .setMessage(msg)
                .setPositiveButton(PublicVals.getString(R.string.Str_FaceEnrollActivity_YesDelete), (d, w) -> runDelete(name, d, w))
                .setNegativeButton(PublicVals.getString(R.string.Str_FaceEnrollActivity_No), null)
                .show();
    }

    private void confirmEnroll() {
        // Whether the name already exists picks the wording: adding another photo for an existing
        // name, or registering a new one.
        boolean exists = analyzer.getRecognizer().listNames().contains(pendingName);
        String msg = exists
                ? PublicVals.getString(R.string.Str_FaceEnrollActivity_AddAnotherPhotoFor, pendingName)
                : PublicVals.getString(R.string.Str_FaceEnrollActivity_FaceFoundRegisterWithName, pendingName);
        speak(msg);
        // Because the dialog is cancelable, dismissing it with back calls neither button handler,
        // and the photo stays pending until the next pick or onDestroy.
        new AlertDialog.Builder(this)
                .setTitle(PublicVals.getString(R.string.Str_FaceEnrollActivity_ConfirmFaceRegistration))
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(PublicVals.getString(R.string.Str_FaceEnrollActivity_Yes), this::onEnrollYes)
                .setNegativeButton(PublicVals.getString(R.string.Str_FaceEnrollActivity_No), this::onEnrollNo)
                .show();
    }

    void pickPhoto(View v) {
        onPickPhoto();
    }

    void takePhoto(View v) {
        onTakePhoto();
    }

    void closeScreen(View v) {
        finish();
    }

    private void deleteFace(String name) {
        // Runs on the worker; the outcome is posted back to update the status and the list.
        boolean ok = analyzer.getRecognizer().remove(name);
        main.post(() -> showDeleteResult(ok, name));
    }

    /**
     * Runs on the worker, normally as the last queued task.
     */
    void releaseAnalyzer() {
        if (analyzer != null) {
            analyzer.close();
            analyzer = null;
        }
    }

    /**
     * Runs on the worker and turns a decode failure into the main-thread open-error message.
     */
    private void handlePickedBitmap(Bitmap bmp) {
        if (bmp == null) {
            main.post(this::showPhotoOpenError);
            return;
        }
        // تحلیل فقط برای اطمینان از وجود چهره است؛ بردار را دور می‌ریزیم.
        FaceInfo info = analyzer.analyzeBitmap(bmp);
        // The bitmap travels with the result; showPickedBitmap either keeps it as the pending
        // photo or recycles it.
        main.post(() -> showPickedBitmap(info, bmp));
    }

    /**
     * The bitmap is recycled in finally, so it is freed whether enroll succeeds, returns false or
     * throws.
     */
    public void enrollInBackground(String nm, Bitmap bmp) {
        boolean ok = false;
        try {
            ok = analyzer.enroll(nm, bmp);
        } catch (Exception e) {
            Logger.e(TAG, "Enroll failed: " + e.getMessage());
        } finally {
            if (!bmp.isRecycled()) bmp.recycle();
        }
        // Copied to a final local so the lambda can capture it.
        final boolean result = ok;
        main.post(() -> showEnrollResult(result, nm));
    }

    private void speak(String text) {
        // Null or blank text is not sent to text to speech.
        if (text == null || text.trim().isEmpty()) return;
        try {
            // Stopping first makes the new message interrupt anything still being spoken.
            CGataTextToSpeech.stop(PublicVals.getContext());
            CGataTextToSpeech.Say(PublicVals.getContext(), text);
        } catch (Exception ignored) {
        }
    }

    /**
     * Called from the dialog on the main thread; the removal itself is queued on the worker.
     */
    void runDelete(String name, DialogInterface d, int w) {
        worker.execute(() -> deleteFace(name));
    }

    private void recyclePending() {
        // Can be called repeatedly; an absent or already recycled bitmap is skipped. The preview
        // shows the held photo, and drawing a recycled bitmap throws, so it is cleared first.
        ivPreview.setImageDrawable(null);
        if (pendingBitmap != null && !pendingBitmap.isRecycled()) pendingBitmap.recycle();
        pendingBitmap = null;
    }
}
