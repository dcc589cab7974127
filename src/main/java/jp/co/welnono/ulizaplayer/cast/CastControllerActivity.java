/*
 * Replaces the Cast framework's expanded controller screen with one that adds skip-forward and
 * skip-backward buttons. onCreate takes the remote media client from the UI media controller,
 * registers a status listener, renders two button images from the movie_controller layout into
 * bitmaps, and hides the seeking controls for live streams. Each status update repeats the live or
 * seekable decision and rebinds both buttons to CastSkipController with the configured skip
 * seconds. The client field is shared by the listener, finish and onDestroy, and each of them
 * checks it for null.
 */
package jp.co.welnono.ulizaplayer.cast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

public class CastControllerActivity extends ExpandedControllerActivity {
	private static final String TAG = CastControllerActivity.class.getSimpleName();
	/**
	 * Set once in onCreate; stays null when the UI media controller has no client.
	 */
	private RemoteMediaClient mRemoteMediaClient = null;

	/**
	 * Rendered once in onCreate and set as the button images each time
	 * enableFWBWButtonToCastController runs; both stay null if onCreate returns before rendering
	 * them.
	 */
	private Bitmap mSkipForwardButtonBitmap = null;
	private Bitmap mSkipBackwardButtonBitmap = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.enter(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.browser, menu);
		MenuItem item = menu.findItem(R.id.action_reload);
		item.setVisible(false);
		CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.enter(TAG, "onCreate");
		// Applies the app-wide fixed orientation before the framework builds its layout in
		// super.onCreate.
		setRequestedOrientation(RemoteEnv.getAppFixedOrientation());
		super.onCreate(savedInstanceState);
		mRemoteMediaClient = getUIMediaController().getRemoteMediaClient();
		// With no client or no loaded media there is nothing to control, so the listener, the
		// button bitmaps and the seek changes are all skipped.
		if(mRemoteMediaClient==null) return;
		mRemoteMediaClient.addListener(mRemoteMediaClientListener);
		MediaInfo mediaInfo = mRemoteMediaClient.getMediaInfo();
		if(mediaInfo==null) return;
		// The bitmaps must exist before enableFWBWButtonToCastController runs, because it sets
		// them as the button images.
		createForwardButton();
		createBackwardButton();
		// For a live stream the position texts, seek bar and skip buttons are hidden; otherwise
		// the skip buttons appear only when RemoteEnv.allowSeekWithButton allows it, and if it
		// doesn't, the framework's own buttons are left unchanged.
		if(mediaInfo.getStreamType()== MediaInfo.STREAM_TYPE_LIVE) {
			findViewById(R.id.start_text).setVisibility(View.INVISIBLE);
			findViewById(R.id.end_text).setVisibility(View.INVISIBLE);
			findViewById(R.id.cast_seek_bar).setVisibility(View.INVISIBLE);
			enableFWBWButtonToCastController(false);
		}
		else if(RemoteEnv.allowSeekWithButton(this)) {
			enableFWBWButtonToCastController(true);
		}
		ImageView v = findViewById(R.id.background_image_view);
		v.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

    /**
     * Draws an already measured view into a new ARGB_8888 bitmap of its measured size. The layout
     * call places it at the origin, because a detached view has had no layout pass. A measured
     * width or height of zero makes Bitmap.createBitmap throw.
     */
    public Bitmap createBitmap(FrameLayout v) {
        Bitmap b = Bitmap.createBitmap(
        		v.getMeasuredWidth(),
				v.getMeasuredHeight(),
				Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(c);
        return b;
    }

	/**
	 * Empty override: the base class's onWindowFocusChanged is never called.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	@Override
	protected void onResume() {
		Log.enter(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.enter(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.enter(TAG, "onDestroy");
		// Removes the listener that onCreate added after its own null check on the same client.
		if(mRemoteMediaClient!=null)
			mRemoteMediaClient.removeListener(mRemoteMediaClientListener);
		super.onDestroy();
	}


	@Override
	public void finish() {
		Log.enter(TAG, "finish");
		// Only logs the current queue item id before closing, when a status is available.
		MediaStatus mediaStatus = mRemoteMediaClient != null ? mRemoteMediaClient.getMediaStatus() : null;
		if(mediaStatus!=null) {
			int itemId = mediaStatus.getCurrentItemId();
			Log.d(TAG, "currentItemId=" + itemId);
		}
		super.finish();
	}

	/**
	 * Only onStatusUpdated changes the UI; the other callbacks just log.
	 */
	private RemoteMediaClient.Listener mRemoteMediaClientListener = new RemoteMediaClient.Listener() {
		@Override
		public void onStatusUpdated() {
			if(mRemoteMediaClient==null) return;
			MediaStatus status = mRemoteMediaClient.getMediaStatus();
			if (status == null) return;
			boolean hasMediaSession = mRemoteMediaClient.hasMediaSession();
			int playerState = status.getPlayerState();
			Log.d(TAG, "onStatusUpdated() currentItemId=" + status.getCurrentItemId()
					+ " hasMediaSession=" + hasMediaSession
					+ " playerState=" + CastManager.playerState(playerState));
			// Repeats onCreate's live or seekable decision on every status update, so the skip
			// buttons match whatever media is loaded. Here getBaseContext is passed in place of
			// the activity.
			if (mRemoteMediaClient.getMediaInfo() == null) return;
			if (mRemoteMediaClient.getMediaInfo().getStreamType()==MediaInfo.STREAM_TYPE_LIVE)
				enableFWBWButtonToCastController(false);
			else if (RemoteEnv.allowSeekWithButton(getBaseContext()))
				enableFWBWButtonToCastController(true);
		}
		@Override
		public void onMetadataUpdated() {
			Log.enter(TAG, "onMetadataUpdated");
		}
		@Override
		public void onQueueStatusUpdated() {
			Log.enter(TAG, "onQueueStatusUpdated");
		}
		@Override
		public void onPreloadStatusUpdated() {
			Log.enter(TAG, "onPreloadStatusUpdated");
		}
		@Override
		public void onSendingRemoteMediaRequest() {
			Log.enter(TAG, "onSendingRemoteMediaRequest");
		}
		@Override
		public void onAdBreakStatusUpdated() {
			Log.enter(TAG, "onAdBreakStatusUpdated");
		}
	};

	/**
	 * The skip buttons take framework button slots 2 (forward) and 1 (backward). Backward seconds
	 * are negated so that CastSkipController seeks back: a setting of 10 becomes -10, which seeks
	 * to the position minus 10000 ms.
	 */
	private void enableFWBWButtonToCastController(boolean enable) {
		Log.enter(TAG, "enableFWBWButtonToCastController", "enable="+enable);
		ImageView fwButton = getButtonImageViewAt(2);
		ImageView bwButton = getButtonImageViewAt(1);

		fwButton.setBackgroundColor(Color.TRANSPARENT);
		bwButton.setBackgroundColor(Color.TRANSPARENT);
		fwButton.setImageBitmap(mSkipForwardButtonBitmap);
		bwButton.setImageBitmap(mSkipBackwardButtonBitmap);

		int fw_sec = (int)RemoteEnv.getSkipForwardSeconds();
		int bw_sec = (int)RemoteEnv.getSkipBackwardSeconds() * -1;

		CastSkipController fwUIController = new CastSkipController(fwButton, fw_sec);
		getUIMediaController().bindViewToUIController(fwButton, fwUIController);
		CastSkipController bwUIController = new CastSkipController(bwButton, bw_sec);
		getUIMediaController().bindViewToUIController(bwButton, bwUIController);
		if(enable) {
			fwButton.setVisibility(View.VISIBLE);
			bwButton.setVisibility(View.VISIBLE);
			getUIMediaController().bindViewToUIController(fwButton, fwUIController);
			getUIMediaController().bindViewToUIController(bwButton, bwUIController);
		}
		else {
			// Runs after the CastSkipController constructors set click listeners, so clearing them
			// here leaves the hidden buttons inert.
			fwButton.setImageBitmap(null);
			fwButton.setOnClickListener(null);
			fwButton.setVisibility(View.INVISIBLE);
			bwButton.setImageBitmap(null);
			bwButton.setOnClickListener(null);
			bwButton.setVisibility(View.INVISIBLE);
			getUIMediaController().bindViewToUIController(fwButton, fwUIController);
			getUIMediaController().bindViewToUIController(bwButton, bwUIController);
		}
	}
	private void createForwardButton() {
		// Inflates the layout without a parent and measures it UNSPECIFIED, so each child takes
		// its natural size. It then writes the skip seconds into the label and renders the mc_fw
		// frame with createBitmap.
		View view = LayoutInflater.from(this).inflate(R.layout.movie_controller, null);
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		FrameLayout v = view.findViewById(R.id.mc_fw);
		((TextView)view.findViewById(R.id.mc_fw_text)).setText(String.valueOf(RemoteEnv.getSkipForwardSeconds()));
		mSkipForwardButtonBitmap = createBitmap(v);
	}
	private void createBackwardButton() {
		View view = LayoutInflater.from(this).inflate(R.layout.movie_controller, null);
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		FrameLayout v = view.findViewById(R.id.mc_bw);
		((TextView)view.findViewById(R.id.mc_bw_text)).setText(String.valueOf(RemoteEnv.getSkipBackwardSeconds()));
		mSkipBackwardButtonBitmap = createBitmap(v);
	}
}
