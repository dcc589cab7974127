/*
 * Fetches a DASH manifest, looks in its first period for Widevine protection data, and obtains a
 * license so that a ready DrmSessionManager2 can be handed to a Callback. Control runs from
 * startAcquire through a single manifest load whose results are posted to a private HandlerThread.
 * There checkContentProtected stores the found init data and calls initializeDrmCryptoSession.
 * That method either requests a streaming license, or, for a local (non-http) url, restores or
 * fetches an offline license whose keySetId is kept in a file beside the content. A
 * NotProvisionedException starts provisioning, which retries the session setup afterwards;
 * outcomes reach the Callback through onLoadCompleted, and the LicenseRequestExecutor performs the
 * network exchanges.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.content.Context;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

public class DashDrmLicenseLoader implements ManifestFetcher.ManifestCallback<DashManifest> {
    private static final String TAG = DashDrmLicenseLoader.class.getSimpleName();

    /**
     * Status codes passed to Callback.onLoadFailed as the reason; STATUS_LOADED_SUCCESSFULLY goes
     * with a successful load, but onLoadCompleted drops it and hands only the session manager to
     * the callback.
     */
    public static final int STATUS_LOADED_SUCCESSFULLY = 0;
    public static final int STATUS_FAILED_LICENSE_ACQUISITION = -1;
    public static final int STATUS_FAILED_MPD_LOAD = -2;
    public static final int STATUS_CANCELLED = 1;
    /**
     * 0x80000000 is Integer.MIN_VALUE, so this code is negative like the other failure codes.
     */
    public static final int STATUS_ERROR_UNKNOWN = 0x80000000;
    public static final int STATUS_LOADED_NO_PROTECTION = 2;
    public static final int STATUS_LOADED_NOT_SUPPORTED_DRM = 3;

    /**
     * Upper bound in bytes for a keySetId file; loadKeySetId rejects empty files and files larger
     * than this.
     */
    private static final int MAX_BYTEBUFFER_LENGTH = 1024;
    /**
     * Name of the file holding the offline keySetId, placed in the same directory as the local
     * content path.
     */
    private static final String FILENAME_KEYSETID = "keysetid";

    /**
     * Receives the outcome on the loader's HandlerThread, since every report is made from a
     * runnable posted to the handler; onLoadFailed gets the causing exception or null.
     */
    public interface Callback {
        void onLoadCompleted(DrmSessionManager2 drmSessionMgr);
        void onLoadFailed(int reason, Exception e);
    }

    /**
     * Performs the network round trips for license and provisioning; a null or empty returned
     * array is treated by the callers as a failure, the same as a thrown exception.
     */
    public interface LicenseRequestExecutor {
        byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] initData) throws MediaDrmRequestFailedException;
        byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmRequestFailedException;
    }

    private boolean canceled = false;
    /**
     * Set to true just before a successful report; onLoadCompleted uses it to choose the success
     * callback.
     */
    private boolean completed = false;
    private final Context context;
    private final UUID uuid;
    private final String userAgent;
    private DashManifest manifest = null;
    private ManifestFetcher<DashManifest> manifestFetcher;
    private DefaultDataSource manifestDataSource;
    private String url;

    private final LicenseRequestExecutor licenseRequestExecutor;
    private final Callback callback;

    private HandlerThread handlerThread;
    private final MyHandler handler;

    /**
     * Blocks a second provisioning run and makes initializeDrmCryptoSession return early while one
     * is pending; cleared in the provisioning runnable's finally block.
     */
    private boolean isProvisioning;

    /**
     * Widevine-only init data chosen by checkContentProtected; initializeDrmCryptoSession reports
     * an error if it is unset, and the retry after provisioning reuses it.
     */
    private DrmInitData drmInitData;

    /**
     * Cancels first when no success has been reached, so a late result is dropped, then stops the
     * HandlerThread, whose pending posts will no longer run.
     */
    public void quit() {
        if (!completed) {
            cancel();
        }

        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * The uuid is fixed to Widevine regardless of arguments, and a dedicated HandlerThread is
     * started so that all loading and DRM work runs off the caller's thread.
     */
    public DashDrmLicenseLoader(Context context, String userAgent, String url, Looper templateLooper,
                                LicenseRequestExecutor licenseRequestExecutor, Callback callback) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
        this.uuid = DashDrmConstants.WIDEVINE_UUID;

        // The thread must be started before getLooper is called, otherwise no looper exists for
        // the handler.
        this.handlerThread = new HandlerThread(TAG);
        this.handlerThread.start();
        this.handler = new MyHandler(this, this.handlerThread.getLooper());

        this.licenseRequestExecutor = licenseRequestExecutor;
        this.callback = callback;

        this.isProvisioning = false;
    }

    private boolean isLocalContent() {
        if (TextUtils.isEmpty(url))
            return false;

        return !url.startsWith("http:") && !url.startsWith("https:");
    }

    /**
     * Only begins the work; the result arrives later through the Callback.
     */
    public synchronized void startAcquire() {
        startLoadMpd(this.url);
    }

    /**
     * Builds a fresh data source with cross-protocol redirects disabled and asks for one manifest
     * load, passing the handler's looper and this loader as the callback.
     */
    private void startLoadMpd(String url) {
        Log.enter(TAG, "startLoadMpd", "url=" + url);
        DashManifestParser parser = new DashManifestParser();
        manifestDataSource = new DefaultDataSource(context, userAgent, false);
        manifestFetcher = new ManifestFetcher<>(url, manifestDataSource, parser);
        manifestFetcher.singleLoad(handler.getLooper(), this);
    }

    /**
     * A null token removes every runnable still queued on the handler; work already running is not
     * stopped, but its final report is dropped by the canceled check in onLoadCompleted.
     */
    public synchronized void cancel() {
        Log.enter(TAG, "cancel", "");
        canceled = true;
        completed = false;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean canceled() {
        return canceled;
    }

    /**
     * True only after a successful load that was not cancelled afterwards.
     */
    public boolean completed() {
        return !canceled && completed;
    }

    /**
     * Stores the manifest and defers the protection check to the handler thread; ignored after
     * cancel.
     */
    @Override
    public void onSingleManifest(final DashManifest manifest) {
        Log.enter(TAG, "onSingleManifest", "manifest=" + manifest);
        if (canceled) {
            return;
        }
        this.manifest = manifest;
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkContentProtected();
            }
        });
    }

    /**
     * Reports STATUS_FAILED_MPD_LOAD with the IOException from the handler thread; ignored after
     * cancel.
     */
    @Override
    public void onSingleManifestError(final IOException e) {
        Log.enter(TAG, "onSingleManifestError", "exception=" + e);
        if (canceled) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Unable to load MPD", e);
                onLoadCompleted(STATUS_FAILED_MPD_LOAD, e);
            }
        });
    }

    /**
     * Decides between no protection, unsupported DRM and license acquisition from the first Period
     * only; a missing manifest or an empty period list reports STATUS_ERROR_UNKNOWN.
     */
    private void checkContentProtected() {
        Log.enter(TAG, "checkContentProtected", "");

        if (this.manifest == null) {
            Log.d(TAG, "No manifest has been loaded");
            onLoadCompleted(STATUS_ERROR_UNKNOWN, null);
            return;
        }

        if (this.manifest.getPeriodCount() == 0) {
            Log.d(TAG, "No Period was found from manifest");
            onLoadCompleted(STATUS_ERROR_UNKNOWN, null);
            return;
        }

        boolean isProtected = false;

        // only the first Period is examined
        Period period = this.manifest.getPeriod(0);
        DrmInitData myDrmInitData = null;
        DrmInitData.SchemeData mySchemeData = null;
        scan:
        for (int co = 0; co < period.adaptationSets.size(); ++co) {
            AdaptationSet adaptationSet = period.adaptationSets.get(co);
            if (adaptationSet.type == -1) {
                // skip unknown adaptationSet
                continue;
            }

            // Example: if representation 0 carries only another DRM system, isProtected becomes
            // false; if representation 1 then carries Widevine data, isProtected becomes true and
            // the scan ends there.
            int nRepresentation = adaptationSet.representations.size();
            for (int cr = 0; cr < nRepresentation; ++cr) {
                Representation r = adaptationSet.representations.get(cr);
                // Each representation's drmInitData is examined in turn until a Widevine match ends
                // the scan.
                myDrmInitData = r.format.drmInitData;
                if (myDrmInitData != null) {
                    DrmInitData.SchemeData schemeData = DashDrmConstants.getSchemeData(myDrmInitData, DashDrmConstants.WIDEVINE_UUID);
                    if (schemeData != null) {
                        // A Widevine entry without data is skipped and leaves isProtected as an
                        // earlier representation set it.
                        if (schemeData.data == null) {
                            continue;
                        }
                        byte[] data = schemeData.data;
                        // The uuid is always Widevine here, so this branch always runs;
                        // parseSchemeSpecificData returns the payload inside a Widevine PSSH box,
                        // or null when the bytes are not such a box, in which case the raw data is
                        // kept.
                        if (uuid.equals(DashDrmConstants.WIDEVINE_UUID)) {
                            data = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, DashDrmConstants.WIDEVINE_UUID);
                            if (data == null) {
                                data = schemeData.data;
                            }
                        }

                        Log.d(TAG, "Store schemeData for UUID=" + uuid.toString() + ", type=" + myDrmInitData.schemeType + ", data(" + data.length + ")=" + Util.dumpByteAsHex(data));
                        // Rebuilt with the loader's uuid so that later lookups by that uuid find
                        // it.
                        mySchemeData = new DrmInitData.SchemeData(uuid, schemeData.mimeType, data);
                        isProtected = true;
                    } else {
                        // A representation that carries only other DRM systems leaves isProtected
                        // false.
                        isProtected = false;
                    }

                    // mySchemeData is set only in the Widevine branch above, so it is non-null
                    // exactly when the current or an earlier representation matched.
                    if (mySchemeData != null && mySchemeData.matches(DashDrmConstants.WIDEVINE_UUID)) {
                        myDrmInitData = new DrmInitData(mySchemeData);
                        // This break leaves both loops, so the first Widevine match decides the
                        // result.
                        break scan;
                    }
                }
            }
        }

        // Without a Widevine match, isProtected reflects the last representation that carried DRM
        // data, so content whose representations list only other systems is reported as
        // STATUS_LOADED_NO_PROTECTION.
        if (isProtected) {
            // myDrmInitData holds the Widevine scheme data found by the scan.
            if (myDrmInitData == null || DashDrmConstants.getSchemeData(myDrmInitData, DashDrmConstants.WIDEVINE_UUID) == null) {
                Log.d(TAG, "Content is protected, but found no scheme data in MPD");
                onLoadCompleted(STATUS_LOADED_NOT_SUPPORTED_DRM, null);
                return;
            }

            // Kept in a field so that the retry posted after provisioning can use it again.
            this.drmInitData = myDrmInitData;
            initializeDrmCryptoSession();
        } else {
            Log.d(TAG, "Content is not protected");
            onLoadCompleted(STATUS_LOADED_NO_PROTECTION, null);
        }
    }

    /**
     * Reports success only when completed is set and obj is a DrmSessionManager2; every other case
     * becomes onLoadFailed with the status and obj when it is an Exception. After cancel nothing
     * is reported.
     */
    private void onLoadCompleted(int status, Object obj) {
        Log.enter(TAG, "onLoadCompleted", "status=" + status + ", obj=" + obj);

        if (canceled()) {
            return;
        }

        if (completed && obj instanceof DrmSessionManager2) {
            this.callback.onLoadCompleted((DrmSessionManager2)obj);
        } else {
            if (obj != null && obj instanceof Exception)
                callback.onLoadFailed(status, (Exception)obj);
            else
                callback.onLoadFailed(status, null);
        }
    }

    /**
     * Opens a MediaDrm session and installs keys. A remote url gets a streaming license; a local
     * url first tries the stored offline keySetId, and otherwise fetches a new offline license and
     * saves its keySetId. Each failure branch closes the session before reporting.
     */
    private void initializeDrmCryptoSession() {
        Log.enter(TAG, "initializeDrmCryptoSession", "");

        // Returns without reporting; the provisioning runnable calls this method again when it is
        // done.
        if (isProvisioning) {
            Log.d(TAG, "initializeDrmCryptoSession: cancel since provisioning is in process");
            return;
        }

        UUID uuid = this.uuid;
        if (drmInitData == null || DashDrmConstants.getSchemeData(drmInitData, uuid) == null) {
            Log.d(TAG, "initializeDrmCryptoSession: drmInitData was not set yet");
            onLoadCompleted(STATUS_ERROR_UNKNOWN, null);
            return;
        }

        DrmInitData.SchemeData schemeData = DashDrmConstants.getSchemeData(drmInitData, uuid);
        MediaDrmCryptoSession cryptoSession = null;
        byte[] keySetId = null;
        boolean hasAvailableKeySet = false;
        try {
            cryptoSession = new MediaDrmCryptoSession(uuid);
            if (!isLocalContent()) {
                // streaming mode
                Log.d(TAG, "initializeDrmCryptoSession: initialize session for streaming");
                cryptoSession.openSession();
                cryptoSession.initCryptoSession();
                // Streaming keys live only as long as the session, so no keySetId is kept on this
                // path.
                ExoMediaDrm.KeyRequest request = cryptoSession.getKeyRequest(Collections.singletonList(schemeData), MediaDrm.KEY_TYPE_STREAMING, null);
                if (request == null) {
                    cryptoSession.closeSession();
                    Log.d(TAG, "No KeyRequest was obtained from MediaDrm");
                    onLoadCompleted(STATUS_ERROR_UNKNOWN, null);
                    return;
                }

                byte[] result;
                try {
                    result = this.licenseRequestExecutor.executeKeyRequest(uuid, request, schemeData.data);
                    // A null or empty response is turned into an exception so that the catch
                    // reports STATUS_FAILED_LICENSE_ACQUISITION; the exception passed on is then
                    // that RuntimeException.
                    if (result == null || result.length == 0)
                        throw new RuntimeException();
                } catch (Exception e) {
                    Log.d(TAG, "Failed to obtain KeyResponse", e);
                    cryptoSession.closeSession();
                    onLoadCompleted(STATUS_FAILED_LICENSE_ACQUISITION, e);
                    return;
                }

                try {
                    cryptoSession.provideKeyResponse(result);
                } catch (Exception e) {
                    Log.d(TAG, "Unable to provide KeyResponse", e);
                    cryptoSession.closeSession();
                    onLoadCompleted(STATUS_FAILED_LICENSE_ACQUISITION, e);
                    return;
                }

                // completed must be set before the call, since onLoadCompleted routes to the
                // success callback only when it is true.
                completed = true;
                onLoadCompleted(STATUS_LOADED_SUCCESSFULLY,
                        new DrmSessionManagerImpl(cryptoSession));
                return;
            }

            // local mode
            Log.d(TAG, "initializeDrmCryptoSession: initialize session for local playback");
            File keySetIdFile = getKeySetIdFile();
            if (!keySetIdFile.exists()) {
                Log.d(TAG, "initializeDrmCryptoSession: keySetId file not exist");
            } else {
                // loadKeySetId returns null for a missing, empty, oversized or short-read file; a
                // restoreKey failure is only logged, so the flow falls through to fetching a new
                // license.
                keySetId = loadKeySetId(keySetIdFile);
                if (keySetId != null) {
                    try {
                        cryptoSession.restoreKey(keySetId);
                        Log.d(TAG, "initializeDrmCryptoSession: restoreKey successfully");
                        hasAvailableKeySet = true;
                    } catch (Exception e) {
                        Log.d(TAG, "initializeDrmCryptoSession: Failed to restoreKey", e);
                    }
                }
            }

            if (hasAvailableKeySet) {
                // Restored keys are reused only when the session reports that they have not
                // expired; otherwise they are discarded below.
                if (!cryptoSession.isExpired()) {
                    Log.d(TAG, "initializeDrmCryptoSession: crypto session is available");
                    completed = true;
                    onLoadCompleted(STATUS_LOADED_SUCCESSFULLY,
                            new DrmSessionManagerImpl(cryptoSession));
                    return;
                } else {
                    Log.d(TAG, "initializeDrmCryptoSession: crypto session has expired, discard session");
                }
            }

            // Closes the session used for the restore attempt and releases the stored keys,
            // ignoring errors; keySetId stays null when no file existed, so nothing is removed in
            // that case.
            try {
                cryptoSession.closeSession();
                cryptoSession = null;

                // discard old keySetId anyway
                if (keySetId != null && keySetId.length > 0) {
                    MediaDrmCryptoSession.removeKeys(uuid, keySetId);
                }
            } catch (Exception e) {
                Log.d(TAG, "initializeDrmCryptoSession: failed discarding session (only informative)", e);
            }

            // initialize MediaDrm and KeySession as offline mode
            Log.d(TAG, "initializeDrmCryptoSession: initialize session for local playback");
            // A new session is needed because the earlier one was closed above.
            cryptoSession = new MediaDrmCryptoSession(uuid);
            cryptoSession.openSession();
            cryptoSession.initCryptoSession();
            // Offline keys make provideKeyResponse return a keySetId that can be saved and
            // restored later.
            ExoMediaDrm.KeyRequest request = cryptoSession.getKeyRequest(Collections.singletonList(schemeData), MediaDrm.KEY_TYPE_OFFLINE, null);
            if (request == null) {
                cryptoSession.closeSession();
                Log.d(TAG, "No KeyRequest was obtained from MediaDrm");
                onLoadCompleted(STATUS_ERROR_UNKNOWN, null);
                return;
            }

            byte[] result;
            try {
                result = this.licenseRequestExecutor.executeKeyRequest(uuid, request, schemeData.data);
                if (result == null || result.length == 0)
                    throw new RuntimeException();
            } catch (Exception e) {
                Log.d(TAG, "Failed to obtain KeyResponse", e);
                cryptoSession.closeSession();
                onLoadCompleted(STATUS_FAILED_LICENSE_ACQUISITION, e);
                return;
            }

            try {
                keySetId = cryptoSession.provideKeyResponse(result);
                // Always true at this point, because the streaming branch has already returned.
                if (isLocalContent()) {
                    if (keySetId != null && keySetId.length > 0) {
                        Util.saveFile(getKeySetIdFile(), keySetId);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Unable to provide KeyResponse", e);
                cryptoSession.closeSession();
                onLoadCompleted(STATUS_FAILED_LICENSE_ACQUISITION, e);
                return;
            }

            completed = true;
            onLoadCompleted(STATUS_LOADED_SUCCESSFULLY,
                    new DrmSessionManagerImpl(cryptoSession));
        }
        catch (NotProvisionedException e) {
            Log.d(TAG, "Device is not provisioned, try to provision");
            startProvisioning();

            // release MediaDrmCryptoSession
            if (cryptoSession != null) {
                cryptoSession.closeSession();
            }
        }
        catch (Exception e) {
            Log.d(TAG, "Unable to initialize crypto session and/or KeyRequest", e);
            // release MediaDrmCryptoSession
            if (cryptoSession != null) {
                cryptoSession.closeSession();
            }
            onLoadCompleted(STATUS_LOADED_NOT_SUPPORTED_DRM, null);
        }
    }

    /**
     * Runs provisioning on the handler thread with its own short-lived session; on success it
     * queues a new call to initializeDrmCryptoSession, and on failure it reports
     * STATUS_FAILED_LICENSE_ACQUISITION.
     */
    private void startProvisioning() {
        Log.enter(TAG, "startProvisioning", "");
        if (isProvisioning) {
            Log.d(TAG, "startProvisioning: provisioning process is in process");
            return;
        }

        isProvisioning = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                MediaDrmCryptoSession cryptoSession = null;
                try {
                    cryptoSession = new MediaDrmCryptoSession(uuid);
                    ExoMediaDrm.ProvisionRequest provisionRequest = cryptoSession.getProvisionRequest();
                    // A missing request clears isProvisioning and reports STATUS_ERROR_UNKNOWN;
                    // the finally block still closes the session.
                    if (provisionRequest == null) {
                        Log.d(TAG, "startProvisioning::run: No ProvisionRequest was provided");
                        isProvisioning = false;
                        onLoadCompleted(STATUS_ERROR_UNKNOWN, null);
                        return;
                    }

                    byte[] result;

                    result = licenseRequestExecutor.executeProvisionRequest(uuid, provisionRequest);
                    if (result == null || result.length == 0)
                        throw new RuntimeException();

                    cryptoSession.provideProvisionResponse(result);

                    Log.d(TAG, "startProvisioning::run: Provisioning was successful");

                    // Posted rather than called directly so that it runs after the finally block
                    // has cleared isProvisioning; a direct call would see the flag still set and
                    // return without doing anything.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            initializeDrmCryptoSession();
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, "Failed to obtain ProvisionResponse", e);
                    onLoadCompleted(STATUS_FAILED_LICENSE_ACQUISITION, e);
                } finally {
                    isProvisioning = false;
                    if (cryptoSession != null) {
                        cryptoSession.closeSession();
                    }
                }
            }
        });
    }

    /**
     * Example: url "/data/content/a/manifest.mpd" gives "/data/content/a/keysetid". A url with no
     * parent directory gives a null dir, and the file then resolves to a relative "keysetid".
     */
    private File getKeySetIdFile() {
        File dir = new File(url).getParentFile();
        return new File(dir, FILENAME_KEYSETID);
    }

    /**
     * Reads the whole file into an array of its exact size. For example, a 16-byte file gives a
     * 16-byte keySetId, while a size of 0 or more than 1024 bytes gives null.
     */
    private static byte[] loadKeySetId(File f) {
        Log.enter(TAG, "loadKeySetId", "");

        int length = (int)f.length();
        if (length == 0 || length > MAX_BYTEBUFFER_LENGTH) {
            Log.d(TAG, "loadKeySetId: File size is incorrect: " + length);
            return null;
        }

        FileInputStream fis = null;
        int readLength = 0;
        byte[] result = null;
        try {
            byte[] bytes = new byte[length];
            fis = new FileInputStream(f);
            // A single read must return the whole file; a short read counts as failure instead of
            // being retried.
            readLength = fis.read(bytes, 0, length);
            if (length != readLength) {
                Log.d(TAG, "loadKeySetId: Could not load data");
                return null;
            }

            Log.d(TAG, "loadKeySetId: Load keySetId successfully");
            result = bytes;
        } catch (IOException e) {
            Log.d(TAG, "loadKeySetId: Unable to load keySetId", e);
            result = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return result;
    }


    /**
     * Forwards messages to the loader while the owner passed to WeakReferenceHandler is still
     * available.
     */
    private class MyHandler extends WeakReferenceHandler<DashDrmLicenseLoader> {

        public MyHandler(DashDrmLicenseLoader owner, Looper looper) {
            super(owner, looper);
        }

        @Override
        protected void handleMessage(Message msg, DashDrmLicenseLoader owner) {
            if (owner != null) {
                owner.handleMessage(msg);
            }
        }
    }

    /**
     * No message type is handled; the loader's work is posted as Runnables, which the Handler runs
     * directly without reaching this method.
     */
    private void handleMessage(Message msg) {
        Log.enter(TAG, "handleMessage", "msg.what=" + msg.what + ", msg.arg1=" + msg.arg1 +", msg.arg2=" + msg.arg2 + ", msg.obj=" + msg.obj);

        switch (msg.what) {
            default:
                break;
        }
    }

    /**
     * Finds the same keysetid file that getKeySetIdFile would use for this url and asks MediaDrm
     * to release the stored Widevine keys, ignoring failures; the file itself is left in place.
     */
    public static void removeKeyForContent(String url) {
        Log.enter(TAG, "removeKeyForContent", "url=" + url);

        if (TextUtils.isEmpty(url)) {
            return;
        }

        File f = new File(url);
        File keySetIdFile = new File(f.getParentFile(), FILENAME_KEYSETID);
        if (!keySetIdFile.exists()) {
            return;
        }

        byte[] keySetId = loadKeySetId(keySetIdFile);
        if (keySetId != null && keySetId.length == 0) {
            // ignore
            return;
        }

        try {
            MediaDrmCryptoSession.removeKeys(DashDrmConstants.WIDEVINE_UUID, keySetId);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Maps the state numbers 0 to 4 to names; any other value gives "STATE_UNKNOWN".
     */
    public static String stateToString(final int state) {
        switch (state) {
            case 1:
                return "STATE_ERROR";
            case 2:
                return "STATE_OPENING";
            case 3:
                return "STATE_OPENED";
            case 4:
                return "STATE_OPENED_WITH_KEYS";
            case 0:
                return "STATE_RELEASED";
        }
        return "STATE_UNKNOWN";
    }
}
