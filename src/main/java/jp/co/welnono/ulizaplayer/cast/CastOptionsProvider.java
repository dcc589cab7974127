/*
 * Gives the Cast framework its options when it calls getCastOptions with a context. The receiver
 * application id is loaded through CastManager. The notification offers a play/pause toggle and
 * stop casting, CastControllerActivity serves as both the expanded controller and the notification
 * target, and ImagePickerImpl chooses which metadata image each surface shows.
 */
package jp.co.welnono.ulizaplayer.cast;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;
import java.util.List;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.utility.Log;

public class CastOptionsProvider implements OptionsProvider {
	private static final String TAG = CastOptionsProvider.class.getSimpleName();

	@Override
	public CastOptions getCastOptions(Context context) {
		Log.enter(TAG, "getCastOptions", "context=" + context);
		NotificationOptions notificationOptions = createNotificationOptions();
		CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
				.setImagePicker(new ImagePickerImpl())
				.setNotificationOptions(notificationOptions)
				.setExpandedControllerActivityClassName(CastControllerActivity.class.getName())
				.build();
		// The receiver id comes from CastManager.loadCastApplicationId for this context rather
		// than from a constant.
		String receiverApplicationId = CastManager.loadCastApplicationId(context);
		Log.d(TAG, "receiverApplicationId="+receiverApplicationId);
		return new CastOptions.Builder()
				.setReceiverApplicationId(receiverApplicationId)
				.setCastMediaOptions(mediaOptions)
				.build();
	}

	private NotificationOptions createNotificationOptions() {
		Log.enter(TAG, "createNotificationOptions");
		List<String> buttonActions = Arrays.asList(
				MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
				MediaIntentReceiver.ACTION_STOP_CASTING);
		// Indices into buttonActions that the compact notification shows, so both the toggle and
		// the stop action appear there.
		int[] actionButtons = new int[] { 0, 1 };

		NotificationOptions.Builder builder = new NotificationOptions.Builder();
		builder.setActions(buttonActions, actionButtons);
		// Live streams show the pause icon on the stop button.
		builder.setStopLiveStreamDrawableResId(R.drawable.quantum_ic_pause_white_24);
		builder.setTargetActivityClassName(CastControllerActivity.class.getName());
		return builder.build();
    }

	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context context) {
		Log.enter(TAG, "onSessionRgetAdditionalSessionProvidersesumed");
		return null;
	}

	private static class ImagePickerImpl extends ImagePicker {
		/**
		 * Returns null when there are no images. A single image serves every type. With two or
		 * more, type 4 (expanded controller background) gets the second image and every other type
		 * gets the first. appropriateImage turns an entry with a null or empty URL into null, so
		 * no image is shown.
		 */
		public WebImage onPickImage_(MediaMetadata mediaMetadata, int type) {
			if ((mediaMetadata == null) || !mediaMetadata.hasImages()) {
				return null;
			}
			List<WebImage> images = mediaMetadata.getImages();
			int count = images.size();
			Log.d(TAG, "images.count="+count + " type="+typeStr(type));
			if(count==1) return appropriateImage(images.get(0));
			// type 4: expanded controller background uses the second image
			if(type == 4) return appropriateImage(images.get(1));
			return appropriateImage(images.get(0));
		}
		@Override
		public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints) {
			// Uses only the hint's type code; the other hint values are ignored.
			return onPickImage_(mediaMetadata, imageHints.getType());
		}
		private WebImage appropriateImage(WebImage img)	{
			if (img==null || img.getUrl()==null) return null;
			if (TextUtils.isEmpty(img.getUrl().toString())) return null;
			return img;
		}
		/**
		 * Maps type codes 0 to 4 to names for logging only; any other value gives
		 * IMAGE_TYPE_UNKNOWN.
		 */
		private String typeStr(int type) {
			switch(type) {
				case 0:
					return "IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND";
				case 1:
					return "IMAGE_TYPE_NOTIFICATION_THUMBNAIL";
				case 2:
					return "IMAGE_TYPE_MINI_CONTROLLER_THUMBNAIL";
				case 3:
					return "IMAGE_TYPE_LOCK_SCREEN_BACKGROUND";
				case 4:
					return "IMAGE_TYPE_EXPANDED_CONTROLLER_BACKGROUND";
			}
			return "IMAGE_TYPE_UNKNOWN";
		}
	}
}
