/*
 * Holds the player's start parameters as JSON, taken from the "initparams" query value of a launch
 * URI or, when that is absent and "remoteparamsurl" is given, from a JSON response fetched over
 * HTTP. The constructor parses the URI at once. When isRemoteParamAvailable is true,
 * parseRemoteParam has to finish before the getters can return remote values. Every getter goes
 * through getParamStr or getParamJsonObj, which read the inline JSON when it is non-empty and the
 * remote JSON otherwise, so inline parameters take precedence. loadCancel stops a pending fetch.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONObject;

public class InitParam {

    private static final String TAG = InitParam.class.getSimpleName();

    /**
     * Top-level keys of the parameter JSON; string values are read through getParamStr, object
     * values through getParamJsonObj, whose getters spell the same names as literals.
     */
    public static final String KEY_VIDEO_ID = "videoId";
    public static final String KEY_SID = "sessionId";
    public static final String KEY_MODE = "mode";
    public static final String KEY_VIDEO_QUERY = "videoQuery";
    public static final String KEY_PROTOCOL = "protocol";
    public static final String KEY_START_POSITION = "startPosition";
    public static final String KEY_TITLE = "title";
    public static final String KEY_PLAYER_CONTROL_MASK = "playerControl";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_CLOSE_PLAYER = "closePlayer";
    public static final String KEY_EXT_VIEW_URL = "extViewUrl";
    public static final String KEY_PLAYBACKRATE = "playbackRate";
    public static final String KEY_BGPLAYBACK = "backgroundPlayback";
    public static final String KEY_KEYSYSTEM = "keySystem";
    public static final String KEY_BEACON = "beacon";
    public static final String KEY_GOOGLECAST = "googleCast";
    public static final String KEY_ADVERTISING = "advertising";
    public static final String KEY_ANALYTICS_GA = "googleAnalytics";
    public static final String KEY_SEEKPREVIEW = "seekPreview";
    public static final String KEY_OVERLAYWEBVIEW = "overlayWebView";
    public static final String KEY_PANORAMA = "panorama";
    public static final String KEY_SUBTITLE = "subtitles";
    public static final String KEY_PLAYLIST = "playlist";
    public static final String KEY_ENLARGEMENT = "enlargement";

    /**
     * Starts as an empty object so length() never sees null; it is replaced only by a successfully
     * parsed initparams value.
     */
    private JSONObject mInitParamJson;
    /**
     * Null when the launch URI has no remoteparamsurl query value.
     */
    public String remoteParamUrl;
    /**
     * Stays null until a fetch returns status 200 without an exception.
     */
    private JSONObject mRemoteParamJson;
    /**
     * Kept so loadCancel can reach the request in flight; each parseRemoteParam call replaces it.
     */
    private HttpTraffic traffic;

    /**
     * Default passed by every getter, so a missing key yields null.
     */
    private static final String DEFAULT_NULL = null;

    /**
     * On success initParam is this instance with status 200; on failure it is null, with the
     * failing status or exception.
     */
    public interface RemoteParamCompletionListener {
        void onComplete(InitParam initParam, int statusCode, Exception e);
    }

    public InitParam(Uri uri) {
        Log.enter(TAG, "InitParam");
        // Set before parsing so each early return leaves a usable empty parameter set.
        mInitParamJson = new JSONObject();

        parseInitParam(uri);
    }

    private void parseInitParam(Uri uri) {
        Log.enter(TAG, "parseInitParam");
        // An opaque URI has no query to read; PlayerStartParam gives it mode UNKNOWN.
        if (uri == null || uri.isOpaque()) {
            return;
        }

        //基本情報
        remoteParamUrl = uri.getQueryParameter("remoteparamsurl");
        // remoteparamsurl is read first, so it is kept even when initparams is missing or cannot
        // be parsed.
        String initParamStr = uri.getQueryParameter("initparams");
        if (TextUtils.isEmpty(initParamStr)) {
            return;
        }
        // If parsing fails, mInitParamJson stays empty and the remote URL, if any, becomes the
        // source.
        JSONObject initParam = Util.newJSONObject(initParamStr);
        Log.d(TAG, "initParam=" + initParam);
        if (initParam == null) {
            return;
        }
        mInitParamJson = initParam;
    }

    public boolean isExistParam() {
        // For example, a URI with only remoteparamsurl gives true, as does one with only a
        // non-empty initparams.
        if (this.mInitParamJson.length() > 0 || remoteParamUrl != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isRemoteParamAvailable() {
        // With both initparams and remoteparamsurl present this is false, since inline parameters
        // win.
        if (this.mInitParamJson.length() == 0 && remoteParamUrl != null) {
            return true;
        }
        return false;
    }

    public void parseRemoteParam(Context context, String url, final RemoteParamCompletionListener listener) {
        Log.enter(TAG, "parseRemoteParam");
        if (this.mInitParamJson.length() > 0) {
            //本来ここには来ない。すでにinitparamsがある場合はremoteparamsurlを読み込まない仕様
            if (listener != null) {
                // Status 0 with no exception marks this case, in which no request was made.
                listener.onComplete(this, 0, null);
            }
            return;
        }

        traffic = new HttpTraffic(context);
        traffic.url = url;
        traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic traffic, int statusCode, Exception e) {
                // Any status other than 200 counts as failure, and the listener gets null instead
                // of this instance.
                if (e != null || statusCode != 200) {
                    if (listener != null) {
                        listener.onComplete(null, statusCode, e);
                    }
                    return;
                }

                // If this result is null or empty, the getters return null because neither source
                // has content.
                mRemoteParamJson = traffic.getJsonFromResponse();

                //呼び出し元へ通知
                if (listener != null) {
                    listener.onComplete(InitParam.this, statusCode, e);
                }
            }
        });
    }

    public void loadCancel() {
        Log.enter(TAG, "loadCancel");
        if (traffic != null) {
            traffic.cancel();
        }
    }

    private JSONObject getParamJsonObj(String key) {
        // A non-empty inline object wins even when it lacks the key; with inline {"mode":"x"},
        // getVideoId returns null whatever the remote JSON holds.
        if (this.mInitParamJson != null && this.mInitParamJson.length() > 0) {
            // optJSONObject gives null when the key is missing or its value is not an object.
            return this.mInitParamJson.optJSONObject(key);
        } else if (this.mRemoteParamJson != null && this.mRemoteParamJson.length() > 0) {
            return this.mRemoteParamJson.optJSONObject(key);
        }
        return null;
    }

    private String getParamStr(String key, String defValue) {
        if (this.mInitParamJson != null && this.mInitParamJson.length() > 0) {
            return Util.optStringFromJson(this.mInitParamJson, key, defValue);
        } else if (this.mRemoteParamJson != null && this.mRemoteParamJson.length() > 0) {
            return Util.optStringFromJson(this.mRemoteParamJson, key, defValue);

        }
        // With neither source holding content, null is returned whatever defValue is.
        return null;
    }

    /**
     * VideoIDを取得。
     * @return videoId
     */
    public String getVideoId() {
        return getParamStr(KEY_VIDEO_ID, DEFAULT_NULL);
    }

    /**
     * セッションIDを取得。
     * @return sessionId
     */
    public String getSid() {
        return getParamStr(KEY_SID, DEFAULT_NULL);
    }

    /**
     * モードを取得。
     * @return mode
     */
    public String getMode() {
        return getParamStr(KEY_MODE, DEFAULT_NULL);
    }

    /**
     * protocolを取得。
     * @return protocol
     */
    public String getProtocol() {
        return getParamStr(KEY_PROTOCOL, DEFAULT_NULL);
    }

    /**
     * videoQueryを取得。
     * @return videoQuery
     */
    public String getVideoQuery() {
        return getParamStr(KEY_VIDEO_QUERY, DEFAULT_NULL);
    }

    /**
     * startPositionを取得。
     * @return startPosition
     */
    public String getStartPosition() {
        // Returned as the raw string; conversion to a number is left to the caller.
        return getParamStr(KEY_START_POSITION, DEFAULT_NULL);
    }

    /**
     * titleを取得。
     * @return title
     */
    public String getTitle() {
        return getParamStr(KEY_TITLE, DEFAULT_NULL);
    }

    /**
     * playbackRateを取得。
     * @return playbackRate
     */
    public JSONObject getPlaybackRateObj() {
        return getParamJsonObj("playbackRate");
    }

    /**
     * バックグラウンドプレイ情報を取得。
     * @return backgroundPlayback
     */
    public JSONObject getBackgroundPlaybackObj() {
        return getParamJsonObj("backgroundPlayback");
    }

    /**
     * playerControlを取得。
     * @return playerControl
     */
    public String getPlayerControlMask() {
        // Also returned as a string, unparsed.
        return getParamStr(KEY_PLAYER_CONTROL_MASK, DEFAULT_NULL);
    }

    /**
     * keySystemを取得。
     * @return keySystem
     */
    public JSONObject getKeySystemObj() {
        return getParamJsonObj("keySystem");
    }

    /**
     * beaconを取得。
     * @return beacon
     */
    public JSONObject getBeaconObj() {
        return getParamJsonObj("beacon");
    }

    /**
     * googleCastを取得。
     * @return googleCast
     */
    public JSONObject getGoogleCastObj() {
        return getParamJsonObj("googleCast");
    }

    /**
     * advertiseingを取得。
     * @return advertising
     */
    public JSONObject getAdvertisingObj() {
        return getParamJsonObj("advertising");
    }

    /**
     * googleAnalyticsを取得。
     * @return googleAnalytics
     */
    public JSONObject getAnalyticsGaObj() {
        return getParamJsonObj("googleAnalytics");
    }

    /**
     * deviceIdを取得。
     * @return deviceId
     */
    public String getDeviceId() {
        return getParamStr(KEY_DEVICE_ID, DEFAULT_NULL);
    }

    /**
     * closePlayerを取得。
     * @return closePlayer
     */
    public String getClosePlayer() {
        return getParamStr(KEY_CLOSE_PLAYER, DEFAULT_NULL);
    }

    /**
     * ExtViewUrlを取得。
     * @return extViewUrl
     */
    public String getExtViewUrl() {
        return getParamStr(KEY_EXT_VIEW_URL, DEFAULT_NULL);
    }

    /**
     * seekPreviewを取得。
     * @return seekPreview
     */
    public JSONObject getSeekPreviewObj() {
        return getParamJsonObj("seekPreview");
    }

    /**
     * overlayWebViewを取得。
     * @return overlayWebView
     */
    public JSONObject getOverlayWebViewObj() {
        return getParamJsonObj("overlayWebView");
    }

    /**
     * panoramaを取得。
     * @return panorama
     */
    public JSONObject getPanoramaObj() {
        return getParamJsonObj("panorama");
    }

    /**
     * subtitlesを取得。
     * @return subtitles
     */
    public JSONObject getSubtitleObj() {
        return getParamJsonObj("subtitles");
    }

    /**
     * playlistを取得。
     * @return playlist
     */
    public JSONObject getPlaylistObj() {
        return getParamJsonObj("playlist");
    }

    /**
     * enlargementを取得。
     * @return enlargement
     */
    public JSONObject getEnlargementObj() {
        return getParamJsonObj("enlargement");
    }
}
