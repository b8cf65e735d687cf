/*
 * Records three spoken takes, each at least one second of 16 kHz mono 16-bit PCM, and saves them
 * as one new speaker profile. The Record button toggles between two methods. startRecording starts
 * a reader thread that copies microphone bytes into outputStream. stopRecording ends that thread
 * and passes the bytes to handleRecordedSample for a length check. Accepted takes collect in
 * recordedSamples, and the third one disables Record and enables Confirm. Confirm concatenates the
 * takes, converts them to 16-bit samples, stores them through SpeakerVerification and closes with
 * RESULT_OK, while Reset clears the takes.
 */
package com.quadatix.rasascreenreader.assistant;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.untils.HighQualityResampler;
import com.quadatix.rasascreenreader.untils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoiceEnrollmentActivity extends AppCompatActivity {

    private static final String TAG = "VoiceEnrollment";
    private static final int PERMISSION_REQUEST = 100;

    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int SAMPLE_RATE = 16000;
    /**
     * Computed once at class load. The recorder is opened with twice this size, while each read
     * uses a freshly computed minimum.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);

    /**
     * Volatile because the reader thread polls it and the UI thread clears it to end the loop.
     */
    private volatile boolean isRecording = false;
    private Thread recordThread;

    // UI Components
    private TextView tvStatus;
    private TextView tvInstructions;
    private Button btnRecord;
    private Button btnConfirm;
    private Button btnReset;
    private ProgressBar progressBar;
    private AudioRecord audioRecord;
    /**
     * A new stream is made for each take, and only the reader thread writes to it until
     * stopRecording joins that thread.
     */
    private ByteArrayOutputStream outputStream;
    private byte[] pcmData;
    // For storing multiple samples
    private final List<byte[]> recordedSamples = new ArrayList<>();
    /**
     * Gates both the progress percentage and Confirm. recordedSamples and currentSampleIndex grow
     * together and are cleared together in resetEnrollment.
     */
    private final int REQUIRED_SAMPLES = 3;
    private int currentSampleIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_enrollment);

        initViews();
        // Requests RECORD_AUDIO only if it is not yet granted; startRecording checks again and
        // returns silently without it.
        checkPermissions();
    }

    private void initViews() {
        tvStatus = findViewById(R.id.tv_status);
        tvInstructions = findViewById(R.id.tv_instructions);
        btnRecord = findViewById(R.id.btn_record);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnReset = findViewById(R.id.btn_reset);
        progressBar = findViewById(R.id.progress_bar);

        // تنظیم Listeners
        btnRecord.setOnClickListener(this::onRecordClick);
        btnConfirm.setOnClickListener(this::onConfirmClick);
        btnReset.setOnClickListener(this::onResetClick);

        btnConfirm.setEnabled(false); // غیرفعال تا تکمیل ضبط
        updateInstructions();
    }

    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ android.Manifest.permission.RECORD_AUDIO },
                    PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // An empty result counts as a refusal, and the activity closes after the popup.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Utils.ShowMessagePopup(this,
                        PublicVals.getString(R.string.VoiceEnrollmentActivity_microphone_permission_required), true);
                finish();
            }
        }
    }

    private void toggleRecording() {
        if (!isRecording) {
            startRecording();
        } else {
            stopRecording();
        }
    }


    private void startRecording() {
        int bufferSizeInBytes = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);

        // getMinBufferSize returns a negative error code for an unsupported format, so any value
        // that is not positive stops here before a recorder is built.
        if (bufferSizeInBytes <= 0) {
            Logger.e(TAG, "Invalid buffer size: " + bufferSizeInBytes);
            return;
        }
        if (isRecording) { stopRecording(); return; }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;

        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, 2 * BUFFER_SIZE);

            audioRecord.startRecording();
            isRecording = true;
            outputStream = new ByteArrayOutputStream();
            audioRecord.startRecording();
            isRecording=true;
            byte[] buffer = new byte[bufferSizeInBytes];
            // The thread captures this local rather than the field, so nulling audioRecord later
            // does not affect the recorder it reads from.
            AudioRecord record = audioRecord;
            recordThread = new Thread(() -> {
                // Runs until isRecording is cleared. Only positive read counts are stored, so
                // error codes never reach the stream.
                while (isRecording) {
                    int numRead = record.read(buffer, 0, buffer.length);
                    if (numRead > 0) {
                        outputStream.write(buffer, 0, numRead);
                    }
                }
            });
            recordThread.start();
            Logger.d(TAG, "Recording started");
            btnRecord.setText(PublicVals.getString(R.string.VoiceEnrollmentActivity_stop_recording));
            tvStatus.setText(PublicVals.getString(R.string.VoiceEnrollmentActivity_recording_voice));
            progressBar.setIndeterminate(true);

            Logger.i(TAG, "ضبط شروع شد");

        } catch (Exception e) {
            Logger.e(TAG, "خطا در شروع ضبط", e);
            // Clearing the flag and releasing the half-built recorder lets the next Record press
            // start from scratch.
            isRecording = false;
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            Utils.ShowMessage(this,
                    PublicVals.getString(R.string.VoiceEnrollmentActivity_error) + e.getMessage());
        }
    }

    private void stopRecording() {
        // Cleared first so the reader loop ends; the reader is awaited before the recorder is released.
        isRecording = false;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                if (recordThread != null) {
                    recordThread.join();
                }
                audioRecord.release();
                audioRecord = null;
            } catch (Exception e) {
                Logger.e("VoiceEnrollment", "خطا در توقف ضبط", e);
            }
        }

        try {
            // Read only after the join, so the reader thread has written its last bytes.
            pcmData = outputStream.toByteArray();
            // Every stopped take is judged here, including one stopped from onDestroy.
            handleRecordedSample(pcmData);
            outputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        btnRecord.setText(PublicVals.getString(R.string.VoiceEnrollmentActivity_record_next_sample));
        tvStatus.setText(PublicVals.getString(R.string.VoiceEnrollmentActivity_recording_stopped));
        progressBar.setIndeterminate(false);

        Logger.i(TAG, "ضبط متوقف شد");
    }

    private void handleRecordedSample(byte[] sample) {
        // At two bytes per sample and 16000 samples a second, 48000 bytes are 24000 samples (1.5
        // s) and are kept; 30000 bytes are 0.94 s and are dropped without being counted.
        int numSamples = sample.length / 2; // 16-bit = 2 bytes
        float durationSeconds = numSamples / (float) SAMPLE_RATE;

        if (durationSeconds < 1.0f) {
            tvStatus.setText(PublicVals.getString(R.string.VoiceEnrollmentActivity_audio_too_short));
            Utils.ShowMessagePopup(this,
                    PublicVals.getString(R.string.VoiceEnrollmentActivity_speak_at_least_1_second), true);
        } else {
            recordedSamples.add(sample);
            currentSampleIndex++;

            // Integer percentage of the three takes: 33, then 66, then 100.
            progressBar.setProgress((currentSampleIndex * 100) / REQUIRED_SAMPLES);
            Logger.i(TAG, String.format("نمونه %d/%d ثبت شد (%.2f ثانیه)",
                    currentSampleIndex, REQUIRED_SAMPLES, durationSeconds));

            // Check recording completion
            if (currentSampleIndex >= REQUIRED_SAMPLES) {
                tvStatus.setText(PublicVals.getString(R.string.VoiceEnrollmentActivity_all_samples_recorded));
                tvInstructions.setText(PublicVals.getString(R.string.VoiceEnrollmentActivity_confirm_enrollment));
                // Record is disabled at three takes so no fourth can be added; resetEnrollment
                // re-enables it.
                btnRecord.setEnabled(false);
                btnConfirm.setEnabled(true);
            } else {
                tvStatus.setText(String.format(
                        PublicVals.getString(R.string.VoiceEnrollmentActivity_sample_recorded),
                        currentSampleIndex));
                updateInstructions();
            }
        }
    }

    private void confirmEnrollment() {
        // Rejects a Confirm that arrives with fewer than three takes; Confirm also stays disabled
        // until the third take.
        if (recordedSamples.size() < REQUIRED_SAMPLES) {
            Utils.ShowMessagePopup(this,
                    PublicVals.getString(R.string.VoiceEnrollmentActivity_not_enough_samples), true);
            return;
        }

        // Disable button and show process
        tvStatus.setText(PublicVals.getString(R.string.VoiceEnrollmentActivity_processing_voice));
        progressBar.setIndeterminate(true);
        btnConfirm.setEnabled(false);

        try {

            // The takes are joined in recording order into one stream before conversion to 16-bit
            // samples.
            byte[] audioData = combineAudioSamples(recordedSamples);
            short[] audioCompleteData = HighQualityResampler.byteToShortArrayFast(audioData);

            // The joined takes become a new speaker profile; a running assistant's check reloads
            // the profiles so it accepts this speaker at once.
            SpeakerVerification speakerVerification = new SpeakerVerification();
            speakerVerification.init(PublicVals.getFilesDir() + "Speakers/");
            // The profile name is the current profile count plus one, so it is "3" when two
            // profiles exist. A null result becomes an IOException so it takes the error path.
            if (speakerVerification.saveProfile(String.valueOf(speakerVerification.getProfileCount() + 1), audioCompleteData) == null) {
                throw new IOException(PublicVals.getString(R.string.VoiceEnrollmentActivity_voice_registration_error));
            }
            VoiceEngine engine = VoiceEngine.getInstance();
            // Each link is null-checked because no engine may be running, and in that case nothing
            // is reloaded.
            if (engine != null && engine.smartVAD != null && engine.smartVAD.getSpeakerVerification() != null) {
                engine.smartVAD.getSpeakerVerification().reloadProfiles();
            }

            // confirmEnrollment runs on the UI thread from the click, so this runs at once.
            runOnUiThread(this::showSpeakerEnrollmentSuccess);

        } catch (Exception e) {
            Logger.e("VoiceEnrollment", "خطا در ثبت صدا", e);
            runOnUiThread(() -> showEnrollmentError(e));
        }
    }

    /**
     * Concatenates byte arrays in list order; takes of 32000, 48000 and 40000 bytes give one
     * 120000-byte array.
     */
    private byte[] combineAudioSamples(List<byte[]> samples) {
        int totalLength = 0;
        for (byte[] sample : samples) {
            totalLength += sample.length;
        }

        byte[] combined = new byte[totalLength];
        int offset = 0;

        for (byte[] sample : samples) {
            System.arraycopy(sample, 0, combined, offset, sample.length);
            offset += sample.length;
        }

        return combined;
    }

    /**
     * Joins 16-bit chunks end to end in list order into one array sized to their summed lengths.
     */
    private short[] assembleCompleteAudio1(List<short[]> chunks) {
        // Calculate the total length
        int totalLength = 0;
        for (short[] chunk : chunks) {
            totalLength += chunk.length;
        }

        // Create a full array
        short[] completeAudio = new short[totalLength];
        int offset = 0;

        // Combine chunks
        for (short[] chunk : chunks) {
            System.arraycopy(chunk, 0, completeAudio, offset, chunk.length);
            offset += chunk.length;
        }

        return completeAudio;
    }

    /**
     * An empty list yields a zero-length array.
     */
    private short[] assembleCompleteAudio(List<short[]> chunks) {
        // Calculate the total length
        int totalLength = 0;
        for (short[] chunk : chunks) {
            totalLength += chunk.length;
        }

        // Allocate a single array for all audio data
        short[] completeAudio = new short[totalLength];
        int offset = 0;

        // Fill the array with chunks
        for (short[] chunk : chunks) {
            System.arraycopy(chunk, 0, completeAudio, offset, chunk.length);
            offset += chunk.length;
        }

        return completeAudio;
    }

    /**
     * Shows success, fills the bar, then finishes after 2000 ms. The no-argument Handler binds to
     * the calling thread's Looper, here the UI thread.
     */
    void showSpeakerEnrollmentSuccess() {
        tvStatus.setText(PublicVals.getString(R.string.VoiceEnrollmentActivity_voice_registered));

        // DIsplay success message
        Utils.ShowMessagePopup(this,PublicVals.getString(R.string.VoiceEnrollmentActivity_speaker_recognition_enabled), false);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(100);

        // Close activity with a delay
        new Handler().postDelayed(this::finishWithSuccess, 2000);
    }
    void finishWithSuccess() {
        // RESULT_OK tells the launching activity that a profile was saved.
        setResult(RESULT_OK);
        finish();
    }

    private void showEnrollmentError(Exception e) {
        tvStatus.setText(PublicVals.getString(R.string.VoiceEnrollmentActivity_voice_registration_error));
        Utils.ShowMessage(this, PublicVals.getString(R.string.VoiceEnrollmentActivity_error) + e.getMessage());

        // Confirm is re-enabled and the takes are kept, so the same three takes can be submitted
        // again.
        btnConfirm.setEnabled(true);
        progressBar.setIndeterminate(false);
    }

    void onRecordClick(View vIEW) {
        toggleRecording();
    }

    void onConfirmClick(View vIEW) {
        confirmEnrollment();
    }

    void onResetClick(View vIEW) {
        resetEnrollment();
    }

    /**
     * Drops all takes and returns to the first-take state; it does not stop a recording in
     * progress.
     */
    private void resetEnrollment() {
        recordedSamples.clear();
        currentSampleIndex = 0;

        btnRecord.setEnabled(true);
        btnConfirm.setEnabled(false);
        progressBar.setProgress(0);

        updateInstructions();
        tvStatus.setText(PublicVals.getString(R.string.VoiceEnrollmentActivity_restarting));
        Utils.ShowMessage(this,PublicVals.getString(R.string.VoiceEnrollmentActivity_voice_reset));
    }

    /**
     * Fills the format string with the next take number and the total, so it shows 2 of 3 after
     * one accepted take.
     */
    private void updateInstructions() {
        String instruction = String.format(
                PublicVals.getString(R.string.VoiceEnrollmentActivity_sample_instruction),
                currentSampleIndex + 1,
                REQUIRED_SAMPLES);
        tvInstructions.setText(instruction);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping here ends the reader thread and releases the microphone, and the take also
        // passes through handleRecordedSample.
        if (isRecording) {
            stopRecording();
        }
    }
}
