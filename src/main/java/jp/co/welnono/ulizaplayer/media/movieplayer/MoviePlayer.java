/*
 * Drives one Android MediaPlayer for one asset, turning its callbacks into a numeric state,
 * listener notifications and tracking events. Deferred work runs as messages or runnables on one
 * Handler and is dispatched by handleMessage; release and onError clear that whole queue. Loading
 * goes prepare, then onPrepared, then polling for a video size, then an optional resume seek to
 * the asset's start position that is watched until the position reaches it, and finally a PREPARED
 * notification. A user seek is recorded by seekTo, issued through a delayed message, and closed by
 * seekPostProcess, which restarts playback unless paused. A one-second monitor writes state into
 * the asset, sends position tracking, detects the end of content and drives a checker that
 * confirms backward seeks by watching positions.
 */
package jp.co.welnono.ulizaplayer.media.movieplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

/**
 * プレイヤーを実装したベースクラス
 *
 */
public class MoviePlayer implements MoviePlayerInterface, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
		, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener
		, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener {

	/**
	 * Delays and periods are milliseconds for the Handler;
	 * BOUNDARY_POSITION_MONITOR_PLAYING_ACCURATE is how close to the end (5000 ms) the 100 ms end
	 * check keeps rescheduling itself.
	 */
	private static final long PERIOD_POSTPROCESS_SEEK_COMPLETE = 1000L;
	private static final long PERIOD_SHOULD_START_AFTER_BUFFERING_START = 1500L;
	private static final long PERIOD_MONITOR_PLAYING = 1000L;
	private static final long PERIOD_MONITOR_POSITION_OVER_DURATION = 100L;
	private static final long PERIOD_WAITING_VIDEO_SIZE = 500L;
	private static final long BOUNDARY_POSITION_MONITOR_PLAYING_ACCURATE = 5000L;
	private static final long DELAY_SEEK_OPERATION = 1000L;

	/**
	 * Message codes dispatched by handleMessage, each mapped to one step of loading, seeking,
	 * resuming or monitoring.
	 */
	private static final int WHAT_SEND_TRACKING = 1;
	private static final int WHAT_MONITOR_PLAYING = 2;
	private static final int WHAT_POSTPROCESS_SEEK_COMPLETE = 3;
	private static final int WHAT_SHOULD_START_SINCE_BUFFERING_START = 4;
	private static final int WHAT_WAIT_VIDEO_SIZE_AVAILABLE = 5;
	private static final int WHAT_SEEK_OPERATION = 6;
	private static final int WHAT_MONITOR_POSITION_OVER_DURATION = 7;
	private static final int WHAT_ON_VIDEO_SIZE_AVAILABLE = 8;
	private static final int WHAT_ON_RESUME_COMPLETED = 9;
	private static final int WHAT_WAIT_RESUME_COMPLETED = 10;
	private static final int WHAT_RESUME = 11;

	/**
	 * ResumeCompletionRunner polls every 100 ms and waitResumeCompleted gives up after 50 counted
	 * polls; polls only count while the position is positive.
	 */
	private static final long INTERVAL_RESUME_COMPLETION_MONITOR = 100L;
	private static final int MAX_LOOPS_CHECK_RESUME_DONE = 30 + 20;
	/**
	 * RewindCompletionCheckRunner judges a rewind after 5 position advances, and treats a position
	 * 3000 ms or more past the pre-seek point as a failed rewind.
	 */
	private static final int COUNT_UPDATING_POSITION_FOR_REWIND_COMPLETION = 5;
	private static final long BOUNDARY_PERIOD_DECIDE_SEEK_REWIND_FAILED = 3000L;

	/**
	 * getDuration keeps -1 when MediaPlayer reports no duration, which isLive reads as live;
	 * Integer.MIN_VALUE marks a duration not read yet.
	 */
	private static final int DURATION_NOT_AVAILABLE = -1;
	private static final int DURATION_ILLEGAL = Integer.MIN_VALUE;

	private final static String TAG = MoviePlayer.class.getSimpleName();

	/** メディアプレイヤー */
	protected MediaPlayer mMediaPlayer = null;
	/** プレイヤーのコンテキスト */
	protected Context mContext;
	/** プレイヤーの状態 */
	protected int mCurrentState = 0;
	/** アセット	 */
	private final MoviePlayerAsset mMoviePlayerAsset;
	/** プレイヤーのポジション */
	protected int mCurrentPosition = -1;
	/** 最新のDuration */
	protected int mDuration = DURATION_ILLEGAL;
	/** 最新のビデオサイズ */
	protected Point mVideoSize = null;

	/** プレイヤーロードの後にSeekする場合のSeek位置 */
	protected int mSeekWhenPrepared = 0;

	/** イベントリスナ */
	private WeakReference<IPlayerControlListener> mEventListener;
	/** エラーリスナ */
	private WeakReference<MoviePlayerInterface.ErrorListener> mErrorListener;
	/** プレイヤーステータスの変化のリスナ */
	private WeakReference<IPlayerStateChangedListener> mStateListener;

	/**
	 * Set by seekPreProcess and cleared by seekPostProcess; while it is set, isSeeking is true and
	 * seekTo drops new requests.
	 */
	private IPlayerStateChangedListener.SeekOperation mCurrentSeekOperation;
	/**
	 * Pending rewind checker for a backward seek; monitorPlaying posts it each tick while playing,
	 * and while it is set seekPostProcess leaves the final SEEK_END result to it.
	 */
	private Runnable mSeekCompletionRunner;
	/** プレイヤーへのSurface */
	protected SurfaceHolder mSurfaceHolder;
	/**
	 * Carries every timer, callback hop and tracking event, so all of them run in order on one
	 * thread.
	 */
	protected final Handler mHandler;
	/**
	 * Created by waitResumeCompleted and kept across polls so its counter accumulates;
	 * onResumeCompleted removes and clears it.
	 */
	ResumeCompletionRunner mResumeCompletionMonitor;

	/**
	 * コンストラクタ
	 */
	public MoviePlayer(Context context, MoviePlayerAsset pMoviePlayerAsset) {
		mMoviePlayerAsset = pMoviePlayerAsset;
		mHandler = new MyHandler(this);
        mContext = context;
	}

	/**
	 * プレイヤーの破棄
	 */
	@Override
	public void release() {
		Log.enter(TAG, "release", "state=" + mCurrentState + ", position=" + mCurrentPosition);
		// Dropping queued work first keeps monitors, resume steps and seek checks from touching
		// the player after it is released.
		mHandler.removeCallbacksAndMessages(null);

		if (mMediaPlayer != null) {
			Log.d(TAG, "Release MediaPlayer for " + mMoviePlayerAsset.getPath());
			// stop sends its tracking event and resets state while the MediaPlayer still exists,
			// so it has to run before reset and release.
			stop();
			clearSurface();
			// An IllegalStateException from reset or release is swallowed so the field is still
			// cleared and teardown completes.
			try {
				mMediaPlayer.reset();
				mMediaPlayer.release();
			} catch (IllegalStateException e) {
			}
			mMediaPlayer = null;
		}
		// Clears state, cached position, duration and size so a following prepare, which needs
		// mMediaPlayer to be null, starts fresh.
		setState(0);
		mSurfaceHolder = null;
		mCurrentPosition = -1;
		mDuration = DURATION_ILLEGAL;
		mVideoSize = null;
	}

    /**
     * プレイヤーが再生準備できたかチェック
     * @return true: 準備できたのでTrue / false: 準備できていない
     */
	protected boolean isInPlaybackState() {
		// 状態 0, 1, 5 では再生準備ができていない
		return mMediaPlayer != null && mVideoSize != null
				&& mCurrentState != 0 && mCurrentState != 1 && mCurrentState != 5;
	}

    /**
     * プレイヤーの状態を変更するリスナを登録
     * @param listener プレイヤー状態を変更するリスナ
     */
	@Override
	public void setPlayerStateListener(IPlayerStateChangedListener listener) {
		// Listeners are held weakly; the caller must keep its own reference or notifications stop
		// once it is collected.
		if (listener == null) {
			mStateListener = null;
		} else {
			mStateListener = new WeakReference<>(listener);
		}
	}

    /**
     * エラーを受け取るためのリスナを登録
     * @param listener エラーリスナ、null設定で解除
     */
	@Override
	public void setErrorListener(MoviePlayerInterface.ErrorListener listener) {
		if (listener == null) {
			mErrorListener = null;
		} else {
			mErrorListener = new WeakReference<>(listener);
		}
	}

	/**
	 * ステータスの変更を通知
	 * @param what 通知する状態
	 * @param extra 補足情報
	 * @param object オブジェクト
	 */
	private void notifyStatus(int what, int extra, Object object) {
		// The notification is dropped when no listener is set or it has been collected.
		IPlayerStateChangedListener listener = mStateListener != null ? mStateListener.get() : null;
		if (listener != null) {
			listener.onStateChanged(this, new IPlayerStateChangedListener.PlayerStateInfo(what, extra, object));
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Log.enter(TAG, "onCompletion", "");
		// Stops the one-second monitor so no more code 4 tracking or end checks run after
		// completion.
		mHandler.removeMessages(WHAT_MONITOR_PLAYING);

		if (mediaPlayer.getCurrentPosition() < 1) {
			mediaPlayer.getDuration();
		}

		// The guard makes completion happen once: monitorPlaying and monitorPositionOverDuration
		// also call onCompletion on their own end detection, and only the first call moves to
		// state 5 and sends tracking code 6.
		if (mCurrentState != 5) {
			setState(5);

			Log.d(TAG, "WHAT_SEND_TRACKING");
			// Tracking positions are multiplied by the asset's playback rate and truncated, e.g.
			// 10000 ms at rate 1.5 is sent as 15000.
			mHandler.obtainMessage(WHAT_SEND_TRACKING, 6, (int) (getCurrentPosition() * getPlaybackRate())).sendToTarget();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		Log.enter(TAG, "onSeekComplete", "");
		Log.d(TAG, "mSeekWhenPrepared=" + mSeekWhenPrepared + ", mCurrentState=" + mCurrentState);
		// A completed seek while mSeekWhenPrepared is positive and state is still 1 is the resume
		// seek from resume; playback is only restarted so ResumeCompletionRunner can see the
		// position move, and normal seek post-processing is skipped.
		if (mSeekWhenPrepared > 0 && mCurrentState == 1) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mMediaPlayer != null) {
						mMediaPlayer.start();
					}
				}
			});
			return;
		}
		// Several completions within a second collapse into one seekPostProcess, run 1000 ms after
		// the first.
		if (!mHandler.hasMessages(WHAT_POSTPROCESS_SEEK_COMPLETE)) {
			mHandler.sendEmptyMessageDelayed(WHAT_POSTPROCESS_SEEK_COMPLETE, PERIOD_POSTPROCESS_SEEK_COMPLETE);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Log.enter(TAG, "onPrepared", "");
		// PREPARED is not sent yet; isInPlaybackState needs a video size, so
		// waitVideoSizeAvailable must see one first.
		mHandler.sendEmptyMessage(WHAT_WAIT_VIDEO_SIZE_AVAILABLE);
	}

	/**
	 * プレイヤーの状態を変更
	 * @param state 更新先状態
	 */
	protected void setState(int state) {
		// Each state change is mirrored into the asset through updateStateFromPlayer.
		mCurrentState = state;
		if (mMoviePlayerAsset != null) {
			mMoviePlayerAsset.updateStateFromPlayer(this);
			Log.d(TAG, "Updated asset state: startPosition=" + mMoviePlayerAsset.getStartPosition()
				+ ", lastPlaybackPosition=" + mMoviePlayerAsset.getLastPlaybackPosition()
				+ ", lastPlaybackState=" + mMoviePlayerAsset.mLastPlaybackState);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		Log.enter(TAG, "onInfo", "");
		// Buffering start arms a 1500 ms timer; if neither buffering end nor first-frame info
		// cancels it, shouldStartSinceBufferingStart nudges playback and reports buffering end.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			notifyStatus(IPlayerStateChangedListener.BUFFERING_START, 0, null);
			mHandler.removeMessages(WHAT_SHOULD_START_SINCE_BUFFERING_START);
			mHandler.sendEmptyMessageDelayed(WHAT_SHOULD_START_SINCE_BUFFERING_START, PERIOD_SHOULD_START_AFTER_BUFFERING_START);
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
			notifyStatus(IPlayerStateChangedListener.BUFFERING_END, 0, null);
			mHandler.removeMessages(WHAT_SHOULD_START_SINCE_BUFFERING_START);
		}
		// Returning false reports the info as not handled to MediaPlayer.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Log.enter(TAG, "onError", "");
		Log.e(TAG, "MediaPlayer occurred error: what=" + what + ", extra=" + extra);
		final MediaPlayerErrorException e = new MediaPlayerErrorException(what, extra);
		// Posting at the front of the queue lets error handling run before other pending messages;
		// returning true marks the error handled, so MediaPlayer does not call onCompletion for
		// it.
		mHandler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				onError(e);
			}
		});
		return true;
	}

	/**
	 * エラー発生時の後処理
	 * @param error エラー例外
	 */
	protected void onError(Exception error) {
		// Clears all pending handler work and drops to state 0 before calling the error listener;
		// the MediaPlayer itself stays allocated.
		mHandler.removeCallbacksAndMessages(null);
		setState(0);
		MoviePlayerInterface.ErrorListener listener = mErrorListener != null ? mErrorListener.get() : null;
		if (listener != null) {
			listener.onError(this, error);
		}
	}

	@Override
	public boolean canPause() {
		Log.enter(TAG, "canPause", "");
		// Asset policy vetoes first; otherwise pausing needs a positive duration or a live asset.
		if (mMoviePlayerAsset != null && !mMoviePlayerAsset.isAllowPause()) {
			return false;
		}
		return getDuration() > 0 || mMoviePlayerAsset.isLive();
	}

	@Override
	public boolean canSeekBackward() {
		Log.enter(TAG, "canSeekBackward", "");
		if (mMoviePlayerAsset != null && !mMoviePlayerAsset.isAllowSeekRewind()) {
			return false;
		}
		// Seeking needs a positive duration, so live (-1) and unread durations refuse it;
		// canSeekForward follows the same rule.
		return getDuration() > 0;
	}

	@Override
	public boolean canSeekForward() {
		Log.enter(TAG, "canSeekForward", "");
		if (mMoviePlayerAsset != null && !mMoviePlayerAsset.isAllowSeekForward()) {
			return false;
		}
		return getDuration() > 0;
	}

	@Override
	public int getBufferPercentage() {
		Log.enter(TAG, "getBufferPercentage", "");
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		// Without a positive duration MediaPlayer is not queried: the last cached positive
		// position is returned, or -1 if there is none.
		if (getDuration() <= 0) {
			if (mCurrentPosition > 0) {
				return mCurrentPosition;
			}
			return -1;
		}
		if (mMediaPlayer != null) {
			// With a known duration the live position is read and cached for later calls.
			mCurrentPosition = mMediaPlayer.getCurrentPosition();
		}
		return mCurrentPosition;
	}

	@Override
	public boolean isLive() {
		// True only once MediaPlayer has reported -1 during playback; before any duration is read
		// this is false.
		return getDuration() == DURATION_NOT_AVAILABLE;
	}

	@Override
	public int getDuration() {
		// With no player, or outside a playback state while not playing, the cached value is
		// returned, which is Integer.MIN_VALUE until a duration has been read.
		if (mMediaPlayer == null) {
			return mDuration != DURATION_ILLEGAL ? mDuration : DURATION_ILLEGAL;
		}
		if (!isInPlaybackState() && !mMediaPlayer.isPlaying()) {
			return mDuration != DURATION_ILLEGAL ? mDuration : DURATION_ILLEGAL;
		}
		// A positive duration is cached and not re-read until release; -1 is queried again on each
		// call.
		if (mDuration > 0) {
			return mDuration;
		}

		// リアルタイム以外はduration値が設定される
		int duration = mMediaPlayer.getDuration();
		// Only positive values or -1 are stored; 0 and other negatives leave the cache as it was.
		// DURATION_AVAILABLE is sent only on the first change away from the unread marker.
		if (duration > 0 || duration == DURATION_NOT_AVAILABLE) {
			// duration logging for debug
			Log.d(TAG, "duration available: " + duration);
			if (mDuration == DURATION_ILLEGAL) {
				notifyStatus(IPlayerStateChangedListener.DURATION_AVAILABLE, 0, null);
			}
			mDuration = duration;
		}
		return mDuration;
	}

	@Override
	public boolean isPlaying() {
		if (mMediaPlayer == null) {
			return false;
		}
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		// The monitor is stopped even when the player is not in a playback state.
		mHandler.removeMessages(WHAT_MONITOR_PLAYING);
		if (isInPlaybackState()) {
			try {
				// A pause while already in state 4 skips tracking code 3 and MediaPlayer.pause but
				// still sends PAUSED again.
				if (mCurrentState != 4) {
					Log.d(TAG, "WHAT_SEND_TRACKING");
					mHandler.obtainMessage(
							WHAT_SEND_TRACKING, 3,
							(int) (getCurrentPosition() * getPlaybackRate())).sendToTarget();
					mMediaPlayer.pause();
				}
				setState(4);
				notifyStatus(IPlayerStateChangedListener.PAUSED, 0, null);
			} catch (IllegalStateException e) {
				Log.d(TAG, "Failed to pause playback", e);
				onError(e);
			}
		}
	}

	@Override
	public void seekTo(int position) {
		Log.enter(TAG, "seekTo", "pos=" + position);
		// Only one seek runs at a time; requests during a seek are dropped, not queued.
		if (isSeeking()) {
			Log.d(TAG, "Seek operation is running");
			return;
		}

		// Both directions must be allowed, whichever side the target lies on.
		if (!canSeekBackward() || !canSeekForward()) {
			Log.d(TAG, "Unable to work backward/forward seeking");
			return;
		}

		mHandler.removeMessages(WHAT_MONITOR_PLAYING);

		if (isInPlaybackState()) {
			try {
				int duration = getDuration();
				int positionBeforeSeek = getCurrentPosition();
				// 最後の数秒をSeekする場合にはここで場所を補正
				int rewind = mMoviePlayerAsset.getRewindPeriodIfSeekEnd();
				if (duration - rewind <= position) {
					position = duration - (int) (rewind / mMoviePlayerAsset.getPlaybackRate());
				}

				// The current position is recorded as the start so seekPreProcess can tell a
				// rewind (from greater than to) from a forward seek.
				IPlayerStateChangedListener.SeekOperation operation = new IPlayerStateChangedListener.SeekOperation(positionBeforeSeek, position, false);
				seekPreProcess(operation);

				Log.d(TAG, "WHAT_SEEK_OPERATION");
				Message message = mHandler.obtainMessage(WHAT_SEEK_OPERATION, operation);
				// When playing, the player is paused and the seek waits 1000 ms; a paused player
				// seeks on the next handler turn.
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					mHandler.sendMessageDelayed(message, DELAY_SEEK_OPERATION);
				} else {
					mHandler.sendMessageDelayed(message, 0);
				}
			} catch (IllegalStateException e) {
				Log.d(TAG, "Failed to seek to " + position, e);
				seekCancel();
				onError(e);
			}
		}
	}

	@Override
	public void start() {
		Log.enter(TAG, "start", "state=" + mCurrentState);
		if (isInPlaybackState()) {
			try {
				// Tracking code 1 carries the position at the moment of the call, before playback
				// starts.
				Log.d(TAG, "WHAT_SEND_TRACKING");
				mHandler.obtainMessage(
						WHAT_SEND_TRACKING, 1,
						(int) (getCurrentPosition() * getPlaybackRate())).sendToTarget();
				// MediaPlayer.start is skipped if already playing, but state 3 and STARTED are
				// applied either way.
				if (!mMediaPlayer.isPlaying()) {
					mMediaPlayer.start();
				}

				setState(3);
				notifyStatus(IPlayerStateChangedListener.STARTED, 0, null);

				// Starts the monitorPlaying loop, which reschedules itself every 1000 ms.
				mHandler.sendEmptyMessage(WHAT_MONITOR_PLAYING);
			} catch (IllegalStateException e) {
				Log.d(TAG, "Failed to start playback", e);
				onError(e);
			}
		}
	}

	@Override
	public void stop() {
		Log.enter(TAG, "stop", "");
		// Pending rewind checks are dropped first so none posts a late SEEK_END.
		seekCancel();
		mHandler.removeMessages(WHAT_MONITOR_PLAYING);
		if (isInPlaybackState()) {
			mMediaPlayer.stop();
			// After completion (state 5) no code 2 tracking is sent, because completion already
			// sent its own event.
			if (mCurrentState != 5) {
				Log.d(TAG, "WHAT_SEND_TRACKING");
				mHandler.obtainMessage(
						WHAT_SEND_TRACKING, 2,
						(int) (getCurrentPosition() * getPlaybackRate())).sendToTarget();
			}
			setState(0);
		}
	}

	/**
	 * Clears the rewind checker field and removes any posted copy of it; mCurrentSeekOperation is
	 * not touched.
	 */
	private void seekCancel() {
		Runnable oldTask = mSeekCompletionRunner;
		mSeekCompletionRunner = null;
		mHandler.removeCallbacks(oldTask);
	}

    /**
     * プレイヤーをリソースロードする
     * @return 準備完了を表す値
     * @throws Exception 事前準備時にエラー
     */
	@Override
	public int prepare() throws Exception {
		Log.enter(TAG, "prepare", "asset=" + mMoviePlayerAsset);

		// One prepare per release: calling again while a MediaPlayer exists throws.
		if (mMediaPlayer != null) {
			throw new IllegalStateException("MediaPlayer has not been released");
		}

		// A positive asset start position becomes the resume target, applied after the video size
		// is known.
		if (mMoviePlayerAsset.getStartPosition() > 0) {
			mSeekWhenPrepared = mMoviePlayerAsset.getStartPosition();
		}
        mMediaPlayer = new MediaPlayer();
        // setSurfaceHolder only stores the holder; here it is handed to MediaPlayer as the
        // display.
        mMediaPlayer.setDisplay(mSurfaceHolder);
        mMediaPlayer.setScreenOnWhilePlaying(true);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.reset();

        mMediaPlayer.setDataSource(mContext, Uri.parse(mMoviePlayerAsset.getPath()));

        // prepareAsync returns at once; onPrepared continues loading from the MediaPlayer
        // callback.
        mMediaPlayer.prepareAsync();

		// State 1 marks loading; isInPlaybackState stays false until later stages move past it.
		setState(1);
		notifyStatus(IPlayerStateChangedListener.PREPARING, 0, null);
		return 0;
	}

	@Override
	public void seekWithOffset(int offset) {
		Log.enter(TAG, "seekWithOffset", "");

		// A zero offset does nothing; the sign picks which permission is checked.
		if (offset > 0) {
			if (!canSeekForward()) {
				return;
			}
		} else if (offset < 0) {
			if (!canSeekBackward()) {
				return;
			}
		} else {
			return;
		}

		int currentPosition = getCurrentPosition();
		int duration = getDuration();
		if (duration <= 0) {
			Log.d(TAG, "Could not Seek since duration is unavailable (maybe, live content)");
			return;
		}

		// The target is clamped to 0..duration: at 55000 in a 60000 ms asset, +10000 gives 60000,
		// which seekTo may then pull back by the rewind period.
		if (offset >= 0) {
			currentPosition += offset;
			if (currentPosition >= duration) {
				currentPosition = duration;
			}
		} else {
			currentPosition += offset;
			if (currentPosition < 0) {
				currentPosition = 0;
			}
		}
		seekTo(currentPosition);
	}

	@Override
	public void setVolume(float left, float right) {
		Log.enter(TAG, "setVolume", "");
		if (mMediaPlayer != null) {
			mMediaPlayer.setVolume(left, right);
		}
	}

	@Override
	public int getCurrentState() {
		return mCurrentState;
	}

	protected void handleMessage(Message msg) {
		// Each message code maps to one step; unknown codes are ignored.
		switch (msg.what) {
			case WHAT_SEND_TRACKING:
				sendTrackingEvent(msg);
				break;
			case WHAT_MONITOR_PLAYING:
				monitorPlaying();
				break;
			case WHAT_POSTPROCESS_SEEK_COMPLETE:
				seekPostProcess();
				break;
			case WHAT_SHOULD_START_SINCE_BUFFERING_START:
				shouldStartSinceBufferingStart();
				break;
			case WHAT_WAIT_VIDEO_SIZE_AVAILABLE:
				waitVideoSizeAvailable();
				break;
			case WHAT_SEEK_OPERATION:
				seekWithMessage(msg);
				break;
			case WHAT_MONITOR_POSITION_OVER_DURATION:
				monitorPositionOverDuration();
				break;
			case WHAT_ON_VIDEO_SIZE_AVAILABLE:
				onVideoSizeAvailable();
				break;
			case WHAT_ON_RESUME_COMPLETED:
				onResumeCompleted();
				break;
			case WHAT_WAIT_RESUME_COMPLETED:
				waitResumeCompleted();
				break;
			case WHAT_RESUME:
				resume();
				break;
		}
	}

	protected void sendTrackingEvent(Message msg) {
		IPlayerControlListener listener = mEventListener.get();
		if (listener != null) {
			// A ready PlayerControlEvent in obj is passed as it is; otherwise arg1 is the tracking
			// code and arg2 the rate-scaled position.
			if (msg.obj != null && msg.obj instanceof IPlayerControlListener.PlayerControlEvent) {
				listener.onEvent((IPlayerControlListener.PlayerControlEvent) msg.obj);
			} else {
				listener.onEvent(new IPlayerControlListener.PlayerControlEvent(msg.arg1, msg.arg2));
			}
		}
	}

	private void seekPreProcess(IPlayerStateChangedListener.SeekOperation seekOperation) {
		if (isSeeking()) {
			return;
		}
		// Marks the seek as running and sends SEEK_START with the operation before picking a
		// completion checker.
		mCurrentSeekOperation = seekOperation;
		notifyStatus(IPlayerStateChangedListener.SEEK_START, 0, seekOperation);

		Runnable oldSeekCompletionRunner = mSeekCompletionRunner;
		if (oldSeekCompletionRunner != null) {
			mHandler.removeCallbacks(oldSeekCompletionRunner);
		}

		int seekPosition = seekOperation.to;
		int positionBeforeSeek = seekOperation.from;

		Log.d(TAG, "seekPreProcess: seekPosition=" + seekPosition + ", positionBeforeSeek=" + positionBeforeSeek);

		// With no known prior position it returns without installing a new checker.
		if (positionBeforeSeek <= 0) {
			return;
		}
		// A backward seek gets a fresh RewindCompletionCheckRunner, which monitorPlaying then
		// posts while playing.
		if (positionBeforeSeek > seekPosition) {
			mSeekCompletionRunner = new RewindCompletionCheckRunner(seekOperation);
		} else if (positionBeforeSeek < seekPosition) {
			// A forward seek that interrupts an unfinished rewind check first closes that rewind
			// as failed at the last position it saw, then clears the checker.
			if (oldSeekCompletionRunner != null && oldSeekCompletionRunner instanceof RewindCompletionCheckRunner) {
				int lastPlaybackPosition = ((RewindCompletionCheckRunner) oldSeekCompletionRunner).mLastPlaybackPosition;
				if (lastPlaybackPosition > 0) {
					onSeekCompletionBySelfCheck(false, lastPlaybackPosition, seekOperation);
				}
			}
			mSeekCompletionRunner = null;
		}
	}

	public void onSeekCompletionBySelfCheck(boolean success, int currentPosition, IPlayerStateChangedListener.SeekOperation seekOperation) {
		Log.enter(TAG, "onSeekCompletionBySelfCheck", "success=" + success);
		// Copies the operation with the final flag and the result, then drops the checker so
		// monitorPlaying and seekPostProcess stop treating the rewind as pending; tracking code 5
		// and SEEK_END follow with the given position.
		seekOperation = new IPlayerStateChangedListener.SeekOperation(seekOperation.from, seekOperation.to, true, success);
		Runnable oldSeekCompletionRunner = mSeekCompletionRunner;
		if (oldSeekCompletionRunner != null) {
			mSeekCompletionRunner = null;
			mHandler.removeCallbacks(oldSeekCompletionRunner);
		}
		mSeekCompletionRunner = null;
		Log.d(TAG, "WHAT_SEND_TRACKING");
		mHandler.obtainMessage(
				WHAT_SEND_TRACKING, 5,
				(int) (currentPosition * getPlaybackRate())).sendToTarget();
		notifyStatus(IPlayerStateChangedListener.SEEK_END, 0, seekOperation);
	}

	private void seekPostProcess() {
		Log.enter(TAG, "seekPostProcess", "");
		if (mMediaPlayer == null) {
			return;
		}

		// With a rewind checker still pending, SEEK_END goes out with the final flag false and the
		// checker later sends the real result; otherwise the seek is final now and tracking code 5
		// reports the current position.
		if (isSeeking()) {
			IPlayerStateChangedListener.SeekOperation seekOperation = mCurrentSeekOperation;
			mCurrentSeekOperation = null;
			if (mSeekCompletionRunner != null) {
				notifyStatus(IPlayerStateChangedListener.SEEK_END, 0,
						new IPlayerStateChangedListener.SeekOperation(seekOperation.from, seekOperation.to, false));
			} else {
				seekOperation = new IPlayerStateChangedListener.SeekOperation(seekOperation.from, seekOperation.to, true);
				int currentPosition = getCurrentPosition();
				Log.d(TAG, "WHAT_SEND_TRACKING");
				mHandler.obtainMessage(
						WHAT_SEND_TRACKING, 5,
						(int) (currentPosition * getPlaybackRate())).sendToTarget();
				notifyStatus(IPlayerStateChangedListener.SEEK_END, 0, seekOperation);
			}
		} else if (mCurrentState == 2) {
			setState(3);
		}

		// 一時停止中でなければ再生を再開する
		try {
			// Unless state is 4, MediaPlayer.start is called and monitoring resumes; a failure
			// here is only logged.
			if (mCurrentState != 4) {
				mMediaPlayer.start();
				Log.d(TAG, "WHAT_MONITOR_PLAYING");
				mHandler.sendEmptyMessage(WHAT_MONITOR_PLAYING);
				Log.d(TAG, "Player started again from seekPostProcess");
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "Failed to play after onSeekCompleted", e);
		}
	}

	@Override
	public boolean isSeeking() {
		return mCurrentSeekOperation != null;
	}

	protected void seekWithMessage(Message msg) {
		Log.enter(TAG, "seekWithMessage", "");

		// Without a positive duration no seek is issued, but post-processing still runs so the
		// seek is closed and playback resumes.
		if (getDuration() <= 0) {
			Log.d(TAG, "Ignore seek operation, duration is unavailable");
			seekPostProcess();
			return;
		}
		if (msg.obj != null && msg.obj instanceof IPlayerStateChangedListener.SeekOperation) {
			boolean seeked = false;
			try {
				IPlayerStateChangedListener.SeekOperation seekRequest = (IPlayerStateChangedListener.SeekOperation) msg.obj;
				// A successful MediaPlayer.seekTo returns here and onSeekComplete later schedules
				// seekPostProcess; a negative target, a non-SeekOperation obj or an
				// IllegalStateException fall through to post-processing at once.
				if (seekRequest.to >= 0) {
					mMediaPlayer.seekTo(seekRequest.to);
					seeked = true;
				}
				if (seeked) {
					return;
				}
			} catch (IllegalStateException ignored) {

			} catch (Throwable e) {
				// Other throwables still close the seek before being rethrown.
				seekPostProcess();
				throw e;
			}
		}
		seekPostProcess();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
		Log.enter(TAG, "onVideoSizeChanged", "width=" + mediaPlayer.getVideoWidth() + ", height=" + mediaPlayer.getVideoHeight());
		setVideoSize(mediaPlayer);
	}

	protected boolean isVideoSizeAvailable() {
		if (mVideoSize == null) {
			return false;
		}
		return mVideoSize.x > 0 && mVideoSize.y > 0;
	}

	private void setVideoSize(MediaPlayer mediaPlayer) {
		if (mediaPlayer == null) {
			return;
		}
		// Zero or negative dimensions leave the cached size and send no VIDEO_SIZE_CHANGED.
		if (mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
			mVideoSize = new Point(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
			notifyStatus(IPlayerStateChangedListener.VIDEO_SIZE_CHANGED, 0, null);
		}
	}

	private boolean waitVideoSizeAvailable() {
		Log.enter(TAG, "waitVideoSizeAvailable", "");
		// Removing queued copies keeps one poll pending at most.
		mHandler.removeMessages(WHAT_WAIT_VIDEO_SIZE_AVAILABLE);
		if (mMediaPlayer == null) {
			return false;
		}
		setVideoSize(mMediaPlayer);
		// Until a size is known the player is started and polled every 500 ms; once it is known,
		// playback is paused again so loading finishes paused.
		if (!isVideoSizeAvailable()) {
			if (!mMediaPlayer.isPlaying()) {
				mMediaPlayer.start();
			}
			Log.d(TAG, "WHAT_WAIT_VIDEO_SIZE_AVAILABLE");
			mHandler.sendEmptyMessageDelayed(WHAT_WAIT_VIDEO_SIZE_AVAILABLE, PERIOD_WAITING_VIDEO_SIZE);
			return false;
		}
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		mHandler.sendEmptyMessage(WHAT_ON_VIDEO_SIZE_AVAILABLE);
		return true;
	}

	public void onVideoSizeAvailable() {
		Log.enter(TAG, "onVideoSizeAvailable", "");
		// With a resume target the resume sequence runs; otherwise loading finishes at once.
		if (mSeekWhenPrepared > 0) {
			mHandler.sendEmptyMessage(WHAT_RESUME);
		} else {
			onPreparedAndVideoSizeAvailable();
		}
	}

	private void onPreparedAndVideoSizeAvailable() {
		Log.enter(TAG, "onPreparedAndVideoSizeAvailable", "");
		// Only state 1 moves to 2; PREPARED is sent in every case.
		if (mCurrentState == 1) {
			setState(2);
		}
		notifyStatus(IPlayerStateChangedListener.PREPARED, 0, null);
	}

	private void shouldStartSinceBufferingStart() {
		Log.enter(TAG, "shouldStartSinceBufferingStart", "");
		if (isInPlaybackState()) {
			// Runs 1500 ms after a buffering start with no end; in state 3 a pause and start pair
			// re-kicks playback, and BUFFERING_END is sent in any playback state.
			if (mCurrentState == 3) {
				mMediaPlayer.pause();
				mMediaPlayer.start();
			}
			notifyStatus(IPlayerStateChangedListener.BUFFERING_END, 0, null);
		}
	}

	private void monitorPlaying() {
		if (mMediaPlayer == null) {
			return;
		}
		// 再生中のステータスをセッション情報に書き込みする
		if (mMoviePlayerAsset != null) {
			mMoviePlayerAsset.updateStateFromPlayer(this);
		}

		// Removing before rescheduling keeps at most one monitor message pending, wherever the
		// loop was started from.
		mHandler.removeMessages(WHAT_MONITOR_PLAYING);

		// While a rewind check is pending it is posted each tick (only while playing), and normal
		// tracking and end detection wait.
		if (mSeekCompletionRunner != null) {
			if (mMediaPlayer.isPlaying()) {
				mHandler.post(mSeekCompletionRunner);
			}
			Log.d(TAG, "WHAT_MONITOR_PLAYING");
			mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING, PERIOD_MONITOR_PLAYING);
			return;
		}

		if (!isInPlaybackState()) {
			return;
		}

		int currentPosition = getCurrentPosition();
		int duration = getDuration();
		Log.v(TAG, "monitorPlaying: currentPosition=" + currentPosition + ", duration=" + duration);

		// Each tick while playing either hands off to onCompletion when within 100 ms of the end,
		// or sends tracking code 4.
		if (isPlaying()) {
			if (isPositionReachEnd()) {
				Log.d(TAG, "Play till the end of content");
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						Log.enter(TAG, "run", "");
						if (mMediaPlayer == null) {
							return;
						}
						onCompletion(mMediaPlayer);
					}
				});
				return;
			}
			mHandler.obtainMessage(
					WHAT_SEND_TRACKING, 4,
					(int)(currentPosition * getPlaybackRate())).sendToTarget();
		}

		mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING, PERIOD_MONITOR_PLAYING);

		// The near-end check starts only if not already scheduled; it keeps itself running only in
		// the last 5000 ms.
		if (!mHandler.hasMessages(WHAT_MONITOR_POSITION_OVER_DURATION)) {
			monitorPositionOverDuration();
		}
	}

	private void monitorPositionOverDuration() {
		mHandler.removeMessages(WHAT_MONITOR_POSITION_OVER_DURATION);

		if (isPositionReachEnd()) {
			Log.d(TAG, "Play till the end of content");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.enter(TAG, "run", "");
					if (mMediaPlayer == null) {
						return;
					}
					onCompletion(mMediaPlayer);
				}
			});
			return;
		}
		if (mMediaPlayer == null) {
			return;
		}
		int currentPosition = getCurrentPosition();
		int duration = getDuration();
		if (currentPosition <= 0 || duration <= 0) {
			return;
		}

		// Far from the end the check stops; the next monitorPlaying tick starts it again.
		if (currentPosition < duration - BOUNDARY_POSITION_MONITOR_PLAYING_ACCURATE) {
			return;
		}
		// Aligns the next check to the next 100 ms position boundary: at 57230 the delay is 100 -
		// 30 = 70, at 57300 it is 100.
		long delay = PERIOD_MONITOR_POSITION_OVER_DURATION - currentPosition % PERIOD_MONITOR_POSITION_OVER_DURATION;
		if (delay == 0) {
			delay = PERIOD_MONITOR_POSITION_OVER_DURATION;
		}

		Log.d(TAG, "WHAT_MONITOR_POSITION_OVER_DURATION");
		mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_POSITION_OVER_DURATION, delay);
	}

	private boolean isPositionReachEnd() {
        if (mMediaPlayer == null) {
            return false;
        }
        int currentPosition = getCurrentPosition();
        int duration = getDuration();
        if (duration <= 0) {
			return false;
        }
        if (currentPosition <= 0) {
            return false;
        }
        // The end counts as reached 100 ms early: with duration 60000, any position from 59900 on;
        // unknown durations or positions never count.
        return currentPosition >= duration - PERIOD_MONITOR_POSITION_OVER_DURATION;
    }

	/** サーフェイスを設定（呼び出し可能）
     *
     * @param holder サーフェイスホルダ
     */
	@Override
	public void setSurfaceHolder(SurfaceHolder holder) {
		mSurfaceHolder = holder;
	}

	/**
	 * @see jp.co.welnono.ulizaplayer.media.MoviePlayerInterface#skip()
	 */
	@Override
	public void skip() {
		Log.enter(TAG, "skip", "");
		mHandler.removeMessages(WHAT_MONITOR_PLAYING);
		// Stops the MediaPlayer and moves to state 5 like completion, sending tracking code 9
		// instead of 6.
		if (isInPlaybackState()) {
			mMediaPlayer.stop();
			if (mCurrentState != 5) {
				setState(5);
				Log.d(TAG, "WHAT_SEND_TRACKING");
				mHandler.obtainMessage(
						WHAT_SEND_TRACKING, 9,
						(int) (getCurrentPosition() * getPlaybackRate())).sendToTarget();
			}
		}
	}

	@Override
	public void seekToLivePosition(boolean haveRightSegment) {
	}

	@Override
	public boolean isDVR() {
		return false;
	}

	@Override
	public boolean isPlaybackRateAvailable() {
		return false;
	}

	@Override
	public void setPlaybackRate(float rate) {
	}

	@Override
	public boolean isPlayingWithinLiveWindow() {
		return false;
	}

	@Override
	public void setPlayerControlListener(IPlayerControlListener listener) {
		mEventListener = new WeakReference<>(listener);
	}

	@Override
	public void setMetaDataListener(MetaDataListener listener) {
	}

	@Override
	public MoviePlayerAsset getAsset() {
		return mMoviePlayerAsset;
	}

	/**
	 * 画面のクリア処理
	 */
	private void clearSurface() {
		Log.enter(TAG, "clearSurface", "");
		if (mSurfaceHolder != null) {
			try {
				// Toggles the holder's pixel format, transparent then opaque, to clear the last
				// drawn frame; failures are only logged.
				mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
				mSurfaceHolder.setFormat(PixelFormat.OPAQUE);
			} catch (Throwable e) {
				Log.d(TAG, "Failed to reflesh holder", e);
			}
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
	}

	@Override
	public Point getVideoSize() {
		return mVideoSize;
	}

	@Override
	public double getPlaybackRate() {
		// Every rate-scaled tracking position uses the asset's rate.
		return mMoviePlayerAsset.getPlaybackRate();
	}

	@Override
	public boolean isPlayingWithinDurationToResetPlaybackRate() {
		return false;
	}

	@Override
	public void setResetPlaybackRateListener(ResetPlaybackRateListener listener) {
	}

	/**
	 * レジューム処理
	 */
	protected void resume() {
		Log.enter(TAG, "resume", "");
		try {
			if (mMediaPlayer == null) {
				return;
			}
			int duration = getDuration();
			// While no duration has been read, the player is started, since getDuration only
			// queries while playing or in a playback state, and resume retries every 100 ms.
			if (duration == DURATION_ILLEGAL) {
				Log.d(TAG, "Pending resume because duration is not available yet");
				if (!mMediaPlayer.isPlaying()) {
					mMediaPlayer.start();
				}
				mHandler.sendEmptyMessageDelayed(WHAT_RESUME, INTERVAL_RESUME_COMPLETION_MONITOR);
				return;
			}
			// An unusable duration or a target past the end cancels the resume: a target of 90000
			// with duration 60000 is reset to 0.
			if (duration <= 0) {
				Log.d(TAG, "Resume cancelled because the duration is not positive value: duration=" + duration);
				mSeekWhenPrepared = 0;
			} else if (mSeekWhenPrepared > duration) {
				Log.d(TAG, "Resume Position is greater than duration: resumePos=" + mSeekWhenPrepared + ", duration=" + duration);
				mSeekWhenPrepared = 0;
			}

			// With no target left, state 1004 starts playback directly and any other state just
			// finishes loading.
			if (mSeekWhenPrepared <= 0) {
				if (mCurrentState == 1004) {
					start();
				} else {
					onPreparedAndVideoSizeAvailable();
				}
				return;
			}
			final int resumePosition = mSeekWhenPrepared;
			// The seek is split across handler turns: start if needed, pause, seekTo 10 ms later,
			// then polling through WHAT_WAIT_RESUME_COMPLETED; each step rechecks the player
			// because release may clear it in between.
			if (!mMediaPlayer.isPlaying()) {
				mMediaPlayer.start();
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.w(TAG, "RESUME: preprocess");
					if (mMediaPlayer == null) {
						Log.w(TAG, "RESUME: cancelled preprocess since player is absent");
						return;
					}
					mMediaPlayer.pause();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.w(TAG, "RESUME: execute seek");
							if (mMediaPlayer == null) {
								Log.w(TAG, "RESUME: cancelled execute seek since player is absent");
								return;
							}
							mMediaPlayer.seekTo(resumePosition);
							Log.w(TAG, "RESUME: executed seek, position=" + resumePosition);
							mHandler.sendEmptyMessage(WHAT_WAIT_RESUME_COMPLETED);
						}
					}, 10);
				}
			});

		} catch (IllegalStateException e) {
			Log.d(TAG, "Failed to resume to " + mSeekWhenPrepared, e);
			onError(e);
		}
	}

	private void waitResumeCompleted() {
		Log.enter(TAG, "waitResumeCompleted", "");
		int resumePosition = mSeekWhenPrepared;
		// A cleared target ends the wait and finishes loading.
		if (resumePosition <= 0) {
			Log.w(TAG, "Resume Posititon is not available. Not started the resume completion monitor");
			onPreparedAndVideoSizeAvailable();
			return;
		}
		if (mResumeCompletionMonitor == null) {
			mResumeCompletionMonitor = new ResumeCompletionRunner(resumePosition);
		}
		// After 50 counted polls the resume is given up but finished the same way.
		if (mResumeCompletionMonitor.monitoringCounts >= MAX_LOOPS_CHECK_RESUME_DONE) {
			Log.d(TAG, "monitoringCounts is over the max count, resume abandoned");
			mHandler.sendEmptyMessage(WHAT_ON_RESUME_COMPLETED);
			return;
		}
		mHandler.postDelayed(mResumeCompletionMonitor, INTERVAL_RESUME_COMPLETION_MONITOR);
	}

	/**
	 * Polls until the position passes the resume target or lands at most rate times 100 ms below
	 * it: at rate 1.0 and target 30000, 29950 completes, while 29800 or exactly 30000 keep
	 * polling.
	 */
	private class ResumeCompletionRunner implements Runnable {
		private int monitoringCounts = 0;
		private final int resumePosition;

		ResumeCompletionRunner(int resumePosition) {
			this.resumePosition = resumePosition;
		}

		@Override
		public void run() {
			Log.enter(TAG, "ResumeCompletionMonitor#run", "");
			if (mMediaPlayer == null) {
				return;
			}
			int currentPosition = getCurrentPosition();
			Log.d(TAG, "checking resume completed: resumePosition=" + resumePosition + ", currentPosition=" + currentPosition);
			if (currentPosition == resumePosition) {
				;
			} else if (currentPosition > resumePosition) {
				Log.d(TAG, "check1: current Position is greater than resumePosition");
				mHandler.sendEmptyMessage(WHAT_ON_RESUME_COMPLETED);
				return;
			} else if (resumePosition - currentPosition <= 0 || resumePosition - currentPosition > (int)(getPlaybackRate() * 100.0)) {
				;
			} else {
				Log.d(TAG, "check2: current Position is greater than resumePosition");
				mHandler.sendEmptyMessage(WHAT_ON_RESUME_COMPLETED);
				return;
			}
			// Polls at position 0 or below are not counted, so a player that has not started
			// moving does not use up the cap.
			if (currentPosition > 0) {
				monitoringCounts++;
			}
			// Loops back through waitResumeCompleted, which checks the cap and reposts this runner
			// after 100 ms.
			mHandler.sendEmptyMessage(WHAT_WAIT_RESUME_COMPLETED);
		}
	}

	protected void onResumeCompleted() {
		Log.enter(TAG, "onResumeCompleted", "");
		// Leaves the player paused at the resumed position, clears the target and monitor, then
		// finishes loading.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		mSeekWhenPrepared = 0;
		if (mResumeCompletionMonitor != null) {
			mHandler.removeCallbacks(mResumeCompletionMonitor);
			mResumeCompletionMonitor = null;
		}
		/* 準備完了 */
		onPreparedAndVideoSizeAvailable();
	}

	/**
	 * Forwards every message to the player's handleMessage; being a static nested class it holds
	 * no implicit reference to the player.
	 */
	private static class MyHandler extends WeakReferenceHandler<MoviePlayer> {
		public MyHandler(MoviePlayer object) {
			super(object);
		}
		@Override
		protected void handleMessage(Message message, MoviePlayer object) {
			object.handleMessage(message);
		}
	}

	/**
	 * Confirms a backward seek by watching positions on monitor ticks: playback 3000 ms or more
	 * past the pre-seek point is a failure, and five advances ending within 1000 ms past the
	 * target count as success.
	 */
	private class RewindCompletionCheckRunner implements Runnable {
		final int mPositionBeforeSeek;
		final int mSeekPosition;
		/**
		 * Last position seen, and how many times it has advanced since the last reset.
		 */
		int mLastPlaybackPosition;
		int mLastPlaybackPositionUpdateCounter;

		final IPlayerStateChangedListener.SeekOperation mSeekOperation;

		RewindCompletionCheckRunner(IPlayerStateChangedListener.SeekOperation seekOperation) {
			this.mPositionBeforeSeek = seekOperation.from;
			this.mSeekPosition = seekOperation.to;
			this.mLastPlaybackPositionUpdateCounter = 0;
			this.mLastPlaybackPosition = -1;
			mSeekOperation = new IPlayerStateChangedListener.SeekOperation(seekOperation);
		}

		private void logd(String msg) {
			Log.enter(TAG, "logd", msg);
		}

		@Override
		public void run() {
			Log.enter(TAG, "run", "");
			// Without a valid start or target there is nothing to compare, so the seek closes as
			// failed with position -1.
			if (mPositionBeforeSeek <= 0 || mSeekPosition < 0) {
				onSeekCompletionBySelfCheck(false, -1, mSeekOperation);
				return;
			}
			final int currentPosition = getCurrentPosition();

			Log.d(TAG, "currentPosition=" + currentPosition +
					" positionBeforeSeek=" + mPositionBeforeSeek +
					" seekPosition=" + mSeekPosition +
					" lastPlaybackPosition=" + mLastPlaybackPosition +
					" lastPlaybackPositionUpdateCounter=" + mLastPlaybackPositionUpdateCounter);

			// An unknown position waits for the next tick.
			if (currentPosition < 0) {
				return;
			}
			// At or past the pre-seek point the rewind has not taken effect yet: starting from
			// 20000, a position of 23000 is a failure and 21000 keeps counting.
			if (mPositionBeforeSeek <= currentPosition) {
				if (BOUNDARY_PERIOD_DECIDE_SEEK_REWIND_FAILED <= currentPosition - mPositionBeforeSeek) {
					onSeekCompletionBySelfCheck(false, currentPosition, mSeekOperation);
				} else {
					updatePositionAndCounter(currentPosition);
				}
				return;
			}

			if (currentPosition == 0) {
				return;
			}
			// At or beyond the target with at least one counted advance the rewind succeeds;
			// otherwise each tick beyond the target counts, the next tick lands on the next whole
			// second (at 12340, after 660 ms), and reaching 5 that way is a failure.
			if (currentPosition >= mSeekPosition) {
				if (currentPosition > mSeekPosition && mLastPlaybackPositionUpdateCounter >= 1) {
					logd("COMPLETE because current position is greater than seek position");
					onSeekCompletionBySelfCheck(true, mSeekPosition, mSeekOperation);
				} else {
					mLastPlaybackPosition = currentPosition;
					if (currentPosition > mSeekPosition) {
						mLastPlaybackPositionUpdateCounter++;
					}
					if (mLastPlaybackPositionUpdateCounter < COUNT_UPDATING_POSITION_FOR_REWIND_COMPLETION) {
						callNextLoopDelay(1000 - currentPosition % 1000);
					} else {
						logd("COMPLETE but seek failed since counter is greater than " + COUNT_UPDATING_POSITION_FOR_REWIND_COMPLETION);
						onSeekCompletionBySelfCheck(false, currentPosition, mSeekOperation);
					}
				}
			} else /* currentPosition < seekPosition */ {
				updatePositionAndCounter(currentPosition);
			}
		}

		private void updatePositionAndCounter(int currentPosition) {
			Log.enter(TAG, "updatePositionAndCounter", "currentPosition=" + currentPosition);
			// A first sample or a position that went backwards restarts counting from here.
			if (mLastPlaybackPosition <= 0 || mLastPlaybackPosition > currentPosition) {
				mLastPlaybackPosition = currentPosition;
				mLastPlaybackPositionUpdateCounter = 0;
				logd("RESET position and counter: position=" + mLastPlaybackPosition + " counter=" + mLastPlaybackPositionUpdateCounter);
				callNextLoopDelay(1000 - currentPosition % 1000);
				return;
			}
			// An unchanged position, such as while paused or buffering, neither counts nor
			// reschedules.
			if (mLastPlaybackPosition == currentPosition) {
				return;
			}
			mLastPlaybackPosition = currentPosition;
			mLastPlaybackPositionUpdateCounter++;
			logd("UPDATE position and counter: position=" + mLastPlaybackPosition + " counter=" + mLastPlaybackPositionUpdateCounter);
			// After five advances the result is judged: with target 10000, a last position of
			// 10800 succeeds and reports the target, while 11500 fails with the actual position.
			if (mLastPlaybackPositionUpdateCounter >= COUNT_UPDATING_POSITION_FOR_REWIND_COMPLETION) {
				logd("COMPLETE since counter is greater than " + COUNT_UPDATING_POSITION_FOR_REWIND_COMPLETION);
				if (mLastPlaybackPosition <= mSeekPosition + 1000) {
					onSeekCompletionBySelfCheck(true, mSeekPosition, mSeekOperation);
				} else {
					onSeekCompletionBySelfCheck(false, currentPosition, mSeekOperation);
				}
			}
			// While still below the target the next tick is pulled in to 100 ms.
			if (mLastPlaybackPosition < mSeekPosition) {
				callNextLoopDelay(100);
			}
		}

		public void callNextLoopDelay(int millis) {
			// Only an already pending monitor tick is moved, so a monitor stopped by pause or stop
			// is not restarted.
			if (mHandler.hasMessages(WHAT_MONITOR_PLAYING)) {
				mHandler.removeMessages(WHAT_MONITOR_PLAYING);
				Log.d(TAG, "WHAT_MONITOR_PLAYING");
				mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING, millis);
			}
		}
	}
}
