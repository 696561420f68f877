package net.brilazo.yottaincident.templatewo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.IOException;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.aws.YottaStorageService;
import net.brilazo.yottaincident.utils.YLog;

/**
 * Plays one voice recording in a dialog with a seek bar. The path is a local file or an uploaded
 * file's http(s) URL, which is signed before it is streamed.
 */
public class VoicePlayerFragment extends DialogFragment {

    private static final String VOICE_PATH = "VOICE_PATH";

    private MediaPlayer player;
    private SeekBar seekBar;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static VoicePlayerFragment newInstance(String path) {
        VoicePlayerFragment fragment = new VoicePlayerFragment();
        Bundle args = new Bundle();
        args.putString(VOICE_PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        seekBar = new SeekBar(getActivity());
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        startPlayer(getArguments().getString(VOICE_PATH));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.media)
                .setView(seekBar)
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
            if (path != null && path.startsWith("http")) {
                path = new YottaStorageService(getActivity()).getPreSignedUrl(path).toString();
            }
            player.setDataSource(path);
        } catch (IOException | RuntimeException e) {
            YLog.e("VoicePlayerFragment", "Cannot play " + path + ": " + e.getMessage());
            Toast.makeText(getActivity(), R.string.failed_loading, Toast.LENGTH_SHORT).show();
            releasePlayer();
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                seekBar.setMax(mediaPlayer.getDuration());
                seekBar.setEnabled(true);
                mediaPlayer.start();
                handler.post(progressUpdater);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                handler.removeCallbacks(progressUpdater);
                seekBar.setProgress(seekBar.getMax());
            }
        });
        player.prepareAsync();
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
    public void onDismiss(DialogInterface dialogInterface) {
        releasePlayer();
        super.onDismiss(dialogInterface);
    }
}
