/*
 * Drives a single movie playback that alternates between video ads and the content video, and
 * offers a companion-ad slot. Anonymous listener objects turn player, ad-manager, cast, metadata
 * and broadcast events into tracker events and JavaScript callback events through
 * mPlayerFragmentCallback. When an ad or the content ends, the listener releases the player and
 * queries the next ad. handleNextPlayback then either finishes the session or points the current
 * asset and tracker back at the content and posts handler message 3 to prepare the player.
 * mCurrentMoviePlayerAsset and mCurrentMediaTracker are the shared state: they name whichever of
 * ad or content is playing now, while mContentVideoAsset and mContentVideoTracker always hold the
 * content.
 */
package jp.co.welnono.ulizaplayer.media;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import java.io.StringReader;
import java.security.cert.Extension;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.admanager.AdEventListener;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManager;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgress;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgressInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.Companion;

/**
 * Holds the state for one player session; most of its behaviour lives in the listener fields
 * below, which read and replace the same asset, tracker and player fields.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();
    /**
     * Being static, this one buffer backs mFormatter in every instance of the fragment.
     */
    private static final StringBuilder mFormatBuilder = new StringBuilder();

    /**
     * Receives message 3, the prepare-player request, from handleNextPlayback and from the mode-1
     * branch of the ad error callback.
     */
    private Handler mHandler;

    private MovieScaler mMovieScaler;

    private AdManagerInterface mAdManager;
    private AdControllerManagerInterface mAdControllerManager;
    /**
     * Stays at -1 until the reset listener sets it to 1.0 and pushes that rate to the player and
     * the speed button.
     */
    private float currentPlaybackRate = -1f;

    private PlayerFragmentCallback mPlayerFragmentCallback;

    private MoviePlayerParam mMoviePlayerParam;
    private MoviePlayerInterface mPlayer;

    private ContentVideoTracker mContentVideoTracker;
    private AnalyticsGA mAnalyticsGA;

    private ClickThroughHandler mClickThroughHandler;
    private CompanionAdTrackerAdapter mCompanionAdTracker;
    private MoviePlayerAsset mContentVideoAsset;
    /**
     * Switches between the ad tracker and mContentVideoTracker, so onStart, onStop and
     * onCompletion report to whichever media is playing.
     */
    private VideoTracker mCurrentMediaTracker;
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private MovieControllerView mMovieControllerView;

    /**
     * Gives the content tracker a view of the content only: position is the asset's last recorded
     * playback position, not a live player query. With no content asset it reports -1 for position
     * and duration and true for live and DVR.
     */
    private ContentVideoTracker.ContentVideoAccessorInterface mContentVideoAccessor = new ContentVideoTracker.ContentVideoAccessorInterface() {
        @Override
        public long getCurrentPosition() {
            return mContentVideoAsset == null ? -1l : mContentVideoAsset.getLastPlaybackPosition();
        }

        @Override
        public long getDuration() {
            return mContentVideoAsset == null ? -1l : mContentVideoAsset.getDuration();
        }

        @Override
        public boolean isLive() {
            return mContentVideoAsset == null ? true : mContentVideoAsset.isLive();
        }

        @Override
        public boolean isDVR() {
            return mContentVideoAsset == null ? true : mContentVideoAsset.isDVR();
        }

        @Override
        public int getApplicationStatus() {
            // 1: foreground, 0: background
            return MoviePlayerFragment.this.isResumed() ? 1 : 0;
        }
    };

    /**
     * Builds a new AdProgress on every call from the current field values, so the ad manager sees
     * whichever player and assets are set at the moment it asks.
     */
    AdProgressInterface mAdProgress = new AdProgressInterface() {
        @Override
        public AdProgress getAdProgress() {
            AdProgress adProgress = new AdProgress();
            adProgress.setPlayer(mPlayer);
            adProgress.setContentVideoAsset(mContentVideoAsset);
            adProgress.setCurrentMoviePlayerAsset(mCurrentMoviePlayerAsset);
            adProgress.setMoviePlayerParam(mMoviePlayerParam);
            return adProgress;
        }
    };

    AdEventListener mAdEventListener = new AdEventListener() {
        private String TAG_AdEventListener = "AdEventListener";
        @Override
        public void onStart(IPlayerControlListener.PlayerControlEvent pce) {
            Log.enter(TAG_AdEventListener, "onStart", "");

            // Runs on every start, so each ad or content segment begins without an expansion or
            // offset left over from the one before.
            mMovieScaler.resetExpandAndPosition();

            if (mCurrentMediaTracker != null) {
                mCurrentMediaTracker.sendStartEvent(pce.msec);
            }

            if (mAnalyticsGA != null) {
                mAnalyticsGA.mIsPlaying = false;
            }

            if (null != mPlayerFragmentCallback) {
                // Content always sends "play". For an ad, "play" is sent only when the player
                // position is not zero, so a fresh ad starting at 0 sends no "play", but a resumed
                // one does.
                if (isPlayingContentVideo()) {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
                } else {
                    if (null != mPlayer) {
                        if (0 != mPlayer.getCurrentPosition()) {
                            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
                        }
                    }
                }
            }
            showMovieController();
        } // onStart

        @Override
        public void onStop(IPlayerControlListener.PlayerControlEvent pce) {
            Log.enter(TAG_AdEventListener, "onStop", "");
            if (mCurrentMediaTracker != null) {
                // Closing the player ends the tracker session with a stop event. Any other stop is
                // reported as a pause to both the tracker and the JavaScript side.
                if (isPlayerClosing()) {
                    mCurrentMediaTracker.sendStopEvent(pce.msec);
                } else {
                    mCurrentMediaTracker.sendPauseEvent(pce.msec);
                    // JavaScript
                    if (null != mPlayerFragmentCallback) {
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
                    }
                }
                if (isPlayerClosing()) {
                    // When the player closes during an ad, the content tracker is a different
                    // object and would otherwise never get its stop. It is sent only if the
                    // content played at least once, using the content's last position.
                    if (mContentVideoTracker != null && mContentVideoTracker != mCurrentMediaTracker) {
                        if (mContentVideoAsset != null && mContentVideoAsset.isPlayedOnce()) {
                            mContentVideoTracker.sendStopEvent(mContentVideoAsset.getLastPlaybackPosition());
                        }
                    }
                }
            }
        }
        @Override
        public void onCompletion(IPlayerControlListener.PlayerControlEvent pce) {
            Log.enter(TAG_AdEventListener, "onCompletion", "");
            if (mCurrentMediaTracker != null) {
                mCurrentMediaTracker.sendCompleteEvent(pce.msec);
            }
            if (mAnalyticsGA != null) {
                mAnalyticsGA.mIsPlaying = true;
            }
            if (null != mPlayerFragmentCallback) {
                if (isPlayingContentVideo()) {
                    // Content end sends "stop" and clears the recorded video size to 0x0. An ad
                    // end sends "adstop" instead.
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("stop"));
                    if (mContentVideoAsset != null) {
                        mContentVideoAsset.setVideoSize(new Point(0, 0));
                    }
                } else {
                    // 動画広告の終わり
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adstop"));
                }
            }
            // The player is released before the next ad query, so the following break or
            // handleNextPlayback always starts from no player.
            releasePlayer();
            queryAd();
        } // onCompletion
        @Override
        public void onSkip(IPlayerControlListener.PlayerControlEvent pce) {
            Log.enter(TAG_AdEventListener, "onSkip", "");
            if (mCurrentMediaTracker != null) {
                mCurrentMediaTracker.sendSkipEvent(pce.msec);
            }

            if (mAnalyticsGA != null) {
                mAnalyticsGA.mIsPlaying = true;
            }

            // A skip bypasses the JavaScript callbacks but follows the same release-then-query
            // order as completion.
            releasePlayer();
            queryAd();
        } // onSkip
        @Override
        public void onPause(IPlayerControlListener.PlayerControlEvent pce) {
            Log.enter(TAG_AdEventListener, "onPause", "");

            showMovieController(-1);
            // The content tracker gets a pause only while content is current. The JavaScript
            // "pause" is sent for ads as well.
            if (isPlayingContentVideo() && mContentVideoTracker != null) {
                mContentVideoTracker.sendPauseEvent(pce.msec);
            }
            if (null != mPlayerFragmentCallback) {
                mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
            }
        } // onPause
        @Override
        public void error() {
            Log.enter(TAG_AdEventListener, "error", "");
            handleNextPlayback();
        } // error
        @Override
        public void loaded(Ad ad) {
            Log.enter(TAG_AdEventListener, "loaded", "" + ad);
            // Ads that finish loading while the fragment is not resumed are dropped, not pulled.
            if (!isResumed()) {
                return;
            }

            pullAd(ad);
        } // loaded
        @Override
        public void pauseContent() {
            Log.enter(TAG_AdEventListener, "pauseContent", "");
            if (isContentVideoCompleted()) {
            }
        } // pauseContent
        @Override
        public void resumeContent() {
            Log.enter(TAG_AdEventListener, "resumeContent", "");
            handleNextPlayback();
        } // resumeContent
        @Override
        public void completionAllAd() {
            Log.enter(TAG_AdEventListener, "completionAllAd", "");
            handleNextPlayback();
        } // completionAllAd
        @Override
        public void error(int mode, Extension extension){
            Log.enter(TAG_AdEventListener, "error:"+extension, "");
            // 再生に失敗した場合、与えられたモードに従って動作を設定する
            if (mode == 1) {
                // コンテント動画の再生を進める
                if ((mPlayer != null) && (mPlayer.getAsset() != null)) {
                    // state 4: content paused
                    if (mPlayer.getCurrentState() == 4) {
                        mPlayer.start();
                    }
                } else if (!mHandler.hasMessages(3)) {
                    // message 3: prepare player
                    Log.d(TAG, "WHAT_PREPARE_PLAYER 6");
                    mHandler.sendEmptyMessage(3);
                }
            }
        }

        @Override
        public boolean isResumedFragment() {
            boolean resumed = isResumed();
            return resumed;
        }

        @Override
        public ViewGroup getCompanionView() {
            Log.enter(TAG_AdEventListener, "getCompanionView", "");
            // Fullscreen hides the companion slot by returning null. Otherwise the ad controller
            // manager supplies the view.
            return (mMoviePlayerParam != null && !mMoviePlayerParam.isFullscreenMode())
                    ? mAdControllerManager.getCompanionAdView() : null;
        }

        @Override
        public void onTapped() {
            if (null == mMovieControllerView) {
                return;
            }

            // Taps toggle the navigation bar only in landscape; in portrait, or with no controller
            // view, they do nothing.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                return;
            }

            final boolean isShow = mMovieControllerView.isShowNavigation();
            Log.d(TAG_AdEventListener, "onTapped isShowNavigation:"+isShow);
            mMovieControllerView.setNavVisibility(!isShow);
        }
    }; // AdEventListener interface

    private final CompanionImageView.CompanionListener mCompanionListener =
            new CompanionImageView.CompanionListener() {
                @Override
                public void onCompanionDraw(CompanionImageView view, Companion companion) {
                    Log.enter(TAG, "onCompanionDraw", "");

                    if (mCompanionAdTracker == null) {
                        return;
                    }

                    // The companion start is tracked only when the image is actually visible on
                    // screen, not merely drawn.
                    if (view.isShown()) {
                        mCompanionAdTracker.onStart();
                    }
                }

                @Override
                public void onCompanionClicked(CompanionImageView view, Companion companion) {
                    Log.enter(TAG, "onCompanionClicked", "");

                    if (mCompanionAdTracker == null) {
                        return;
                    }

                    // A companion with no click-through URL ignores clicks. When a URL exists, the
                    // tracker is told before the handler check, so the click is counted even if
                    // nothing can open the URL.
                    if (TextUtils.isEmpty(companion.getClickThroughUrl())) {
                        return;
                    }

                    mCompanionAdTracker.onOpenClickThroughUrl();

                    if (mClickThroughHandler == null) {
                        return;
                    }

                    mClickThroughHandler.openClickThrough(companion.getClickThroughUrl());
                }
            };

    /**
     * Starts at -1. The runnable below clears any pending seek through cancelPendingSeek when it
     * is posted and runs.
     */
    private int mPendingSeekPosition = -1;
    private Runnable mPendingSeekCancelRunnable = new Runnable() {
        @Override
        public void run() {
            Log.enter(TAG, "mPendingSeekCancelRunnable.run");
            cancelPendingSeek();
        }
    };

    private CastManager.CastManagerListener mCastManagerListener = new CastManager.CastManagerListener() {
        @Override
        public void onCastConfigLoaded() {
            Log.enter(TAG, "onCastConfigLoaded");
            startCast();
        }

        @Override
        public void onStartCastResult(int result) {
            Log.enter(TAG, "onStartCastResult", "resut=" + result);
            // A cast result that arrives after the fragment has left its activity is discarded.
            if (getActivity() == null) {
                return;
            }
            afterCastStart(result);
        }
    };

    private final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    private MoviePlayerInterface.MetaDataListener mMetaDataListener = new MoviePlayerInterface.MetaDataListener() {
        @Override
        public void onUserDefinedMetaData(Map<String,String> names, long currentPosition) {

            Log.d(TAG, "onUserDefinedMetaData");
            if(names == null) {
                return;
            }

            // Only the value under the "suvt" key is read; other metadata keys are ignored.
            if(!names.isEmpty() && names.containsKey("suvt")) {
                String jsonStr = names.get("suvt");
                UserDefinedMetaData metaData = parseUserDefinedMetaData(jsonStr, currentPosition);
                if(metaData == null) {
                    return;
                }

                if (metaData.getMetaDataType() == UserDefinedMetaData.MetaDataType.LIVEMIDROLL) {   // UserDefinedMetaData movie
                    Log.d(TAG, "metaData is live midroll");
                    // The live midroll is dropped whenever allowBackgroundFunc returns true. The
                    // cast on the next line requires mAdManager to be an AdManager, or a
                    // ClassCastException is thrown.
                    if (allowBackgroundFunc()) {
                        Log.d(TAG, "Can not play live midroll in background");
                        return;
                    }
                    ((AdManager) mAdManager).addLiveAdBreak(metaData);

                } else if (metaData.getMetaDataType() == UserDefinedMetaData.MetaDataType.CUETONE) { // UserDefinedMetaData cuetone

                    Log.d(TAG, "metaData is cuetone");
                    if (null == mPlayerFragmentCallback) {
                        return;
                    }
                    OverlayWebViewJSBuilder jsb = getJSBuilder("cuetone");
                    mPlayerFragmentCallback.onCallbackEvent(jsb.setCuetone(metaData.getCuetoneStr()));
                }
            }
        } // UserDefinedMetaData interface


        // Walks the top-level object once. "ad" then "midroll" gives an offset in seconds and a
        // URL list, and "cuetone" returns a cuetone record at once. Any exception, including a
        // malformed document, is logged and turned into null, as is empty input or a non-object
        // root.
        public UserDefinedMetaData parseUserDefinedMetaData(String jsonStr, long currentPosition) {
            Log.enter(TAG, "parseUserDefinedMetaData", "position="+ currentPosition);
            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }

            try {
                JsonReader reader = new JsonReader(new StringReader(jsonStr));

                // JSON Syntax:
                // {
                //     "ad": {
                //         "midroll": {
                //             "offset":30,
                //             "urls":[...]
                //         }
                //     }
                // }
                //
                // or
                //
                // {
                //     "cuetone":{
                //         "trigger":"...",
                //         "duration":180,
                //         "message":"..."
                //     }
                // }

                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    return null;
                }

                // -1 marks a missing "offset". Together with an empty URL list, it makes the
                // method return null at the end.
                int time = -1;
                String name;
                List<String> urlList = new ArrayList<>();

                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();

                    if (name.equals("ad")) {

                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();

                            if (name.equals("midroll")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    name = reader.nextName();
                                    if (name.equals("offset")) {
                                        time = reader.nextInt();
                                    }

                                    if (name.equals("urls")) {
                                        reader.beginArray();
                                        while (reader.hasNext()) {
                                            urlList.add(reader.nextString());
                                        }
                                        reader.endArray();
                                    }
                                }
                                reader.endObject();
                            }
                        }
                        reader.endObject();

                    } else if (name.equals("cuetone")) {
                        //通常のReaderとしてパースしているためreader.skipValue()を呼び出した後、
                        //正常に追加することができなくなるためもう一度jsonなstringを取り出して再パースをする
                        String cuetoneStr = getSubJsonStr(jsonStr,"cuetone");
                        Log.d(TAG, "cuetone metaDataStr " + cuetoneStr);
                        if (null == cuetoneStr) {
                            return null;
                        }
                        return new UserDefinedMetaData(cuetoneStr);
                    }
                }

                reader.endObject();

                // A midroll needs both an offset and at least one URL; either one alone yields
                // null.
                if((time == -1) || urlList.isEmpty()) {
                    return null;
                }

                //広告再生開始時間 = midroll再生時刻 + 広告仕様書のoffset値
                int newTime = Long.valueOf(currentPosition).intValue() + time * 1000;
                Log.d(TAG, "parseUserDefinedMetaData urls:" + urlList + " AdPlayPosition:" + newTime);
                return new UserDefinedMetaData(urlList, newTime);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to parse JSON", ex);
                return null;
            }
        }
    };

    private MoviePlayerInterface.ResetPlaybackRateListener mResetPlaybackRateListener = new MoviePlayerInterface.ResetPlaybackRateListener() {

        @Override
        public void onResetPlaybackRate() {
            Log.enter(TAG, "onResetPlaybackRate");
            // MoviePlayerの再生速度を通常（1倍速）に戻す。

            if ((mPlayer != null) && (mMovieControllerView != null)) {
                currentPlaybackRate = 1.0f;
                mPlayer.setPlaybackRate(currentPlaybackRate);

                mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
                mMovieControllerView.toggleSpeedButtonVisibility(true);

                if (mContentVideoTracker != null) {
                    // state 3: content playing
                    if (mPlayer.getCurrentState() == 3) {
                        mContentVideoTracker.addQueryParam("playbackrate", String.valueOf(currentPlaybackRate));
                        mContentVideoTracker.sendChangePlaybackRateEvent(mContentVideoAsset.getLastPlaybackPosition());
                    }
                }
            }
        }
    };

    private BroadcastReceiver receiverFromBGService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            // Accepts only intents whose data URI has the "scheme_uliza_bg_controller" scheme and
            // the path "/service2Player". substring(1) drops the leading slash before the compare.
            // The "key_action" query value then picks play or pause, and other values are ignored.
            if ((intent == null) || (intent.getData() == null)) {
                return;
            }

            final Uri data = intent.getData();
            if (!data.getScheme().equals("scheme_uliza_bg_controller")) {
                return;
            }

            final String path = data.getPath();
            if (TextUtils.isEmpty(path)) {
                return;
            }

            if (!path.substring(1).equals("service2Player")) {
                return;
            }

            String action = data.getQueryParameter("key_action");
            switch (action) {
                case "action_play": {
                    playPlayback();
                    break;
                }
                case "action_pause": {
                    pausePlayback();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Both skip intervals are read once when the fragment is constructed and cast to int, so later
     * changes in RemoteEnv are not picked up.
     */
    private final int skipBackwardButtonSeconds = (int) RemoteEnv.getSkipBackwardSeconds();
    private final int skipForwardButtonSeconds = (int) RemoteEnv.getSkipForwardSeconds();

    /**
     * Has three outcomes. Finished content ends the session. If an ad was current, playback moves
     * back to the content. If content is already current, nothing happens.
     */
    private void handleNextPlayback() {
        if (isContentVideoCompleted()) {
            onCompletedContentVideoAndAdvertisement();
        } else if (!isPlayingContentVideo()) {
            // 広告の後にコンテント動画の再生を準備する
            releasePlayer();
            // The asset and tracker are pointed back at the content before message 3 is posted, so
            // the prepare step loads and reports the content, not the finished ad.
            mCurrentMoviePlayerAsset = mContentVideoAsset;
            mCurrentMediaTracker = mContentVideoTracker;
            Log.d(TAG, "WHAT_PREPARE_PLAYER 1");
            // message 3: prepare player
            mHandler.sendEmptyMessage(3);
        }
    }

    public MoviePlayerAccessorInterface getVideoAccessor() {
        return mVideoAccessor;
    }
}
