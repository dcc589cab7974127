/*
 * Base tracker that serialises playback events through a Handler. Each public sendXxx call posts a
 * message whose what code names the event and whose arg1 holds the position in ms. handleMessage
 * later dispatches it to a protected hook that does nothing here and is overridden by subclasses.
 * Because events are queued, subclasses can cancel or check pending ones by what code with
 * removeMessages and hasMessages. The player is held weakly and queried for the current position
 * when a hook needs it.
 */
package jp.co.welnono.ulizaplayer.track;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

/**
 * 再生/広告に対するTrackingを行うヘルパです.
 */
public class VideoTracker {
	protected static final String TAG = ContentVideoTracker.class.getSimpleName();

	/**
	 * Message what codes; subclasses remove and test pending events by these values, so each must
	 * stay distinct.
	 */
	public static final int WHAT_SEND_START = 1;
	public static final int WHAT_SEND_PLAYING = 2;
	public static final int WHAT_SEND_PAUSE = 3;
	public static final int WHAT_SEND_STOP = 4;
	public static final int WHAT_SEND_COMPLETE = 5;
	public static final int WHAT_SEND_SEEK = 6;
	public static final int WHAT_SEND_ERROR = 7;
    public static final int WHAT_SEND_SKIP = 8;
    public static final int WHAT_SEND_PAYBACKRATE = 9;

	protected final Context context;
	protected final Handler handler;

	protected WeakReference<MoviePlayerInterface> moviePlayerRef;

    public VideoTracker(Context context) {
		this.context = context;
		handler = new MyHandler(this);
	}

    protected void handleMessage(Message message) {
		// arg1 carries msec from the sender; the PLAYING and PAYBACKRATE hooks take no position.
		int pos = message.arg1;
		switch (message.what) {
		case WHAT_SEND_START:
			onStart(pos);
			break;
		case WHAT_SEND_STOP:
			onStop(pos);
			break;
		case WHAT_SEND_PLAYING:
			onPlaying();
			break;
		case WHAT_SEND_COMPLETE:
			onComplete(pos);
			break;
		case WHAT_SEND_PAUSE:
			onPause(pos);
			break;
		case WHAT_SEND_ERROR:
			onError(message.obj);
			break;
		case WHAT_SEND_SEEK:
			onSeek(pos);
			break;
		case WHAT_SEND_SKIP:
			onSkip(pos);
			break;
		case WHAT_SEND_PAYBACKRATE:
			onChangePlaybackRate();
			break;
		default:
			break;
		}
	}

	/**
	 * Static nested class handed the tracker through WeakReferenceHandler, forwarding each message
	 * to the tracker's handleMessage.
	 */
	private static class MyHandler extends WeakReferenceHandler<VideoTracker> {
		public MyHandler(VideoTracker parent) {
			super(parent);
		}

		@Override
		protected void handleMessage(Message msg, VideoTracker parent) {
			parent.handleMessage(msg);
		}
	}

    /**
	 * 再生中のポジション取得などに使うプレイヤーを設定します.
	 *
	 * @param moviePlayerRef
	 *            the moviePlayerRef to set
	 */
    public void setMoviePlayer(MoviePlayerInterface moviePlayerRef) {
		// Wraps the player weakly, so getMoviePlayer returns null once the player is collected;
		// passing null gives a reference whose get is null.
		this.moviePlayerRef = new WeakReference<MoviePlayerInterface>(moviePlayerRef);
	}

	/**
	 *
	 * @return the moviePlayerRef
	 */
    public MoviePlayerInterface getMoviePlayer() {
		return (moviePlayerRef != null) ? moviePlayerRef.get() : null;
	}

    public int getPlayerCurrentPosition() {
		int curPlayTime = 0;
		MoviePlayerInterface player = getMoviePlayer();
		if (player != null) {
			// Playlist content scales the position by playback rate and truncates: 10000 ms at
			// rate 1.5 gives 15000. Other content uses the raw position, and with no player the
			// result is 0.
			if (player.getAsset().isPlayListContents()) {
				double t = (double) player.getCurrentPosition() * (double) player.getPlaybackRate();
				curPlayTime = (int) t;
			} else {
				curPlayTime = player.getCurrentPosition();
			}
		}
		return curPlayTime;
	}

    /**
	 * Send start event
	 *
	 * @param msec
	 * @throws IllegalStateException
	 *             when movieInterface has not set yet, this exception is thrown.
	 */
    public void sendStartEvent(int msec) throws IllegalStateException {
		// Only start requires a player up front; the other senders enqueue regardless.
		if (moviePlayerRef == null || moviePlayerRef.get() == null) {
			throw new IllegalStateException("Need to set MoviePlayerInterface in advance");
		}
		handler.obtainMessage(WHAT_SEND_START, msec, 0).sendToTarget();
	}

    public void sendPauseEvent(int msec) {
		handler.obtainMessage(WHAT_SEND_PAUSE, msec, 0).sendToTarget();
	}

    public void sendStopEvent(int msec) {
		handler.obtainMessage(WHAT_SEND_STOP, msec, 0).sendToTarget();
	}

    public void sendChangePlaybackRateEvent(int msec) {
		handler.obtainMessage(WHAT_SEND_PAYBACKRATE, msec, 0).sendToTarget();
	}

    public void sendCompleteEvent(int msec) {
		handler.obtainMessage(WHAT_SEND_COMPLETE, msec, 0).sendToTarget();
	}

    public void sendSeekEvent(int msec) {
		handler.obtainMessage(WHAT_SEND_SEEK, msec, 0).sendToTarget();
	}

    public void sendSkipEvent(int msec) {
    	handler.obtainMessage(WHAT_SEND_SKIP, msec, 0).sendToTarget();
    }

    public void sendErrorEvent(Object errorCode, int msec) {
		// The base version passes errorCode through as obj unchanged.
		Message message = handler.obtainMessage(WHAT_SEND_ERROR, msec, 0, errorCode);
		message.sendToTarget();
	}

	protected void onStart(int pos) {

	}

	protected void onStop(int pos) {

	}

	protected void onPlaying() {

	}

	protected void onPause(int pos) {

	}
	
	protected void onSkip(int pos) {
		
	}

	protected void onSeek(int pos) {

	}

	protected void onComplete(int pos) {

	}
	
	protected void onChangePlaybackRate() {
		
	}

	protected void onError(Object obj) {

	}

}
