/*
 * Holds the app's configuration as one shared key/value map, filled first from a bundled JSON raw
 * resource and then partly overwritten by a JSON response from a remote environment API.
 * loadDefault reads every top-level scalar or numeric-array value of the resource into the map.
 * loadRemoteEnv may first fetch remote start parameters through InitParam, then requestEnvironment
 * fetches the environment JSON, and fromJson copies only the legacy keys listed in the constructor
 * into the map under their current names. The static getters read the single instance's map and
 * fall back to fixed defaults when a key is absent or holds another type. A cancel flag, set by
 * cancelLoad or on an HTTP 401, makes later callbacks of the same load do nothing.
 */
package jp.co.welnono.ulizaplayer.net;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.InitParam;
import jp.co.welnono.ulizaplayer.PlayerStartParam;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.app.UlizaPlayerApplication;
import jp.co.welnono.ulizaplayer.media.PlaybackRate;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

/**
 * リモート環境情報
 */

public class RemoteEnv {
    private static final String TAG = RemoteEnv.class.getSimpleName();
    private static final boolean DDEBUG = false;

    //
    // 定数(JSONキー)
    //
    public static final String KEY_TRACK_URL = "TrackURL";
    /**
     * Top-level key names in the bundled JSON resource, which are also the keys of the value map.
     * Remote responses can only reach the subset that the constructor maps legacy names onto.
     */
    public static final String KEY_LOGIN_URL = "LoginURL";
    public static final String KEY_META_URL = "WvMetaURL";
    public static final String KEY_TICKET_URL = "WvTicketURL";
    public static final String KEY_TICKET_URL2 = "WvTicketURL2";
    public static final String KEY_CAST_APPID = "CastAppId";
    public static final String KEY_CAST_FEATURE_ENABLED = "CastFeatureEnabled";
    public static final String KEY_CAST_RECEIVERCONFIG_API = "CastReceiverConfigApi";
    public static final String KEY_CAST_MEDIAINFO_API = "CastMediaInfoApi";
    public static final String KEY_WVDRMSERVER_URL = "WvDrmServerURL";
    public static final String KEY_WVDRMSERVER_URL2 = "WvDrmServerURL2";
    public static final String KEY_WVPORTALKEY = "WvPortalKey";
    public static final String KEY_MAINWEBVIEW_URL = "MainWebViewURL";
    public static final String KEY_DELETENOTIFY_URL = "DeleteNotifyURL";
    public static final String KEY_ENVIRONMENT_URL = "EnvironmentURL"; // リモートのenvironment apiのURLを取得
    public static final String KEY_LIVE_BUTTON_HALO_COLOR = "PlayerLiveButtonHaloColor";
    public static final String KEY_LAUNCH_URI_SCHEME = "LaunchUriScheme";
    public static final String KEY_LOG_UPLOAD_URL = "LogUploadURL";
    public static final String KEY_PLAYBACK_RATE = "Playbackrates";
    public static final String KEY_INTERVAL_CONTOROLLER_VIEW_CONTENTS = "IntervalMovieControllerViewInContents";
    public static final String KEY_INTERVAL_CONTOROLLER_VIEW_AD       = "IntervalMovieControllerViewInAd";
    public static final String KEY_ALLOW_HIDE_CONTROLLER_VIEW_AD = "AllowHideMovieControllerViewInAd";
    public static final String KEY_TRACKING_ID = "GoogleAnalyticsTrackingId";
    public static final String KEY_SHOW_OPTOUT_BUTTON = "ShowGoogleAnalyticsOptoutBotton";
    public static final String KEY_SESSION_DOMAIN = "SessionDomain";
    public static final String KEY_SESSION_NAME = "SessionName";
    public static final String KEY_SESSION_PATH = "SessionPath";
    public static final String KEY_ENABLE_DOWNLOAD_WHAN_3G = "EnableDownloadWhen3g";
    public static final String KEY_ENABLE_BACKGROUND_PLAYBACK = "EnableBackgroundPlayback";
    public static final String KEY_BACKGROUND_PLAYBACK_INITIAL_VALUE = "BackgroundPlaybackInitialValue";
    public static final String KEY_ENABLE_GOOGLE_ANALYTICS = "EnableGoogleAnalytics";
    public static final String KEY_FIRST_ACTION_QUERY_KEY = "FirstActionQueryKey";
    public static final String KEY_STREAMING_ONLY = "StreamingOnly";
    public static final String KEY_USE_SSL_WVM_STREAMING = "UseSslWvmStreaming";
    public static final String KEY_USE_SSL_HLS_STREAMING = "UseSslHlsStreaming";
    public static final String KEY_USE_SSL_MP4_STREAMING = "UseSslMp4Streaming";
    public static final String KEY_USE_SSL_DASH_STREAMING = "UseSslDashStreaming";
    public static final String KEY_USE_SSL_WVM_DOWNLOAD = "UseSslWvmDownload";
    public static final String KEY_USE_SSL_HLS_DOWNLOAD = "UseSslHlsDownload";
    public static final String KEY_USE_SSL_MP4_DOWNLOAD = "UseSslMp4Download";
    public static final String KEY_USE_SSL_DASH_DOWNLOAD = "UseSslDashDownload";
    public static final String KEY_USE_SSL_PLAYLIST_DOWNLOAD = "UseSslPlaylistDownload";
    public static final String KEY_ALLOW_SCREEN_MIRRORING_HDMI = "AllowScreenMirroringHdmi";
    public static final String KEY_ALLOW_SCREEN_MIRRORING_MIRACAST = "AllowScreenMirroringMiracast";
    public static final String KEY_ALLOW_RESET_MIDROLL_STATUS = "AllowResetMidRollStatus";
    public static final String KEY_ALLOW_ADVERTISING_ID = "AllowAdvertisingId";
    public static final String KEY_SKIP_BACKWARD_SECONDS = "SkipBackwardSeconds";
    public static final String KEY_SKIP_FORWARD_SECONDS = "SkipForwardSeconds";
    public static final String KEY_SEEK_OFFSET_SECONDS_LEFT_SWIPE = "SeekOffsetSecondsLeftSwipe";
    public static final String KEY_SEEK_OFFSET_SECONDS_RIGHT_SWIPE = "SeekOffsetSecondsRightSwipe";
    /**
     * Read as a number: 1 means swipe only, 2 button only, 3 both. allowSeekWithButton and
     * allowSeekWithSwipe compare it with the three constants below.
     */
    public static final String SKIP_OPERATION_TYPE = "SkipOperationType";
    public static final int SKIP_WITH_SWIPE = 1;
    public static final int SKIP_WITH_BUTTON = 2;
    public static final int SKIP_WITH_SWIPE_AND_BUTTON = 3;
    public static final String KEY_REWIND_PERIOD_IF_SEEK_END_MP4 = "RewindPeriodIfSeekEndByMp4";
    public static final String KEY_REWIND_PERIOD_IF_SEEK_END_HLS = "RewindPeriodIfSeekEndByHls";
    public static final String KEY_REWIND_PERIOD_IF_SEEK_END_WVM = "RewindPeriodIfSeekEndByWvm";
    public static final String KEY_REWIND_PERIOD_IF_SEEK_END_DASH = "RewindPeriodIfSeekEndByDash";
    public static final String KEY_REWIND_PERIOD_IF_SEEK_END_OTHER = "RewindPeriodIfSeekEndByOther";
    public static final String KEY_APP_FIXED_ORIENTATION = "AppFixedOrientation";
    public static final String KEY_ALLOW_NOTIFICATION = "AllowNotification";
    public static final String KEY_ALLOW_ENLARGEMENT_FUNC = "AllowEnlargementFunction";
    public static final String KEY_ALLOW_ENLARGEMENT_FUNC_ADVERTISEMENT = "AllowEnlargementFunctionAdvertisement";
    public static final String INTERVAL_SPLASH_SCREEN = "IntervalSplashScreen";
    public static final String KEY_CUSTOM_USER_AGENT_ENABLED = "CustomUserAgentEnabled";
    public static final String KEY_CUSTOM_USER_AGENT_APP_INFO_ENABLED = "CustomUserAgentAppInfoEnabled";
    public static final String KEY_PLAYER_TITLE_FONT_COLOR = "PlayerTitleFontColor";
    public static final String APPLICATION_THEME_COLOR = "ApplicationThemeColor";
    public static final String APPLICATION_TEXT_THEME_COLOR = "ApplicationTextThemeColor";
    public static final String SIDEMENU_THUMB_COLOR = "SideMenuThumbColor";
    public static final String SIDEMENU_THUMB_COLOR_CHECKED = "SideMenuThumbColorChecked";
    public static final String SIDEMENU_BACKGROUND_COLOR = "SideMenuBgColor";
    public static final String SIDEMENU_BACKGROUND_COLOR_CHECKED = "SideMenuBgColorChecked";
    public static final String SIDEMENU_TITLE_COLOR = "SideMenuTitleColor";
    public static final String SIDEMENU_TITLE_COLOR_CHECKED = "SideMenuTitleColorChecked";
    public static final String KEY_ENABLE_LOCAL_PLAY_RESUME_PLAYBACK = "EnableLocalPlayResumePlayback";
    public static final String KEY_SHOW_LOCAL_PLAY_RESUME_PLAYBACK_DIALOG = "ShowLocalPlayResumePlaybackDialog";
    public static final String KEY_APPLICATION_DARK_MODE = "ApplicationDarkMode";
    public static final String KEY_ENABLE_CUSTOM_LICENSE_STATUS = "EnableCustomLicenseStatus";
    public static final String KEY_SHOW_APPLICATION_EXIT_DIALOG = "ShowApplicationExitDialog";
    public static final String KEY_ENABLE_MOVE_TO_DOWNLOAD_SCREEN = "EnableMoveToDownloadScreen";

    /**
     * Compared with the lower-cased ApplicationDarkMode value in getApplicationDarkModeSetting, so
     * "Dark" also matches.
     */
    public static final String VALUE_DARKMODE_LIGHT_MODE = "light";
    public static final String VALUE_DARKMODE_DARK_MODE = "dark";
    //
    // Old Definitions
    //
    public static final String REMOTE_ENV_KEY_WVDRMSERVER = "wvdrmserver";
    /**
     * Legacy key names accepted in the remote environment response. fromJson stores each one under
     * the current key paired with it in the constructor, and skips every other remote key.
     */
    public static final String REMOTE_ENV_KEY_WVDRMSERVER2 = "wvdrmserver2";
    public static final String REMOTE_ENV_KEY_WVPORTALKEY = "wvportalkey";
    public static final String REMOTE_ENV_KEY_HOMEPAGE_URL = "homepage";
    public static final String REMOTE_ENV_KEY_LOGIN_URL = "loginpage";
    public static final String REMOTE_ENV_KEY_DELAPI = "delapi";
    public static final String REMOTE_ENV_KEY_LOGAPI = "logapi"; // "TrackURL"
    public static final String REMOTE_ENV_KEY_METAAPI = "metaapi";
    public static final String REMOTE_ENV_KEY_TICKETAPI = "ticketapi";
    public static final String REMOTE_ENV_KEY_TICKETAPI2 = "ticketapi2";
    public static final String REMOTE_ENV_KEY_CASTRECEIVERCONFIG = "googlecast_ulizareceiver_config";
    public static final String REMOTE_ENV_KEY_CASTMEDIAINFO = "googlecast_mediainfoapi";

    //--------------------------------------------------------------------------------
    //
    // 定数（デフォルト値）
    //
    private static final String DEFAULT_TRACKING_ID = null;
    /**
     * Fallbacks returned by the getters when a key is missing from the map or holds a value of
     * another JSON type.
     */
    private static final String DEFAULT_FIRST_ACTION_QUERY_KEY = null;
    private static final boolean DEFAULT_ENABLE_BACKGROUND_PLAYBACK = false;
    private static final boolean DEFAULT_BACKGROUND_PLAYBACK_INITIAL_VALUE = false;
    private static final boolean DEFAULT_ENABLE_GOOGLE_ANALYTICS = false;
    private static final boolean DEFAULT_SHOW_OPTOUT_BUTTON = false;
    private static final boolean DEFAULT_ALLOW_HIDE_CONTROLLER_VIEW_AD = true;
    /**
     * Returned by useSslProtocolMediaStreaming for a streaming media type with no case of its own,
     * and for a mode none of its cases handles.
     */
    public static final boolean DEFAULT_USE_SSL_STREAMING = true;
    public static final String DEFAULT_WV_PORTAL_KEY = "YOUR_WV_PORTAL_KEY";
    public static final boolean DEFAULT_USE_SSL_WVM_STREAMING = false;
    public static final boolean DEFAULT_USE_SSL_HLS_STREAMING = true;
    public static final boolean DEFAULT_USE_SSL_MP4_STREAMING = false;
    public static final boolean DEFAULT_USE_SSL_DASH_STREAMING = true;
    /**
     * Returned for the download mode when the media type is not WVM, HLS, MP4 or DASH.
     */
    public static final boolean DEFAULT_USE_SSL_DOWNLOAD = false;
    public static final boolean DEFAULT_USE_SSL_WVM_DOWNLOAD = false;
    public static final boolean DEFAULT_USE_SSL_HLS_DOWNLOAD = false;
    public static final boolean DEFAULT_USE_SSL_MP4_DOWNLOAD = false;
    public static final boolean DEFAULT_USE_SSL_DASH_DOWNLOAD = false;
    public static final boolean DEFAULT_USE_SSL_PLAYLIST_DOWNLOAD = true;
    private static final boolean DEFAULT_ALLOW_NOTIFICATION = false;
    private static final boolean DEFAULT_AVAILABLE_ENLARGEMENT_FUNC = false;
    private static final boolean DEFAULT_AVAILABLE_ENLARGEMENT_FUNC_ADVERTISEMENT = false;
    public static final boolean DEFAULT_ALLOW_ADVERTISING_ID = false;
    /**
     * Returned by getIntervalSplashScreen when IntervalSplashScreen is absent or not a number.
     */
    public static final long DEFAULT_INTERVAL_SPLASH_SCREEN = 1000L;
    private static final int DEFAULT_INTERVAL_CONTOROLLER_VIEW_CONTENTS = 4000;
    private static final int DEFAULT_INTERVAL_CONTOROLLER_VIEW_AD = 4000;
    /**
     * Null, so getPlaybackRates hands callers null when no usable Playbackrates list is stored.
     */
    public static final List<Float> DEFAULT_PLAYBACK_RATE = null;
    public static final String DEFAULT_LIVE_BUTTON_HALO_COLOR = "0xffAA11ff"; // ARGBタイプ
    public static final String DEFAULT_SESSION_NAME = "sid";
    /**
     * Whole seconds. The skip getters also fall back to these when the configured value lies
     * outside 0 to 999.
     */
    public static final long DEFAULT_SKIP_BACKWARD_SECONDS = 15L;
    public static final long DEFAULT_SKIP_FORWARD_SECONDS = 45L;
    public static final int DEFAULT_REWIND_PERIOD_IF_SEEK_END_OTHER = 5000;                    // ms
    public static final int DEFAULT_REWIND_PERIOD_IF_SEEK_END_MP4 = 5000;                      // ms
    public static final int DEFAULT_REWIND_PERIOD_IF_SEEK_END_HLS = 5000;                      // ms
    public static final int DEFAULT_REWIND_PERIOD_IF_SEEK_END_WVM = 16000;                     // ms
    public static final int DEFAULT_REWIND_PERIOD_IF_SEEK_END_DASH = 5000;                     // ms
    /**
     * Used by getAppFixedOrientation when the setting is empty, absent or an unknown word.
     */
    public static final int DEFAULT_APP_FIXED_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    public static final long THRESHOLD_SHOW_HALO = 60000;                  // ms: ハローを表示するライブストリームの時間（エッジからの残時間）
    public static final long THRESHOLD_RESET_PLAYBACKRATE = 30000;         // ms: これ以下のライブストリームシーク位置の場合、プレイヤーの再生速度をnormalにリセットする。
    public static final long THRESHOLD_OF_LIVE_AND_DVR = 180000;           // ms: ライブ再生終了エッジまでの残時間（DVR再生とライブ再生の閾値）
    private static final boolean DEFAULT_ENABLE_LOCAL_PLAY_RESUME_PLAYBACK = true;
    private static final boolean DEFAULT_SHOW_LOCAL_PLAY_RESUME_PLAYBACK_DIALOG = false;
    private static final boolean DEFAULT_ENABLE_CUSTOM_LICENSE_STATUS = true;
    private static final boolean DEFAULT_SHOW_APPLICATION_EXIT_DIALOG = false;
    private static final boolean DEFAULT_ENABLE_MOVE_TO_DOWNLOAD_SCREEN = true;
    //--------------------------------------------------------------------------------
    private static RemoteEnv sInstance;

    /**
     * Legacy remote key mapped to current map key. It is filled once in the constructor and used
     * by fromJson as the list of keys a remote response may change.
     */
    private final Map<String, String> mConfigurableKey = new HashMap<>();
    /**
     * Each value keeps the type of its JSON token: String, Double for any number, Boolean, or
     * List<Double> for an array. fromJson can also store null for a JSON null.
     */
    private final Map<String, Object> mMap = new HashMap<>();

    /**
     * Set by cancelLoad and on a 401 status, cleared at the start of each loadRemoteEnv. Every
     * asynchronous callback checks it first, so a cancelled load never reaches the listener again.
     */
    private boolean mCancel = false; // 外部からのリモート環境情報取得キャンセル
    /**
     * Becomes true once fromJson has read a whole JSON object, even one with no recognised keys.
     * Nothing here resets it.
     */
    private boolean mIsRemoteCompleted = false;

    /**
     * Private, so the only instance comes from getInstance. It registers the twelve
     * legacy-to-current key pairs that fromJson relies on.
     */
    private RemoteEnv() {
        mConfigurableKey.put(REMOTE_ENV_KEY_WVDRMSERVER, KEY_WVDRMSERVER_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_WVDRMSERVER2, KEY_WVDRMSERVER_URL2);
        mConfigurableKey.put(REMOTE_ENV_KEY_WVPORTALKEY, KEY_WVPORTALKEY);
        mConfigurableKey.put(REMOTE_ENV_KEY_HOMEPAGE_URL, KEY_MAINWEBVIEW_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_LOGIN_URL, KEY_LOGIN_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_DELAPI, KEY_DELETENOTIFY_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_LOGAPI, KEY_TRACK_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_METAAPI, KEY_META_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_TICKETAPI, KEY_TICKET_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_TICKETAPI2, KEY_TICKET_URL2);
        mConfigurableKey.put(REMOTE_ENV_KEY_CASTRECEIVERCONFIG, KEY_CAST_RECEIVERCONFIG_API);
        mConfigurableKey.put(REMOTE_ENV_KEY_CASTMEDIAINFO, KEY_CAST_MEDIAINFO_API);
    }

    /**
     * Loads the bundled defaults into the shared instance and returns it. Calling it again
     * re-reads the resource over the current map, so values fetched remotely for the same keys are
     * overwritten.
     */
    public static RemoteEnv createInstance(Context context) {
        getInstance().loadDefault(context);
        return sInstance;
    }

    /**
     * Lazily creates the single instance without loading anything. Until createInstance or a
     * remote load fills the map, every getter returns its default.
     */
    public static RemoteEnv getInstance() {
        if (sInstance == null)
            sInstance = new RemoteEnv();
        return sInstance;
    }

    private void dump() {
        for (String key : mMap.keySet()) {
            Log.d(TAG, key + ": " + mMap.get(key) + " (" + mMap.get(key).getClass().getSimpleName() + ")");
        }
    }

    /**
     * Tells whether a remote environment response has been parsed at least once.
     */
    public boolean isRemoteCompleted() {
        return mIsRemoteCompleted;
    }

    /**
     * Reads the raw resource named "application" and puts every top-level value into the map,
     * replacing existing entries with the same key. A missing resource throws
     * IllegalStateException. Entries stored before a parse failure stay in the map.
     */
    public void loadDefault(Context context) {
        InputStream is = ResourceUtils.openInputStreamFromRawResource(context, "application");
        if (is == null) {
            throw new IllegalStateException("Raw Resource was not found: application");
        }
        JsonReader reader = null;
        try {
            // The resource is decoded explicitly as UTF-8, so non-ASCII strings do not depend on
            // the platform's default charset.
            reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            // A root that is not an object leaves the map unchanged. The finally block still
            // closes the reader.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                Log.d(TAG, "Unexpected format JSON was obtained");
                return;
            }

            // ルート階層 "{"
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                JsonToken token = reader.peek();
                switch (token) {
                    // Arrays are read only as numbers and stored as List<Double>, the form
                    // getPlaybackRates expects. A non-numeric element throws and ends parsing at
                    // this key.
                    case BEGIN_ARRAY:
                        List<Double> nums = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            nums.add(reader.nextDouble());
                        }
                        reader.endArray();
                        mMap.put(key, nums);
                        break;

                    case STRING:
                        String s = reader.nextString();
                        mMap.put(key, s);
                        break;

                    // All numbers, integers included, become Double. That is why getDouble checks
                    // for Double and the integer getters cast its result.
                    case NUMBER:
                        double n = reader.nextDouble();
                        mMap.put(key, n);
                        break;

                    case BOOLEAN:
                        boolean b = reader.nextBoolean();
                        mMap.put(key, b);
                        break;

                    // Nulls, nested objects and other tokens are skipped whole, so their keys
                    // never enter the map.
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();

        } catch (Exception e) {
            // Any exception ends parsing. The keys already read stay stored and the rest keep
            // their previous values.
            Log.e(TAG, "Failed to parse JSON", e);

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
    }

    /**
     * Receives the HTTP-style status of the step that ended the load, for example 401 or 200, plus
     * any exception reported by that step.
     */
    public interface RemoteEnvListener {
        void onCompletion(int code, Exception e);
    }

    /**
     * Only raises the flag. An ongoing request still finishes, but its callback returns without
     * calling the listener.
     */
    public void cancelLoad(){
        mCancel = true;
    }

    /**
     * With no start parameters, or none carrying a remote parameter URL, it goes straight to the
     * environment request. Otherwise it stores the start parameters on the application, lets
     * InitParam fetch the remote parameters, refreshes the asset path, stores them again and then
     * requests the environment. The listener is called once at the end, or earlier on a 401.
     */
    public void loadRemoteEnv(final Context context, final PlayerStartParam startParam, final RemoteEnvListener listener) {
        mCancel = false;
        if (startParam == null) {
            //
            // 任意のスクリプトURL指定なし
            //
            requestEnvironment(context, listener);

        } else {

            ((UlizaPlayerApplication) context.getApplicationContext()).setPlayerStartParam(startParam);

            //
            // リモートパラメータURLの指定がなければ環境情報のみ取得
            //
            if (startParam.initParam == null || startParam.initParam.remoteParamUrl == null) {
                // No remote parameters to fetch, so the environment request runs right away and
                // the start parameters stay as they were stored above.
                requestEnvironment(context, listener);
                return;
            }

            // Runs asynchronously. The callback below re-checks the cancel flag because cancelLoad
            // may have been called while the request was in flight.
            startParam.initParam.parseRemoteParam(context, startParam.initParam.remoteParamUrl, new InitParam.RemoteParamCompletionListener() {
                @Override
                public void onComplete(InitParam param, int code, Exception e) {
                    Log.enter(TAG, "onComplete");
                    if (mCancel) {
                        return;
                    }
                    // A 401 stops the chain: later callbacks of this load are blocked and the
                    // listener gets the code without the environment request being made.
                    if (code == 401) {
                        Log.d(TAG, "remoteParamUrl loaded status:" + code);
                        cancelLoad();
                        if (listener != null) listener.onCompletion(code, e);
                        return;
                    }

                    // リモートダウンロードした情報を元にアセットパスを更新する
                    startParam.updateAssetPath();

                    ((UlizaPlayerApplication) context.getApplicationContext()).setPlayerStartParam(startParam);

                    if (listener != null) {
                        requestEnvironment(context, listener);
                    }
                }
            });
        }
    }

    /**
     * Sends a request to the environment API and merges a 200 response into the map through
     * fromJson. Every status other than 401 reaches the listener after that merge step, whether or
     * not any data was applied.
     */
    private void requestEnvironment(final Context context, final RemoteEnvListener listener) {
        HttpTraffic traffic  = new HttpTraffic(context) {
            @Override
            protected String getUrl() {
                // The traffic object's own url field takes precedence. Otherwise EnvironmentURL
                // from the map is used, and if that is also missing getUrl returns null.
                String uri = TextUtils.isEmpty(url) ? RemoteEnv.getEnvironmentApi() : url;
                if (uri == null)
                    return null;
                Uri.Builder builder = Uri.parse(uri).buildUpon();
                // When a session id exists it is added as a query parameter named by
                // getSessionName, "sid" by default. For example ".../env" becomes
                // ".../env?sid=<id>".
                String sid = SessionIdManager.getSessionId(context);
                if (!TextUtils.isEmpty(sid)) {
                    builder.appendQueryParameter(RemoteEnv.getSessionName(), sid);
                }
                return builder.toString();
            }
        };
        traffic.dumpSize = 1000;
        traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic response, int code, Exception e) {
                Log.enter(TAG, "onResponse");
                // Ignores the response if cancelLoad ran, or if an earlier 401 in this load set
                // the flag.
                if (mCancel) {
                    return;
                }
                // Same handling as the 401 from the remote-parameter step: the load is cancelled
                // and the listener is told, with no parsing.
                if (code == 401) {
                    Log.d(TAG, "remoteEnv loaded status:" + code);
                    cancelLoad();
                    if (listener != null) listener.onCompletion(code, e);
                    return;
                }
                String s = null;
                // Only a 200 with a body is parsed. Other codes leave the map as it was.
                if (code == 200) {
                    s = response.getStringFromResponse();

                    if (s != null) {
                        fromJson(s);
                    }
                }
                // The listener gets the raw code and exception, so it must tell success from
                // failure itself.
                if (listener != null) listener.onCompletion(code, e);
            }
        });
    }

    /**
     * An empty or null string returns null without touching the map. Otherwise it returns this
     * instance.
     */
    public RemoteEnv fromJson(String json) {
        if (TextUtils.isEmpty(json)) return null;
        return fromJson(new StringReader(json));
    }

    public RemoteEnv fromJson(Reader reader) {
        JsonReader parser = null;
        try {
            parser = new JsonReader(reader);
            if (parser.peek() != JsonToken.BEGIN_OBJECT) {
                Log.d(TAG, "Unexpected format JSON was obtained");
                return null;
            }

            // ルート階層 "{"
            parser.beginObject();
            while (parser.hasNext()) {
                // "key":
                String key = parser.nextName();
                JsonToken token = parser.peek();
                // Only keys registered in the constructor may change the map. Any other remote key
                // is consumed with skipValue so the parser moves on to the next name.
                if (mConfigurableKey.containsKey(key)) {
                    String k = mConfigurableKey.get(key);
                    Object v;
                    switch (token) {
                        case STRING:
                            v = parser.nextString();
                            break;

                        case NUMBER:
                            v = parser.nextDouble();
                            break;

                        case BOOLEAN:
                            v = parser.nextBoolean();
                            break;

                        // A JSON null is stored as a null value. The key then counts as present,
                        // but every typed getter falls back to its default for it.
                        case NULL:
                            v = null;
                            parser.skipValue();
                            break;

                        // Arrays or objects under a legacy key are skipped, and continue bypasses
                        // the put below, so the old value stays.
                        default:
                            // 不明なタイプの場合はスキップ
                            parser.skipValue();
                            continue;
                    }
                    mMap.put(k, v);
                    Log.d(TAG, "##### Updating " + k  + " with value=" + v);

                } else {
                    // key not found. skip
                    Log.d(TAG, "##### Skipping value: key=" + key);
                    parser.skipValue();
                }
            }
            parser.endObject();

            // Reached only when the whole root object was read without an IOException.
            mIsRemoteCompleted = true;

        } catch (IOException e) {
            Log.e(TAG, "Failed to parse JSON", e);

        } finally {
            if (parser != null) {
                try {
                    parser.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
        // Returned even when parsing failed partway, so a non-null result does not mean the
        // response was applied.
        return this;
    }

    /**
     * False when no instance exists yet. True for a key stored with a null value, which the typed
     * getters then treat as their default.
     */
    private static boolean containsKey(String key) {
        if (sInstance == null || sInstance.mMap == null) {
            return false;
        }
        return sInstance.mMap.containsKey(key);
    }

    /**
     * Returns the stored value only when it is a String. A number or boolean under the key gives
     * defaultValue instead of being converted.
     */
    public static String getString(String key, String defaultValue) {
        if (!containsKey(key)) {
            return defaultValue;
        }
        Object obj = sInstance.mMap.get(key);
        if (obj instanceof String)
            return (String) obj;
        return defaultValue;
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Only a stored Boolean counts. A JSON string "true" is a String here, so it yields
     * defaultValue.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        if (!containsKey(key)) {
            return defaultValue;
        }
        Object obj = sInstance.mMap.get(key);
        if (obj instanceof Boolean)
            return (Boolean) obj;
        return defaultValue;
    }

    public static long getLong(String key) {
        return getLong(key, 0);
    }

    /**
     * Goes through getDouble and casts toward zero. For example a stored 15.9 gives 15 and -0.5
     * gives 0. An absent key gives defaultValue unchanged.
     */
    public static long getLong(String key, long defaultValue) {
        return (long) getDouble(key, defaultValue);
    }

    public static double getDouble(String key) {
        return getDouble(key, 0);
    }

    /**
     * Numbers always arrive as Double from both parsers, so this is the one numeric check that
     * every integer getter relies on.
     */
    public static double getDouble(String key, double defaultValue) {
        if (!containsKey(key)) {
            return defaultValue;
        }
        Object obj = sInstance.mMap.get(key);
        if (obj instanceof Double)
            return (Double) obj;
        return defaultValue;
    }

    public static String getEnvironmentApi() {
        return getString(KEY_ENVIRONMENT_URL);
    }

    public static String getWvDrmServerUrl() {
        return getString(KEY_WVDRMSERVER_URL);
    }

    public static String getWvDrmServerUrl2() {
        return getString(KEY_WVDRMSERVER_URL2);
    }

    /**
     * A missing or non-string WvPortalKey yields the DEFAULT_WV_PORTAL_KEY constant, not null.
     */
    public static String getWvPortalKey() {
        return getString(KEY_WVPORTALKEY, DEFAULT_WV_PORTAL_KEY);
    }

    public static String getHomePageUrl() {
        return getString(KEY_MAINWEBVIEW_URL);
    }

    public static String getLoginPageUrl() {
        return getString(KEY_LOGIN_URL);
    }

    public static String getLogApi() {
        return getString(KEY_TRACK_URL);
    }

    public static String getMetaApi() {
        return getString(KEY_META_URL);
    }

    public static String getDeleteApi() {
        return getString(KEY_DELETENOTIFY_URL);
    }

    public static String getTicketApi() {
        return getString(KEY_TICKET_URL);
    }

    public static String getTicketApi2() {
        return getString(KEY_TICKET_URL2);
    }

    public static String getCastAppId() {
        return getString(KEY_CAST_APPID);
    }

    public static String getCastReceiverConfig() {
        return getString(KEY_CAST_RECEIVERCONFIG_API);
    }

    public static String getCastMediaInfo() {
        return getString(KEY_CAST_MEDIAINFO_API);
    }

    public static String getSessionDomain() {
        return getString(KEY_SESSION_DOMAIN);
    }

    /**
     * Also supplies the query parameter name that requestEnvironment uses for the session id.
     */
    public static String getSessionName() {
        return getString(KEY_SESSION_NAME, DEFAULT_SESSION_NAME);
    }

    public static String getSessionPath() {
        return getString(KEY_SESSION_PATH);
    }

    /**
     * Defaults to true when the key is absent, unlike most boolean settings here.
     */
    public static boolean enableDownloadWhen3G() {
        return getBoolean(KEY_ENABLE_DOWNLOAD_WHAN_3G, true);
    }

    public static boolean enableBackgroundPlayback() {
        return getBoolean(KEY_ENABLE_BACKGROUND_PLAYBACK, DEFAULT_ENABLE_BACKGROUND_PLAYBACK);
    }

    public static boolean enableGoogleAnalytics() {
        return getBoolean(KEY_ENABLE_GOOGLE_ANALYTICS, DEFAULT_ENABLE_GOOGLE_ANALYTICS);
    }

    public static String getTrackingId() {
        return getString(KEY_TRACKING_ID, DEFAULT_TRACKING_ID);
    }

    public static boolean showGoogleAnalyticsOptoutBotton() {
        return getBoolean(KEY_SHOW_OPTOUT_BUTTON, DEFAULT_SHOW_OPTOUT_BUTTON);
    }

    /**
     * Defaults to true when StreamingOnly is not configured.
     */
    public static boolean isStreamingOnly() {
        return getBoolean(KEY_STREAMING_ONLY, true);
    }

    /**
     * Always false on Android TV, whatever CastFeatureEnabled says. Elsewhere the value defaults
     * to false.
     */
    public static boolean isAllowGoogleCast(final Context context) {
        if (Util.isAndroidTv(context)) {
            // Android TVでは常にfalse
            return false;
        }
        return getBoolean(KEY_CAST_FEATURE_ENABLED);
    }

    public static boolean isCustomUserAgentEnabled() {
        return getBoolean(KEY_CUSTOM_USER_AGENT_ENABLED);
    }

    public static boolean isCustomUserAgentAppInfoEnabled() {
        return getBoolean(KEY_CUSTOM_USER_AGENT_APP_INFO_ENABLED);
    }

    public static boolean isAllowScreenMirroringHdmi() {
        return getBoolean(KEY_ALLOW_SCREEN_MIRRORING_HDMI);
    }

    public static boolean isAllowScreenMirroringMiracast() {
        return getBoolean(KEY_ALLOW_SCREEN_MIRRORING_MIRACAST);
    }

    /**
     * Defaults to true when the key is absent.
     */
    public static boolean isAllowResetMidRollStatus() {
        return getBoolean(KEY_ALLOW_RESET_MIDROLL_STATUS, true);
    }

    public static boolean isAllowAdvertisingId() {
        return getBoolean(KEY_ALLOW_ADVERTISING_ID, DEFAULT_ALLOW_ADVERTISING_ID);
    }

    /**
     * SkipBackwardSeconds wins when present, even if it is not a number. Otherwise
     * SeekOffsetSecondsLeftSwipe is used, and otherwise 15. For example, with only the swipe key
     * set to 30 the result is 30, while SkipBackwardSeconds = 1200 fails the 0 to 999 check and
     * gives 15.
     */
    public static long getSkipBackwardSeconds() {
        long backwardSeconds = getLong(KEY_SKIP_BACKWARD_SECONDS, DEFAULT_SKIP_BACKWARD_SECONDS);
        long swipeSeconds = getLong(KEY_SEEK_OFFSET_SECONDS_LEFT_SWIPE, DEFAULT_SKIP_BACKWARD_SECONDS);
        // The presence check is made on the key, not on the value's type. A non-numeric
        // SkipBackwardSeconds therefore yields 15 from getLong and ignores the swipe setting.
        backwardSeconds = containsKey(KEY_SKIP_BACKWARD_SECONDS) ? backwardSeconds : swipeSeconds;
        if (0 <= backwardSeconds && backwardSeconds <= 999)
            return backwardSeconds;
        return DEFAULT_SKIP_BACKWARD_SECONDS;
    }

    /**
     * Mirrors getSkipBackwardSeconds with SkipForwardSeconds, SeekOffsetSecondsRightSwipe and a
     * fallback of 45. For example, a configured 0 is accepted as it is.
     */
    public static long getSkipForwardSeconds() {
        long forwardSeconds = getLong(KEY_SKIP_FORWARD_SECONDS, DEFAULT_SKIP_FORWARD_SECONDS);
        long swipeSeconds = getLong(KEY_SEEK_OFFSET_SECONDS_RIGHT_SWIPE, DEFAULT_SKIP_FORWARD_SECONDS);
        forwardSeconds = containsKey(KEY_SKIP_FORWARD_SECONDS) ? forwardSeconds : swipeSeconds;
        if (0 <= forwardSeconds && forwardSeconds <= 999)
            return forwardSeconds;
        return DEFAULT_SKIP_FORWARD_SECONDS;
    }

    /**
     * Always false on Android TV. An absent SkipOperationType reads as 0, which is neither 2 nor
     * 3, so buttons are off by default.
     */
    public static boolean allowSeekWithButton(Context context) {
        if (Util.isAndroidTv(context)) {
            // Android TVでは強制的にfalse
            return false;
        }
        // SkipOperationType の値が2または3のときはtrue、1のときはfalse
        int skipOperationType = (int) getLong(SKIP_OPERATION_TYPE);
        if (skipOperationType == SKIP_WITH_BUTTON ||
                skipOperationType == SKIP_WITH_SWIPE_AND_BUTTON)
            return true;
        return false;
    }

    /**
     * Only the button-only value 2 disables swiping. Absent (0), 1, 3 and any other number all
     * allow it.
     */
    public static boolean allowSeekWithSwipe() {
        // SkipOperationType の値が1または3のときはtrue、2のときはfalse
        int skipOperationType = (int) getLong(SKIP_OPERATION_TYPE);
        if (skipOperationType == SKIP_WITH_BUTTON)
            return false;
        return true;
    }

    /**
     * These five getters return milliseconds and default to 5000, except WVM, which defaults to
     * 16000. Fractions are truncated by getLong.
     */
    public static int getRewindPeriodIfSeekEndByMp4()
    {
        return (int) getLong(KEY_REWIND_PERIOD_IF_SEEK_END_MP4, DEFAULT_REWIND_PERIOD_IF_SEEK_END_MP4);
    }

    public static int getRewindPeriodIfSeekEndByHls()
    {
        return (int) getLong(KEY_REWIND_PERIOD_IF_SEEK_END_HLS, DEFAULT_REWIND_PERIOD_IF_SEEK_END_HLS);
    }

    public static int getRewindPeriodIfSeekEndByWvm()
    {
        return (int) getLong(KEY_REWIND_PERIOD_IF_SEEK_END_WVM, DEFAULT_REWIND_PERIOD_IF_SEEK_END_WVM);
    }

    public static int getRewindPeriodIfSeekEndByDash()
    {
        return (int) getLong(KEY_REWIND_PERIOD_IF_SEEK_END_DASH, DEFAULT_REWIND_PERIOD_IF_SEEK_END_DASH);
    }

    public static int getRewindPeriodIfSeekEndByOther()
    {
        return (int) getLong(KEY_REWIND_PERIOD_IF_SEEK_END_OTHER, DEFAULT_REWIND_PERIOD_IF_SEEK_END_OTHER);
    }

    public static String getLaunchUriScheme() {
        return getString(KEY_LAUNCH_URI_SCHEME);
    }

    /**
     * Picks the SSL setting by playback mode and then by media type, each with its own default.
     * For example, HLS streaming defaults to true and HLS download to false. PLAYLIST ignores the
     * media type.
     */
    public static boolean useSslProtocolMediaStreaming(PlayerStartParam playerStartParam) {
        switch (playerStartParam.getMode()) {
            case STREAMING:
                switch (playerStartParam.getMediaType()) {
                    case WVM:
                        return getBoolean(KEY_USE_SSL_WVM_STREAMING, DEFAULT_USE_SSL_WVM_STREAMING);
                    case HLS:
                        return getBoolean(KEY_USE_SSL_HLS_STREAMING, DEFAULT_USE_SSL_HLS_STREAMING);
                    case MP4:
                        return getBoolean(KEY_USE_SSL_MP4_STREAMING, DEFAULT_USE_SSL_MP4_STREAMING);
                    case DASH:
                        return getBoolean(KEY_USE_SSL_DASH_STREAMING, DEFAULT_USE_SSL_DASH_STREAMING);
                    default:
                        return DEFAULT_USE_SSL_STREAMING;
                }
            case DOWNLOAD:
                switch (playerStartParam.getMediaType()) {
                    case WVM:
                        return getBoolean(KEY_USE_SSL_WVM_DOWNLOAD, DEFAULT_USE_SSL_WVM_DOWNLOAD);
                    case HLS:
                        return getBoolean(KEY_USE_SSL_HLS_DOWNLOAD, DEFAULT_USE_SSL_HLS_DOWNLOAD);
                    case MP4:
                        return getBoolean(KEY_USE_SSL_MP4_DOWNLOAD, DEFAULT_USE_SSL_MP4_DOWNLOAD);
                    case DASH:
                        return getBoolean(KEY_USE_SSL_DASH_DOWNLOAD, DEFAULT_USE_SSL_DASH_DOWNLOAD);
                    default:
                        return DEFAULT_USE_SSL_DOWNLOAD;
                }
            case PLAYLIST:
                return getBoolean(KEY_USE_SSL_PLAYLIST_DOWNLOAD, DEFAULT_USE_SSL_PLAYLIST_DOWNLOAD);
        }
        // Reached for a mode not named in the switch. The result is then true.
        return DEFAULT_USE_SSL_STREAMING;
    }
    public static String getLogUploadUrl() {
        return getString(KEY_LOG_UPLOAD_URL);
    }

    /**
     * Compares the lower-cased setting: "all" or "none" gives UNSPECIFIED (no fixed orientation),
     * "portrait" and "landscape" map directly, and anything else falls back to portrait. For
     * example, "Landscape" gives SCREEN_ORIENTATION_LANDSCAPE.
     */
    public static int getAppFixedOrientation() {
        String value = getString(KEY_APP_FIXED_ORIENTATION);
        if (TextUtils.isEmpty(value)) return DEFAULT_APP_FIXED_ORIENTATION; // デフォルトはポートレート

        // all / none -> 固定なし
        // portrait
        // landscape

        if ("all".equals(value.toLowerCase())
                || "none".equals(value.toLowerCase())) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else if ("portrait".equals(value.toLowerCase())) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if ("landscape".equals(value.toLowerCase())) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return DEFAULT_APP_FIXED_ORIENTATION;
    }

    public static boolean isAvailableEnlargementFunc() {
        return getBoolean(KEY_ALLOW_ENLARGEMENT_FUNC, DEFAULT_AVAILABLE_ENLARGEMENT_FUNC);
    }

    public static boolean isAvailableEnlargementFuncAdvertisement() {
        return getBoolean(KEY_ALLOW_ENLARGEMENT_FUNC_ADVERTISEMENT, DEFAULT_AVAILABLE_ENLARGEMENT_FUNC_ADVERTISEMENT);
    }

    /**
     * Always false on Android TV. Elsewhere it defaults to false.
     */
    public static boolean isAllowNotification(final Context context) {
        if (Util.isAndroidTv(context)) {
            // Android TVでは常にfalse
            return false;
        }
        return getBoolean(KEY_ALLOW_NOTIFICATION, DEFAULT_ALLOW_NOTIFICATION);
    }

    /**
     * Returns a boxed Long, built from the long result of getLong.
     */
    public static Long getIntervalSplashScreen() {
        return getLong(INTERVAL_SPLASH_SCREEN, DEFAULT_INTERVAL_SPLASH_SCREEN);
    }

    /**
     * Only the bundled resource can supply this list, since fromJson maps no legacy key to
     * Playbackrates. The stored List<Double> goes through PlaybackRate's check, and anything else
     * gives null.
     */
    public static List<Float> getPlaybackRates() {
        if (sInstance == null ||
                sInstance.mMap == null ||
                !sInstance.mMap.containsKey(KEY_PLAYBACK_RATE)) {
            return DEFAULT_PLAYBACK_RATE;
        }
        Object obj = sInstance.mMap.get(KEY_PLAYBACK_RATE);
        if (obj != null && obj instanceof List) {
            return PlaybackRate.validationCheckForPlaybackrates((List) obj);
        }
        return DEFAULT_PLAYBACK_RATE;
    }

    /**
     * Falls back to the ARGB default when the key is missing or its string is empty. Otherwise the
     * configured string is returned unchanged.
     */
    public static String getHaloColor() {
        if (sInstance == null ||
                sInstance.mMap == null ||
                !sInstance.mMap.containsKey(KEY_LIVE_BUTTON_HALO_COLOR) ||
                getString(KEY_LIVE_BUTTON_HALO_COLOR).isEmpty()) {
            return DEFAULT_LIVE_BUTTON_HALO_COLOR;
        }
        return getString(KEY_LIVE_BUTTON_HALO_COLOR);
    }

    public static String getDefaultHaloColor() {
        return DEFAULT_LIVE_BUTTON_HALO_COLOR;
    }

    /**
     * A number of milliseconds, truncated to int. These two controller-view intervals both default
     * to 4000.
     */
    public static int getIntervalMovieControllerViewInContents() {
        return (int) getLong(KEY_INTERVAL_CONTOROLLER_VIEW_CONTENTS, DEFAULT_INTERVAL_CONTOROLLER_VIEW_CONTENTS);
    }

    public static int getIntervalMovieControllerViewInAd() {
        return (int) getLong(KEY_INTERVAL_CONTOROLLER_VIEW_AD, DEFAULT_INTERVAL_CONTOROLLER_VIEW_AD);
    }

    public static boolean isAllowHideMovieControllerViewInAd() {
        return getBoolean(KEY_ALLOW_HIDE_CONTROLLER_VIEW_AD, DEFAULT_ALLOW_HIDE_CONTROLLER_VIEW_AD);
    }

    /**
     * 背景再生設定のスイッチを表示するかの判定
     */
    public static boolean isShowBGPlaybackSwitch(Context context) {
        // APKファイルビルド時の設定値を確認
        if (!AppOption.isBackgroundPlaybackSupported())
            return false;

        // Androidデバイスの種別を確認（TVは項目非表示）
        if (Util.isAndroidTv(context)) {
            // The APK build option and the TV check both come before the remote flag, so neither
            // can be overridden by configuration.
            return false;
        }

        // The same key as enableBackgroundPlayback, so on a supported phone build both report the
        // same value.
        return getBoolean(KEY_ENABLE_BACKGROUND_PLAYBACK, DEFAULT_ENABLE_BACKGROUND_PLAYBACK);
    }

    /**
     * 初回アクションに関する問い合わせwebAPIのためのクエリキー名を返す。
     * 該当するクエリキー名が見つからない場合は nullを返す。
     */
    public static String getFirstActionQueryKey() {
        // The default is null, which is what callers see when the key is absent or not a string.
        return getString(KEY_FIRST_ACTION_QUERY_KEY, DEFAULT_FIRST_ACTION_QUERY_KEY);
    }

    /**
     * 背景再生設定の初期値を返す。
     */
    public static boolean getBackgroundPlaybackInitialValue() {
        // Defaults to false, so background playback starts switched off unless configured.
        return getBoolean(KEY_BACKGROUND_PLAYBACK_INITIAL_VALUE, DEFAULT_BACKGROUND_PLAYBACK_INITIAL_VALUE);
    }

    /**
     * オフライン時のローカル再生レジューム再生を許可するか否かを返す。
     *
     * @return trueの場合は許可、falseの場合は禁止
     */
    public static boolean enableLocalPlayResumePayback() {
        // Defaults to true when EnableLocalPlayResumePlayback is absent or not a boolean.
        return getBoolean(KEY_ENABLE_LOCAL_PLAY_RESUME_PLAYBACK, DEFAULT_ENABLE_LOCAL_PLAY_RESUME_PLAYBACK);
    }

    /**
     * オフライン時のローカル再生レジューム再生時にダイアログの表示可否を返す。
     *
     * @return trueの場合はダイアログ表示、falseの場合はダイアログ非表示
     */
    public static boolean isShowLocalPlayResumePlaybackDialog() {
        // Defaults to false, so no dialog is shown unless enabled.
        return getBoolean(KEY_SHOW_LOCAL_PLAY_RESUME_PLAYBACK_DIALOG, DEFAULT_SHOW_LOCAL_PLAY_RESUME_PLAYBACK_DIALOG);
    }

    public static int getApplicationDarkModeSetting() {
        // An empty-string default makes toLowerCase safe when the key is missing or not a string.
        // Both cases end in -1.
        String darkModeValue = getString(KEY_APPLICATION_DARK_MODE, "").toLowerCase();
        Log.d(TAG, "darkModeValue= " + darkModeValue);
        // light: 1, dark: 2, それ以外: -1
        if (darkModeValue.equals(VALUE_DARKMODE_LIGHT_MODE)) {
            return 1;
        }
        if (darkModeValue.equals(VALUE_DARKMODE_DARK_MODE)) {
            return 2;
        }
        // -1 covers empty, unknown or missing values. For example, "auto" returns -1.
        return -1;
    }

    /**
     * Defaults to true. The exit dialog below defaults to false, and the download-screen move
     * defaults to true.
     */
    public static boolean enableCustomLicenseStatus() {
        return getBoolean(KEY_ENABLE_CUSTOM_LICENSE_STATUS, DEFAULT_ENABLE_CUSTOM_LICENSE_STATUS);
    }

    public static boolean showApplicationExitDialog() {
        return getBoolean(KEY_SHOW_APPLICATION_EXIT_DIALOG, DEFAULT_SHOW_APPLICATION_EXIT_DIALOG);
    }

    public static boolean enableMoveToDownloadScreen() {
        return getBoolean(KEY_ENABLE_MOVE_TO_DOWNLOAD_SCREEN, DEFAULT_ENABLE_MOVE_TO_DOWNLOAD_SCREEN);
    }
}
