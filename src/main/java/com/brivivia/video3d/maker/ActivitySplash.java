/*
 * Splash screen that plays a video and moves on to the home screen only after three events have
 * arrived, in any order: playback was started, the video completed, and the database upgrade run
 * by BaseActivity finished. Each event becomes a message to SplashHandler, which records it in a
 * flag and checks all three flags after every message.
 */
package com.brivivia.video3d.maker;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.VideoView;

public class ActivitySplash extends BaseActivity {
    private SplashHandler splashHandler;
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            splashHandler.notifyVideoFinished();
        }

    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
@Override
public void onStart() {
    super.onStart();
}

    @Override
    protected void onUpgradeFinished() {
        splashHandler.notifyUpgradeDone();
    }

    /**
     * BaseActivity.onCreate calls this before starting the upgrade task, so splashHandler exists
     * by the time onUpgradeFinished or the completion listener uses it.
     */
    @Override
    public void onContentReady() {
        setContentView(R.layout.activity_splash);

        splashHandler = new SplashHandler();

        // screens taller than 480px get the other splash resource
        Uri splashUri;
        if (480 < App.getScreenHeightPixels()) {
            splashUri = Uri.parse("android.resource://" + getPackageName() + "/2131165188");
        } else {
            splashUri = Uri.parse("android.resource://" + getPackageName() + "/2131165187");
        }

        TextView tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
        tvAppVersion.setText("1.5.4.0");

        VideoView videoView = (VideoView) findViewById(R.id.videoSplash);
        videoView.setOnCompletionListener(completionListener);
        videoView.setVideoURI(splashUri);
        videoView.start();

        splashHandler.notifyPlaybackStarted();
    }

    /**
     * Created on the UI thread in onContentReady, so messages are handled there in arrival order
     * and the flags need no locking. Once all three are true, App is marked ready, which makes
     * later BaseActivity starts go straight to home.
     */
    @SuppressLint("HandlerLeak")
    final class SplashHandler extends Handler {
        private boolean playbackStarted;
        private boolean videoFinished;
        private boolean upgradeDone;

        public void notifyVideoFinished() {
            sendEmptyMessage(1);
        }

        public void notifyPlaybackStarted() {
            sendEmptyMessage(2);
        }

        public void notifyUpgradeDone() {
            sendEmptyMessage(3);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    videoFinished = true;
                    break;

                case 2:
                    playbackStarted = true;
                    break;

                case 3:
                    upgradeDone = true;
                    break;
            }

            if (playbackStarted && videoFinished && upgradeDone) {
                App.setReady();
                openHome();
            }
        }

    }

}
