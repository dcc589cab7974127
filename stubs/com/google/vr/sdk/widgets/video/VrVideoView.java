// Stand-in for the Google VR SDK video widget (com.google.vr:sdk-videowidget, not on Maven
// Central). A plain FrameLayout that nothing is drawn in: it takes the calls VRPlayer and the
// player fragment make, reports load success, and holds play/pause, the position (running with
// the uptime clock while playing) and the display mode. The duration is read from the video's
// metadata (MediaMetadataRetriever); the end of the video is reported when the position reaches it.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

import java.io.IOException;

public class VrVideoView extends FrameLayout {

    public static class Options {
        public static final int FORMAT_DEFAULT = 1;
        public static final int FORMAT_HLS = 2;
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VrVideoEventListener mListener = new VrVideoEventListener();
    private int mDisplayMode = 1;
    private long mDuration = -1;
    private long mPosition;
    // uptime at which playing started, or -1 while paused
    private long mPlayingSince = -1;

    private final Runnable mLoadSuccess = new Runnable() {
        @Override
        public void run() {
            mListener.onLoadSuccess();
        }
    };

    private final Runnable mCompletion = new Runnable() {
        @Override
        public void run() {
            mPosition = mDuration;
            mPlayingSince = -1;
            mListener.onCompletion();
        }
    };

    public VrVideoView(Context context) {
        super(context);
    }

    public void setEventListener(VrVideoEventListener listener) {
        mListener = listener != null ? listener : new VrVideoEventListener();
    }

    public void loadVideo(Uri uri, Options options) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mDuration = duration != null ? Long.parseLong(duration) : -1;
        } catch (RuntimeException e) {
            // no metadata: the duration stays unknown
            mDuration = -1;
        } finally {
            retriever.release();
        }
        mPosition = 0;
        mPlayingSince = -1;
        mHandler.post(mLoadSuccess);
    }

    public void playVideo() {
        if (mPlayingSince < 0) {
            mPlayingSince = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
    }

    public void pauseVideo() {
        mPosition = getCurrentPosition();
        mPlayingSince = -1;
        mHandler.removeCallbacks(mCompletion);
    }

    /**
     * Reports load success again once the new position is ready, as the widget does.
     */
    public void seekTo(long position) {
        mPosition = mDuration > 0 ? Math.min(Math.max(0, position), mDuration) : Math.max(0, position);
        if (mPlayingSince >= 0) {
            mPlayingSince = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
        mHandler.post(mLoadSuccess);
    }

    public long getCurrentPosition() {
        long position = mPosition;
        if (mPlayingSince >= 0) {
            position += SystemClock.uptimeMillis() - mPlayingSince;
        }
        return mDuration > 0 ? Math.min(position, mDuration) : position;
    }

    public long getDuration() {
        return mDuration;
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    public void setDisplayMode(final int mode) {
        if (mode == mDisplayMode) {
            return;
        }
        mDisplayMode = mode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDisplayModeChanged(mode);
            }
        });
    }

    public void resumeRendering() {
    }

    public void pauseRendering() {
    }

    public void shutdown() {
        pauseVideo();
        mHandler.removeCallbacksAndMessages(null);
    }

    // the widget's own buttons, views and touch tracking: nothing is drawn here
    public void setFullscreenButtonEnabled(boolean enabled) {
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
    }

    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void setTransitionViewEnabled(boolean enabled) {
    }

    public void setTouchTrackingEnabled(boolean enabled) {
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletion);
        if (mDuration > 0) {
            mHandler.postDelayed(mCompletion, mDuration - mPosition);
        }
    }
}
