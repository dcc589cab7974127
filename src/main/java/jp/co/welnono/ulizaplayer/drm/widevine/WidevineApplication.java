/*
 * Lazily creates one WidevineController per application object and returns it from every call to
 * initialize. The first call installs a listener that only logs DRM info, event and error
 * notifications. Later calls return the same controller unchanged. A component that later calls
 * setListener on the controller replaces that logging listener.
 */
package jp.co.welnono.ulizaplayer.drm.widevine;

import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;

import jp.co.welnono.ulizaplayer.app.UlizaPlayerApplication;
import jp.co.welnono.ulizaplayer.drm.DrmHelper;
import jp.co.welnono.ulizaplayer.utility.Log;

public class WidevineApplication extends UlizaPlayerApplication {

	/* Member	private const */
	private static final String TAG = WidevineApplication.class.getSimpleName();

	/* Member private */
	private WidevineController widevineController = null;

	/* Public Method */
	/**
	 * Initialize
	 * @return the Widevine controller
	 */
	public WidevineController initialize() {
		if (null == widevineController) {
			Log.v(TAG, "Instantiate new Widevine Controller");
			widevineController = new WidevineController(this);
			// The controller's constructor has already built its DrmManagerClient, so initialize
			// here only installs the listeners.
			widevineController.initialize(this, new WidevineController.Listener() {

				@Override
				public void onEvent(DrmInfoEvent event) {
					Log.enter(TAG, "onEvent", DrmHelper.toMessage(event));
				}

				@Override
				public void onEvent(DrmEvent event) {
					Log.enter(TAG, "onEvent", DrmHelper.toMessage(event));
				}

				@Override
				public void onEvent(DrmErrorEvent event, String extra) {
					Log.enter(TAG, "onEvent", DrmHelper.toMessage(event));
				}
			});
		} else {
			Log.v(TAG, "Widevine Controller already exists");
		}
		return this.widevineController;
	}
}
