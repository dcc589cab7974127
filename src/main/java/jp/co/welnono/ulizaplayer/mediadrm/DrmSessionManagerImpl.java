/*
 * Presents one MediaDrmCryptoSession to ExoPlayer as both the DRM session manager and the only DRM
 * session, since acquireSession returns this object. State, crypto object, scheme UUID and
 * properties are read straight from the wrapped session, which this class never opens or fills
 * with keys. canAcquireSession judges a format's Widevine data and scheme type, and
 * getExoMediaCryptoType turns that judgement into the crypto class the renderers check. Only
 * closeSession ends the shared session.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.os.Looper;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.UnsupportedMediaCrypto;
import com.google.android.exoplayer2.util.Util;

import java.util.Map;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.utility.Log;

public class DrmSessionManagerImpl extends DrmSessionManager2 {
    private static final String TAG = DrmSessionManagerImpl.class.getSimpleName();
    private final MediaDrmCryptoSession mediaDrmCryptoSession;
    private Exception lastException;

    public DrmSessionManagerImpl(MediaDrmCryptoSession mediaDrmCryptoSession) {
        this.mediaDrmCryptoSession = mediaDrmCryptoSession;
    }

    @Override
    public final int getState() {
        return mediaDrmCryptoSession.state;
    }

    @Override
    public final FrameworkMediaCrypto getMediaCrypto() {
        // Only states 3 and 4 pass. openSession sets state 3 before initCryptoSession runs, so the
        // value returned can still be null while the state is 3.
        int state = mediaDrmCryptoSession.state;

        // 3: opened, 4: opened with keys
        if (state != 3 && state != 4) {
            throw new IllegalStateException();
        }
        return mediaDrmCryptoSession.mediaCrypto;
    }

    @Override
    public byte[] getOfflineLicenseKeySetId() {
        return new byte[0];
    }

    @Override
    public Map<String, String> queryKeyStatus() {
        return null;
    }

    @Override
    public final DrmSession.DrmSessionException getError() {
        return (DrmSession.DrmSessionException) lastException;
    }


    /**
     * These four property accessors go straight to the framework drm instance. They must be called
     * before closeSession, which releases that instance and sets the reference to null.
     */
    public final String getPropertyString(String key) {
        return mediaDrmCryptoSession.frameworkMediaDrm.getPropertyString(key);
    }

    public final void setPropertyString(String key, String value) {
        mediaDrmCryptoSession.frameworkMediaDrm.setPropertyString(key, value);
    }

    public final byte[] getPropertyByteArray(String key) {
        return mediaDrmCryptoSession.frameworkMediaDrm.getPropertyByteArray(key);
    }

    public final void setPropertyByteArray(String key, byte[] value) {
        mediaDrmCryptoSession.frameworkMediaDrm.setPropertyByteArray(key, value);
    }

    @Override
    public void closeSession() {
        Log.enter(TAG, "closeSession", "");
        // A wrapped session that never opened also reports 0. In that case this early return skips
        // MediaDrmCryptoSession.closeSession and the drm release it does.
        if (mediaDrmCryptoSession.state == 0) {
            Log.d(TAG, "Session has been closed already");
            return;
        }
        lastException = null;
        mediaDrmCryptoSession.closeSession();
    }

    @Override
    public void setEventListener(ExoMediaDrm.OnEventListener listener) {
        // FrameworkMediaDrm keeps one listener, so this replaces the logging listener set in the
        // MediaDrmCryptoSession constructor.
        mediaDrmCryptoSession.frameworkMediaDrm.setOnEventListener(listener);
    }

    public boolean canAcquireSession(DrmInitData drmInitData) {
        Log.enter(TAG, "canAcquireSession");
        DrmInitData.SchemeData schemeData = DashDrmConstants.getSchemeData(drmInitData, DashDrmConstants.WIDEVINE_UUID);

        if (schemeData == null) {
            return false;
        }
        String schemeType = drmInitData.schemeType;

        if (schemeType == null || "cenc".equals(schemeType)) {
            return true;
        }
        // These schemes need API 24: for example, "cbcs" gives false on SDK 23 and true on 24. A
        // null type, "cenc" and any unlisted type are accepted.
        if ("cbc1".equals(schemeType) || "cbcs".equals(schemeType) || "cens".equals(schemeType)) {
            return Util.SDK_INT >= 24;
        }
        return true;
    }

    @Override
    public DrmSession acquireSession(Looper playbackLooper, DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        Log.enter(TAG, "open", "");
        // Every call returns this same object, so all renderers share the one wrapped session and
        // no session is opened per format.
        return this;
    }

    /**
     * Formats the old canAcquireSession refused get UnsupportedMediaCrypto, which the renderers
     * report as unsupported DRM.
     */
    @Override
    public Class<? extends ExoMediaCrypto> getExoMediaCryptoType(Format format) {
        // A clear format with no drmInitData still gets FrameworkMediaCrypto. A format gets
        // UnsupportedMediaCrypto only if its Widevine data is missing or its scheme needs a newer
        // SDK.
        return format.drmInitData == null || canAcquireSession(format.drmInitData)
                ? FrameworkMediaCrypto.class : UnsupportedMediaCrypto.class;
    }

    @Override
    public UUID getSchemeUuid() {
        return mediaDrmCryptoSession.uuid;
    }

    /**
     * acquire and release only count references in ExoPlayer; they do nothing here, so the one
     * shared session stays open until closeSession is called.
     */
    @Override
    public void acquire(DrmSessionEventListener.EventDispatcher eventDispatcher) {
    }

    @Override
    public void release(DrmSessionEventListener.EventDispatcher eventDispatcher) {
    }

    @Override
    public void releaseSession(DrmSession drmSession) {
        Log.enter(TAG, "close", "");
    }
}
