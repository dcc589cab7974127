/*
 * Wraps an Android DrmManagerClient to check, acquire, remove and inspect Widevine rights for a
 * content path. setWidevineSettings must be called before the rights methods, because every
 * DrmInfoRequest is built from those settings; without them hasRights, acquireRights and
 * removeRights return false. initialize registers client callbacks that re-post each DRM error,
 * event and info notification to the main thread. There they are handed to the single current
 * listener, and error details are first resolved through getLastError. release drops the listener
 * and settings, so notifications still queued are discarded.
 */
package jp.co.welnono.ulizaplayer.drm.widevine;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.utility.Log;

public class WidevineController{

	/* Member	private const */
	private static final String TAG = WidevineController.class.getSimpleName();

	/* Event Listener */
	public interface Listener {
		/** Called when a DrmEvent occurred. */
		void onEvent(DrmEvent DrmEvent);
		/** Called when a DrmInfoEvent occurred. */
		void onEvent(DrmInfoEvent DrmInfoEvent);
		/** Called when a DrmErrorEvent occurred. */
		void onEvent(DrmErrorEvent DrmErrorEvent, String extra);
	};

	/* Member private */
	private DrmManagerClient mDrmManager = null;
	/**
	 * This is the single receiver of forwarded notifications. It is read when each posted runnable
	 * runs, so replacing or clearing it also affects events already queued.
	 */
	private Listener eventListener = null;

	/**
	 * Supplies the server URI, device id, portal and MIME type for every request; it is null until
	 * setWidevineSettings is called, and again after release.
	 */
	private WidevineSettings mSettings = null;
	/* Constructor */
	public WidevineController(Context context) {
		this.mDrmManager = new DrmManagerClient(context);
	}

	/* Getter / Setter */
	public Listener getListener() {
		return eventListener;
	}

	public void setListener(Listener listener) {
		this.eventListener = listener;
	}

	public void setWidevineSettings(WidevineSettings settings) {
		mSettings = settings;
	}

	/* Public Method */

	/**
	 * Widevine Initialize
	 * @param eventListener			Listener for drm events
	 */
	public void initialize(final Context context, Listener eventListener) {
		// Any listener set earlier, for example through setListener, is replaced, and calling
		// initialize again also re-registers the three client listeners below.
		Log.v(TAG, "initialize:");
		// Listener
		this.eventListener = eventListener;

		// DrmManager
		if(null == mDrmManager) {
			Log.v(TAG, "mDrmManager is null");
			mDrmManager = new DrmManagerClient(context);
		} else {
			Log.v(TAG, "mDrmManager is not null");
		}

		// Error detection
		mDrmManager.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
			@Override
			public void onError(DrmManagerClient client, final DrmErrorEvent event) {
				Log.enter(TAG, "onError", "");
				// The error message is used as the content path whose last error is looked up; an
				// empty message is only logged and never reaches the listener.
				final String message = event.getMessage();

				if (TextUtils.isEmpty(message)) {
					Log.e(TAG, "type=" + event.getType() + " lastError=empty message=empty");
					return;
				}

				// Look up the last error recorded for the content
				final String detail = getLastError(message);

				Log.e(TAG, "type=" + event.getType() + " lastError=" + detail + " message=" + message);

				// Posting to the main looper makes the listener run on the UI thread whatever
				// thread delivered the callback, and the listener is checked for null only at that
				// point.
				Handler uiHandler = new Handler(Looper.getMainLooper());
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.enter(TAG, "run", "");
						if(null != WidevineController.this.eventListener) {
							WidevineController.this.eventListener.onEvent(event, detail);
						}
					}
				});
			}
		});
		// Event notification
		mDrmManager.setOnEventListener(new DrmManagerClient.OnEventListener() {
			@Override
			public void onEvent(DrmManagerClient client, final DrmEvent event) {
				Log.enter(TAG, "onEvent", "type=" + event.getType());

				Handler uiHandler = new Handler(Looper.getMainLooper());
				uiHandler.post(new Runnable() {
					@Override
					public void run()
					{
						Log.enter(TAG, "run", "");
						if(null != WidevineController.this.eventListener) {
							WidevineController.this.eventListener.onEvent(event);
						}
					}
				});
			}
		});
		// Info notification
		mDrmManager.setOnInfoListener(new DrmManagerClient.OnInfoListener() {
			@Override
			public void onInfo(DrmManagerClient client, final DrmInfoEvent event) {
				Log.enter(TAG, "onInfo", "type=" + event.getType());
				
				Handler uiHandler = new Handler(Looper.getMainLooper());
				uiHandler.post(new Runnable() {
					@Override
					public void run()
					{
						Log.enter(TAG, "run", "");
						if(null != WidevineController.this.eventListener) {
							WidevineController.this.eventListener.onEvent(event);
						}
					}
				});
			}
		});
	}

	/**
	 * Create DrmInfoRequest
	 *
	 * @return DrmInfoRequest
	 */
	public DrmInfoRequest getDrmInfoRequest(String path) {
		Log.v(TAG, "getDrmInfoRequest:");

		// Without settings no request can be built, and every caller treats this null as failure.
		if (null == mSettings) {
			Log.e(TAG, "WidevineSettings have not set yet");
			return null;
		}

		// Create a Drm info request.
		DrmInfoRequest drmInfoRequest = new DrmInfoRequest(
				DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO,
				mSettings.getMimeType());

		// Set Drm request(Widevine attributes)
		drmInfoRequest.put("WVDRMServerKey", mSettings.getDrmServerUri());
		// The asset path is put into the request exactly as given; callers pass the widevine: URI
		// or local path they want rights for.
		drmInfoRequest.put("WVDeviceIDKey", mSettings.getDeviceId());
		drmInfoRequest.put("WVPortalKey", mSettings.getPortal());
		drmInfoRequest.put("WVAssetURIKey", path);

		return drmInfoRequest;
	}

	/**
	 * Has Rights?
	 * @param contentId		ContentId
	 * @return <code>true</code>if the install state is the availability of the license.<code>false</code> if not.
	 */
	public boolean hasRights(String contentId) {
		Log.v(TAG, "hasRights:");

		// acquireDrmInfo is sent with the same request first, but the answer comes only from
		// checkRightsStatus for PLAY, where anything other than RIGHTS_VALID, such as expired or
		// not installed, yields false.
		DrmInfoRequest drmInfoRequest = getDrmInfoRequest(contentId);
		if(null == drmInfoRequest) {
			Log.d(TAG, "hasRights: Could not obtain DrmInfoRequest: " + contentId);
			return false;
		}
		mDrmManager.acquireDrmInfo(drmInfoRequest);

		int action =  DrmStore.Action.PLAY;
		int status = mDrmManager.checkRightsStatus(contentId, action);
		if (status == DrmStore.RightsStatus.RIGHTS_VALID) {
			Log.d(TAG, "hasRights: Right have been installed and valid: " + contentId);
			return true;
		} else {
			Log.d(TAG, "hasRights: Right have not been installed or expired: " + contentId);
			return false;
		}
	}

	/**
	 * Acquire Rights
	 *
	 * @param contentPath				ContentPath
	 * @param wvStreamId			the WV stream Id
	 * @param ticket			Ticket data
	 */
	public boolean acquireRights(String contentPath, String wvStreamId, String ticket) {
		Log.v(TAG, "acquireRights:");

		int ret = DrmManagerClient.ERROR_NONE;

		DrmInfoRequest drmInfoRequest = getDrmInfoRequest(contentPath);
		if(null == drmInfoRequest) {
			return false;
		}
		// Stream id and ticket are optional; a null value leaves its key out of the request
		// entirely.
		if (null != wvStreamId) {
			drmInfoRequest.put("WVStreamIDKey", wvStreamId);
		}
		if (null != ticket) {
			drmInfoRequest.put("WVCAUserDataKey", ticket);
		}

		if(!contentPath.startsWith("/") && !contentPath.startsWith("file:") && !contentPath.startsWith("widevine:///")) {
			// Remote content
			ret = mDrmManager.acquireRights(drmInfoRequest);

		} else {
			// Local content: pass the file descriptor
			FileInputStream fis;
			String localPath;
			FileDescriptor fd = null;

			try {
				localPath = Uri.parse(contentPath).getPath();
				Log.d(TAG, "path:" + localPath);

				File f = new File(localPath);
				Log.d(TAG, "exists: " + f.exists());
				Log.d(TAG, "canRead: " + f.canRead());

				// The stream stays open across acquireRights so the descriptor named in the
				// request is valid during the call; it is closed afterwards.
				fis = new FileInputStream(localPath);
				fd = fis.getFD();

				if(fd.valid()) {
					drmInfoRequest.put("FileDescriptorKey", fd.toString());
				}

				ret = mDrmManager.acquireRights(drmInfoRequest);
				Log.v(TAG, "acquireRights:" + contentPath + " Ret; " + ret);
				fis.close();

			} catch (IOException e) {
				// If the file cannot be opened or read, rights are still requested, just without
				// the descriptor key.
				ret = mDrmManager.acquireRights(drmInfoRequest);
				Log.v(TAG, "INFO2; acquireRights:" + contentPath + " Ret; " + ret);
			}
		}

		// Any code other than ERROR_NONE becomes false, and the code itself appears only in the
		// log.
		if(ret == DrmManagerClient.ERROR_NONE) {
			Log.v(TAG, "Success; acquireRights:" + contentPath);
			return true;
		} else {
			Log.e(TAG, "Error; acquireRights:" + contentPath + " Ret; " + ret);
			return false;
		}
	}

	/**
	 * Remove Rights
	 * @param contentId			ContentId
	 */
	public boolean removeRights(String contentId) {
		Log.v(TAG, "removeRights:");

		DrmInfoRequest drmInfoRequest = getDrmInfoRequest(contentId);
		if (null == drmInfoRequest) {
			return false;
		}

		mDrmManager.acquireDrmInfo(drmInfoRequest);
		
		// Rights are removed by content id directly; the acquireDrmInfo call above does not affect
		// the outcome.
		if (mDrmManager.removeRights(contentId) == DrmManagerClient.ERROR_NONE) {
			Log.v(TAG, "Success; removeRights: " + contentId);
			return true;
		} else {
			Log.e(TAG, "Error; removeRights: " + contentId);
			return false;
		}
	}

	/**
	 * Return Last Error
	 * @param path
	 * @return
	 */
	public String getLastError(String path) {
		boolean updated = false;
		Uri uri = Uri.parse(path);

		if ("http".equals(uri.getScheme())
				|| "https".equals(uri.getScheme())) {
			Uri.Builder builder = uri.buildUpon();
			builder.scheme("widevine");
			builder.clearQuery().fragment(null);
			uri = builder.build();
			updated = true;
		}

		final String widevinePath = updated ? uri.toString() : path;
		final ContentValues v = acquireConstraints(widevinePath);
		// This gives three outcomes: an empty string when no constraints exist, null when the last
		// error is ok or the key is absent, and otherwise the error text.
		if (v == null) {
			return "";
		}

		String error = v.containsKey("WVLastErrorKey")
				? v.getAsString("WVLastErrorKey") : null;

		return "ok".equals(error) ? null : error;
	}

	/**
	 * Obtain the rights object constraints
	 * @param contentId		ContentId
	 * @return The rights object constraints for the default action, or for play if none
	 */
	public ContentValues acquireConstraints(String contentId) {
		Log.v(TAG, "acquireConstraints:");
		if (null == mDrmManager) {
			return null;
		}

		if (TextUtils.isEmpty(contentId)) {
			return null;
		}

		// Constraints for the DEFAULT action are preferred, and PLAY is queried only when DEFAULT
		// yields null.
		ContentValues v = mDrmManager.getConstraints(contentId, DrmStore.Action.DEFAULT);

		if (v == null) {
			v = mDrmManager.getConstraints(contentId,
					DrmStore.Action.PLAY);
		}

		return v;
	}

	/**
	 * Remove All Rights
	 * @return error code
	 */
	public int removeAllRights() {
		Log.v(TAG, "removeAllRights:");
		// Returns the DrmManagerClient error code unchanged, which is ERROR_NONE on success.
		return mDrmManager.removeAllRights();
	}

	/**
	 * Release Plug-In
	 */
	public void release() {
		Log.v(TAG, "release:");
		if (null != mDrmManager) {
			if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
				Log.v(TAG, "drmManagerClient is released");
			} else {
				Log.v(TAG, "*** drmManagerClient is't released ***");
			}
		}
		// Clearing the listener drops notifications already posted to the main thread. Clearing
		// the settings makes later rights calls fail until setWidevineSettings is called again.
		eventListener = null;
		mSettings = null;
	}

	/**
	 * Dump Constraints
	 * @param contentPath	ContentId
	 */
	public void dumpConstraints(String contentPath) {
		if (TextUtils.isEmpty(contentPath)) {
			return;
		}
		// Normalizes the path: http(s) URLs get the widevine scheme and lose their query but keep
		// any fragment, widevine: URIs lose their query, and local paths under the old save path
		// move to the corrected one.
		if(contentPath.startsWith("http")) {
			Uri uri = Uri.parse(contentPath);
			uri = uri.buildUpon()
					.scheme("widevine")
					.clearQuery()
					.build();
			contentPath = uri.toString();
		} else if (contentPath.startsWith("widevine:")) {
			Uri uri = Uri.parse(contentPath);
			uri = uri.buildUpon()
					.clearQuery()
					.build();
			contentPath = uri.toString();
		} else {
			String oldSavePath = AppSettings.getSavePath();
			String newSavePath = AppSettings.getCorrectSavePath();
			if(!TextUtils.isEmpty(oldSavePath) &&
					!TextUtils.isEmpty(newSavePath) && contentPath.startsWith(oldSavePath)) {
				// String.replace substitutes every occurrence, not only the prefix checked above.
				contentPath = contentPath.replace(oldSavePath, newSavePath);
			}
		}

		final ContentValues v = acquireConstraints(contentPath);
		if (null == v) {
			return;
		}

		// Logs each constraint key with its value; nothing is logged when no constraints exist.
		Set<String> keys = v.keySet();
		for (String string : keys) {
		    Log.d(TAG, "key[" + string + "]: " + v.get(string));
		}
	}
}
