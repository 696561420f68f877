/*
 * A single button toggles recording: with no recorder it checks or requests microphone permission
 * and starts, otherwise it stops. The recorder field doubles as the "recording in progress" flag,
 * set in startRecording and cleared on a normal stop or in finishInterrupted. voicePath holds the
 * file being written, so it can be returned on success or deleted on interruption. onPause ends an
 * active recording as interrupted, so recording does not go on while the screen is hidden.
 */
package net.brilazo.yottaincident.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.utils.MediaUtils;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;
import net.brilazo.yottaincident.utils.YottaConstants;

/**
 * Records one voice note from the microphone into a new .m4a file (VOICE_OPERATION_MODE
 * RECORD_VOICE). Stop returns RESULT_OK with the file's path in VOICE_PATH. A recording that
 * cannot be finished, because it was stopped too early or the screen was left, is deleted and
 * returns MEDIA_VOICE_RECORDING_INTERRUPTED; leaving before recording returns RESULT_CANCELED.
 */
public class VoiceRecorderActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = VoiceRecorderActivity.class.getSimpleName();

    /**
     * Non-null only between a successful start and the following stop or interruption; onClick and
     * onPause test it to tell whether recording is in progress.
     */
    private MediaRecorder recorder;
    private String voicePath;
    private Chronometer timer;
    private Button recordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.voice_recorder_title);

        timer = findViewById(R.id.voice_timer);
        recordButton = findViewById(R.id.voice_record);
        recordButton.setOnClickListener(this);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_voice_recorder;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.voice_record) {
            if (recorder == null) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    // Recording does not start here; if the user grants the permission, it starts
                    // from onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                            YottaConstants.PERMISSION_RECORD_AUDIO);
                }
            } else {
                stopRecording();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == YottaConstants.PERMISSION_RECORD_AUDIO) {
            // An empty grantResults array, as from a cancelled request, counts as a denial: only a
            // toast is shown and the screen stays open for another try.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                shortToast(R.string.voice_permission_denied);
            }
        }
    }

    private void startRecording() {
        File file = MediaUtils.createFile(this, 2);
        // Without a file there is nowhere to write, so nothing starts and the screen stays open.
        if (file == null) {
            shortToast(R.string.failed_loading);
            return;
        }
        // The path is stored before the recorder is configured so finishInterrupted can delete a
        // partly written file if any later step fails.
        voicePath = file.getPath();
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, output format, encoder, output file,
            // prepare, start. A call out of order throws IllegalStateException, which the catch
            // below turns into an interrupted result.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(voicePath);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            YLog.e(TAG, "Cannot record voice: " + e.getMessage());
            finishInterrupted();
            return;
        }
        // The chronometer starts only after recorder.start has succeeded, counting from this
        // moment.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
        recordButton.setText(R.string.voice_stop);
    }

    /**
     * MediaRecorder.stop throws when nothing valid was recorded yet, which ends as an
     * interrupted recording.
     */
    private void stopRecording() {
        timer.stop();
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            YLog.e(TAG, "Recording stopped early: " + e.getMessage());
            finishInterrupted();
            return;
        }
        // Released only after a successful stop; when stop fails, finishInterrupted does the
        // release instead.
        recorder.release();
        recorder = null;
        Intent data = new Intent();
        data.putExtra(YottaConstants.VOICE_PATH, voicePath);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void finishInterrupted() {
        // Releasing first frees the microphone and closes the output before the file is deleted.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        Utils.deleteFile(voicePath);
        setResult(YottaConstants.MEDIA_VOICE_RECORDING_INTERRUPTED);
        finish();
    }

    @Override
    protected void onPause() {
        // The permission dialog also pauses the activity, but recorder is still null at that
        // point, so only a recording already in progress is ended here.
        super.onPause();
        if (recorder != null) {
            timer.stop();
            finishInterrupted();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled the same way as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
