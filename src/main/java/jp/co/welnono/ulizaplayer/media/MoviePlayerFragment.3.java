/*
 * Runs playback of a content video together with ads that can be played around it. A playlist
 * loader delivers the first playlist entry as mMoviePlayerParam and posts handler message 10 to
 * start initialization. Player control events are then passed on to the current tracker, to
 * analytics, to an event callback and to the saved local playback position. Completion and skip
 * release the player and then either query for an ad or move to the next playback. Errors either
 * retry the content with a fallback, return to the content after a failed ad, or show an embedded
 * alert. Comparing mCurrentMoviePlayerAsset against mContentVideoAsset is how the code tells
 * content apart from an ad.
 */
package jp.co.welnono.ulizaplayer.media;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.exoplayer2.ExoPlaybackException;
import java.util.HashMap;
import jp.co.welnono.ulizaplayer.LocalPlaybackInfoFile;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.UlizaPlayerInterface;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.drm.widevine.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.exoplayer.ExoPlayerErrorStatus;
import jp.co.welnono.ulizaplayer.media.movieplayer.MediaPlayerErrorException;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

/**
 * プレイヤーの機能を提供します。
 */

public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface
{
    /**
     * Log tag passed to every Log.enter and Log.d call in this class.
     */
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private Context mContext;
    private Handler mHandler;
    private MovieControllerView mMovieControllerView;
    /**
     * Active player; releasePlayer is called on completion, on skip and on every error path before
     * the next asset is set up.
     */
    private MoviePlayerInterface mPlayer;
    private AdManagerInterface mAdManager;
    private PlayerFragmentCallback mPlayerFragmentCallback;
    private AnalyticsGA mAnalyticsGA;

    /**
     * Main content asset; the error handlers reset mCurrentMoviePlayerAsset to it, and its
     * isPlayedOnce and getLastPlaybackPosition decide fallbacks and the stop beacon sent on close.
     */
    private MoviePlayerAsset mContentVideoAsset;
    // アセット
    private MoviePlayerAsset mCurrentMoviePlayerAsset;

    // コンテントトラッカ
    private ContentVideoTracker mContentVideoTracker;
    // 今のトラッカ
    private VideoTracker mCurrentMediaTracker;

    /**
     * Position in mPlayList; set to getFirstIndex when a playlist finishes loading.
     */
    private int mPlayListIndex = 0;
    private VariantPlaylist mPlayList = null;

    /**
     * Starts at -1.0f; onSeek re-applies this rate to the player and the speed button after every
     * seek.
     */
    private float currentPlaybackRate = - 1.0f;

    /**
     * Gets the first chance at each gesture operation; when its onOperate returns true, the
     * operation is consumed and no message is built.
     */
    private UlizaPlayerInterface.GestureListener mGestureListenerObserver;

    /**
     * Routes MediaPlayerErrorException to onMediaPlayerError using its what and extra; every other
     * exception is handled by the ad, live-window or alert branches below.
     */
    private MoviePlayerInterface.ErrorListener mMoviePlayerErrorListener = new MoviePlayerInterface.ErrorListener()
    {
        @Override
        public void onError(MoviePlayerInterface mpi, Exception e)
        {
            Log.enter(TAG, "onError", "");

            if ( e instanceof MediaPlayerErrorException )
            {
                MediaPlayerErrorException mpe = (MediaPlayerErrorException) e;
                onMediaPlayerError(mpi, mpe.what, mpe.extra);
                return;
            }

            Log.d(TAG, "Playback failed with exception", e);

            if (allowBackgroundFunc())
            {
                toggleBackgroundController(false);
            }
            // An ad that fails before being played once is dropped, and the content asset becomes
            // current again, so queryAd runs instead of an error alert being shown.
            if (isPlayingAdvertisement() && !mCurrentMoviePlayerAsset.isPlayedOnce()) //コンテンツの再生途中での広告の再生
            {
                releasePlayer();
                mCurrentMoviePlayerAsset = mContentVideoAsset;
                queryAd();
            } else {
                releasePlayer();

                toggleProgressDialog(false);

                // Only a player that fell behind the live window is retried; the content is set up
                // again with false, while the HTTP fallback in onMediaPlayerError passes true.
                if (retryWithBehindWindowFallback(e, mCurrentMoviePlayerAsset)) {

                    Log.w(TAG, "Behind live Window, try fallback");

                    toggleProgressDialog(true);

                    setupContentVideo(false);

                    // The current asset is switched before message 3 is posted, so the handler
                    // sees the content asset when it processes the restart.
                    mCurrentMoviePlayerAsset = mContentVideoAsset;
                    mHandler.sendEmptyMessage(3);

                } else {
                    // Any other exception is turned into a detail code and message by
                    // ExoPlayerErrorStatus, under the same status 12003 that onMediaPlayerError
                    // uses.
                    ExoPlayerErrorStatus status = ExoPlayerErrorStatus.fromException(mContext, e);
                    EmbeddedAlertView.Param param =
                            new EmbeddedAlertView.ParamBuilder()
                                    .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                    .setStatus(12003)
                                    .setDetailCode(status.code)
                                    .setDetailMessage(status.message)
                                    .build();
                    performErrorAction(param);
                }
            }
        }

        // True only for a non-null ExoPlaybackException with a non-null asset that
        // isBehindLiveWindow reports as behind; null input or any other exception type gives
        // false.
        private boolean retryWithBehindWindowFallback(Exception e, MoviePlayerAsset asset)
        {
            if ( (e == null) || (asset == null) )
                return false;
            else if (false == (e instanceof ExoPlaybackException))
                return false;

            // ライブウィンドウから外れたかどうかのチェック
            return isBehindLiveWindow((ExoPlaybackException) e);
        }

        // Retries the content once over a fallback protocol; every other failure ends in an alert.
        private void onMediaPlayerError(MoviePlayerInterface mpi, int what, int extra)
        {
            Log.enter(TAG, "onMediaPlayerError", "what=" + what + ", extra=" + extra);

            boolean retryIfPossible = false;

            // コンテンツのみで、リトライされていない場合のみHTTPプロトコルのフォールバックをします。
            if ((mContentVideoAsset != null) && (mpi != null)) {
                boolean isContent = (mpi.getAsset() == mContentVideoAsset);
                boolean isUrlOverSsl = UriUtils.isUrlOverSsl(mContentVideoAsset.getPath());
                boolean playedOnce = mContentVideoAsset.isPlayedOnce();

                // For example, content whose path isUrlOverSsl reports as SSL and that was never
                // played gives true. Once isPlayedOnce is true, or when the failing player holds
                // an ad asset, it gives false and the alert is shown.
                retryIfPossible = isContent && isUrlOverSsl && !playedOnce;
            }

            // The player is released before either branch, so setupContentVideo always starts
            // without a player.
            releasePlayer();

            toggleProgressDialog(false);

            if (retryIfPossible) {
                Log.w(TAG, "Failed to playback, try fallback");

                toggleProgressDialog(true);

                setupContentVideo(true);

                mCurrentMoviePlayerAsset = mContentVideoAsset;
                mHandler.sendEmptyMessage(3);

            } else {
                // The player's extra code becomes the detail code as text; for example, extra 5
                // shows "5".
                EmbeddedAlertView.Param param =
                        new EmbeddedAlertView.ParamBuilder()
                                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                .setStatus(12003)
                                .setDetailCode(String.valueOf(extra))
                                .build();
                performErrorAction(param);
            }
        }
    };

    /**
     * Creates the playlist loader from the "playlist_url" bundle entry; a null bundle passes a
     * null URL to PlaylistLoader.
     */
    private final LoaderManager.LoaderCallbacks<PlaylistLoader.Result> mPlayListLoaderCb = new LoaderManager.LoaderCallbacks<PlaylistLoader.Result>()
    {
        @Override
        public Loader<PlaylistLoader.Result> onCreateLoader(int id, Bundle bindle) {
            Log.enter(TAG, "onCreateLoader", "Loader<PlaylistLoader.Result>");
            String url = null;
            if (bindle != null)
                url = bindle.getString("playlist_url");
            return new PlaylistLoader(mContext, url);
        }

        @Override
        public void onLoadFinished(Loader<PlaylistLoader.Result> loader, PlaylistLoader.Result result) {
            Log.enter(TAG, "onLoadFinished", "Loader<PlaylistLoader.Result>");
            // Loader 302 is destroyed as soon as its result arrives, so the same id can start a
            // fresh load later.
            getLoaderManager().destroyLoader(302);

            // A null result is mapped to Integer.MIN_VALUE and goes through the generic error
            // branch. Only 0 counts as success; 1 is treated as an authentication failure.
            int loaderError = ( result != null ) ? result.loaderError : Integer.MIN_VALUE;

            if ( loaderError == 1 )
            {
                handleAuthFailed(true, 12006);
                return;
            }

            if ( loaderError != 0 )
            {
                // The playlist error beacon tracker is installed before the alert, so the failure
                // is reported through mContentVideoTracker.
                mContentVideoTracker = setupPlaylistErrorBeacon();
                EmbeddedAlertView.Param param =
                        new EmbeddedAlertView.ParamBuilder()
                                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                .setStatus(12006)
                                .setDetailCode(String.valueOf(loaderError))
                                .build();
                performErrorAction(param);
                return;
            }

            // A load that succeeds without a playlist still fails, with detail code
            // Integer.MIN_VALUE and an explanatory message.
            if (result.playlist == null)
            {
                mContentVideoTracker = setupPlaylistErrorBeacon();
                EmbeddedAlertView.Param param =
                        new EmbeddedAlertView.ParamBuilder()
                                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                .setStatus(12006)
                                .setDetailCode(String.valueOf(Integer.MIN_VALUE))
                                .setDetailMessage("Playlist is empty")
                                .build();
                performErrorAction(param);
                return;
            }

            mPlayList = result.playlist;
            mPlayListIndex = mPlayList.getFirstIndex();
            // mMoviePlayerParam must be set before message 10 is posted, because the thumbnail
            // loader and later setup read it.
            mMoviePlayerParam = (MoviePlayerParam) mPlayList.get(mPlayListIndex);

            Log.d(TAG, "WHAT_INITIALIZE");
            mHandler.sendEmptyMessage(10);
        }

        @Override
        public void onLoaderReset(Loader<PlaylistLoader.Result> loader) {
            Log.enter(TAG, "onLoaderReset", "");
        }
    };

    /**
     * Maps rights-loader result codes: 0 and 1 return quietly, 2 posts message 10 and then falls
     * into that same return, and -2 goes to handleAuthFailed. The codes -1, -4 and -3 fill the
     * builder and reach performErrorAction. Any other code shows an alert with only the title.
     */
    private final WvRightsLoader.Callbacks mWvRightsLoaderCb = new WvRightsLoader.Callbacks()
    {
        @Override
        public void onLoadCompleted(int resultCode, WvRightsLoader.ErrorCode errorCode) {

            Log.enter(TAG, "WvRightsLoader.Callbacks#onLoadCompleted", "status=" + resultCode);

            EmbeddedAlertView.ParamBuilder builder =
                    new EmbeddedAlertView.ParamBuilder()
                            .setTitle(getString(R.string.playbackerror_title_fail_playback));
            switch (resultCode) {
                case 2:
                {
                    mHandler.sendEmptyMessage(10);
                }
                case 0:
                case 1:
                    return;
                // Code -1 gives status 12002, with the error type as the detail code, or "0" when
                // errorCode is null.
                case -1:
                {
                    builder.setStatus(12002)
                            .setDetailCode(String.valueOf(errorCode != null ? errorCode.type : 0))
                            .setDetailMessage(errorCode != null ? errorCode.detailMessage : null);
                }
                break;
                case -2:
                {
                    handleAuthFailed(true, 12001);
                    return;
                }
                // Code -4 gives status 12001 with the fixed detail code "2".
                case -4:
                {
                    builder.setStatus(12001)
                            .setDetailCode(String.valueOf(2))
                            .setDetailMessage(errorCode != null ? errorCode.detailMessage : null);
                }
                break;
                case -3:
                {
                    // Code -3 sets status 12000 with no detail code and falls through into the
                    // default break.
                    builder.setStatus(12000)
                            .setDetailMessage(errorCode != null ? errorCode.detailMessage : null);
                }
                default:
                    break;
            }

            EmbeddedAlertView.Param param = builder.build();
            performErrorAction(param);

        }
    };

    /**
     * Stays null until a download returns thumbnail data; a later result with null data keeps the
     * earlier value.
     */
    private MovieThumbnailData mMovieThumbnailData = null;

    private LoaderManager.LoaderCallbacks<MovieThumbnailDownloader.Result> mThumbnailDownloaderCb
            = new LoaderManager.LoaderCallbacks<MovieThumbnailDownloader.Result>() {

        @Override
        public Loader<MovieThumbnailDownloader.Result> onCreateLoader(int id, Bundle args) {
            // Reads mMoviePlayerParam when the loader is created, so the playlist must already
            // have set it.
            return new MovieThumbnailDownloader(mContext, mMoviePlayerParam.getSeekPreviewParam());
        }

        @Override
        public void onLoadFinished(Loader<MovieThumbnailDownloader.Result> loader, MovieThumbnailDownloader.Result result) {
            if (result.movieThumbnailData != null) {
                mMovieThumbnailData = result.movieThumbnailData;
            }

        }

        @Override
        public void onLoaderReset(Loader<MovieThumbnailDownloader.Result> loader) {

        }
    };

    private MoviePlayerParam mMoviePlayerParam;

    /**
     * Turns gestures into handler Messages, but handleMessagePlayerControll handles them at once
     * instead of queuing them on mHandler.
     */
    private GestureHandler.OperationListener mOperationListener = new GestureHandler.OperationListener()
    {
        @Override
        public void onOperate(int operation, Object object, String value)
        {
            Log.enter(TAG, "onOperate");

            if ((mGestureListenerObserver != null) && (mGestureListenerObserver.onOperate(operation, object, value))) return;

            HashMap<String, Object> params = new HashMap<>();

            params.put("operation", operation);
            params.put("object", object);

            int action = getAction(operation, value);
            Message message;

            // Operation 13 is wrapped in message 101, with the computed action kept as
            // "originalAction"; every other operation uses the action itself as the message code.
            if (operation == 13) {
                params.put("originalAction", action);
                message = mHandler.obtainMessage(101,
                        0, 0, params);
            } else {
                message = mHandler.obtainMessage(action, 0, 0, params);
            }
            handleMessagePlayerControll(message);
        }
    };
    /**
     * onPlaying saves the position only when more than 15,000 ms have passed since this timestamp.
     */
    private long mLastSaveTimestamp = 0;
    // ステータスとアクションのマップ
    private HashMap<String, HashMap<Integer, Integer>> mActionsByStatus = new HashMap<String, HashMap<Integer, Integer>>(4);

    /** アクションが起動された時刻を格納するマップ */
    private SparseArray<Long> mActionOccurTime = new SparseArray<Long>();

    private IPlayerControlListener mPlayerControlEventListener = new PlayerControlListenerHelper()
    {
        @Override
        protected void onStart(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onStart", "");

            if (mCurrentMediaTracker != null)
            {
                mCurrentMediaTracker.sendStartEvent(event.msec);
            }

            // ゴールを送信する。
            if (mAnalyticsGA != null)
            {
                // The analytics start goal is skipped while a linear ad is playing.
                if (!isPlayingLinearAd())   //リニア広告再生中はゴールを送信しない
                {
                    mAnalyticsGA.onStart();
                }
            }

            if (mPlayerFragmentCallback != null) {
                // Content always reports "play"; an ad reports it only when its position is not 0.
                // For example, an ad resumed at 5000 ms sends "play", but an ad starting at 0 does
                // not.
                if (isPlayingContentVideo()) {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
                } else if (mPlayer != null) {
                    if (mPlayer.getCurrentPosition() != 0) {
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
                    }
                }
            }

            showMovieController();

            if (allowBackgroundFunc() && isInBackground()) {
                toggleBackgroundController(true);
            }
        }

        @Override
        protected void onPause(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onPause", "");

            // -1 is passed through to showMovieController unchanged.
            showMovieController(-1);

            if (isPlayingContentVideo()) {
                if (mContentVideoTracker != null) {
                    mContentVideoTracker.sendPauseEvent(event.msec);
                }
            }
            // ゴールを送信する。
            if (mAnalyticsGA != null) {
                mAnalyticsGA.onPause();
            }

            saveCurrentPosLocalPlayback(event.msec, "onPause");

            if (mPlayerFragmentCallback != null) {
                mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
            }
            if (allowBackgroundFunc() && isInBackground()) {
                toggleBackgroundController(true);
            }
        }

        @Override
        protected void onStop(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onStop", "pos=" + event.msec);
            if (mCurrentMediaTracker != null)
            {
                // Only a closing player sends a stop event; otherwise the stop is reported as a
                // pause together with a "pause" callback.
                if (isPlayerClosing()) {
                    mCurrentMediaTracker.sendStopEvent(event.msec);
                } else {
                    mCurrentMediaTracker.sendPauseEvent(event.msec);
                    if (mPlayerFragmentCallback != null)
                    {
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
                    }
                }
                // 終了時、コンテントが一度再生済みで別のトラッカが再生中なら、コンテントの停止イベントも送信する。
                if (isPlayerClosing() && mContentVideoTracker != null && mContentVideoTracker != mCurrentMediaTracker && mContentVideoAsset != null && mContentVideoAsset.isPlayedOnce())
                {
                    // If an ad tracker is current when the player closes, the played content still
                    // gets its own stop event at its last playback position.
                    mContentVideoTracker.sendStopEvent(mContentVideoAsset.getLastPlaybackPosition());
                }
            }

            saveCurrentPosLocalPlayback(event.msec, "onStop");
        }

        @Override
        public void onPlaying(IPlayerControlListener.PlayerControlEvent event)
        {
            if (isPlayingContentVideo())
            {
                queryAd();
            }
            // Throttles position saves: a last save at time T followed by a call at T+16000 ms
            // saves, while T+10000 ms does not.
            if (System.currentTimeMillis() - mLastSaveTimestamp > 15 * 1000 && mPlayer != null)
            {
                saveCurrentPosLocalPlayback(mPlayer.getCurrentPosition(), "onPlaying");
            }
        }

        @Override
        public void onSeek(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onSeek", "pos=" + event.msec);
            if (mCurrentMediaTracker != null)
            {
                mCurrentMediaTracker.sendSeekEvent(event.msec);
            }

            // 再生速度を再設定する
            if (isPlaybackRateAvailableByIntentParams()) {
                // A seek can reset the player's speed, so the chosen rate and the speed button are
                // restored after each seek.
                mPlayer.setPlaybackRate(currentPlaybackRate);
                mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
                mMovieControllerView.toggleSpeedButtonVisibility(true);
            }
            saveCurrentPosLocalPlayback(event.msec, "onSeek");
        }

        @Override
        public void onCompletion(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onCompletion", "");
            if (mCurrentMediaTracker != null)
            {
                mCurrentMediaTracker.sendCompleteEvent(event.msec);
            }

            // The local playback info for the content path and type is deleted on every
            // completion, whether content or an ad finished.
            LocalPlaybackInfoFile
                    .deletePlaybackInfoFile(mContentVideoAsset.getPath(),
                            mContentVideoAsset.getContentType());

            if (mPlayerFragmentCallback != null)
            {
                if (isPlayingContentVideo()) {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("stop"));
                    if (mContentVideoAsset != null) {
                        // The content's video size is reset to 0 by 0 once it ends.
                        mContentVideoAsset.setVideoSize(new Point(0, 0));
                    }
                } else {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adstop"));
                }
            }
            if (allowBackgroundFunc()) {
                toggleBackgroundController(false);
            }
            // The player is released before the next step, so the next playback or ad starts
            // without one.
            releasePlayer();

            // With no ad URL, playback moves on through handleNextPlayback; otherwise queryAd
            // decides what plays next.
            if ( TextUtils.isEmpty(mAdManager.getAdUrl()) )
            {
                handleNextPlayback();
            }
            else
            {
                queryAd();
            }
        }

        @Override
        public void onSkip(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onSkip", "");

            if (mCurrentMediaTracker != null)
            {
                // The skip is reported to whichever tracker is current, usually an ad's.
                mCurrentMediaTracker.sendSkipEvent(event.msec);
            }

            // Skipping releases the player and then queries for an ad, in the same order as after
            // a failed ad.
            releasePlayer();
            queryAd();
        }
    };
}
