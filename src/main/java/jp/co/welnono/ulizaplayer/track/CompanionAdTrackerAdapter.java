/*
 * Relays companion-ad start, click-through and error calls directly to a CompanionAdTracker built
 * from the companion, passing the advertising info given at construction on each call. Unlike the
 * handler-based trackers, nothing is queued. Every tracking hit the library emits goes through
 * adTrackingSender to ContentVideoTracker.sendEvent, which uses only the URL.
 */
package jp.co.welnono.ulizaplayer.track;

import android.content.Context;

import java.util.Collection;
import java.util.Map;

import jp.co.welnono.videoads.Companion;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.tracking.AdsError;
import jp.co.welnono.videoads.tracking.CompanionAdTracker;
import jp.co.welnono.videoads.tracking.ITrackingSender;
import jp.co.welnono.videoads.tracking.Tracking;

public class CompanionAdTrackerAdapter {
	protected static final String TAG = CompanionAdTrackerAdapter.class.getSimpleName();
	private Context mContext = null;
	private final Companion mCompanion;
	private IAdvertisingInfo mAdvertisingInfo;
	private CompanionAdTracker mAdTracker = null;
	/**
	 * Headers and body are dropped; only the URL reaches the shared sender, which skips it when
	 * offline and broadcasts on a non-200 reply.
	 */
	private ITrackingSender adTrackingSender = new ITrackingSender() {

		@Override
		public void send(String url, Map<String, String> headers, byte[] body) {
			ContentVideoTracker.sendEvent(mContext, url);
		}
	};

	public CompanionAdTrackerAdapter(Context context, Companion companion, IAdvertisingInfo advertising) {
		if (context == null) {
			throw new IllegalArgumentException("context must be set");
		}
		this.mContext = context;
		mCompanion = companion;
		// The sender reads mContext at send time, so mContext is assigned before the tracker is
		// built.
		mAdTracker = new CompanionAdTracker(context, adTrackingSender, mCompanion);
		mAdvertisingInfo = advertising;
	}

	public void addTracking(Collection<Tracking> trakings) {
		mAdTracker.addTracking(trakings);
	}

	public final Companion getCompanion() {
		return this.mCompanion;
	}

	public void onStart() {
		if (mAdTracker != null) {
			mAdTracker.onStart(mAdvertisingInfo);
		}
	}

	public void onOpenClickThroughUrl() {
		if (mAdTracker != null) {
			mAdTracker.onOpenClickThroughUrl(mAdvertisingInfo);
		}
	}

	public void onError(AdsError error) {
		if (mAdTracker != null) {
			mAdTracker.onError(mAdvertisingInfo);
		}
	}

}
