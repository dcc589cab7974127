package jp.co.welnono.ulizaplayer.drm.widevine;

import android.content.Context;
import android.provider.Settings;

/**
 * Values WidevineController puts into each DrmInfoRequest: the mime type, the DRM server, the
 * device id and the portal. The device id is the ANDROID_ID of the device the Builder's context
 * runs on.
 */
public class WidevineSettings {

	/* Member private */
	private final String mMimeType;
	private final String mDrmServerUri;
	private final String mDeviceId;
	private final String mPortal;

	/* Constructor */
	private WidevineSettings(String mimeType, String drmServerUri, String deviceId, String portal) {
		mMimeType = mimeType;
		mDrmServerUri = drmServerUri;
		mDeviceId = deviceId;
		mPortal = portal;
	}

	/* Getter */
	public String getMimeType() {
		return mMimeType;
	}

	public String getDrmServerUri() {
		return mDrmServerUri;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getPortal() {
		return mPortal;
	}

	/* Builder */
	public static class Builder {
		private final Context mContext;
		private String mMimeType;
		private String mDrmServerUri;
		private String mPortal;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setMimeType(String mimeType) {
			mMimeType = mimeType;
			return this;
		}

		public Builder setDrmServerUri(String drmServerUri) {
			mDrmServerUri = drmServerUri;
			return this;
		}

		public Builder setPortal(String portal) {
			mPortal = portal;
			return this;
		}

		public WidevineSettings build() {
			return new WidevineSettings(mMimeType, mDrmServerUri,
					Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID),
					mPortal);
		}
	}
}
