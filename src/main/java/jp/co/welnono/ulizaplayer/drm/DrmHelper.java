package jp.co.welnono.ulizaplayer.drm;

import android.drm.DrmEvent;

/**
 * Helpers for the android.drm (Widevine classic) framework.
 */
public class DrmHelper {

	/**
	 * One line for the log: the event class (DrmEvent, DrmInfoEvent or DrmErrorEvent), its type,
	 * the unique id of the DrmManagerClient session and the event message.
	 * @param event	the event, may be null
	 * @return message text
	 */
	public static String toMessage(DrmEvent event) {
		if (null == event) {
			return "null";
		}
		return event.getClass().getSimpleName() + "{type=" + event.getType()
				+ ", uniqueId=" + event.getUniqueId() + ", message=" + event.getMessage() + "}";
	}
}
