/*
 * Reads the video path from the intent, attaches the platform controls and an error listener to
 * the VideoView, signs an http(s) path through the storage service, then starts playback. A
 * missing path, a signing failure and a player error each end the same way, with a failed-loading
 * toast and the screen closed, so the user never sees an empty or frozen player.
 */
package net.brilazo.yottaincident.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.aws.YottaStorageService;
import net.brilazo.yottaincident.utils.YLog;
import net.brilazo.yottaincident.utils.YottaConstants;

/**
 * Plays the video at VIDEO_PATH with the platform controls. The path is a local file or an
 * uploaded file's http(s) URL, which is signed before it is streamed.
 */
public class VideoActivity extends BaseActivity {

    private static final String TAG = VideoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String path = getIntent().getStringExtra(YottaConstants.VIDEO_PATH);
        // Without a path there is nothing to play, so the screen closes at once instead of opening
        // an empty player.
        if (path == null) {
            shortToast(R.string.failed_loading);
            finish();
            return;
        }
        VideoView videoView = findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Returning true marks the error as handled, so VideoView does not show its own error
        // dialog on top of the toast.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                YLog.e(TAG, "Cannot play video (" + what + ", " + extra + ")");
                shortToast(R.string.failed_loading);
                finish();
                return true;
            }
        });
        try {
            // The test is the bare "http" prefix, so both http and https URLs are signed; any
            // other string goes to the player as a local file path.
            if (path.startsWith("http")) {
                path = new YottaStorageService(this).getPreSignedUrl(path).toString();
            }
        } catch (RuntimeException e) {
            YLog.e(TAG, "Cannot sign " + path + ": " + e.getMessage());
            shortToast(R.string.failed_loading);
            finish();
            return;
        }
        videoView.setVideoPath(path);
        videoView.start();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_video;
    }

    @Override
    protected int getToolbarResource() {
        return 0;
    }
}
