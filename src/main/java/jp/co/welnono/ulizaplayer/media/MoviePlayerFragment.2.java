/*
 * Links a movie controller view to a media player inside a fragment. A tap on the controller is
 * first offered to an optional outside observer through onClick with a fixed numeric code. Only
 * when the observer returns false does the tap become a Handler message, passed straight to
 * handleMessagePlayerControll, so it runs at once instead of being queued. Seek bar drags only
 * preview the time and a thumbnail, and the player seeks only when the finger lifts. Player
 * callbacks then drive the progress dialog, controller visibility, ad manager seek notices,
 * subtitles, analytics and audio focus, all through the shared fields mPlayer, mHandler and
 * mMovieControllerView.
 */
package jp.co.welnono.ulizaplayer.media;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.UlizaPlayerInterface;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.utility.AudioFocusHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

/**
 * Also serves as a companion ad slot through CompanionAdSlotInterface, alongside its role as the
 * player screen.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    /**
     * Supplies the playback speed read while the user drags the seek bar and the content type
     * handed to analytics once content is prepared.
     */
    private MoviePlayerParam mMoviePlayerParam;
    private Context mContext;
    private MoviePlayerInterface mPlayer;
    private UlizaPlayerInterface.MovieControllerListener mMovieControllerListenerObserver;
    private AdManagerInterface mAdManager;
    private AnalyticsGA mAnalyticsGA;
    private AudioFocusHelper mAudioFocusHelper;
    private MoviePlayerAsset mContentVideoAsset;
    private MovieControllerView mMovieControllerView;
    private SurfaceHolder mSurfaceHolder;

    private boolean mIsMovieControllerVisible = false;
    /**
     * When set, every drag also shows a preview frame taken from the fraction of the bar that has
     * been reached.
     */
    private MovieThumbnailData mMovieThumbnailData = null;


    /**
     * Used as the duration for the drag preview whenever the speed is not
     * VariantPlaylist.FIRST_INDEX_KEYVALUE; while it is still 0, the preview time is always 0.
     */
    private int mFirstIndexVariantDuration = 0;

    /**
     * Source of every control message; only onCloseClicked checks it for null, so the other click
     * handlers and onStartTrackingTouch rely on it being set before the controller can fire.
     */
    private Handler mHandler;

    /**
     * Takes the video size on each size change and restores expand and position after prepare.
     */
    private MovieScaler mMovieScaler;

    private SubtitleHandler mSubtitleHandler;

    /**
     * Read in onPrepared: true starts playback, false leaves the prepared player paused.
     */
    private boolean mShouldAutoPlay = true;
    ////************************** View control ***************************************////
    private MovieControllerView.MovieControllerViewListener mMovieControllerViewListener = new MovieControllerView.MovieControllerViewListener() {
        // Every click handler here follows one pattern: the observer gets a code from 1 to 14, and
        // a true reply ends handling; otherwise a message is built and dispatched at once, and
        // true is returned to report the tap as consumed.
        @Override
        public boolean onCloseClicked() {
            Log.enter(TAG, "onCloseClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(1)) {
                return true;
            }
            // With no handler no message can be built, so the close is reported as unhandled by
            // returning false.
            if(mHandler == null) {
                return false;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(106, 0, 0, null));
            return true;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pending messages 113 and 10002 are dropped so they do not fire while the user is
            // still dragging.
            mHandler.removeMessages(113);
            mHandler.removeMessages(10002);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(mPlayer == null) {
                return;
            }

            //Be sure that the user touches SeekBar
            if (!fromUser) {
                return;
            }

            // The thumbnail position is the fraction of the bar, e.g. progress 250 of max 1000
            // gives 0.25.
            if (mMovieThumbnailData != null) {
                float position = (float) progress / seekBar.getMax();
                mMovieControllerView.updateThumbnail(mMovieThumbnailData.getBitmap(position), position);
            }

            long duration = mPlayer.getDuration();
            // A zero or negative duration leaves the time label unchanged, though the thumbnail
            // has already been updated.
            if (duration <= 0) {
                return;
            }

            // At the base speed the label uses the player's duration: 60000 × 250 / 1000 = 15000.
            // Otherwise the stored first-variant duration is scaled the same way, after a cast to
            // long so the product cannot overflow int.
            if (Double.compare(mMoviePlayerParam.getSpeed(), VariantPlaylist.FIRST_INDEX_KEYVALUE) == 0) {
                long newPosition = (long) (duration * progress / seekBar.getMax());
                updateTimeLabel(newPosition, duration);
            } else {
                long newPosition = (long) mFirstIndexVariantDuration * progress / seekBar.getMax();
                updateTimeLabel(newPosition, mFirstIndexVariantDuration);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(mPlayer == null) {
                return;
            }
            // The seek target always uses the player's duration, whatever the speed: 120000 × 500
            // / 1000 = 60000, then narrowed to int for seekTo.
            long seekTime = (long) mPlayer.getDuration() * seekBar.getProgress() / seekBar.getMax();
            mPlayer.seekTo((int) seekTime);
            mMovieControllerView.hideThumbnail();
        }

        @Override
        public boolean onPlayPauseClicked() {
            Log.enter(TAG, "onPlayPauseClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(2)) {
                return true;
            }
            // Built with obtainMessage but never sent, so the play or pause action runs before
            // this method returns.
            handleMessagePlayerControll(mHandler.obtainMessage(105, 0, 0, null));
            return true;
        }

        @Override
        public boolean onSkipForwardButtonClicked() {
            Log.enter(TAG, "onSkipForwardButtonClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(3)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(107, 0, 0, null));
            return true;
        }


        @Override
        public boolean onSkipBackwardButtonClicked() {
            Log.enter(TAG, "onSkipBackwardButtonClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(4)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(108, 0, 0, null));
            return true;
        }

        @Override
        public boolean onSkipClicked() {
            Log.enter(TAG, "onSkipClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(5)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(118, 0, 0, null));
            return true;
        }

        @Override
        public boolean onOptoutClicked() {
            Log.enter(TAG, "onOptoutClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(6)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(124, 0, 0, null));
            return true;
        }

        @Override
        public boolean onOpenWebPageClicked() {
            Log.enter(TAG, "onOpenWebPageClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(7)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(125, 0, 0, null));
            return true;
        }

        @Override
        public boolean onChangeContentSpeed() {
            Log.enter(TAG, "onChangeContentSpeed");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(8)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(123, 0, 0, null));
            return true;
        }

         @Override
        public boolean onChangeSubtitle() {
            Log.enter(TAG, "onChangeSubtitle");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(9)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(122, 0, 0, null));
             return true;
        }

        @Override
        public boolean onLiveButtonClicked() {
            Log.enter(TAG, "onLiveButtonClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(10)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(126, 0, 0, null));
            return true;
        }

        @Override
        public boolean onFullscreenClicked() {
            Log.enter(TAG, "onFullscreenClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(11)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(127, 0, 0, null));
            return true;
        }

        @Override
        public boolean onCardBoardViewClicked() {
            Log.enter(TAG, "onCardBoardViewClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(12)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(128, 0, 0, null));
            return true;
        }

        @Override
        public boolean onReplayClicked() {
            Log.enter(TAG, "onReplayClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(13)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(129, 0, 0, null));
            return true;
        }

        @Override
        public boolean onShownNavigation() {
            Log.enter(TAG, "onShownNavigation");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(14)) {
                return true;
            }
            // Showing the navigation also goes through the control messages (112), so the observer
            // can intercept it with code 14.
            handleMessagePlayerControll(mHandler.obtainMessage(112, 0, 0, null));
            return true;
        }
    };

    ////************************** Player control ***************************************////
    private PlayerStateChangedListenerHelper mPlayerStateChangedListener = new PlayerStateChangedListenerHelper() {

        @Override
        public void onVideoSizeChanged(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onVideoSizeChanged", "");
            Point videoSize = mp.getVideoSize();
            // A null size means there are no dimensions yet, so the scaler and surface keep their
            // previous size.
            if (videoSize == null) {
                return;
            }
            mMovieScaler.setVideoSize(videoSize.x, videoSize.y);
            if (mSurfaceHolder != null) {
                mSurfaceHolder.setFixedSize(videoSize.x, videoSize.y);
            }
            // The content asset takes the player's size only while no advertisement plays, so an
            // ad's dimensions never overwrite it; with no player the asset is reset to 0 by 0.
            if ( mContentVideoAsset != null && mPlayer != null) {
                if (!isPlayingAdvertisement()) {
                    mContentVideoAsset.setVideoSize(mPlayer.getVideoSize());
                }
            } else if (mContentVideoAsset != null) {
                // set default video size is 0
                mContentVideoAsset.setVideoSize(new Point(0, 0));
            }
        }

        @Override
        public void onBufferingStarted(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onBufferingStarted", "");
            // The dialog is shown on every buffering start but hidden on completion only in the
            // playing or paused state, so it stays up until prepare or seek completion clears it.
            toggleProgressDialog(true);

        }

        @Override
        public void onBufferingCompleted(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onBufferingCompleted", "");
            if (isPlayInPlayingOrPauseState()) {
                toggleProgressDialog(false);
            }
        }

        @Override
        public void onSeekStarted(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onSeekStarted", "");
            // Stays -1 when the info carries no SeekOperation, and -1 is then what the ad manager
            // receives.
            int to = -1;
            if (playerStateInfo.obj != null && playerStateInfo.obj instanceof IPlayerStateChangedListener.SeekOperation) {
                IPlayerStateChangedListener.SeekOperation seekOp = (IPlayerStateChangedListener.SeekOperation) playerStateInfo.obj;
                to = seekOp.to;
                int from = seekOp.from;
            }

            if (mAdManager != null) {
                // Phase 1 marks the start of a seek; onSeekCompleted sends phase 2 with its own
                // target.
                mAdManager.seekContent(to, 1);
            }

            toggleProgressDialog(true);
            // The skip button stays disabled until the seek finishes, or until a paused player
            // reports an unfinished seek.
            mMovieControllerView.setDisableSkipButton(true);
        }

        @Override
        public void onSeekCompleted(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onSeekCompleted", "");
            int to = -1;
            if (playerStateInfo.obj != null && playerStateInfo.obj instanceof IPlayerStateChangedListener.SeekOperation) {
                IPlayerStateChangedListener.SeekOperation seekOp = (IPlayerStateChangedListener.SeekOperation) playerStateInfo.obj;
                to = seekOp.to;
                int from = seekOp.from;
                if (!seekOp.seekDone) {
                    // Only a paused player ends the seek here; otherwise wait for the seek to finish
                    if (mPlayer.getCurrentState() == 4) {
                        toggleProgressDialog(false);    //hide ProgressDialog
                        mMovieControllerView.setDisableSkipButton(false);
                    }
                    return;
                }
            }

            // Reached when the seek is done or the info carries no SeekOperation; only this path
            // refreshes progress, subtitles and the ad manager.
            toggleProgressDialog(false);
            mMovieControllerView.setDisableSkipButton(false);
            updateProgress();
            if (isMovieControllerVisible()) {
                // A controller left visible by the seek is scheduled to hide after a delay of
                // 4000.
                hideMovieControllerWithDelay(4000);
            }

            if (mSubtitleHandler != null) {
                // Subtitles are refreshed so the cues match the new position.
                mSubtitleHandler.refresh();
            }

            if (mAdManager != null) {
                mAdManager.seekContent(to, 2);
            }
        }

        @Override
        public void onPrepared(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onPrepared", "");
            // The dialog and surface are updated before the null check, so the loading state is
            // cleared even when no player is held.
            toggleProgressDialog(false);
            setSurfaceViewVisibility(true);

            if(mPlayer == null) {
                return;
            }
            // The controller is set up from the asset the player now holds before playback starts
            // or pauses.
            setupViewController(mPlayer.getAsset());
            mMovieControllerView.setDisableSkipButton(false);

            if (mShouldAutoPlay) {
                mPlayer.start();
            } else {
                mPlayer.pause();
            }

            // There are three cases: during an ad the overlay web view is hidden and the
            // controller shown; with no overlay the controller is shown; with the overlay showing
            // the controller is hidden.
            if (mVideoAccessor.isPlayingAdvertise()) {
                setOverlayWebViewVisibility(false);
                showMovieController();
            } else if (!isShowingOverlayWebView()) {
                showMovieController();
            } else {
                mIsMovieControllerVisible = true;
                hideMovieController();
            }

            // Start analytics when content is prepared
            if (mAnalyticsGA != null && !isPlayingLinearAd()) {
                MediaType.MediaStreamType mediaStreamType = MediaType.MediaStreamType.UNKNOWN;
                // DVR is tested before isLive, so it takes precedence, and anything else counts as
                // VOD; UNKNOWN never survives this chain.
                if (mPlayer.isDVR()) {
                    mediaStreamType = MediaType.MediaStreamType.DVR;
                } else if (mPlayer.isLive()) {
                    mediaStreamType = MediaType.MediaStreamType.LIVE;
                } else {
                    mediaStreamType = MediaType.MediaStreamType.VOD;
                }
                // The content type is assigned before onPrepared reports the duration, and the
                // stream type is updated after it.
                mAnalyticsGA.mContentType = mMoviePlayerParam.getContentType();
                mAnalyticsGA.onPrepared(mPlayer.getDuration());
                mAnalyticsGA.updateStreamType(mediaStreamType);
            }

            // Expansion and position are restored only after the size and controller are set up.
            mMovieScaler.resumeExpandAndPosition();

            Util.logSupportVideoSize(mPlayer.getVideoSize());
        }

        @Override
        protected void onStarted(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onStarted", "");
            // Created on the first start and reused for later starts.
            if (mAudioFocusHelper == null) {
                mAudioFocusHelper = new AudioFocusHelper(mContext);
            }

            mAudioFocusHelper.requestAudioFocus();

            // Without audio focus, the background controller is turned off where background play
            // is allowed, the player is released and error 12005 is shown; the return skips
            // subtitles and listener registration.
            if (!mAudioFocusHelper.hasAudioFocus()) {
                if(allowBackgroundFunc()) {
                    toggleBackgroundController(false);
                }
                releasePlayer();
                EmbeddedAlertView.Param param = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12005).build();
                performErrorAction(param);
                return;
            } else {
                // The change listener is registered only while focus is held.
                mAudioFocusHelper.setAudioFocusChangeListener(mAudioStateChangeListener);
            }

            if (mSubtitleHandler != null) {
                mSubtitleHandler.startWhenReady();
            }

            // Runs on every start, after the subtitles have been started.
            updateLastSaveTimeStampWhenDownloadPlayback();
        }

        @Override
        protected void onPaused(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onPaused", "");
            // Subtitles pause with playback, and onStarted resumes them through startWhenReady.
            if (mSubtitleHandler != null) {
                mSubtitleHandler.pause();
            }
        }

        @Override
        public void onStateChanged(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onStateChanged", "info=" + playerStateInfo);

            // The helper's own handling runs first, then the hosting activity receives every raw
            // state change; when detached, getActivity() is null, the instanceof test fails and
            // nothing is forwarded.
            super.onStateChanged(mp, playerStateInfo);

            if (getActivity() instanceof IPlayerStateChangedListener) {
                ((IPlayerStateChangedListener) getActivity()).onStateChanged(mp, playerStateInfo);
            }
        }
    };

}
