/*
 * Turns a playback exception into an error code and message pair. fromException walks the cause
 * chain from the deepest cause outward and looks up a string-array resource named after each
 * exception's class. It returns the first match found, or the default pair if no level matches or
 * the context is null.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer;

import android.content.Context;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

public class ExoPlayerErrorStatus {

    public static final String DEFAULT_ERROR_CODE = "E-0000";
    private static final String DEFAULT_ERROR_MSG = "Playback Failed";

    private static final String TAG = ExoPlayerErrorStatus.class.getSimpleName();
    public final String code;
    public final String message;

    /**
     * The resource name is this prefix plus the class name; element 0 holds the code and element 1
     * the message.
     */
    private static final String ERROR_STRING_ARRAY_NAME_PREFIX = "uliza_exoplayer_";
    private static final int ARRAY_IDX_ERROR_CODE = 0;
    private static final int ARRAY_IDX_ERROR_MESSAGE = 1;

    public ExoPlayerErrorStatus() {
        this(DEFAULT_ERROR_CODE, DEFAULT_ERROR_MSG);
    }

    /**
     * Null or empty arguments are replaced by the defaults, so code and message are never empty.
     */
    public ExoPlayerErrorStatus(String errorCode, String errorMessage) {
        if (TextUtils.isEmpty(errorCode)) {
            errorCode = DEFAULT_ERROR_CODE;
        }
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = DEFAULT_ERROR_MSG;
        }
        this.code = errorCode;
        this.message = errorMessage;
    }

    private static ExoPlayerErrorStatus errorMessageAttrsFromExceptionStack(Context context, Throwable e) {

        if (context == null) {
            throw new IllegalStateException("context should not be null");
        }

        if (e == null) {
            return null;
        }

        // caused by の説明があれば、そちらのものを優先て返す
        final Throwable throwableCause = e.getCause();
        // Deeper causes win: a match on the cause is returned before this exception's own class is
        // tried.
        if (throwableCause != null) {
            ExoPlayerErrorStatus errorStatus =
                    errorMessageAttrsFromExceptionStack(context, throwableCause);
            if (errorStatus != null) {
                return errorStatus;
            }
        }

        // For example, java.io.IOException becomes java_io_IOException, giving the resource name
        // uliza_exoplayer_java_io_IOException; nested classes have $ replaced too.
        String clazzName = e.getClass()
                .getName()
                .replace(".", "_")
                .replace("$", "_");

        Log.d(TAG, "clazzName: " + clazzName);

        String[] errs =
                ResourceUtils.getStringArray(context, String.format("%s%s", ERROR_STRING_ARRAY_NAME_PREFIX, clazzName));

        // Returning null lets the caller fall back to the next outer exception in the chain.
        if (errs == null || errs.length == 0) {
            return null;
        }

        String errorCode = DEFAULT_ERROR_CODE;
        String errorMessage = null;
        if (errs.length > ARRAY_IDX_ERROR_CODE) {
            errorCode = errs[ARRAY_IDX_ERROR_CODE];
        }

        if (errs.length > ARRAY_IDX_ERROR_MESSAGE) {
            errorMessage = errs[ARRAY_IDX_ERROR_MESSAGE];
        }

        // If the array has no message, it is built from the simple class name, plus the exception
        // message if present.
        if (TextUtils.isEmpty(errorMessage)) {
            // 説明を空のままにしてはならない
            if (!TextUtils.isEmpty(e.getMessage())) {
                errorMessage = String.format("%s %s", e.getClass().getSimpleName(), e.getMessage());
            } else {
                errorMessage = e.getClass().getSimpleName();
            }
        }

        return new ExoPlayerErrorStatus(errorCode, errorMessage);
    }

    /**
     * Never returns null; a null context skips the lookup, which would otherwise throw.
     */
    public static ExoPlayerErrorStatus fromException(Context context, Exception e) {

        if (context == null) {
            return new ExoPlayerErrorStatus();
        }

        ExoPlayerErrorStatus errorStatus = errorMessageAttrsFromExceptionStack(context, e);

        if (errorStatus == null) {
            return new ExoPlayerErrorStatus();
        }

        return errorStatus;
    }
}
