/*
 * Parses a player launch URI into start parameters and derives the media asset URL, media type and
 * playback mode from it. The constructor first builds an InitParam from the URI. It then reads
 * individual query parameters into fields, unless InitParam reports that it has its own
 * parameters, in which case only mode, sid and the stream id are read. Most parameter getters
 * check initParam.isExistParam() and return the InitParam value if so, otherwise the query-derived
 * field. The asset path is computed once in the constructor through coordinateUri and can be
 * recomputed later with updateAssetPath.
 */
package jp.co.welnono.ulizaplayer;

import android.net.Uri;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.ads.AdClientInitParam;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONObject;

public class PlayerStartParam {
    private static final String TAG = PlayerStartParam.class.getSimpleName();
    private static final String DASH_FILE_EXTENSION = ".mpd";
    private static final String HLS_FILE_EXTENSION = ".m3u8";
    private static final String MP4_FILE_EXTENSION = ".mp4";
    private static final String PLAYLIST_FILE_EXTENSION = ".json";
    private static final String WVM_FILE_EXTENSION = ".wvm";
    private static final String PROTOCOL_HTTP = "http";
    private static final String PROTOCOL_HTTP_OVER_SSL = "https";
    private final static boolean DO_MERGE = false;

    private final Uri mOriginalUri;
    /**
     * Public and assigned in setupStartParam before any early return, so it is non-null after
     * construction; when it reports existing parameters it becomes the source for most getters.
     */
    public InitParam initParam;

    private String mSid = null;
    private String mLaunchType = null;

    private String mVideoId = null;
    private String mProtocol = null;

    private String mCastVideoId = null;
    private String mTicket = null;

    private String mStart;
    /**
     * Kept as a builder so updateAssetPath can rebuild from it; it stays null only when the
     * instance was constructed with a null URI, and getAssetPath then returns null.
     */
    private Uri.Builder mAssetPath = null;
    private JSONObject mAnalytiscGaCustomData;
    private String mDeviceId;
    private JSONObject mSeekPreviewParam;
    private String mClosePlayer;
    private String mDisableBackgroundPlayback;
    private String mMode = null;
    private String mTitle = null;
    private String mVideoQuery = null;
    private String mBeaconPresetParam = null;
    private String mPlayerCtrlMask = null;
    private JSONObject mPlaybackRates = null;
    private JSONObject mAdQueryParam = null;
    private String mExternalViewStartParam = null;
    private JSONObject mSubtitleParam;
    private JSONObject mOverlayWebViewParam = null;
    private JSONObject mPanoramaParam = null;
    /**
     * Set by clearPanoramaParam and never reset within this class; while true it overrides both
     * parameter sources.
     */
    private boolean mPanoramaParamCleared = false;
    private JSONObject mPlaylistParam;
    private JSONObject mEnlargementParam;

    /**
     * 再生モード種別
     */
    public enum Mode {
        UNKNOWN,
        DOWNLOAD,
        STREAMING,
        LOCALFILE,
        PLAYLIST,
    }

    /**
     * setupStartParam must run first because getVideoQuery depends on initParam and the parsed
     * fields; a non-null videoquery replaces the URI's own query in the asset path, otherwise the
     * original encoded query is kept.
     */
    public PlayerStartParam(Uri uri) {
        mOriginalUri = uri;

        setupStartParam(uri);

        if (uri != null) {
            if (getVideoQuery() != null) {
                mAssetPath = coordinateUri(uri, getVideoQuery());
            } else {
                mAssetPath = coordinateUri(uri, uri.getEncodedQuery());
            }
        }
    }

    /**
     * Without a host, only the path is kept, so the scheme and query are dropped. Otherwise the
     * scheme becomes the requested protocol if it is exactly lowercase http or https, as the regex
     * requires; a missing or different value lets RemoteEnv choose between https and http.
     */
    private Uri.Builder coordinateUri(Uri uri, String query) {
        if (TextUtils.isEmpty(uri.getHost())) {
            Uri.Builder builder = new Uri.Builder();
            builder.encodedPath(uri.getPath());
            return builder;
        }
        String protocol = getProtocol();
        if (protocol == null || !protocol.matches("^https?$")) {
            if (RemoteEnv.useSslProtocolMediaStreaming(this)) {
                protocol = "https";
            } else {
                protocol = "http";
            }
        }
        // The query is replaced by the given string as an already encoded query, and the fragment
        // is removed; for example, a launch URI with a host, protocol=https and no videoquery
        // keeps its host, path and full query but gets the https scheme.
        return  uri.buildUpon()
                .scheme(protocol)
                .clearQuery()
                .encodedQuery(query)
                .fragment(null);
    }

    public Uri getOriginalUri() {
        return mOriginalUri;
    }

    public String getAssetPath() {
        return (mAssetPath == null) ? null : mAssetPath.toString();
    }

    public enum MediaType {
        UNKNOWN,
        WVM,
        HLS,
        MP4,
        DASH,
    }

    /**
     * Classified by the lowercase extension of the original URI's path rather than the asset path,
     * so query strings do not affect the result; for example, a path ending in .M3U8 gives HLS,
     * and a .json playlist path gives UNKNOWN.
     */
    public MediaType getMediaType() {
        if (mOriginalUri == null || TextUtils.isEmpty(mOriginalUri.getPath())) {
            return MediaType.UNKNOWN;
        }
        final String path = mOriginalUri.getPath().toLowerCase();
        if (path.endsWith(WVM_FILE_EXTENSION)) {
            return MediaType.WVM;
        } else  if (path.endsWith(HLS_FILE_EXTENSION)) {
            return MediaType.HLS;
        } else if (path.endsWith(MP4_FILE_EXTENSION)) {
            return MediaType.MP4;
        } else if (path.endsWith(DASH_FILE_EXTENSION)) {
            return MediaType.DASH;
        } else {
            return MediaType.UNKNOWN;
        }
    }

    private void setupStartParam(Uri originalUri) {
        Log.enter(TAG, "setupStartParam", "uri=" + originalUri);
        initParam = new InitParam(originalUri);
        // Opaque URIs have no parseable query, so nothing else is read for them.
        if (originalUri == null || originalUri.isOpaque()) {
            return;
        }
        // Mode, sid and stream id are read even when InitParam takes over, although getMode,
        // getSid and getVideoId then return InitParam's values instead.
        mMode = originalUri.getQueryParameter(PlayerStartParam.PARAM_KEY_MODE);
        mSid = originalUri.getQueryParameter(PARAM_KEY_SID);
        mVideoId = originalUri.getQueryParameter(PARAM_KEY_WVSTREAMID);

        // When InitParam has its own parameters, the remaining query values are ignored and their
        // fields stay null.
        if (initParam.isExistParam()) {
            return;
        }

        mProtocol = originalUri.getQueryParameter(PARAM_KEY_PROTOCOL);
        mCastVideoId = originalUri.getQueryParameter(PARAM_KEY_CASTVIDEOID);
        mPlayerCtrlMask = originalUri.getQueryParameter(PARAM_KEY_PLAYER_CTRL_MASK);
        mDeviceId = originalUri.getQueryParameter(PARAM_KEY_DEVICE_ID);
        mTitle = originalUri.getQueryParameter(PARAM_KEY_TITLE);
        mClosePlayer = originalUri.getQueryParameter(PARAM_KEY_CLOSE_PLAYER);
        mVideoQuery = originalUri.getQueryParameter(PARAM_KEY_VIDEO_QUERY);
        mExternalViewStartParam = originalUri.getQueryParameter(PARAM_KEY_EXTERNAL_VIEW_START_PARAM);
        mBeaconPresetParam = originalUri.getQueryParameter(PARAM_KEY_BEACON_PARAM);

        mTicket = originalUri.getQueryParameter(PARAM_KEY_TICKET);
        mStart = originalUri.getQueryParameter(PARAM_KEY_START);
        mDisableBackgroundPlayback = originalUri.getQueryParameter(PARAM_KEY_DISABLE_BACKGROUND_PLAYBACK);

        // JSON-valued parameters are converted with Util.newJSONObject from the decoded query
        // string.
        mPlaybackRates = Util.newJSONObject(originalUri.getQueryParameter(PARAM_KEY_PLAYBACKRATE));
        mSeekPreviewParam = Util.newJSONObject(originalUri.getQueryParameter(PARAM_KEY_SEEK_PREVIEW_PARAM));
        mOverlayWebViewParam = Util.newJSONObject(originalUri.getQueryParameter(PARAM_KEY_OVERLAY_WEBVIEW_PARAM));
        mPanoramaParam = Util.newJSONObject(originalUri.getQueryParameter(PARAM_KEY_PANORAMA_PARAM));
        mAnalytiscGaCustomData = Util.newJSONObject(originalUri.getQueryParameter(PARAM_KEY_ANALYTICS_GA_PARAM));
        mPlaylistParam = Util.newJSONObject(originalUri.getQueryParameter(PARAM_KEY_PLAYLIST));
        mEnlargementParam = Util.newJSONObject(originalUri.getQueryParameter(PARAM_KEY_ENLARGEMENT));

        // The ad settings are assembled into one JSON object from three separate query parameters:
        // type, URI and the midroll maximum.
        mAdQueryParam = AdClientInitParam.createJsonObj(
                originalUri.getQueryParameter(PlayerStartParam.PARAM_KEY_AD_TYPE),
                originalUri.getQueryParameter(PlayerStartParam.PARAM_KEY_AD_URI),
                originalUri.getQueryParameter(PlayerStartParam.PARAM_KEY_AD_MIDROLL_MAX)
        );

        // Only the nested subtitles object is kept; if the parsed JSON lacks it, optJSONObject
        // leaves the field null.
        JSONObject subtitleJson = Util.newJSONObject(originalUri.getQueryParameter(PARAM_KEY_SUBTITLE));
        if (subtitleJson != null) {
            mSubtitleParam = subtitleJson.optJSONObject("subtitles");
        }
    }


    /**
     * 再生可能モードか.
     * @return boolean
     */
    public boolean isPlaybackMode() {
        // DOWNLOAD and UNKNOWN are the only modes that give false.
        return getMode() == Mode.STREAMING
                || getMode() == Mode.LOCALFILE
                || getMode() == Mode.PLAYLIST;
    }

    /**
     * With a videoquery, the current asset path is rebuilt so its scheme is re-resolved and its
     * query replaced again; without one it is recomputed from the original URI. Both branches
     * expect an instance constructed from a non-null URI.
     */
    public void updateAssetPath(){
        Log.enter(TAG, "updateAssetPath");
        if (getVideoQuery() != null) {
            mAssetPath = coordinateUri(mAssetPath.build(), getVideoQuery());
        } else {
            mAssetPath = coordinateUri(mOriginalUri, mOriginalUri.getEncodedQuery());
        }
    }

    public JSONObject getAnalyticsGaCustomData() {
        if (initParam.isExistParam()) {
            return initParam.getAnalyticsGaObj();
        }
        return mAnalytiscGaCustomData;
    }

    public String getDeviceId() {
        if (initParam.isExistParam()) {
            return initParam.getDeviceId();
        }
        return mDeviceId;
    }

    public JSONObject getSeekPreviewParam() {
        if (initParam.isExistParam()) {
            return initParam.getSeekPreviewObj();
        }
        return mSeekPreviewParam;
    }

    public boolean shouldClosePlayerWhenCompleted() {
        if (initParam.isExistParam()) {
            // Only the exact string 1 enables closing; values such as true or yes give false.
            return "1".equals(initParam.getClosePlayer());
        }
        return "1".equals(mClosePlayer);
    }

    public boolean isDisableBackgroundPlayback() {
        if (initParam.isExistParam()) {
            // Reads the disable key from InitParam's background playback object; as with the query
            // value, only 1 counts.
            return "1".equals(Util.optStringFromJson(initParam.getBackgroundPlaybackObj(), KEY_BGPLAYBACK_DISABLE));
        }
        return "1".equals(mDisableBackgroundPlayback);
    }

    public String getSid() {
        if (initParam.isExistParam()) {
            return initParam.getSid();
        }
        return mSid;
    }

    public String getLaunchType() {
        return mLaunchType;
    }

    public String getVideoId() {
        if (initParam.isExistParam()) {
            return initParam.getVideoId();
        }
        return mVideoId;
    }

    public String getProtocol() {
        if (initParam.isExistParam()) {
            return initParam.getProtocol();
        }
        return mProtocol;
    }
    //Google CAST用のビデオID(未指定時はビデオIDを使う)
    public String getCastVideoid() {
        // The fallback to the video id applies only to the query source; with InitParam, the cast
        // video id from its Google Cast object is returned as is.
        if (initParam.isExistParam()) {
            return Util.optStringFromJson(initParam.getGoogleCastObj(), KEY_GOOGLECAST_CAST_VIDEO_ID);
        } else if (mCastVideoId == null) {
            return getVideoId();
        } else {
            return mCastVideoId;
        }
    }

    public String getTicket() {
        if (initParam.isExistParam()) {
            // With InitParam, the ticket comes from its key system object under the ticket key
            // rather than from the query.
            return Util.optStringFromJson(initParam.getKeySystemObj(),KEY_KEYSYSTEM_TICKET);
        }
        return mTicket;
    }

    /**
     * The start position is parsed with Util.stringToUint, using 0 as the default; the InitParam
     * branch returns 0 for a missing value without parsing.
     */
    public int getStart() {
        if (initParam.isExistParam()) {
            final String start = initParam.getStartPosition();
            return (start != null) ? Util.stringToUint(start, 0) : 0;
        }
        return Util.stringToUint(mStart, 0);
    }

    public JSONObject getAdParam(){
        if (initParam.isExistParam()) {
            return initParam.getAdvertisingObj();
        }
        return mAdQueryParam;
    }

    public String getTitle() {
        if (initParam.isExistParam()) {
            return initParam.getTitle();
        }
        return mTitle;
    }

    public String getBeaconPresetParam(){
        if (initParam.isExistParam()) {
            // With InitParam, the beacon preset is the params entry of its beacon object.
            return Util.optStringFromJson(initParam.getBeaconObj(),KEY_BEACON_PARAM);
        }
        return mBeaconPresetParam;
    }

    /**
     * The control mask is parsed the same way as the start position and defaults to 0.
     */
    public int getPlayerCtrlMask() {
        if (initParam.isExistParam()) {
            final String mask = initParam.getPlayerControlMask();
            return (mask != null) ? Util.stringToUint(mask, 0) : 0;
        }
        return Util.stringToUint(mPlayerCtrlMask, 0);
    }

    public String getVideoQuery() {
        if (initParam.isExistParam()) {
            // Feeds the constructor and updateAssetPath; any non-null value replaces the URI's own
            // query in the asset path.
            return initParam.getVideoQuery();
        }
        return mVideoQuery;
    }

    public JSONObject getPlaybackRates() {
        if (initParam.isExistParam()) {
            return initParam.getPlaybackRateObj();
        }
        return mPlaybackRates;
    }

    public JSONObject getPanoramaParam() {
        // Once clearPanoramaParam has been called, this returns null for both sources.
        if (mPanoramaParamCleared) {
            return null;
        }
        if (initParam.isExistParam()) {
            return initParam.getPanoramaObj();
        }
        return mPanoramaParam;
    }

    public void clearPanoramaParam() {
        mPanoramaParamCleared = true;
    }

    public String getExternalViewStartParam() {
        if (initParam.isExistParam()) {
            return initParam.getExtViewUrl();
        }
        return mExternalViewStartParam;
    }

    public JSONObject getOverlayWebViewParam() {
        if (initParam.isExistParam()) {
            return initParam.getOverlayWebViewObj();
        }
        return mOverlayWebViewParam;
    }

    public JSONObject getSubtitleParam() {
        if (initParam.isExistParam()) {
            return initParam.getSubtitleObj();
        }
        return mSubtitleParam;
    }


    public JSONObject getPlaylistParam() {

        if (initParam.isExistParam()) {
            return initParam.getPlaylistObj();
        }
        return mPlaylistParam;
    }

    public JSONObject getEnlargementParam() {
        if (initParam.isExistParam()) {
            return initParam.getEnlargementObj();
        }
        return mEnlargementParam;
    }



    /**
     * 再生モードを取得する.
     *
     * @return Mode
     */
    public Mode getMode() {
        // The mode tag comes from InitParam or the query, but resolveMode also checks the original
        // URI, so the same tag can produce different modes.
        if (initParam.isExistParam()) {
            return resolveMode(initParam.getMode());
        }
        return resolveMode(mMode);
    }

    /**
     * 再生モードを解析する.
     *
     * @return Mode
     */
    private Mode resolveMode(String tag) {
        // The checks run in a fixed order: a null URI, a scheme that does not exactly equal the
        // app's launch scheme, or an opaque URI gives UNKNOWN regardless of the tag.
        if (mOriginalUri == null) {
            return Mode.UNKNOWN;
        }
        if (TextUtils.isEmpty(mOriginalUri.getScheme()) ||
                (!mOriginalUri.getScheme().equals(AppSettings.getLaunchPlayerScheme()))) {
            return Mode.UNKNOWN;
        }
        if (mOriginalUri.isOpaque()) { //!URISchemeHierarchical非対応
            return Mode.UNKNOWN;
        }
        //モード指定もホストもなければローカルファイル
        if (TextUtils.isEmpty(tag) && TextUtils.isEmpty(mOriginalUri.getHost())) {
            return Mode.LOCALFILE;
        }
        // download is matched case-insensitively and is checked before the playlist extension, so
        // mode=download on a .json path gives DOWNLOAD. Any other mode value, including streaming,
        // falls through. For example, a URI with a host, no mode and a path ending in .json gives
        // PLAYLIST.
        if (MODE_KEY_DOWNLOAD.equalsIgnoreCase(tag)) {
            return Mode.DOWNLOAD;
        }
        if (isPlayListUrl()) {
            return Mode.PLAYLIST;
        }
        return Mode.STREAMING;
    }

    /**
     * True only when the original URI's path ends with .json, ignoring case; a null URI or an
     * empty path gives false.
     */
    public boolean isPlayListUrl(){
        if (mOriginalUri == null){
            return false;
        }
        if (TextUtils.isEmpty(mOriginalUri.getPath())) {
            return false;
        }
        if (mOriginalUri.getPath().toLowerCase().endsWith(PLAYLIST_FILE_EXTENSION )) {
            return true;
        }
        return false;
    }

    /**
     * Names of the query parameters read from the launch URI by setupStartParam.
     */
    public static final String PARAM_KEY_MODE = "mode";
    public static final String PARAM_KEY_PROTOCOL = "protocol";
    public static final String PARAM_KEY_DEVICE_ID = "deviceid";
    public static final String PARAM_KEY_TITLE = "title";
    public static final String PARAM_KEY_SID = "sid";
    public static final String PARAM_KEY_START = "start";
    public static final String PARAM_KEY_CASTVIDEOID = "castvideoid";
    public static final String PARAM_KEY_TICKET = "ticket";
    public static final String PARAM_KEY_WVSTREAMID = "wvstreamid";
    public static final String PARAM_KEY_PLAYBACKRATE = "playbackrates";
    public static final String PARAM_KEY_SEEK_PREVIEW_PARAM = "seekpreview";
    public static final String PARAM_KEY_OVERLAY_WEBVIEW_PARAM = "overlaywebview";
    public static final String PARAM_KEY_PANORAMA_PARAM = "panorama";
    public static final String PARAM_KEY_EXTERNAL_VIEW_START_PARAM = "extviewparams";
    public static final String PARAM_KEY_BEACON_PARAM = "beaconparams";
    public static final String PARAM_KEY_PLAYLIST = "playlist";
    public static final String PARAM_KEY_PLAYER_CTRL_MASK = "playercontrol";
    public static final String PARAM_KEY_VIDEO_QUERY = "videoquery";
    public static final String PARAM_KEY_AD_TYPE = "adtype";
    public static final String PARAM_KEY_AD_URI = "aduri";
    public static final String PARAM_KEY_AD_MIDROLL_MAX = "midrollmax";
    public static final String PARAM_KEY_SUBTITLE = "subtitle";
    //GA
    public static final String PARAM_KEY_ANALYTICS_GA_PARAM = "googleanalytics";
    //再生完了時プレイヤー閉じるパラメーター
    public static final String PARAM_KEY_CLOSE_PLAYER = "closeplayer";
    //バックグラウンド再生無効化パラメーター
    public static final String PARAM_KEY_DISABLE_BACKGROUND_PLAYBACK = "disablebackgroundplayback";
    /**
     * Mode tag values; resolveMode compares only against download.
     */
    public static final String MODE_KEY_DOWNLOAD = "download";
    public static final String MODE_KEY_STREAMING = "streaming";
    /**
     * Keys looked up inside InitParam's JSON objects rather than in the launch query.
     */
    public static final String KEY_KEYSYSTEM_TICKET = "ticket";
    //Google CAST用
    public static final String KEY_GOOGLECAST_CAST_VIDEO_ID = "castVideoId";
    public static final String KEY_BGPLAYBACK_DISABLE = "disable";
    public static final String KEY_BEACON_PARAM = "params";
    //エンラージメント
    public static final String PARAM_KEY_ENLARGEMENT = "enlargement";
}
