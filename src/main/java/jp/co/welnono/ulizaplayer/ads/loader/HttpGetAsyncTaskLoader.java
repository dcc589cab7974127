/*
 * Sends synchronous HTTP requests for background loaders and turns each outcome into an integer
 * status. Subclasses call acquireData from their own loadInBackground. It sends one request
 * through HttpTraffic with the set timeouts and one retry. It then either appends the response
 * body to the caller's buffer and returns 0, or returns a code for the exception, the cancel flag
 * or the HTTP status. cancelLoad sets the flag that acquireData checks after the request returns.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.Log;

public class HttpGetAsyncTaskLoader<D> extends ResultCacheLoader<D> {
    protected final static String TAG =  HttpGetAsyncTaskLoader.class.getSimpleName();

    public HttpGetAsyncTaskLoader(Context context, int connectionTimeoutMs, int readTimeoutMs) {
        super(context);
        // A zero or negative timeout falls back to 3000 ms for connect and 30000 ms for read.
        this.connectionTimeoutMs = (0 < connectionTimeoutMs ? connectionTimeoutMs : _HTTP_CONNECTION_TIMEOUT);
        this.readTimeoutMs = (0 < readTimeoutMs ? readTimeoutMs : _HTTP_READ_TIMEOUT);
        isCancelled = false;
    }

    public HttpGetAsyncTaskLoader(Context context) {
        this(context, _HTTP_CONNECTION_TIMEOUT, _HTTP_READ_TIMEOUT);
    }

    @Override
    public D loadInBackground() {
        Log.enter(TAG, "loadInBackground", "");
        // Returns null; subclasses override this to call acquireData and build their result.
        return null;
    }

    protected final int connectionTimeoutMs;
    protected final int readTimeoutMs;
    protected HttpURLConnection mConnection;
    protected boolean isCancelled;

    public int acquireData(String uri, ByteBuffer buffer) {
        return acquireData(uri, null, buffer);
    }

    protected int acquireData(String uri, byte[] requestBody, ByteBuffer buffer) {
        Log.enter(TAG, "acquireData", "uri=" + uri);

        // Returns 1 before any network work when there is no URI, no buffer, or a buffer with zero
        // limit.
        if (TextUtils.isEmpty(uri) || buffer == null || buffer.limit() == 0) {
            return 1;
        }

        final HttpTraffic httpGetRequest = new HttpTraffic(getContext());
        httpGetRequest.url = uri;
        httpGetRequest.retryMax = _MAX_RETRY;
        httpGetRequest.timeoutMilli = connectionTimeoutMs;
        httpGetRequest.readTimeoutMilli = readTimeoutMs;
        httpGetRequest.sendRequestSync();

        // Order matters: SocketTimeoutException and ConnectException are both IOExceptions, so
        // testing IOException first would hide their own codes. Errors are checked before the
        // cancel flag, so a cancelled request that also failed reports its error.
        if (httpGetRequest.e instanceof SocketTimeoutException) {
            Log.d(TAG, "SocketTimeoutException=", httpGetRequest.e);
            return 10014;
        } else if (httpGetRequest.e instanceof ConnectException) {
            Log.d(TAG, "ConnectException.");
            return 10015;
        } else if (httpGetRequest.e instanceof IOException) {
            Log.d(TAG, "Caught Exception while sending request", httpGetRequest.e);
            return 10000;
        } else if (isCancelled) {
            return 10008;
        }

        switch (httpGetRequest.statusCode) {
            case HttpURLConnection.HTTP_OK: // = 200
                // The body is copied at the buffer's current position only if all of it fits;
                // otherwise 10004 is returned and the buffer is unchanged. Example: 1 MiB
                // remaining and a 2 MiB body gives 10004.
                if (null == httpGetRequest.getResponseData()) {
                    return 10004;
                } else if (buffer.remaining() < httpGetRequest.getResponseData().length) {
                    return 10004;
                } else {
                    buffer.put(httpGetRequest.getResponseData());
                    Log.d(TAG, "Wrote data to out: length=" + buffer.position());
                    return 0;
                }
            case HttpURLConnection.HTTP_BAD_REQUEST: // = 400
                return 10013;
            case HttpURLConnection.HTTP_NO_CONTENT: // = 204
                return 10011;
            case HttpURLConnection.HTTP_NOT_FOUND: // = 404
                return 10005;
            default:
                // Any other HTTP status returns 10004.
                return 10004;
        }
    }

    @Override
    public boolean cancelLoad() {
        Log.enter(TAG, "cancelLoad", "connection=" + mConnection + ", isCancelled=" + isCancelled);
        // The flag is set only while mConnection is non-null. Once set, only the constructor
        // clears it, so later acquireData calls on the same instance also return 10008.
        if (mConnection != null) {
            isCancelled = true;
            return true;
        }
        return false;
    }

    protected static final int _MAX_RETRY = 1;
    protected static final int _HTTP_CONNECTION_TIMEOUT = 3000;
    protected static final int _HTTP_READ_TIMEOUT = 30000;
}
