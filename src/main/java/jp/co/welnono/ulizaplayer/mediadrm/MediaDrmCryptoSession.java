/*
 * Owns one framework drm instance for a scheme UUID and at most one session on it, tracked by
 * state 0, 3 or 4. The expected order is construction, openSession, then initCryptoSession to
 * create the MediaCrypto. After that come either getKeyRequest and provideKeyResponse or
 * restoreKey, each of which moves the state to 4. closeSession releases the instance for good.
 * Provisioning requests pass straight through, and the static removeKeys works on its own
 * short-lived MediaDrm.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.utility.Log;

public class MediaDrmCryptoSession {
    private static final String TAG = MediaDrmCryptoSession.class.getSimpleName();
    final UUID uuid;
    FrameworkMediaDrm frameworkMediaDrm = null;
    FrameworkMediaCrypto mediaCrypto;
    // 0: closed, 3: opened, 4: opened with keys
    int state = 0;
    byte[] sessionId;

    /**
     * Throws so that no object can exist without a scheme UUID and a drm instance.
     */
    private MediaDrmCryptoSession() {
        throw new IllegalStateException();
    }

    public MediaDrmCryptoSession(UUID uuid) throws UnsupportedSchemeException {
        this.uuid = uuid;
        try {
            frameworkMediaDrm = FrameworkMediaDrm.newInstance(uuid);
        } catch (UnsupportedDrmException e) {
            // When the device lacks the scheme, callers see the platform's exception type rather
            // than ExoPlayer's.
            throw new UnsupportedSchemeException(e.getMessage());
        }
        frameworkMediaDrm.setOnEventListener(new ExoMediaDrm.OnEventListener() {
            @Override
            public void onEvent(ExoMediaDrm mediaDrm, byte[] sessionId, int event, int extra, byte[] data) {
                Log.enter(TAG, "ExoMediaDrm.OnEventListener#onEvent", "event=" + event + ", extra=" + extra);
            }
        });
    }

    public void openSession() throws MediaDrmException {
        // Calling again while open keeps the existing session and its state, so restoreKey can
        // call this after an earlier open.
        if (sessionId!=null) {
            return;
        }
        sessionId = frameworkMediaDrm.openSession();
        state = 3;
    }

    public void closeSession() {
        // 参照を破棄するだけでGCに任せる
        if (mediaCrypto != null) {
            mediaCrypto = null;
        }
        // Closing is final for this object, also for one whose session never opened (as for
        // provisioning). The drm instance is released, so opening again needs a new
        // MediaDrmCryptoSession.
        if (frameworkMediaDrm != null) {
            if (sessionId != null) {
                frameworkMediaDrm.closeSession(sessionId);
            }
            frameworkMediaDrm.release();
            frameworkMediaDrm = null;
        }

        sessionId = null;
        state = 0;
    }

    /** note: conceptually, initcryptosession causes MediaCrypto to be created. */
    public void initCryptoSession() throws MediaCryptoException, IllegalStateException {
        if (sessionId == null) {
            throw new IllegalStateException("session has been closed");
        }
        // Repeat calls reuse the first MediaCrypto, which the manager's getMediaCrypto hands out.
        if (mediaCrypto != null) {
            return;
        }
        mediaCrypto = frameworkMediaDrm.createMediaCrypto(sessionId);
    }

    public ExoMediaDrm.KeyRequest getKeyRequest(List<DrmInitData.SchemeData> schemeDatas,
                                                int keyType,
                                                HashMap<String, String> optionalParameters)
            throws NotProvisionedException, IllegalStateException {
        if (sessionId == null) {
            throw new IllegalStateException("session has been closed");
        }

        return frameworkMediaDrm.getKeyRequest(sessionId,
                schemeDatas,
                keyType,
                optionalParameters);
    }

    public byte[] provideKeyResponse(byte[] response)
            throws DeniedByServerException, NotProvisionedException, IllegalStateException {
        if (sessionId == null) {
            throw new IllegalStateException("session has been closed");
        }
        // For offline key types the framework returns the key set id that restoreKey and
        // removeKeys later take. The state becomes 4 only if no exception was thrown.
        byte[] key = frameworkMediaDrm.provideKeyResponse(sessionId, response);

        state = 4;
        return key;
    }

    public void restoreKey(byte[] keySetId) throws MediaCryptoException, MediaDrmException {
        Log.enter(TAG, "restoreKey", "");
        if (keySetId == null || keySetId.length == 0) {
            Log.d(TAG, "restoreKey: ignore empty keySetId");
            return;
        }
        // The crypto object is created before the keys are restored, and the state moves to 4 only
        // after restoreKeys succeeds. A null or empty id leaves the state as it was.
        openSession();
        initCryptoSession();
        frameworkMediaDrm.restoreKeys(sessionId, keySetId);
        state = 4;
    }


    /**
     *  オフラインライセンスの状態を確認する
     *
     * @return true:期限切れ
     */
    public boolean isExpired() {
        final Map<String, String> keyStatus = frameworkMediaDrm.queryKeyStatus(sessionId);

        if (keyStatus.isEmpty()) {
            return false;
        }

        // An empty status map, a non-Widevine UUID or a map without LicenseDurationRemaining all
        // count as not expired.
        if (uuid.equals(DashDrmConstants.WIDEVINE_UUID)) {
            if (keyStatus.containsKey("LicenseDurationRemaining")) {
                try {
                    // For example, LicenseDurationRemaining "120" gives false, "0" with
                    // PlaybackDurationRemaining "0" gives false, and "0" with "3600" gives true. A
                    // missing PlaybackDurationRemaining makes parseLong throw, so that case and
                    // any unparsable number end in true.
                    if (Long.parseLong(keyStatus.get("LicenseDurationRemaining")) > 0) {
                        return false;
                    }
                    if (Long.parseLong(keyStatus.get("PlaybackDurationRemaining"))==0) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    // Do nothing
                }
                return true;
            }
        }
        return false;
    }

    public void dumpSession() {
    }

    /**
     * keySetIdでDRMキーを削除する
     * 異常系処理を行うユーティリティ的な処理
     *
     * @param uuid ドライバのUUID
     * @param keySetId 削除キー
     */
    public static void removeKeys(UUID uuid, byte[] keySetId) {
        MediaDrm mediaDrm;
        byte[] sessionId = null;

        if (uuid == null || keySetId == null || keySetId.length == 0) {
            return;
        }
        try {
            // A fresh MediaDrm lets keys be removed without any MediaDrmCryptoSession. A null or
            // empty input or an unsupported scheme returns quietly.
            mediaDrm = new MediaDrm(uuid);
        } catch (UnsupportedSchemeException e) {
            return;
        }

        try {
            sessionId = mediaDrm.openSession();
        } catch (Exception e) {
            Log.w(TAG, "Unable to removeKeys: ");
        }

        // A failed openSession leaves sessionId null, so the instance is only released here and
        // not closed.
        if (sessionId == null || sessionId.length == 0) {
            Log.w(TAG, "Unable to open Session for UUID=" + uuid);
            mediaDrm.release();
            return;
        }

        // restoreKeys & removeKeys は処理実行、例外は無視する
        try {
            mediaDrm.restoreKeys(sessionId, keySetId);
            mediaDrm.removeKeys(sessionId);
        } catch (Exception e) {
            Log.w(TAG, "Unable to restore/remove keys: " + Util.dumpByteAsHex(keySetId));
        }
        // Reached whether or not restore and remove succeeded, so the session is closed and the
        // instance released on both paths.
        mediaDrm.closeSession(sessionId);
        mediaDrm.release();
    }

    /**
     * Works before openSession, but only while the drm instance has not been released by
     * closeSession.
     */
    public ExoMediaDrm.ProvisionRequest getProvisionRequest() {
        // Provisionリクエスト取得 -> サーバーからの返信をprovideProvisionResponseで処理
        return frameworkMediaDrm.getProvisionRequest();
    }

    public void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        frameworkMediaDrm.provideProvisionResponse(response);
    }
}
