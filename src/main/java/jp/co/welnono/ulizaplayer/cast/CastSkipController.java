/*
 * A UI controller that binds one view to a relative seek: a click moves the receiver's approximate
 * position by a fixed number of seconds. While the receiver is buffering, an ImageView is tinted,
 * and the tint is cleared once it is playing or paused. The framework supplies the remote media
 * client through getRemoteMediaClient and calls onMediaStatusUpdated on each status change.
 */
package jp.co.welnono.ulizaplayer.cast;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

import jp.co.welnono.ulizaplayer.utility.Log;

public class CastSkipController extends UIController {
	private final String TAG = CastSkipController.class.getSimpleName();

	private View mView = null;
	private ImageView imageView = null;
	/**
	 * Skip amount in seconds; a negative value seeks backward and zero makes clicks do nothing.
	 */
	private int mOffset = 0;
	/**
	 * True from the first buffering status until playing or paused, so the tint is applied and
	 * cleared once per seek.
	 */
	private boolean startSeeking = false;

	public CastSkipController(View view, final int offset) {
		mView = view;
		mOffset = offset;
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.enter(TAG, "onClick");
				RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
				if(remoteMediaClient==null) return;
				// Clicks are ignored while the player state is unknown, idle or buffering.
				if ((remoteMediaClient.getPlayerState()==MediaStatus.PLAYER_STATE_UNKNOWN)
					|| (remoteMediaClient.getPlayerState()==MediaStatus.PLAYER_STATE_IDLE)
					|| (remoteMediaClient.getPlayerState()==MediaStatus.PLAYER_STATE_BUFFERING))
					return;
				if(mOffset==0) return;
				// Passes the captured constructor argument, which equals mOffset.
				seekOffset(remoteMediaClient, offset);
			}
		});
	}

	private void seekOffset(RemoteMediaClient remoteMediaClient, int offset) {
		if(remoteMediaClient==null) return;
		if(remoteMediaClient.isLiveStream()) return;
		// Position and seek are in milliseconds: with pos 60000 and offset -10, the seek goes to
		// 50000. Live streams are never seeked.
		int pos = (int)remoteMediaClient.getApproximateStreamPosition();
		remoteMediaClient.seek(pos + offset * 1000);
	}

	@Override
	public void onMediaStatusUpdated() {
		Log.enter(TAG, "onMediaStatusUpdated");
		RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
		if(remoteMediaClient==null) return;
		if(mView==null) return;
		if(!startSeeking) {
			if (remoteMediaClient.getPlayerState()==MediaStatus.PLAYER_STATE_BUFFERING) {
				startSeeking = true;
				// For a non-ImageView the flag is still set, but imageView stays null, so the
				// restore step returns early.
				if(!(mView instanceof ImageView)) return;
				imageView = (ImageView)mView;
				imageView.setColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_IN);
			}
		}
		if(startSeeking) {
			if ((remoteMediaClient.getPlayerState()==MediaStatus.PLAYER_STATE_PLAYING)
				|| (remoteMediaClient.getPlayerState()==MediaStatus.PLAYER_STATE_PAUSED)) {
				startSeeking = false;
				if(imageView==null) return;
				imageView.setColorFilter(null);
			}
		}
		return;
	}
}
