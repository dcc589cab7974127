/*
 * Wraps an ExoPlayer SimpleExoPlayer behind MoviePlayerInterface and turns its callbacks into an
 * integer state machine, status notifications and position tracking events for listeners that are
 * held only by weak reference. prepare() builds the player once and picks a DASH, HLS or
 * progressive source from the path's extension and from whether the path is local or remote.
 * PREPARED is reported only after both a positive video size and STATE_READY have been seen.
 * Player callbacks and timers all go through one Handler, which serialises completion, seek
 * completion, video-size polling and a once-a-second playback monitor. Duration, position and
 * live/DVR status come from the current timeline; dynamic windows shorter than 180 seconds count
 * as live.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.download.DownloadVersion;
import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.exoplayer.source.download.DownloadedDataSourceFactory;
import jp.co.welnono.ulizaplayer.media.exoplayer.source.download.DownloadedHlsDataSourceFactory;
import jp.co.welnono.ulizaplayer.media.exoplayer.source.download.DownloadedManifestDataSourceFactory;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

public class MoviePlayerBasedExoPlayer implements
        MoviePlayerInterface,
        PlayerControlView.VisibilityListener,
        MetadataOutput {
    public static final long DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS = 5000L;

    /**
     * Handler message codes; handleMessage routes each value to its own step, so every code must
     * stay distinct from the others below.
     */
    private static final int WHAT_MONITOR_PLAYING = 2;
    private static final int WHAT_SHOULD_START_SINCE_BUFFERING_START = 4;

    public static final int TYPE_DASH = 0;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 4;

    /**
     * The monitor loop and seek completion use this period to realign their ticks to whole seconds
     * of playback position.
     */
    private static final long PERIOD_MONITOR_PLAYING = 1000;
    /**
     * Polling interval, in milliseconds, for re-checking whether the video size or STATE_READY has
     * arrived after a failed check.
     */
    private static final long PERIOD_WAITING_VIDEO_SIZE = 500;
    private static final int WHAT_SEND_TRACKING = 1;
    private static final int WHAT_WAIT_VIDEO_SIZE_AVAILABLE = 5;
    private static final int WHAT_ON_VIDEO_SIZE_AVAILABLE = 8;
    private static final int WHAT_ON_COMPLETION = 131313;
    private static final int WHAT_ON_SEEK_COMPLETION = 12112;

    private static final String EXT_DASH = ".mpd";
    private static final String EXT_HLS = ".m3u8";

    /**
     * Installed as the process-wide CookieHandler only when none is set, so an existing handler is
     * never replaced; ACCEPT_ORIGINAL_SERVER keeps cookies only from the host that set them.
     */
    private static final CookieManager defaultCookieManager;
    static {
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }
    /**
     * Static, so every instance and every data source factory that asks for metering feeds one
     * shared bandwidth estimate.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    private SubtitleView subtitleLayout;

    private static final int LIVE_DURATION = -0x01;        // this must be same number etc DVR and Live
    /**
     * Integer.MIN_VALUE marks the duration as not yet known; getDuration sends DURATION_AVAILABLE
     * only on the first change away from this value.
     */
    private static final int DURATION_ILLEGAL = -0x8000_0000;
    private static final int DURATION_NOT_AVAILABLE = LIVE_DURATION;

    /**
     * All listeners are weak references, so the caller must keep its own strong reference or
     * events are dropped silently. notifyStatus and sendTrackingEvent call get() without a null
     * check, so the state and control listeners must be set before any status or tracking message
     * is delivered.
     */
    private WeakReference<IPlayerControlListener>      mEventListener = null;
    private WeakReference<IPlayerStateChangedListener> mStateListener = null;
    private WeakReference<MoviePlayerInterface.ErrorListener> mErrorListener = null;
    private WeakReference<MetaDataListener> mMetaDataListener = null;
    private WeakReference<ResetPlaybackRateListener> mResetplaybackRateListener = null;

    private static final String TAG = MoviePlayerBasedExoPlayer.class.getSimpleName();

    protected final Handler mHandler;
    /**
     * Integer playback state as used in this class: 0 idle/stopped/error, 1 preparing, 2 prepared,
     * 3 started, 4 paused, 5 completed or skipped.
     */
    protected int mCurrentState = 0;
    /**
     * Last position read from the player, returned while no player exists; release() puts it back
     * to -1.
     */
    protected int mCurrentPosition = -1;
    /**
     * Cached duration in milliseconds; positive values are reused only while the current window is
     * not dynamic.
     */
    protected int mDuration = DURATION_ILLEGAL;
    /**
     * Set only from onVideoSizeChanged with positive dimensions; isInPlaybackState and getDuration
     * both require it, so nothing counts as playable before the first frame size is known.
     */
    protected Point mVideoSize = null;
    protected int mSeekWhenPrepared = 0;
    protected Context mContext;
    protected SurfaceHolder mSurfaceHolder;

    private MoviePlayerAsset mMoviePlayerAsset = null;
    private SimpleExoPlayer player;
    private DataSource.Factory mediaDataSourceFactory;
    private MappingTrackSelector trackSelector;
    /**
     * Set when a new player is built or after onError, so the next prepare() hands the player a
     * freshly built media source.
     */
    private boolean playerNeedsPrepare;
    /**
     * -1 means no explicit rate has been set, and getPlaybackRate then falls back to the asset's
     * rate.
     */
    private float playbackRate = -1;
    private float pitch = 1;
    private EventLogger eventLogger;
    /**
     * Non-null exactly while a seek started here is in flight; isSeeking reads it, and
     * onSeekCompletion or a failure clears it.
     */
    private IPlayerStateChangedListener.SeekOperation mSeekOperation = null;


    private final DrmSessionManager mDrmSessionManager;


    public MoviePlayerBasedExoPlayer(Context con, MoviePlayerAsset moviePlayerAsset) {
        this(con, moviePlayerAsset, null);
    }

    public MoviePlayerBasedExoPlayer(Context con, MoviePlayerAsset moviePlayerAsset,
                                     DrmSessionManager drmSessionManager) {
        mMoviePlayerAsset = moviePlayerAsset;
        mHandler = new MyHandler(this);
        mContext = con;
        mDrmSessionManager = drmSessionManager;
        // Installs the shared cookie manager so HTTP data sources keep cookies across manifest and
        // segment requests.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(defaultCookieManager);
        }
    }

    /**
     * Playable means a player exists, the video size is known and the state is not idle (0),
     * preparing (1) or completed (5).
     */
    protected boolean isInPlaybackState() {
        return (player != null && mVideoSize != null && mCurrentState != 0 &&
                mCurrentState != 1 && mCurrentState != 5);
    }

    public void setPlayerStateListener(IPlayerStateChangedListener ln) {
        mStateListener = new WeakReference<IPlayerStateChangedListener>(ln);
    }

    public void setErrorListener(ErrorListener ln) {
        mErrorListener = new WeakReference<ErrorListener>(ln);
    }

    /**
     * Wraps the event in a PlayerStateInfo and calls the state listener synchronously on the
     * caller's thread.
     */
    private void notifyStatus(int what, int arg1, Object obj) {
        IPlayerStateChangedListener l = mStateListener.get();
        if (l != null) {
            l.onStateChanged(this, new IPlayerStateChangedListener.PlayerStateInfo(what, arg1, obj));
        }
    }

    /**
     * Runs once per playback: the state-5 guard stops both the ENDED callback and the monitor's
     * position-over-duration check from reporting completion twice. It stops the monitor loop and
     * sends tracking code 6.
     */
    protected void onCompletion()
    {
        Log.enter(TAG, "onCompletion", "");
        mHandler.removeMessages(WHAT_MONITOR_PLAYING);
        if (mCurrentState != 5)
        {
            setState(5);
            int pos = 0;
            //  for PlayList content, the position is scaled by the playback rate
            Log.d(TAG, "WHAT_SEND_TRACKING");
            if (mMoviePlayerAsset.isPlayListContents())
            {
                // For playlist content the reported position is scaled by the rate; for example
                // 10000 ms at rate 1.5 is reported as 15000.
                pos = (int)((double)getCurrentPosition() * getPlaybackRate());
            }
            else
            {
                pos = getCurrentPosition();
            }
            mHandler.obtainMessage(WHAT_SEND_TRACKING,
                    6,
                    pos).sendToTarget();
        }
    }

    /**
     * Every state change also pushes position and state into the asset, so the asset's resume data
     * follows each transition.
     */
    protected void setState(final int newState)
    {
        mCurrentState = newState;
        if (mMoviePlayerAsset != null)
        {
            mMoviePlayerAsset.updateStateFromPlayer(this);
            Log.d(TAG, "Updated asset state: startPosition=" + mMoviePlayerAsset.getStartPosition() +
                    ", lastPlaybackPosition=" + mMoviePlayerAsset.getLastPlaybackPosition() +
                    ", lastPlaybackState=" + mMoviePlayerAsset.getLastPlaybackState());
        }
    }

    public boolean canPause()
    {
        Log.enter(TAG, "canPause", "");
        if (mMoviePlayerAsset != null && mMoviePlayerAsset.isAllowPause() == false)
        {
            return false;
        }
        // Pausing needs a known positive duration unless the asset is live, where getDuration
        // returns -1.
        return (getDuration() > 0 || mMoviePlayerAsset.isLive());
    }

    public boolean canSeekBackward()
    {
        Log.enter(TAG, "canSeekBackward", "");
        if (mMoviePlayerAsset != null && mMoviePlayerAsset.isAllowSeekRewind() == false)
        {
            return false;
        }
        // Seeking in either direction needs a positive duration, so live content, which reports
        // -1, can never seek through these checks.
        return (getDuration() > 0);
    }

    public boolean canSeekForward() {
        Log.enter(TAG, "canSeekForward", "");
        if (mMoviePlayerAsset != null && mMoviePlayerAsset.isAllowSeekForward() == false)
        {
            return false;
        }
        return (getDuration() > 0);
    }

    public int getBufferPercentage() {
        Log.enter(TAG, "getBufferPercentage", "");
        return 0;
    }

    /**
     * Reads the player's position and caches it. For a dynamic window whose duration is under 180
     * s (live, since getDuration returns -1), it subtracts the period's offset in the window plus
     * the window's default position, which makes the position relative to the live default point
     * instead of the window start.
     */
    public int getCurrentPosition() {
        if (player == null) {
            return mCurrentPosition;
        }

        long position = player.getCurrentPosition();

        Timeline timeline = player.getCurrentTimeline();
        if (!timeline.isEmpty() && player.isCurrentWindowDynamic()) {
            // This calls getDuration, which can itself fire DURATION_AVAILABLE the first time a
            // duration becomes known.
            if(getDuration() < 180000) { //3*60*1000
                Timeline.Period period = timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
                Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
                position -= period.getPositionInWindowMs() + window.getDefaultPositionMs();
            }
        }

        mCurrentPosition = (int) position;

        return mCurrentPosition;
    }

    /**
     * Returns DURATION_ILLEGAL until a player exists and a video size is known. Dynamic windows
     * shorter than 180000 ms collapse to LIVE_DURATION (-1), and longer ones (DVR) use the
     * player's duration. Values that are neither positive nor -1 leave the cache unchanged.
     */
    public int getDuration() {
        if (player == null) {
            mDuration = DURATION_ILLEGAL;
            return DURATION_ILLEGAL;
        }

        if (isVideoSizeAvailable() == false) {
            mDuration = DURATION_ILLEGAL;
            return mDuration;
        }

        // Static content keeps its first positive duration; dynamic windows are recomputed on
        // every call because their length changes.
        if ((mDuration > 0) && (player.isCurrentWindowDynamic() == false)) {
            return mDuration;
        }

        int duration = 0;
        if(player.isCurrentWindowDynamic() && (int) player.getDuration()<180000) { //3*60*1000
            duration = LIVE_DURATION;
        } else {
            duration = (int) player.getDuration();
        }

        if ((duration > 0) || (duration == LIVE_DURATION)) {
            if (mDuration == DURATION_ILLEGAL) {
                // notify that the duration became known (or live)
                notifyStatus(IPlayerStateChangedListener.DURATION_AVAILABLE, 0, null);
            }
            mDuration = duration;
        }

        return mDuration;
    }

    /**
     * Counts as playing whenever playWhenReady is set and the player is ready or buffering, so a
     * stall in the middle of playback still reports true.
     */
    public boolean isPlaying()
    {
        if(player == null) {
            return false;
        }
        if(player.getPlayWhenReady() ){
            return player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING;
        }
        return false;
    }

    /**
     * Stops the monitor loop before checking state, so even a rejected pause leaves no periodic
     * tracking running. A second pause skips tracking and the player call but still sets state 4
     * and sends PAUSED again.
     */
    public void pause()
    {
        mHandler.removeMessages(WHAT_MONITOR_PLAYING);
        if (isInPlaybackState() == false)
        {
            return;
        }
        try
        {
            //  Already pausing ?
            if (mCurrentState != 4)
            {
                int pos = 0;
                Log.d(TAG, "WHAT_SEND_TRACKING");
                if (mMoviePlayerAsset.isPlayListContents() == false)
                {
                    pos = getCurrentPosition();
                }
                else
                {
                    pos = (int)((double)getCurrentPosition() * getPlaybackRate());
                }

                // Tracking code 3 marks a pause; the position travels in arg2 of the message.
                mHandler.obtainMessage(WHAT_SEND_TRACKING,
                        3,
                        pos).sendToTarget();
                player.setPlayWhenReady(false);
            }
            setState(4);
            notifyStatus(IPlayerStateChangedListener.PAUSED, 0, null);
        }
        catch (IllegalStateException e)
        {
            Log.d(TAG, "Failed to pause playback", e);
            setState(0);
            onError(e);
        }
    }

    /**
     * Starts an asynchronous seek: it records a SeekOperation and sends SEEK_START, and
     * onSeekCompletion later finishes it when the player reports STATE_READY. Both canSeekBackward
     * and canSeekForward must hold, whatever the direction, and a seek already in flight makes
     * this call return.
     */
    public void seekTo(int msec)
    {
        Log.enter(TAG, "seekTo", "pos=" + msec);

        if (isSeeking())
        {
            Log.d(TAG, "Seek operation is running");
            return;
        }
        if ((canSeekBackward() == false) || (canSeekForward() == false))
        {
            Log.d(TAG, "Unable to work backward/forward seeking");
            return;
        }

        // A target at or below zero is refused while the current position is also at or below
        // zero, except on DVR content.
        if (msec <= 0)
        {
            int cur = getCurrentPosition();
            if (cur <= 0 && isDVR() == false) {
                Log.d(TAG, "Can not seek in current position =" + getCurrentPosition());
                return;
            }
        }

        mHandler.removeMessages(WHAT_MONITOR_PLAYING);

        if (isInPlaybackState() == false)
        {
            return;
        }

        int pos = msec;
        try
        {
            int dur = getDuration();
            int cur = getCurrentPosition();
            int mr = mMoviePlayerAsset.getRewindPeriodIfSeekEnd();
            Timeline timeline = player.getCurrentTimeline();
            Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(),new Timeline.Window());
            // On a dynamic window, targets at or past the default (live) position are clamped to
            // it. Otherwise targets inside the asset's rewind period before the end are pulled
            // back by that period divided by the rate; for example duration 60000, rewind 3000 and
            // rate 2.0 turn a target of 59000 into 58500.
            if (player.isCurrentWindowDynamic() && pos >= window.getDefaultPositionMs()){
                pos = (int) window.getDefaultPositionMs();
            } else if (pos >= (dur - mr))
            {
                pos = dur - (int)((double)mr / mMoviePlayerAsset.getPlaybackRate());
            }

            IPlayerStateChangedListener.SeekOperation op = new IPlayerStateChangedListener.SeekOperation(cur, pos, false);
            notifyStatus(IPlayerStateChangedListener.SEEK_START, 0, op);
            // Set after SEEK_START is sent and before the player seeks, so the STATE_READY
            // callback that follows finds the operation and schedules completion.
            mSeekOperation = op;
            Log.d(TAG, "WHAT_SEEK_OPERATION");
            player.seekTo(pos);

        }
        catch (IllegalStateException e)
        {
            Log.d(TAG, "Failed to seek to " + pos, e);
            mSeekOperation = null;
            setState(0);
            onError(e);
        }
    }

    /**
     * Runs on the handler once the player reaches STATE_READY during a seek. It clears the
     * operation, sends tracking code 5 and SEEK_END with a completed copy of the operation, and,
     * if playback continues, restarts the monitor on the next whole-second boundary: position 5250
     * waits 750 ms and position 5000 waits 1000 ms.
     */
    private void onSeekCompletion()
    {
        Log.enter(TAG, "onSeekCompletion", "");
        if (mSeekOperation == null)
        {
            Log.w(TAG, "SeekOperation has been released already");
            return;
        }

        int pos = getCurrentPosition();
        Log.d(TAG, "Seek completely: currentPosition=" + pos);

        mMoviePlayerAsset.updateStateFromPlayer(this);

        IPlayerStateChangedListener.SeekOperation op = mSeekOperation;
        mSeekOperation = null;

        op = new IPlayerStateChangedListener.SeekOperation(op.from, op.to, true);
        int trackingPos;
        if(mMoviePlayerAsset.isPlayListContents())
        {
            trackingPos = (int)((double)getCurrentPosition() * getPlaybackRate());
        }
        else
        {
            trackingPos = getCurrentPosition();
        }

        mHandler.obtainMessage(WHAT_SEND_TRACKING,
                5,
                trackingPos).sendToTarget();

        notifyStatus(IPlayerStateChangedListener.SEEK_END, 0, op);

        if ((player != null) && (player.getPlayWhenReady()))
        {
            mHandler.removeMessages(WHAT_MONITOR_PLAYING);

            long wait;
            if ((pos <= 0) || ((pos % PERIOD_MONITOR_PLAYING) == 0))
            {
                wait = PERIOD_MONITOR_PLAYING;
            }
            else
            {
                wait = PERIOD_MONITOR_PLAYING - ((long)(pos % PERIOD_MONITOR_PLAYING));
            }
            mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING, wait);
        }
    }

    public boolean isSeeking()
    {
        return (mSeekOperation != null);
    }

    /**
     * Sends tracking code 1 and sets state 3 even when the player is already playing, then starts
     * the monitor loop at once instead of after one period.
     */
    public void start()
    {
        Log.enter(TAG, "start", "state=" + mCurrentState);
        if (!isInPlaybackState())
        {
            return;
        }
        try
        {
            int pos = 0;
            Log.d(TAG, "WHAT_SEND_TRACKING");
            if (mMoviePlayerAsset.isPlayListContents() == false)
            {
                pos = getCurrentPosition();
            }
            else
            {
                pos = (int)((double)getCurrentPosition() * getPlaybackRate());
            }
            mHandler.obtainMessage(WHAT_SEND_TRACKING, 1,
                    pos).sendToTarget();
            if (isPlaying() == false) {
                player.setPlayWhenReady(true);
            }
            setState(3);
            notifyStatus(IPlayerStateChangedListener.STARTED, 0, null);
            mHandler.sendEmptyMessage(WHAT_MONITOR_PLAYING);
        }
        catch (IllegalStateException e)
        {
            Log.d(TAG, "Failed to start playback", e);
            setState(0);
            onError(e);
        }
    }

    /**
     * Does nothing once the player is idle. Tracking code 2 is sent only when leaving a state
     * other than idle or completed, so a stop after completion sends no second event.
     */
    public void stop() {
        Log.enter(TAG, "stop", "");
        if (player != null && player.getPlaybackState() != Player.STATE_IDLE) {
            player.setPlayWhenReady(false);
            clearSurface();

            if ((mCurrentState != 0) && (mCurrentState != 5))
            {
                setState(0);
                int pos = 0;
                Log.d(TAG, "WHAT_SEND_TRACKING");
                if (mMoviePlayerAsset.isPlayListContents())
                {
                    pos = (int)((double)getCurrentPosition() * getPlaybackRate());
                }
                else
                {
                    pos = getCurrentPosition();
                }

                mHandler.obtainMessage(WHAT_SEND_TRACKING,
                        2,
                        pos).sendToTarget();
            }
        }
    }

    /**
     * Moves by a signed offset and clamps the result to the range from 0 to the duration; position
     * 5000 with offset -10000 seeks to 0. A zero offset, a direction the asset forbids, or a
     * duration at or below zero (live) returns without seeking.
     */
    public void seekWithOffset(int offset) {
        Log.enter(TAG, "seekWithOffset", "");
        if (offset > 0) {
            if (!canSeekForward()) {
                return;
            }
        } else if (offset < 0) {
            if (!canSeekBackward()) {
                return;
            }
        } else {
            //  Offset value is 0
            //  If this case happens, it does not care
            return;
        }

        int position = getCurrentPosition();
        int duration = getDuration();
        if (duration <= 0) {
            Log.d(TAG, "Could not Seek since duration is unavailable (maybe, live content)");
            return;
        }

        if (offset >= 0) {
            position = (position + offset) < duration ? (position + offset) : duration;
        } else {
            position = (position + offset) >= 0 ? (position + offset) : 0;
        }

        seekTo(position);
    }

    public void setVolume(float leftVolume, float rightVolume)
    {
        Log.enter(TAG, "setVolume", "");
    }

    public int getCurrentState()
    {
        return mCurrentState;
    }


    /**
     * True only when getDuration returns -1, that is a dynamic window shorter than 180 s.
     */
    public boolean isLive() {
        return getDuration() == DURATION_NOT_AVAILABLE;
    }

    /**
     * DVR means a dynamic window longer than 180000 ms, so it never overlaps with isLive.
     */
    public boolean isDVR() {
        if (player == null) { return false; }
        return player.isCurrentWindowDynamic() && (getDuration()>180000);
    }

    /**
     * Dispatch point for every message posted to mHandler, so all steps it reaches run on the
     * handler's thread one after another.
     */
    protected void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case WHAT_SEND_TRACKING:
                sendTrackingEvent(msg);
                break;

            case WHAT_MONITOR_PLAYING:
                monitorPlaying();
                break;

            case WHAT_WAIT_VIDEO_SIZE_AVAILABLE:
                waitVideoSizeAvailable();
                break;

            case WHAT_SHOULD_START_SINCE_BUFFERING_START:
                shouldStartSinceBufferingStart();
                break;

            case WHAT_ON_VIDEO_SIZE_AVAILABLE:
                onVideoSizeAvailable();
                break;

            case WHAT_ON_COMPLETION:
                onCompletion();
                break;

            case WHAT_ON_SEEK_COMPLETION:
                onSeekCompletion();
                break;

            default:
                break;
        }
    }

    /**
     * Forwards a ready-made PlayerControlEvent carried in obj unchanged; otherwise it builds one
     * from arg1 (event code) and arg2 (position).
     */
    protected void sendTrackingEvent(Message msg)
    {
        IPlayerControlListener l = mEventListener.get();
        if (l != null)
        {
            if (msg.obj != null && msg.obj instanceof IPlayerControlListener.PlayerControlEvent)
            {
                l.onEvent((IPlayerControlListener.PlayerControlEvent) msg.obj);
            }
            else
            {
                l.onEvent(new IPlayerControlListener.PlayerControlEvent(msg.arg1, msg.arg2));
            }
        }
    }

    /**
     * Polls every 500 ms until a positive video size is known, then posts
     * WHAT_ON_VIDEO_SIZE_AVAILABLE. Removing pending copies first keeps at most one poll queued.
     */
    private boolean waitVideoSizeAvailable()
    {
        Log.enter(TAG, "waitVideoSizeAvailable", "");
        mHandler.removeMessages(WHAT_WAIT_VIDEO_SIZE_AVAILABLE);
        if(player == null){
            return false;
        }

        if (isVideoSizeAvailable()==false)
        {
            Log.d(TAG, "WHAT_WAIT_VIDEO_SIZE_AVAILABLE");
            mHandler.sendEmptyMessageDelayed(WHAT_WAIT_VIDEO_SIZE_AVAILABLE, PERIOD_WAITING_VIDEO_SIZE);
            return false;
        }
        mHandler.sendEmptyMessage(WHAT_ON_VIDEO_SIZE_AVAILABLE);
        return true;
    }

    /**
     * Returns quietly when already prepared, started or paused, so a new surface or size change
     * does not send PREPARED again. While the player is not yet READY it goes back to the 500 ms
     * poll instead of waiting for a callback.
     */
    public void onVideoSizeAvailable()
    {
        Log.enter(TAG, "onVideoSizeAvailable", "getPlaybackState="+ player.getPlaybackState() +" mCurrentState=" + mCurrentState);
        if ((mCurrentState == 2) ||
            (mCurrentState == 3) ||
            (mCurrentState == 4))
        { // do not notify when come back from BG playback to FG playback
            Log.d(TAG, "do not notify when come back from BG playback to FG playback");
            return;
        }

        if(player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY) {
            onPreparedAndVideoSizeAvailable();
        } else {
            // It may be recovered too late between buffering to ready, so retry...
            mHandler.sendEmptyMessageDelayed(WHAT_WAIT_VIDEO_SIZE_AVAILABLE, PERIOD_WAITING_VIDEO_SIZE);
        }
    }

    /**
     * Moves from preparing (1) to prepared (2) only; PREPARED is still sent from other states that
     * reach this point.
     */
    private void onPreparedAndVideoSizeAvailable()
    {
        Log.enter(TAG, "onPreparedAndVideoSizeAvailable", "");
        if (mCurrentState == 1)
        {
            setState(2);
        }
        notifyStatus(IPlayerStateChangedListener.PREPARED, 0, null);
    }

    /**
     * Toggling playWhenReady restarts output only when the state is started (3); BUFFERING_END is
     * sent in any playable state.
     */
    private void shouldStartSinceBufferingStart()
    {
        Log.enter(TAG, "shouldStartSinceBufferingStart", "");
        if (isInPlaybackState()) {
            if (mCurrentState == 3) {
                // To restart while buffering, setPlayWhenReady is toggled false → true
                player.setPlayWhenReady(false);
                player.setPlayWhenReady(true);
            }
            notifyStatus(IPlayerStateChangedListener.BUFFERING_END, 0, null);
        }
    }

    /**
     * Once-a-second loop driven by WHAT_MONITOR_PLAYING. It syncs the asset, reports completion
     * when a static stream's position reaches its duration, asks for a rate reset near DVR edges,
     * and while playing sends tracking code 4 and reschedules itself. A seek in flight, or a state
     * that is not playable, stops the loop until start or seek completion restarts it.
     */
    private void monitorPlaying()
    {
        if(player == null){
            return;
        }
        if (mMoviePlayerAsset != null) {
            mMoviePlayerAsset.updateStateFromPlayer(this);
        }

        mHandler.removeMessages(WHAT_MONITOR_PLAYING);

        if (isSeeking())
        {
            return;
        }

        if (isInPlaybackState() == false)
        {
            return;
        }

        int pos = getCurrentPosition();
        int duration = getDuration();
Log.v(TAG, "monitorPlaying: currentPosition=" + pos + ", duration=" + duration);
        if (pos > 0 && duration > 0 && pos >= duration && !player.isCurrentWindowDynamic()) {
Log.v(TAG, "monitorPlaying: currentPosition over duration");
            mHandler.sendEmptyMessage(WHAT_ON_COMPLETION);
        }

        // Only while started at a rate other than 1 and inside the first or last 30 s of a DVR
        // window; the listener is called on a later handler pass.
        if( getCurrentState() == 3 && getPlaybackRate() != 1D &&
            isPlayingWithinDurationToResetPlaybackRate())
        {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ResetPlaybackRateListener l = null;
                    if (mResetplaybackRateListener != null) {
                        l = mResetplaybackRateListener.get();
                    }
                    if (l != null) {
                        l.onResetPlaybackRate();
                    }
                }
            });
        }

        if (isPlaying())
        {
            mHandler.obtainMessage(WHAT_SEND_TRACKING,
                    4,
                    (int)((double)pos * getPlaybackRate())).sendToTarget();

            // The next tick lands on the next whole second of position, or at the end if that
            // comes sooner: position 12300 of 60000 waits 700 ms, and position 59600 waits 400 ms.
            long wait = PERIOD_MONITOR_PLAYING;
            if (pos > 0 && duration > 0)
            {
                long tmp = duration - pos;
                if (tmp < wait)
                {
                    wait = tmp;
                }
                else
                {
                    wait = PERIOD_MONITOR_PLAYING - ((long) (pos % PERIOD_MONITOR_PLAYING));
                }
            }
            mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING, wait);
        }
    }

    public void setSurfaceHolder(SurfaceHolder sh)
    {
        mSurfaceHolder = sh;
    }

    /**
     * Ends playback like a completion but sends tracking code 9, always with the position scaled
     * by the playback rate, playlist or not.
     */
    public void skip() {
        Log.enter(TAG, "skip", "");
        if (isInPlaybackState() == false) {
            return;
        }
        player.setPlayWhenReady(false);
        clearSurface();
        if ((mCurrentState != 0) && (mCurrentState != 5)) {
            setState(5);
            Log.d(TAG, "WHAT_SEND_TRACKING");
            mHandler.obtainMessage(WHAT_SEND_TRACKING,
                    9,
                    (int) ((double) getCurrentPosition() * getPlaybackRate())).sendToTarget();
        }
    }

    protected boolean isVideoSizeAvailable()
    {
        if (mVideoSize == null)
        {
            return false;
        }
        return (mVideoSize.x > 0) && (mVideoSize.y > 0);
    }

    public void setPlayerControlListener(IPlayerControlListener ln)
    {
        mEventListener = new WeakReference<IPlayerControlListener>(ln);
    }

    public void setMetaDataListener(MetaDataListener ln) {
        mMetaDataListener = new WeakReference<MetaDataListener>(ln);
    }

    public void setResetPlaybackRateListener(ResetPlaybackRateListener ln) {
        mResetplaybackRateListener = new WeakReference<ResetPlaybackRateListener>(ln);
    }

    @Override
    public boolean isPlaybackRateAvailable() {
        return true;
    }

    @Override
    public void onVisibilityChange(int visibility) {

    }

    /**
     * Each ID3 text frame becomes a one-entry map from its description to its value. The listener
     * runs later on the handler and gets the position at delivery time, not at the time the frame
     * was parsed.
     */
    @Override
    public void onMetadata(Metadata metadata) {
Log.d(TAG, "onMetadata");
        if (metadata == null)
        {
            return;
        }

        for (int i = 0; i < metadata.length(); ++i)
        {
            final Metadata.Entry entry = metadata.get(i);
            if (entry instanceof TextInformationFrame) {
                TextInformationFrame frame = (TextInformationFrame) entry;
Log.d(TAG, "Metadata id=" + frame.id  + ", description=" + frame.description + ", value=" + frame.value);
                final Map<String,String> userDefinedMetaData = new HashMap<String,String>();
                userDefinedMetaData.clear();
                userDefinedMetaData.put(frame.description, frame.value);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MetaDataListener l = null;
                        if (mMetaDataListener != null) {
                            l = mMetaDataListener.get();
                        }
                        if (l != null) {
                            l.onUserDefinedMetaData(userDefinedMetaData, getCurrentPosition());
                        }
                    }
                });
            }
        }
    }

    public MoviePlayerAsset getAsset()
    {
        return mMoviePlayerAsset;
    }

    private void clearSurface()
    {
        Log.enter(TAG, "clearSurface", "");
    }

    public Point getVideoSize()
    {
        return mVideoSize;
    }

    /**
     * -1 stays until setPlaybackRate is called, and until then the asset's rate is returned.
     */
    public double getPlaybackRate() {
        if (playbackRate == -1) {
            return mMoviePlayerAsset.getPlaybackRate();
        } else {
            return playbackRate;
        }
    }

    /**
     * Needs a player, so it can only be called after prepare(); pitch stays at 1 so only speed
     * changes.
     */
    public void setPlaybackRate(float rate) {
        Log.enter(TAG, "setPlaybackRate", "playbackRate=" + rate);
        PlaybackParameters params = new PlaybackParameters(rate, pitch);
        player.setPlaybackParameters(params);
        playbackRate = rate;
    }


    /**
     * Prepares the media player for playback.
     *
     * @return always 0
     */
    public int prepare() throws Exception {
        Log.enter(TAG, "prepare", "asset=" + mMoviePlayerAsset);
        // Without a surface holder the failure goes to the error listener instead of being thrown,
        // and the state is left unchanged.
        if(mSurfaceHolder == null) {
            final Exception e = new IllegalStateException("SurfaceHolder was not set");
            Log.e(TAG, "SurfaceHolder was not set yet");
            onError(e);
            return 0;
        }

        // Rebuilt on each call; createDashSource may later replace it with a factory for
        // downloaded files.
        mediaDataSourceFactory = buildDataSourceFactory(true);
        boolean needNewPlayer = player == null;

        // A positive asset start position is sought before prepare, and prepare is then told not
        // to reset the position so that seek is kept.
        boolean setStartPosition = (mMoviePlayerAsset.getStartPosition() > 0);
        if (needNewPlayer) {
            AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            DefaultRenderersFactory defaultRenderersFactory = new DefaultRenderersFactory(mContext);
            player = new SimpleExoPlayer.Builder(mContext, defaultRenderersFactory).setTrackSelector(trackSelector)
                    .setLoadControl(new DefaultLoadControl()).setBandwidthMeter(BANDWIDTH_METER).build();
            // The subtitle clock reads the position on its own thread: ExoPlayer 2.14 throws for that
            // by default, where the ExoPlayer this was written for only warned.
            player.setThrowsWhenUsingWrongThread(false);
            player.addVideoListener(videoListener);
            if (setStartPosition) player.seekTo(mMoviePlayerAsset.getStartPosition());
            playerNeedsPrepare = true;
            eventLogger = new EventLogger(trackSelector);
            player.addListener(eventLogger);
            player.addListener(exoPlayerEventListener);
            player.addMetadataOutput(this);
        }

        // The media source is built only for a new player or after an error, so calling prepare
        // again on a healthy player only reattaches the surface.
        if (playerNeedsPrepare) {
            MediaSource mediaSource = buildMediaSource(Uri.parse(mMoviePlayerAsset.getPath()), null);
            player.prepare(mediaSource, !setStartPosition, true);
            playerNeedsPrepare = false;
        }
        // playWhenReady stays false: playback begins only through start(), after PREPARED has been
        // reported.
        player.setVideoSurfaceHolder(mSurfaceHolder);
        player.setPlayWhenReady(false);

        setState(1);
        notifyStatus(IPlayerStateChangedListener.PREPARING, 0, null);
        return 0;
    }

    private MediaSource buildMediaSource(Uri uri , String overrideExtension) {
        Log.enter(TAG, "buildMediaSource","uri="+uri+" overrideExtension="+overrideExtension);

        // The returned type is compared against TYPE_DASH (0), TYPE_HLS (2) and TYPE_OTHER (4),
        // which match ExoPlayer's C.TYPE_* values. SmoothStreaming (1) falls to the default branch
        // and throws. overrideExtension is null here, so the last path segment decides.
        int type = com.google.android.exoplayer2.util.Util.inferContentType(!TextUtils.isEmpty(overrideExtension) ?
                        "." + overrideExtension :
                        uri.getLastPathSegment());

        checkDownloadVersion(uri,type);

        switch (type) {
            // DASH Stream
            case TYPE_DASH:
                return createDashSource(uri);
            // HLS Stream
            case TYPE_HLS:
                return createHlsSource(uri);
            // Other
            case TYPE_OTHER: {
                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory, new DefaultExtractorsFactory())
                        .createMediaSource(uri);
            }
            default:
                throw new java.lang.IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Applies only to local paths (no scheme or file scheme): a download version above 3 throws
     * and stops the source from being built.
     */
    private void checkDownloadVersion(Uri uri, int type) {
        Log.enter(TAG, "checkDownloadVersion", "type=" + type + " uri=" + uri);
        // check download version  by Local Access
        if (TextUtils.isEmpty(uri.getScheme()) || uri.getScheme().equals("file")) {
            int version = DownloadVersion.getDownloadVersion(
                    uri.getPath(), MediaType.judgeMediaContentTypeFromUri(uri.getPath()));
            Log.d(TAG, " version=" + version);
            if (version > 3) {
                throw new java.lang.IllegalStateException("Unsupported Download Version ");
            }
        }
    }

    /**
     * Local playlists are read through the downloaded-HLS factory built with the stored key
     * material, while remote ones use the shared metered factory. dirPath is only logged here.
     */
    private HlsMediaSource createHlsSource(Uri uri) {
        if (TextUtils.isEmpty(uri.getScheme()) || uri.getScheme().equals("file")) {
            // directory part of the path, without the last segment
            String dirPath = uri.getPath().substring(
                    0,
                    uri.getPath().length() - uri.getLastPathSegment().length());
            Log.d(TAG, "Will load source from local: dirPath=" + dirPath);
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(buildDownloadedHlsDataSourceFactory(true, uri)).createMediaSource(uri);
            mediaSource.addEventListener(mHandler,new MediaSourceEventListener());
            return mediaSource;
        } else {
            Log.d(TAG, "buildDataSourceFactory: Path=" + uri.getPath());
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            mediaSource.addEventListener(mHandler,new MediaSourceEventListener());
            return mediaSource;
        }
    }

    /**
     * Key and IV are read from default shared preferences as Base64 strings and decoded before
     * being handed to the downloaded-HLS factory.
     */
    private DataSource.Factory buildDownloadedHlsDataSourceFactory(boolean useBandwidthMeter, Uri uri) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                mContext.getApplicationContext()
        );
        byte[] secretKey = Base64.decode(
                sp.getString(mContext.getString(R.string.pref_key_hls_Key_Encryption_Key), null),
                Base64.DEFAULT
        );
        byte[] secretIv = Base64.decode(
                sp.getString(mContext.getString(R.string.pref_key_hls_Key_Encryption_IV), null),
                Base64.DEFAULT
        );

        return new DownloadedHlsDataSourceFactory(
                mContext,
                useBandwidthMeter ? BANDWIDTH_METER : null,
                buildHttpDataSourceFactory(useBandwidthMeter),
                uri,
                secretKey,
                secretIv
        );
    }


    /**
     * Local DASH replaces the shared chunk factory with the downloaded-file factory and reads the
     * manifest from the file's directory. Remote DASH loads chunks through the metered factory and
     * the manifest through an unmetered one. Both attach the optional DRM session manager.
     */
    private DashMediaSource createDashSource(Uri uri) {
        if (TextUtils.isEmpty(uri.getScheme()) || uri.getScheme().equals("file")) {
            // directory part of the path, without the last segment
            String dirPath = uri.getPath().substring(
                    0,
                    uri.getPath().length() - uri.getLastPathSegment().length());
            Log.d(TAG, "Will load source from local: dirPath=" + dirPath);
            mediaDataSourceFactory = buildDownloadedDataSourceFactory(true,uri);
            DashMediaSource mediaSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                    buildDownloadedTrackDataSourceFactory(dirPath, null)).setDrmSessionManager(mDrmSessionManager).createMediaSource(uri);
            mediaSource.addEventListener(mHandler, new MediaSourceEventListener());
            return mediaSource;
        } else {
            Log.d(TAG, "buildDataSourceFactory: Path=" + uri.getPath());
            DataSource.Factory streamDataSourceFactory = buildDataSourceFactory(false);
            DashMediaSource mediaSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                    streamDataSourceFactory).setDrmSessionManager(mDrmSessionManager).createMediaSource(uri);
            mediaSource.addEventListener(mHandler, new MediaSourceEventListener());
            return mediaSource;
        }
    }

    private DataSource.Factory buildDownloadedDataSourceFactory(boolean useBandwidthMeter,Uri uri){
        return new DownloadedDataSourceFactory(
                mContext,
                useBandwidthMeter ? BANDWIDTH_METER : null,
                buildHttpDataSourceFactory(useBandwidthMeter),
                uri);
    }


    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return new DefaultDataSourceFactory(mContext,
                useBandwidthMeter ? BANDWIDTH_METER : null,
                buildHttpDataSourceFactory(useBandwidthMeter));
    }

    /**
     * The user agent is built from the context and the remote custom user-agent setting; the
     * bandwidth meter is attached only when asked for.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        String userAgent = HttpTraffic.makeUserAgent(mContext,
                null,
                RemoteEnv.isCustomUserAgentAppInfoEnabled());
        return new DefaultHttpDataSourceFactory(userAgent,
                useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    private DownloadedManifestDataSourceFactory buildDownloadedTrackDataSourceFactory(String downloadDirPath, TransferListener listener) {
        Log.d(TAG,"buildDownloadedTrackDataSourceFactory");
        return new DownloadedManifestDataSourceFactory(downloadDirPath, listener);
    }


    /**
     * Clears every pending handler message first, then detaches listeners before stopping so the
     * player's final callbacks do not reach this object. stop() may still queue one last tracking
     * event. Afterwards all cached playback values go back to their unknown defaults, so prepare()
     * builds a new player.
     */
    public void release()
    {
        Log.enter(TAG, "release", "state=" + mCurrentState + ", position=" + mCurrentPosition);
        mHandler.removeCallbacksAndMessages(null);

        if(player != null) {
            player.removeVideoListener(videoListener);
            player.removeListener(exoPlayerEventListener);

            if(eventLogger != null) {
                player.removeListener(eventLogger);
            }

            stop();
            player.release();
            player = null;

        }
        if(eventLogger != null) {
            eventLogger = null;
        }
        setState(0);
        mSurfaceHolder = null;
        mCurrentPosition = -1;
        mDuration = DURATION_ILLEGAL;
        mVideoSize = null;

    }

    /**
     * Drops all pending messages, including the monitor loop and seek completion, marks the source
     * for rebuilding, and calls the error listener on a later handler pass.
     */
    protected void onError(final Exception e)
    {
        Log.enter(TAG, "onError", "error=" + e);
        mHandler.removeCallbacksAndMessages(null);
        setState(0);
        playerNeedsPrepare = true;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ErrorListener l = null;
                if (mErrorListener != null) {
                    l = mErrorListener.get();
                }
                if (l != null) {
                    l.onError(MoviePlayerBasedExoPlayer.this, e);
                }
            }
        });
    }

    /**
     * Classifies by suffix only: a last segment ending in .mpd is DASH, .m3u8 is HLS, and anything
     * else, or no segment at all, is TYPE_OTHER; "a/b/index.m3u8" gives TYPE_HLS.
     */
    private static int inferContentType(Uri uri, String overrideExtension) {
        String lastPathSegment = !TextUtils.isEmpty(overrideExtension) ?
                "." + overrideExtension :
                uri.getLastPathSegment();
        if (lastPathSegment == null) {
            return TYPE_OTHER;
        }
        if (lastPathSegment.endsWith(EXT_DASH)) {
            return TYPE_DASH;
        }
        if (lastPathSegment.endsWith(EXT_HLS)) {
            return TYPE_HLS;
        }
        return TYPE_OTHER;
    }

    /**
     * Attached to every DASH and HLS source and called on mHandler; it only logs load progress and
     * changes no state.
     */
    private class MediaSourceEventListener implements com.google.android.exoplayer2.source.MediaSourceEventListener {
        public void onMediaPeriodCreated(int i, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.enter(TAG, "onMediaPeriodCreated");
        }

        public void onMediaPeriodReleased(int i, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.enter(TAG, "onMediaPeriodReleased");

        }

        @Override
        public void onLoadStarted(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Log.enter(TAG, "onLoadStarted", "dataType="+mediaLoadData.dataType+" dataSpec="+loadEventInfo.dataSpec);
        }

        @Override
        public void onLoadCompleted(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Log.enter(TAG, "onLoadCompleted", "dataType="+mediaLoadData.dataType+" uri="+loadEventInfo.dataSpec.uri);
        }

        @Override
        public void onLoadCanceled(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Log.enter(TAG, "onLoadCanceled", "dataType="+mediaLoadData.dataType+" uri="+loadEventInfo.dataSpec.uri);
        }

        @Override
        public void onLoadError(int i, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException e, boolean b) {
            Log.enter(TAG, "onLoadError", "dataType="+mediaLoadData.dataType+" uri="+loadEventInfo.dataSpec.uri);

        }

        @Override
        public void onUpstreamDiscarded(int i, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            Log.enter(TAG, "onUpstreamDiscarded","trackType="+mediaLoadData.trackType);

        }

        @Override
        public void onDownstreamFormatChanged(int i, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            Log.enter(TAG, "onDownstreamFormatChanged","trackType="+mediaLoadData.trackType);

        }

        public void onReadingStarted(int i, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.enter(TAG, "onReadingStarted");

        }
    }

    private final Player.EventListener exoPlayerEventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Log.enter(TAG, "onTimelineChanged");
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.enter(TAG, "onTracksChanged");
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.enter(TAG, "onLoadingChanged", "isLoading=" + isLoading);
        }

        // STATE_ENDED goes to completion, and a READY during a seek goes to seek completion. The
        // hasMessages check keeps repeated READY callbacks from queuing the completion twice.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.enter(TAG, "onPlayerStateChanged", "playWhenReady=" + playWhenReady + " playbackState=" + playbackState);

            if (playbackState == com.google.android.exoplayer2.Player.STATE_ENDED) {
                mHandler.sendEmptyMessage(WHAT_ON_COMPLETION);
                return;
            }

            if (isSeeking() && (playbackState == com.google.android.exoplayer2.Player.STATE_READY) &&
                (mHandler.hasMessages(WHAT_ON_SEEK_COMPLETION) == false))
            {
                mHandler.sendEmptyMessage(WHAT_ON_SEEK_COMPLETION);
            }

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Log.enter(TAG, "onRepeatModeChanged", "repeatMode=" + repeatMode);
        }

        // Any playback error goes through onError, which resets state and forces a new source on
        // the next prepare().
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.enter(TAG, "onPlayerError");
            onError(e);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Log.enter(TAG, "onPositionDiscontinuity", "reason=" + reason);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.enter(TAG, "onPlaybackParametersChanged","playbackParameters"+playbackParameters);
        }
    };

    /**
     * Stores positive sizes and sends VIDEO_SIZE_CHANGED on the handler. It then either starts the
     * PREPARED path at once or, while no usable size exists, retries after 1000 ms.
     */
    private VideoListener videoListener = new VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.enter(TAG, "onVideoSizeChanged", "width=" + width + ", height=" + height);
            if (width > 0 && height > 0)
            {
                mVideoSize = new Point(width, height);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyStatus(IPlayerStateChangedListener.VIDEO_SIZE_CHANGED, 0, null);
                    }
                });
            }

            if (isVideoSizeAvailable() == false)
            {
                mHandler.sendEmptyMessageDelayed(WHAT_WAIT_VIDEO_SIZE_AVAILABLE, PERIOD_MONITOR_PLAYING);
            }
            else
            {
                mHandler.sendEmptyMessage(WHAT_ON_VIDEO_SIZE_AVAILABLE);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            Log.enter(TAG, "onRenderedFirstFrame");
        }
    };


    /**
     * Passes handler messages back to the player through a weak reference, so queued messages do
     * not keep a released player in memory.
     */
    private static class MyHandler extends WeakReferenceHandler<MoviePlayerBasedExoPlayer>
    {
        public MyHandler(MoviePlayerBasedExoPlayer ref)
        {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, MoviePlayerBasedExoPlayer ref)
        {
            ref.handleMessage(msg);
        }
    }

    /**
     * Jumps to the window's default (live) position. With isDvrOmit it first records a
     * SeekOperation and sends SEEK_START, so the usual seek completion and SEEK_END follow;
     * without it the seek is silent.
     */
    public void seekToLivePosition(boolean isDvrOmit){
        if(player == null){
            return;
        }
        if(isSeeking()) {
            Log.d(TAG, "Seek operation is running");
            return;
        }
        if (isInPlaybackState()) {
            try {
                if (isDvrOmit) {
                    Timeline timeline = player.getCurrentTimeline();
                    Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
                    int defaultPosition = (int) window.getDefaultPositionMs();
                    IPlayerStateChangedListener.SeekOperation op = new IPlayerStateChangedListener.SeekOperation(getCurrentPosition(), defaultPosition, false);
                    notifyStatus(IPlayerStateChangedListener.SEEK_START, 0, op);
                    mSeekOperation = op;
                    Log.d(TAG, "WHAT_SEEK_OPERATION");
                }
                player.seekToDefaultPosition();
            } catch (IllegalStateException e) {
                Log.d(TAG, "Failed to seek to default position", e);
                mSeekOperation = null;
                setState(0);
                onError(e);
            }
        }
    }

    /**
     * Uses the raw player position, not the live-relative value from getCurrentPosition, and
     * requires live or DVR content.
     */
    @Override
    public boolean isPlayingWithinLiveWindow() {
        if (player == null) return false;
        if (!(isLive() || isDVR())) return false;
        return player.getCurrentPosition()>0;
    }

    /**
     * True for DVR content within 30 s of either end of the window: with duration 600000 the
     * threshold is 570000, so positions below 30000 or above 570000 qualify.
     */
    @Override
    public boolean isPlayingWithinDurationToResetPlaybackRate() {
         if (player == null) return false;
        if(!(isDVR() && isPlaybackRateAvailable())) return false;
        long pos = player.getCurrentPosition();
        int judge = getDuration() - 30000;
        return  pos < 30000 || judge < pos;

    }
}
