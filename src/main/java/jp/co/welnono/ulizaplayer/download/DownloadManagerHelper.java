/*
 * Turns Android DownloadManager status and reason codes into readable strings for logs or
 * messages. Lookup tables are filled once in static initializers. getReason picks the paused table
 * or the error table based on the status. Codes that are not in a table fall back to a prefix
 * followed by the raw number, so the helpers return a non-null string for every reason code.
 */
package jp.co.welnono.ulizaplayer.download;

import android.app.DownloadManager;
import android.util.SparseArray;

/**
 * DownloadManagerのステータスや理由コードを文字列に変換するクラス。
 */
public class DownloadManagerHelper {

    /**
     * Maps each DownloadManager status constant to its own constant name.
     */
    private static final SparseArray<String> STATUS_MAP = new SparseArray<>();
    static {
        STATUS_MAP.put(DownloadManager.STATUS_FAILED, "STATUS_FAILED");
        STATUS_MAP.put(DownloadManager.STATUS_PAUSED, "STATUS_PAUSED");
        STATUS_MAP.put(DownloadManager.STATUS_PENDING, "STATUS_PENDING");
        STATUS_MAP.put(DownloadManager.STATUS_RUNNING, "STATUS_RUNNING");
        STATUS_MAP.put(DownloadManager.STATUS_SUCCESSFUL, "STATUS_SUCCESSFUL");
    }

    /**
     * Maps failure reason codes to the constant name plus a short explanation of the cause.
     */
    private static final SparseArray<String> ERROR_REASON_MAP;
    /**
     * Maps pause reason codes to the constant name only, with no explanation.
     */
    private static final SparseArray<String> PAUSED_REASON_MAP;

    static {
        ERROR_REASON_MAP = new SparseArray<>();
        ERROR_REASON_MAP.put(DownloadManager.ERROR_CANNOT_RESUME,
                "ERROR_CANNOT_RESUME: "
                        + "ome possibly transient error occurred but we can't resume the download.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_DEVICE_NOT_FOUND,
                "ERROR_DEVICE_NOT_FOUND: no external storage device was found.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_FILE_ALREADY_EXISTS,
                "ERROR_FILE_ALREADY_EXISTS: the requested destination file already exists "
                        + "(the download manager will not overwrite an existing file).");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_FILE_ERROR,
                "ERROR_FILE_ERROR: a storage issue arises which doesn't fit under "
                        + "any other error code.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_HTTP_DATA_ERROR,
                "ERROR_HTTP_DATA_ERROR: an error receiving or processing data occurred "
                        + "at the HTTP level.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_INSUFFICIENT_SPACE,
                "ERROR_INSUFFICIENT_SPACE: there was insufficient storage space.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_TOO_MANY_REDIRECTS,
                "ERROR_TOO_MANY_REDIRECTS: there were too many redirects.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_UNHANDLED_HTTP_CODE,
                "ERROR_UNHANDLED_HTTP_CODE: an HTTP code was received that download manager "
                        + "can't handle.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_UNKNOWN,
                "ERROR_UNKNOWN: the download has completed with an error that doesn't fit under "
                        + "any other error code.");

        PAUSED_REASON_MAP = new SparseArray<>();
        PAUSED_REASON_MAP.put(DownloadManager.PAUSED_QUEUED_FOR_WIFI,
                "PAUSED_QUEUED_FOR_WIFI");
        PAUSED_REASON_MAP.put(DownloadManager.PAUSED_UNKNOWN,
                "PAUSED_UNKNOWN");
        PAUSED_REASON_MAP.put(DownloadManager.PAUSED_WAITING_FOR_NETWORK,
                "PAUSED_WAITING_FOR_NETWORK");
        PAUSED_REASON_MAP.put(DownloadManager.PAUSED_WAITING_TO_RETRY,
                "PAUSED_WAITING_TO_RETRY");
    }

    /**
     * Only the paused and failed statuses carry a reason code. Any other status, such as running,
     * pending or successful, returns null. For example, (STATUS_FAILED, ERROR_INSUFFICIENT_SPACE)
     * returns the insufficient-space text.
     */
    public static String getReason(int downloadStatus, int notSuccessfulReason) {
        switch (downloadStatus) {
            case DownloadManager.STATUS_PAUSED:
                return getPauseReason(notSuccessfulReason);
            case DownloadManager.STATUS_FAILED:
                return getErrorReason(notSuccessfulReason);
        }
        return null;
    }

    public static String getErrorReason(int reason) {
        String message = ERROR_REASON_MAP.get(reason);
        if (message == null) {
            // A failure reason that is not listed, such as an HTTP status of 404, returns
            // "ERROR_404" instead of null.
            return "ERROR_" + reason;
        }
        return message;
    }

    public static String getPauseReason(int reason) {
        String message = PAUSED_REASON_MAP.get(reason);
        if (message == null) {
            // A pause reason that is not listed, such as 7, returns "PAUSED_7".
            return "PAUSED_" + reason;
        }
        return message;
    }
}
