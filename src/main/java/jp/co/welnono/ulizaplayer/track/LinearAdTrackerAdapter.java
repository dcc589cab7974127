/*
 * Turns linear-ad playback events, delivered through VideoTracker's message queue, into calls on a
 * LinearAdTracker built from the ad, passing the advertising info each time. The hits it emits go
 * to ContentVideoTracker.sendEvent. Start chooses between a start and a resume hit by position and
 * begins a playing tick about once per whole second of playback. The first of stop, complete or
 * skip sets mIsStoppedAlready; after that every later event is dropped, and pending messages are
 * only cleared.
 */
package jp.co.welnono.ulizaplayer.track;

import android.content.Context;

import java.util.Collection;
import java.util.Map;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.tracking.ITrackingSender;
import jp.co.welnono.videoads.tracking.LinearAdTracker;
import jp.co.welnono.videoads.tracking.Tracking;

public class LinearAdTrackerAdapter extends VideoTracker {
	protected static final String TAG = LinearAdTrackerAdapter.class.getSimpleName();
	/** ミリ秒値。START->PLAYINGイベントを送信する際の間隔 */
	private static final int DELAY_PLAYING_INTERVAL_MSEC = 1000;
	private LinearAdTracker mAdTracker = null;
	private IAdvertisingInfo mAdvertisingInfo;
	/**
	 * Field initializers run after super(context), so the inherited context is already set when
	 * hits are sent; headers and body are not forwarded.
	 */
	ITrackingSender adTrackingSender = new ITrackingSender() {

		@Override
		public void send(String url, Map<String, String> headers, byte[] body) {
			ContentVideoTracker.sendEvent(context, url);
		}
	};

	/**
	 * Latched true by the first terminal event and never reset.
	 */
	private boolean mIsStoppedAlready;

	public LinearAdTrackerAdapter(Context context, Ad adInfo,IAdvertisingInfo advertising) {
		super(context);
		mAdTracker = new LinearAdTracker(context, adTrackingSender, adInfo);
		mIsStoppedAlready = false;
		this.mAdvertisingInfo=advertising;
	}

	public void addTracking(Collection<Tracking> trakings) {
		mAdTracker.addTracking(trakings);
	}

	@Override
	protected void onStart(int msec) {
		Log.enter(TAG, "onStart", "");
		handler.removeMessages(WHAT_SEND_START);

		if (mIsStoppedAlready) {
			return;
		}
		
		if (mAdTracker != null) {
			// A position in [0, 1000) ms counts as a fresh start; anything else, including
			// negatives, is a resume. For example, 0 and 999 start, while 1000 and -1 resume.
			if (0 <= msec && msec < DELAY_PLAYING_INTERVAL_MSEC) {
				mAdTracker.onStart(mAdvertisingInfo);
			} else {
				mAdTracker.onResume(mAdvertisingInfo);
			}

		}
		// The first playing tick comes one second after the start or resume.
		handler.sendEmptyMessageDelayed(WHAT_SEND_PLAYING, DELAY_PLAYING_INTERVAL_MSEC);
	}

	@Override
	protected void onStop(int msec) {
		Log.enter(TAG, "onStop", "");
		handler.removeMessages(WHAT_SEND_STOP);
		handler.removeMessages(WHAT_SEND_PLAYING);

		if (mIsStoppedAlready) {
			return;
		}
		mIsStoppedAlready = true;

		if (mAdTracker != null) {
			mAdTracker.onStop(mAdvertisingInfo);
		}
	}

	@Override
	protected void onPlaying() {
		handler.removeMessages(WHAT_SEND_PLAYING);
		if (mIsStoppedAlready) {
			return;
		}

		if (mAdTracker != null) {
			mAdTracker.onPlaying(mAdvertisingInfo);
		}

		// Delays the next tick to the next whole second of position: 2300 ms gives a 700 ms delay,
		// while 3000 or 0 gives 1000 ms.
		int posNext = getPlayerCurrentPosition();
		int delay = 1000;
		if (posNext > 0) {
			int remainder = posNext % 1000;
			if (remainder != 0) {
				delay = 1000 - remainder;
			}
		}
		handler.sendEmptyMessageDelayed(WHAT_SEND_PLAYING, delay);
	}

	@Override
	protected void onComplete(int msec) {
		Log.enter(TAG, "onCompletion", "");
		handler.removeMessages(WHAT_SEND_COMPLETE);
		handler.removeMessages(WHAT_SEND_PLAYING);
		handler.removeMessages(WHAT_SEND_PAUSE);
		handler.removeMessages(WHAT_SEND_STOP);
		// Cleared before the latch check, so even a repeated completion still cancels queued
		// messages.
		handler.removeMessages(WHAT_SEND_SKIP);

		if (mIsStoppedAlready) {
			return;
		}
		mIsStoppedAlready = true;

		if (mAdTracker != null) {
			mAdTracker.onCompletion(mAdvertisingInfo);
		}
	}

	@Override
	protected void onPause(int msec) {
		Log.enter(TAG, "onPause", "");
		handler.removeMessages(WHAT_SEND_PAUSE);
		handler.removeMessages(WHAT_SEND_PLAYING);
		if (mIsStoppedAlready) {
			return;
		}

		if (mAdTracker != null) {
			mAdTracker.onPause(mAdvertisingInfo);
		}

	}
	
	@Override
	public void onSkip(int msec) {
		Log.enter(TAG, "onSkip", "");
		
		/*
		 * スキップイベントが来たら他のイベントは送信不要なので予約されていれば送信リクエストを消します
		 */
		handler.removeMessages(WHAT_SEND_COMPLETE);
		handler.removeMessages(WHAT_SEND_PLAYING);
		handler.removeMessages(WHAT_SEND_PAUSE);
		handler.removeMessages(WHAT_SEND_STOP);
		handler.removeMessages(WHAT_SEND_SKIP);

		if (mIsStoppedAlready) {
			return;
		}
		mIsStoppedAlready = true;
		
		if (mAdTracker != null){
			mAdTracker.onSkip(mAdvertisingInfo);
		}
	}

	public void onOpenClickThroughUrl(int adNo, int adId) {
		
		if (mIsStoppedAlready) {
			return;
		}
		if (mAdTracker != null) {
			mAdTracker.onOpenClickThroughUrl(mAdvertisingInfo);
		}
	}
}
