/*
 * Runs one asynchronous Widevine rights acquisition for a streaming URL or local file and reports
 * a final status through a callback. The work runs on a private HandlerThread: startAcquire queues
 * the start, and onStartAcquire picks the streaming or local path, fetches a ticket when needed
 * and asks the WidevineController to acquire rights. When the request is accepted, the status
 * stays ACQUIRING until the controller listener installed in the constructor reports rights
 * installed or an error. Both events are re-posted to the loader thread, so every status change
 * and callback is serialized there. reset stops that thread.
 */
package jp.co.welnono.ulizaplayer.drm.widevine;

import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.mediadrm.LicenseController;
import jp.co.welnono.ulizaplayer.net.HttpException;
import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

/**
 * a class to load rights for playback
 */
public class WvRightsLoader {

    /**
     * Called on the loader's handler thread with the final status. errorCode is set for DRM errors
     * and exceptions, and is null otherwise.
     */
    public interface Callbacks {
        void onLoadCompleted(int status, ErrorCode errorCode);
    }

    public static class Params {
        // local path or streaming url
        public String assetPath;

        /**
         * Sent to the controller as the stream id key, and also used when requesting a ticket.
         */
        public String wvStreamId;

        /**
         * Only consulted for streaming assets; when true, a ticket is always fetched even if
         * ticket is already set.
         */
        public boolean needTicketAcquisition;

        /**
         * This ticket is used as is, except that for local files an empty value triggers a ticket
         * request instead.
         */
        public String ticket;
    }

    /**
     * type holds a DrmErrorEvent type for DRM errors and 0 for exceptions raised while acquiring;
     * detailMessage holds the controller's last error or the exception message.
     */
    public static class ErrorCode {
        public int type;
        public String detailMessage;

        public ErrorCode(int type, String detailMessage) {
            this.type = type;
            this.detailMessage = detailMessage;
        }
    }

    private static final int WHAT_START_ACQUIRE = 1;
    private static final int WHAT_NOTIFY_LOAD_DONE = 2;

    /**
     * Negative values are terminal failures. 0 means not started, 1 means waiting for a DRM event,
     * and 2 means rights are usable.
     */
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_UNAUTHORIZED = -2;
    public static final int STATUS_NOTFOUND = -3;
    public static final int STATUS_TICKET_FAILED = -4;
    public static final int STATUS_NOT_START = 0;
    public static final int STATUS_ACQUIRING = 1;
    public static final int STATUS_ALREADY_ACQUIRED = 2;

    private static final String TAG = WvRightsLoader.class.getSimpleName();

    private final Context context;

    private final HandlerThread handlerThread;

    private final Handler handler;

    private final WidevineController mWvCtrl;

    private final Params mParams;

    private final Callbacks callbacks;

    /**
     * Volatile because getStatus may be called from any thread while the loader thread writes the
     * field.
     */
    private volatile int status;

    private class MyHandler extends WeakReferenceHandler<WvRightsLoader> {
        public MyHandler(WvRightsLoader obj, Looper looper) {
            super(obj, looper);
        }

        @Override
        protected void handleMessage(Message msg, WvRightsLoader obj) {
            // obj may be null, and such messages are dropped.
            if (null != obj) {
                obj.handleMessage(msg);
            }
        }
    }

    private void handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_START_ACQUIRE:
                onStartAcquire();
                break;
            case WHAT_NOTIFY_LOAD_DONE:
                notifyToCallback(msg.obj);
                break;
        }
    }

    private void notifyToCallback(Object errorObj) {
        ErrorCode errorCode = null;
        if (null != errorObj && errorObj instanceof ErrorCode) {
            errorCode = (ErrorCode) errorObj;
        }

        // Reports the status as it is when this message is handled, not as it was when the message
        // was sent.
        if (null != callbacks) {
            callbacks.onLoadCompleted(status, errorCode);
        }
    }

    private WidevineController.Listener mWidevineControllerListener = new WidevineController.Listener() {
        @Override
        public void onEvent(final DrmErrorEvent event, final String extra) {
            Log.enter(TAG, "onEvent", "" + "DrmErrorEvent=" + event + " extra=" + extra);

            // For local files an ACQUIRE_DRM_INFO_FAILED error does not fail the load; for
            // streaming assets every error type does.
            if (!isAssetPathForStreaming() && event.getType() == DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED) {
                return;
            }

            final ErrorCode errorCode = new ErrorCode(event.getType(), extra);

            // Re-posted to the loader thread so that the status check and update cannot interleave
            // with onStartAcquire.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An error event fails only a load that is still acquiring.
                    if (status != STATUS_ACQUIRING) {
                        Log.d(TAG, "DrmErrorEvent notified, however status is not acquiring: "
                                + status);
                        return;
                    }

                    status = STATUS_FAILED;

                    handler.obtainMessage(WHAT_NOTIFY_LOAD_DONE, errorCode)
                            .sendToTarget();
                }
            });
        }

        @Override
        public void onEvent(DrmEvent event) {
            Log.enter(TAG, "onEvent", "" + "DrmEvent=" + event);
        }

        @Override
        public void onEvent(final DrmInfoEvent event) {
            Log.enter(TAG, "onEvent", "" + "DrmInfoEvent=" + event);

            if (null == event) {
                return;
            }

            int type = event.getType();

            // Only RIGHTS_INSTALLED completes a load; other info types are only logged.
            if (type == DrmInfoEvent.TYPE_RIGHTS_INSTALLED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ignored unless a load is waiting, for example when the installed event
                        // arrives after an error has already failed the load.
                        if (status != STATUS_ACQUIRING) {
                            Log.d(TAG, "DrmInfoEvent.TYPE_RIGHTS_INSTALLED notified,"
                                    + "however status already has not been in acquiring");
                            return;
                        }

                        status = STATUS_ALREADY_ACQUIRED;
                        handler.sendEmptyMessage(WHAT_NOTIFY_LOAD_DONE);
                    }
                });
            }
        }
    };

    /**
     * Only http: and https: count as streaming, so widevine: URIs and file paths are handled as
     * local.
     */
    private boolean isAssetPathForStreaming() {
        return null != mParams
                && !TextUtils.isEmpty(mParams.assetPath)
                && (mParams.assetPath.startsWith("http:") || mParams.assetPath.startsWith("https:"));
    }

    public WvRightsLoader(Context context, WidevineController wvCtrl, Params params,
                          Callbacks callbacks) {
        this.context = context;

        // Each loader owns its thread; the thread is started here and is stopped only by reset.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();

        Looper looper = handlerThread.getLooper();
        handler = new MyHandler(this, looper);

        mWvCtrl = wvCtrl;
        if (null != wvCtrl) {
            // Replaces whatever listener the controller had, so only the most recently created
            // loader receives its DRM events.
            mWvCtrl.setListener(mWidevineControllerListener);
        }

        mParams = params;
        this.callbacks = callbacks;

        status = STATUS_NOT_START;
    }

    public final Context getContext() {
        return context;
    }

    public final int getStatus() {
        return status;
    }

    public String getWidevineContentPath() {
        if (null == mParams || TextUtils.isEmpty(mParams.assetPath)) {
            return null;
        }

        if (isAssetPathForStreaming()) {
            // streaming
            return Uri.parse(mParams.assetPath).buildUpon()
                    .scheme("widevine").clearQuery()
                    .fragment(null)
                    .toString();
        }

        // local file
        String newPath = mParams.assetPath;

        // Only when both save paths are set, every occurrence of the stored one is replaced. For
        // example, with /old and /new, /old/a.wvm becomes /new/a.wvm.
        if (!TextUtils.isEmpty(AppSettings.getSavePath())
                && !TextUtils.isEmpty(AppSettings.getCorrectSavePath())) {
            newPath = newPath.replace(AppSettings.getSavePath(), AppSettings.getCorrectSavePath());
        }

        return newPath;
    }

    /**
     * start acquiring rights now
     */
    public void startAcquire() {
        Log.enter(TAG, "startAcquire", "");
        // Returns at once; the acquisition itself runs on the loader thread.
        handler.sendEmptyMessage(WHAT_START_ACQUIRE);
    }

    protected void onStartAcquire() {
        Log.enter(TAG, "onStartAcquire", "");

        // Drops duplicate queued starts; together with the status check below, repeated
        // startAcquire calls start at most one acquisition.
        handler.removeMessages(WHAT_START_ACQUIRE);

        if (status != STATUS_NOT_START) {
            Log.d(TAG, "Loader has been started already: status=" + status);
            return;
        }

        // Set before validation, so a second start is refused even when this one fails below.
        status = STATUS_ACQUIRING;

        if (null == mWvCtrl || null == mParams) {
            status = STATUS_FAILED;
            Log.d(TAG, "Parameter might be null: wvCtrl=" + mWvCtrl + ", params=" + mParams);
            return;
        }

        if (TextUtils.isEmpty(mParams.assetPath)) {
            status = STATUS_NOTFOUND;
            Log.d(TAG, "Asset path is empty: params=" + mParams);
            return;
        }

        ErrorCode errorCode = null;
        try {
            String contentPath = getWidevineContentPath();

            if (TextUtils.isEmpty(contentPath)) {
                status = STATUS_NOTFOUND;
                Log.d(TAG, "Asset path is empty: params=" + mParams);
                return;
            }

            if (isAssetPathForStreaming()) {
                // streaming
                status = acquireStreamingRights(mWvCtrl, contentPath);
            } else {
                // local file
                status = acquireRights(mWvCtrl, contentPath);
            }
            // ACQUIRING is completed later by a DRM event; every other status is notified now.
            if (status != STATUS_ACQUIRING) {
                handler.sendEmptyMessage(WHAT_NOTIFY_LOAD_DONE);
            }
            return;
        } catch (HttpUnauthorizedException e) {
            Log.d(TAG, "Exception caught due to auth error", e);
            // A 401 response maps to TICKET_FAILED and any other code to UNAUTHORIZED. Every
            // caught exception gets error type 0 with its message.
            if (e.statusCode == 401) {
                status = STATUS_TICKET_FAILED;
            } else {
                status = STATUS_UNAUTHORIZED;
            }
            errorCode = new ErrorCode(0, e.getMessage());
        } catch (HttpException e) {
            Log.d(TAG, "Exception caught due to http error", e);
            status = STATUS_TICKET_FAILED;
            errorCode = new ErrorCode(0, e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Exception caught due to io error", e);
            status = STATUS_FAILED;
            errorCode = new ErrorCode(0, e.getMessage());
        }

        // Only the exception paths reach this point, and they notify with the ErrorCode built in
        // the catch block.
        handler.obtainMessage(WHAT_NOTIFY_LOAD_DONE, errorCode)
                .sendToTarget();
    }

    /**
     * @return status to be set
     */
    private int acquireStreamingRights(WidevineController wvCtrl, String contentPath)
            throws IOException {
        // Streaming rights that are already valid are removed first, so a new acquisition always
        // runs instead of reusing them.
        if (wvCtrl.hasRights(contentPath)) {
            // remove first, then install fresh rights
            Log.d(TAG, "Rights already installed, refresh: " + contentPath);
            wvCtrl.removeRights(contentPath);
        }

        // acquire rights
        String ticket;

        if (mParams.needTicketAcquisition) {
            ticket = getTicket();

            if (TextUtils.isEmpty(ticket)) {
                Log.e(TAG, "Ticket request failed");
                return STATUS_TICKET_FAILED;
            }
        } else {
            // May be null or empty: null leaves the ticket key out, and an empty string is sent as
            // is.
            ticket = mParams.ticket;
        }

        Log.d(TAG, "get ticket: " + (TextUtils.isEmpty(ticket) ? "empty" : "present"));

        if (wvCtrl.acquireRights(contentPath, mParams.wvStreamId, ticket)) {
            Log.d(TAG, "acquireRights ok: " + contentPath);
            // ACQUIRING here only means the request was accepted; completion is reported later by
            // the RIGHTS_INSTALLED or error event.
            return STATUS_ACQUIRING;
        }

        Log.e(TAG, "acquireRights failed: " + contentPath);
        return STATUS_FAILED;
    }

    /** @return status to be set */
    private int acquireRights(WidevineController wvCtrl, String contentPath) throws IOException {
        // check if rights are installed
        if (wvCtrl.hasRights(contentPath)) {
            // Valid local rights are reused and reported at once as ALREADY_ACQUIRED, without
            // fetching a ticket.
            Log.d(TAG, "Rights allready acquired: " + contentPath);
            return STATUS_ALREADY_ACQUIRED;
        }

        // acquire rights
        Log.d(TAG, "Rights not installed");
        String ticket;

        // Unlike the streaming path, a ticket is fetched here only when none was supplied.
        if (TextUtils.isEmpty(mParams.ticket)) {
            ticket = getTicket();

            if (TextUtils.isEmpty(ticket)) {
                Log.e(TAG, "Ticket request failed");
                return STATUS_TICKET_FAILED;
            }
        } else {
            ticket = mParams.ticket;
        }

        Log.d(TAG, "get ticket: " + (TextUtils.isEmpty(ticket) ? "empty" : "present"));

        if (wvCtrl.acquireRights(contentPath, mParams.wvStreamId, ticket)) {
            Log.d(TAG, "acquireRights ok: " + contentPath);
            return STATUS_ACQUIRING;
        }

        Log.e(TAG, "acquireRights failed: " + contentPath);

        return STATUS_FAILED;
    }

    private String getTicket() throws IOException {
        // sendRequestSync blocks the loader thread until the ticket request completes.
        LicenseController lc = new LicenseController(getContext(), RemoteEnv.getTicketApi(),
                mParams.wvStreamId);

        lc.sendRequestSync();

        if (null != lc.e) {
            throw (IOException) lc.e;
        }

        // Callers turn a null or empty ticket into STATUS_TICKET_FAILED.
        return lc.ticket;
    }

    public void reset() {
        // Drops queued starts and notifications, so a pending callback may never fire, and ends
        // the loader's thread: a loader that was reset is not started again. status is left as it
        // is.
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }
}
