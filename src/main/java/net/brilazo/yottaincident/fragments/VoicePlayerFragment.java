/*
 * Plays one voice recording inside an alert dialog. onCreateDialog wires the seek bar and the
 * play/pause button, then starts an asynchronous prepare. When the player is prepared, the
 * controls are enabled and playback starts. While playing, a Runnable on the main-thread handler
 * moves the seek bar every 200 ms. After the recording completes, the next toggle rewinds to zero.
 * The player is released and set to null on dismiss or on a load failure, and every callback
 * checks for null, so a late tap or tick does nothing.
 */
package net.brilazo.yottaincident.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.IOException;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.aws.YottaStorageService;
import net.brilazo.yottaincident.utils.YLog;

/**
 * Plays one voice recording in a dialog with a play/pause button and a seek bar. The path is a
 * local file or an uploaded file's http(s) URL, which is signed before it is streamed.
 */
public class VoicePlayerFragment extends DialogFragment {

    /**
     * Argument key for the recording's path. newInstance stores it through arguments, and
     * onCreateDialog reads it once.
     */
    private static final String VOICE_PATH = "VOICE_PATH";

    /**
     * Null before onCreateDialog, after a load failure and after dismiss. Each use below checks it
     * first.
     */
    private MediaPlayer player;
    private SeekBar seekBar;
    private Button playPause;
    /**
     * Bound to the main looper, so progressUpdater runs on the UI thread and can touch the seek
     * bar.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static VoicePlayerFragment newInstance(String path) {
        VoicePlayerFragment fragment = new VoicePlayerFragment();
        fragment.setArguments(arguments(path));
        return fragment;
    }

    protected static Bundle arguments(String path) {
        Bundle args = new Bundle();
        args.putString(VOICE_PATH, path);
        return args;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_voice_player, null);
        seekBar = view.findViewById(R.id.voice_seek);
        playPause = view.findViewById(R.id.voice_play_pause);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek the player. The updater's own setProgress calls arrive with
                // fromUser false, so they never feed back into seekTo.
                if (fromUser && player != null) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        startPlayer(requireArguments().getString(VOICE_PATH));
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.media)
                .setView(view)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dismiss();
                    }
                })
                .create();
    }

    private void startPlayer(String path) {
        player = new MediaPlayer();
        try {
            // Only an http(s) path is replaced by its pre-signed URL. A local file path goes
            // straight to setDataSource.
            if (path != null && path.startsWith("http")) {
                path = new YottaStorageService(requireActivity()).getPreSignedUrl(path).toString();
            }
            player.setDataSource(path);
        } catch (IOException | RuntimeException e) {
            YLog.e("VoicePlayerFragment", "Cannot play " + path + ": " + e.getMessage());
            Toast.makeText(requireActivity(), R.string.failed_loading, Toast.LENGTH_SHORT).show();
            releasePlayer();
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Uses the duration in milliseconds as the maximum, so progress values and
                // getCurrentPosition share one scale.
                seekBar.setMax(mediaPlayer.getDuration());
                seekBar.setEnabled(true);
                playPause.setEnabled(true);
                play();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                handler.removeCallbacks(progressUpdater);
                // Setting progress to the maximum marks the end, which togglePlayback checks to
                // restart from zero.
                seekBar.setProgress(seekBar.getMax());
                playPause.setText(R.string.voice_play);
            }
        });
        // Returns at once. Playback starts only in onPrepared.
        player.prepareAsync();
    }

    /**
     * Pauses while playing; otherwise plays on, from the start once the recording has ended.
     */
    private void togglePlayback() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressUpdater);
            playPause.setText(R.string.voice_play);
        } else {
            // Example: a 5000 ms recording that finished shows progress 5000 of 5000, so the
            // player seeks to 0 before playing again.
            if (seekBar.getProgress() >= seekBar.getMax()) {
                player.seekTo(0);
            }
            play();
        }
    }

    private void play() {
        player.start();
        playPause.setText(R.string.voice_pause);
        // Runs the updater at once; it then reschedules itself every 200 ms.
        handler.post(progressUpdater);
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once playback pauses, completes or the player is released.
            if (player != null && player.isPlaying()) {
                seekBar.setProgress(player.getCurrentPosition());
                handler.postDelayed(this, 200);
            }
        }
    };

    private void releasePlayer() {
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        // Releases before the dialog goes away, so audio never keeps playing after the dialog
        // closes.
        releasePlayer();
        super.onDismiss(dialogInterface);
    }
}
