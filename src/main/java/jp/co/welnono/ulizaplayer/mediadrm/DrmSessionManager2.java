/*
 * Combines ExoPlayer's DrmSessionManager and DrmSession in one object, so one result serves both
 * roles; releaseSession only logs, and releasing is left to closeSession.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;

import jp.co.welnono.ulizaplayer.utility.Log;

public abstract class DrmSessionManager2 implements
        DrmSessionManager,
        DrmSession {
    public void releaseSession(DrmSession drmSession) {
        Log.d("DrmSessionManager", "Enter close, however close may be available yet, please call closeSession");
    }

    public abstract void closeSession();
    public abstract void setEventListener(ExoMediaDrm.OnEventListener eventListener);
}
