/*
 * Downloads a playlist description as JSON on a background loader thread and turns it into a
 * VariantPlaylist, reporting the outcome as an error code in a Result. loadInBackground makes one
 * synchronous request through HttpTraffic, maps HTTP failures to codes, and reads the first
 * element of the top-level array. It builds the playlist from that element's "videos" array, sorts
 * it by index, and accepts it only if it has a normal-speed entry and no repeated index. A cancel
 * flag, set from onCanceled and cleared on start or reset, is checked once after the request
 * returns.
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.Collections;

import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistLoader extends AsyncTaskLoader<PlaylistLoader.Result> {

    private static final String TAG = PlaylistLoader.class.getSimpleName();

    /**
     * Starting capacity of loadPlaylistData's receive buffer, which then grows in 1024-byte steps.
     */
    private static final int INITIAL_BUFF_LENGTH = 10240; // Bytes

    /**
     * Codes stored in Result.loaderError; only NO_ERROR comes with a non-null playlist.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_UNAUTHORIZED = 1;
    public static final int ERROR_LOADING_FAILED = 2;
    public static final int ERROR_REQUEST_TIMEOUT = 3;
    public static final int ERROR_INVALID_DATA = 4;
    public static final int ERROR_EMPTY_DATA = 5;
    public static final int ERROR_UNKNOWN = Integer.MIN_VALUE;

    private final String mUrl;
    private boolean mCancelled = false;

    public PlaylistLoader(Context context, String url) {
        super(context);
        mUrl = url;
    }

    @Override
    public Result loadInBackground() {
        Log.enter(TAG, "loadInBackground", null);
        return loadPlaylist(mUrl);
    }

    private Result loadPlaylist(String urlString) {
        Log.enter(TAG, "loadPlaylist", "urlString=" + urlString);

        final Result result = new Result();
        // Starting from ERROR_UNKNOWN means every early exit without a more specific code reports
        // ERROR_UNKNOWN. That covers an empty URL, a transport exception and a cancel.
        result.loaderError = ERROR_UNKNOWN;

        if (TextUtils.isEmpty(urlString)) {
            Log.d(TAG, "url is empty");
            return result;
        }
        //Start HttpTraffic to load Json data.
        HttpTraffic httpTraffic = new HttpTraffic(getContext());
        httpTraffic.url = urlString;
        httpTraffic.dumpSize = 0;
        httpTraffic.sendRequestSync();
        if (httpTraffic.e != null){
            //Error occured
            Log.d(TAG, "Unexpected exception caught", httpTraffic.e);
            return result;

        }else if (httpTraffic.statusCode != HttpURLConnection.HTTP_OK) {
            // Only 401 gets its own code; any other non-200 status, including other 2xx codes such
            // as 204, becomes ERROR_LOADING_FAILED.
            if (httpTraffic.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                result.loaderError = ERROR_UNAUTHORIZED;
            }else{
                result.loaderError = ERROR_LOADING_FAILED;
            }
            return result;
        }

        // The flag is checked only after the blocking request has finished, so a cancel cannot
        // interrupt the download itself. It only drops the response, with ERROR_UNKNOWN.
        if (isCancelled()) {
            return result;
        }

        ByteBuffer outBuff = null;
        if (httpTraffic.getResponseData() == null) {
            Log.d(TAG, "No data was downloaded");
            result.loaderError = ERROR_EMPTY_DATA;
            return result;
        }else{
            // Wrapping the response array and putting it into itself leaves the buffer position at
            // the data length. The next check and the String decode below use that position as the
            // byte count.
            outBuff = ByteBuffer.wrap(httpTraffic.getResponseData()).put(httpTraffic.getResponseData());
        }

        // A zero-length body gives position 0 and is reported as ERROR_EMPTY_DATA, the same as a
        // missing body.
        if (outBuff == null || outBuff.position() == 0) {
            Log.d(TAG, "No data was downloaded");
            result.loaderError = ERROR_EMPTY_DATA;
            return result;
        }

        try {
            String jsonData = new String(outBuff.array(), 0, outBuff.position());
            VariantPlaylist playlist = null;
            if (jsonData != null) {
                JSONArray jsonArray;
                jsonArray = new JSONArray(jsonData);
                // Only the first array element is read. An empty top-level array, or a missing or
                // non-array "videos" key, throws here and lands in the catch as
                // ERROR_INVALID_DATA.
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                JSONArray variantJsonArray = jsonObject.getJSONArray("videos");
                playlist = VariantPlaylist.buildFromJson(variantJsonArray.toString());
                if(playlist != null) {
                    // Sorting by index must come first, because checkDuplicateIndex compares only
                    // neighbours and finds a duplicate only when equal indices sit next to each
                    // other.
                    Collections.sort(playlist, new VariantPlaylist.IndexComparator());
                    // getFirstIndex is -1 when no entry has speed 1.0, which includes an empty
                    // "videos" array, so such a list fails here.
                    if(playlist.getFirstIndex() != VariantPlaylist.FIRST_INDEX_NOT_FOUND
                            && playlist.checkDuplicateIndex()) {
                        result.loaderError = NO_ERROR;
                        result.playlist = playlist;
                    }
                    else {
                        Log.d(TAG, "Invalid Playlist Format.(Index Error).");
                        result.loaderError = ERROR_INVALID_DATA;
                    }
                } else {
                    Log.d(TAG, "Invalid Playlist Format");
                    result.loaderError = ERROR_INVALID_DATA;
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Unable to parse json", ex);
            result.loaderError = ERROR_INVALID_DATA;
        }

        return result;
    }

    private void dumpHttpResponseHeaders(HttpURLConnection httpConnection) {
        if (httpConnection == null) return;

        for (String key : httpConnection.getHeaderFields().keySet()) {
            String value = httpConnection.getHeaderField(key);
            Log.d(TAG, "[DUMP] Response Header: " + key + "=" + value);
        }
    }

    private ByteBuffer loadPlaylistData(URLConnection request) throws IOException {
        if (request == null) {
            return null;
        }

        InputStream input = null;
        ByteBuffer receiveBuff = ByteBuffer.allocate(INITIAL_BUFF_LENGTH);
        try {
            input = request.getInputStream();
            if (input == null) {
                throw new IOException("Unable to open InputStream");
            }
            byte buffer[] = new byte[1024];
            int bytes;
            // Each read returns at most 1024 bytes, so growing by buffer.length always makes
            // enough room. For example, capacity 10240 with 10000 bytes used has 240 remaining; a
            // 1024-byte read then allocates 11264 bytes and copies the 10000 old bytes first.
            while ((bytes = input.read(buffer, 0, buffer.length)) != -1) {
                // Cancellation is polled between reads and reaches the caller as an IOException.
                if (isCancelled()) {
                    throw new IOException("Download cancelled");
                }
                if (receiveBuff.remaining() < bytes) {
                    int extent = receiveBuff.capacity() + buffer.length;
                    Log.d(TAG, "Out buffer extended: from=" + receiveBuff.capacity() + ", to=" + extent);
                    ByteBuffer b = ByteBuffer.allocate(extent);
                    b.put(receiveBuff.array(), 0, receiveBuff.position());
                    receiveBuff.clear();
                    receiveBuff = b;
                }
                receiveBuff.put(buffer, 0, bytes);
            }
            return receiveBuff;
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void onCanceled(Result data) {
        Log.enter(TAG, "onCancel", "data=" + data);
        // The flag is set only while the loader is started, and onStartLoading and onReset clear
        // it, so a restarted loader does not see an old cancel.
        if (isStarted()) {
            mCancelled = true;
        }
        super.onCanceled(data);
    }

    @Override
    protected void onReset() {
        Log.enter(TAG, "onReset", null);

        mCancelled = false;

        super.onReset();
    }

    @Override
    protected void onStartLoading() {
        Log.enter(TAG, "onStartLoading", null);
        mCancelled = false;
        // forceLoad runs loadInBackground on every start, so each start downloads afresh.
        forceLoad();
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public static class Result {
        public int loaderError = -1;
        public VariantPlaylist playlist = null;
    }

}
