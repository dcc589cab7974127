/*
 * Collects playback analytics for one player session and posts them as Google Analytics
 * Measurement Protocol hits. The player drives it through its on* callbacks, which build a
 * BeaconInfo through getBeaconInfo. The builders read shared session state: session id,
 * viewed-segment flags, dimension sample lists, and ad and error counters. sendBeacon hands each
 * beacon to a bounded queue that addQueue drains one HTTP POST at a time. VOD content is split
 * into segments whose viewed flags are set when playback passes an engagement point inside each
 * one. Timer tasks emit keep-alive or live beacons and abort the session after too many
 * consecutive idle beacons, and a session rolls over to a new id after a configurable number of
 * sent beacons.
 */
package jp.co.welnono.ulizaplayer.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;

import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

import org.json.JSONObject;

/**
 * This class has google analytics logic
 *
 * 本クラスではGoogleAnalyticsを使用したタグを設置するための機能を提供します
 */
public class AnalyticsGA {

    protected static final String TAG = AnalyticsGA.class.getSimpleName();

    // ＜GoogleAnalytics用デフォルト値＞
    private static final String DEFAULT_ENDPOINT = "https://www.google-analytics.com/collect";
    /**
     * Defaults used when the custom data JSON lacks a value or gives one outside the accepted
     * range. A content is split into 20 segments for viewed-flag tracking, and 0.9 of a segment
     * must play before that segment counts as viewed.
     */
    private static final int DEFAULT_SPLIT_NUM = 20;
    private static final double DEFAULT_ENGAGEMENT_POINT = 0.9;
    /**
     * Timing defaults are in seconds; initConfig multiplies the resolved values by 1000 to get the
     * millisecond periods used by the timers. With these defaults a VOD session tolerates 3600/900
     * = 4 consecutive idle keep-alives and a live session 3600/240 = 15 before it is aborted.
     */
    private static final int DEFAULT_KEEP_ALIVE = 900;
    private static final int DEFAULT_CONTINUOUS_KEEP_ALIVE = 3600;
    private static final int DEFAULT_LIVE_BEACON_INTERVAL = 240;
    /** 動画視聴者のGoogleAnalytics送信オプトアウト状態を管理するための キー */
    public static final String PREF_KEY_OPTOUT = "allow_google_analytics";
    // Defaults.
    private static final boolean DEFAULT_ENABLE_SENDING = true;
    /** パッケージ */
    private String mPackageName;
    /** ユーザーエージェント */
    private String mUserAgent;
    /** バージョン */
    private String mVersion;
    /** クライアントID */
    private String mClientId;
    /** ユーザID */
    private String mUserId;
    /** セッションID */
    private String mSessionId;
    /** サービス識別子為のGA トラッキングID */
    public String mTrackingId;
    /** コンテンツID */
    public String mContentId;
    /** カテゴリID */
    private String mCategoryId;
    /** 送信先エンドポイント */
    private String mEndpointUrl;
    /** 視聴完了判定のための1コンテンツあたり分割数 */
    private int mSplitNum;
    /** 設定された分割数 */
    private int mUnifiedSplitNum;
    /** セグメント視聴判定のためのエンゲージメントポイント（割合） */
    private double mEngagementPoint;
    /** keepAliveBeaconの送信間隔(ミリ秒) */
    private int mKeepAliveMs;
    /** liveBeaconの送信間隔(ミリ秒) */
    private int mLiveBeaconIntervalMs;

    /** 送信待ちビーコンキュー */
    private ArrayBlockingQueue<BeaconInfo> mQueue;
    /** 送信中フラグ */
    private boolean mIsSending;
    /** セッション開始ビーコン送信フラグ */
    private boolean mIsSentStart;
    /** 再生状態判定のフラグ */
    public boolean mIsPlaying;
    /** 停止済みフラグ */
    private boolean mIsReleaseApp;
    /** 連続KeepAliveビーコン数 */
    private int mContinuousKeepAliveBeaconCount;
    /** セッション開始済みフラグ */
    private boolean mStartSession;
    /** セッション終了済みフラグ */
    private boolean mEndSession;
    /** 状態コード */
    private int mStatusCode;
    /** エラーコードメッセージ（カテゴリ(エラー詳細)）*/
    private String mErrorCodeMsgValue;
    /** 送信ビーコン名 */
    public enum BeaconType {
        /**
         * Each constant selects a parameter builder in getBeaconInfo. Play gives the start
         * pageview, End/Error/SessionAbort the closing event, and Playing the first-start event.
         * The Live and Vod pairs give either the periodic viewing pageview or the keep-alive
         * event.
         */
        BeaconTypePlay,
        BeaconTypeEnd,
        BeaconTypeError,
        BeaconTypeSessionAbort,
        BeaconTypePlaying,
        BeaconTypeLiveViewing,
        BeaconTypeLiveKeepAlive,
        BeaconTypeVodViewing,
        BeaconTypeVodKeepAlive
    }

    /** 視聴済みフラグの配列 */
    private int[] mViewedArray;
    /** 前回の再生位置 */
    private double mLastPosition;
    /** 現在の再生位置 */
    private double mCurrentPosition;
    /** コンテンツの再生時間 */
    private double mDuration;
    /** 再生速度の配列 */
    private ArrayList<String> mPlaybackRateArray;
    /** ビットレートの配列 */
    private ArrayList<String> mBitrateArray;
    /** プレイバックレート格納用のための変数 */
    public String mPlaybackRate;
    /** 画面サイズ判定の配列 */
    private ArrayList<String> mScreenStateArray;
    /** フルスクリーン状態 */
    public boolean mIsFullScreen;
    /** 字幕言語判定のために、字幕言語判定の配列 */
    private ArrayList<String> mSubtitleArray;
    /** 現在の字幕 */
    public String mCurrentSubtitle;
    /** 画面表示状態判定のために、ブラウザ画面の配列 */
    private ArrayList<String>  mBrowserVisibilityStateArray;
    /** ブラウザ画面表示状態 */
    public String mBrowserVisibilityState;

    /**
     * 再生開始済みフラグ
     */
    private int mStartedFlag;
    /**
     * アプリケーション名
     */
    public static final String ULIZA_APPLICATION_NAME = "ULIZA_Player_Android";
    /**
     * Measurement Protocol 定義 パラメータ関連の定義ここから
     */
    private static final String KEY_PROTOCOL_VER = "v"; // require 固定値1
    private static final String KEY_TRACKING_ID = "tid"; // require UAから始まるID
    private static final String KEY_CLIENT_ID = "cid"; // require ユーザーを参照する匿名の一意の識別子
    private static final String KEY_HIT_TYPE = "t"; // require hittype pageviewは画面表示
    private static final String KEY_USER_ID  = "uid"; // ユーザID
    private static final String KEY_REFERRER  = "dr"; // リファラ（パッケージ名）
    private static final String KEY_PRODUCT_NAME  = "an"; // アプリケーション名
    private static final String KEY_PLAYER_TYPE  = "ds"; // データソース（プレイヤー種別）
    private static final String KEY_MAKE_ANONYMOUS_IP  = "aip"; // IP匿名
    private static final String KEY_USER_AGENT  = "ua"; // user-agent
    private static final String KEY_CONTENT_ID  = "dt"; // コンテンツID
    private static final String KEY_CATEGORY_ID  = "cd"; // カテゴリID
    private static final String KEY_HOST_NAME  = "dh"; // ホスト名（パッケージ名）
    private static final String KEY_VERSION  = "av"; // バージョン名
    private static final String KEY_XID  = "xid"; // 実験ID
    private static final String KEY_XVAR  = "xvar"; // 実験バリエーション
    private static final String KEY_AID  = "aid"; // アプリケーションID
    private static final String KEY_AIID  = "aiid"; // アプリケーションインストーラID
    /**
     * cd15 is sent as two "#"-joined triples separated by a comma: visibility statistics first,
     * background statistics second.
     */
    private static final String KEY_BROWSER_VISIBILITY_STATE = "cd15"; // 画面表示状態,バックグラウンド状態
    /**
     * sc is "start" only in createStartParam and "end" only in createEndOrErrorParam; the other
     * builders leave it out.
     */
    private static final String KEY_SESSION_CONTROL = "sc"; // セッション制御 start / end

    /**
     * カスタムディメンション
     */
    private static final String KEY_SESSION_ID = "cd1"; // セッションID
    private static final String KEY_USER_ID_FOR_REPORT = "cd2"; // レポート用ユーザID
    /**
     * cd3 is a string of 0/1 digits, one per segment, expanded to the configured split count when
     * the content uses fewer segments.
     */
    private static final String KEY_VIEWED_FLAG = "cd3"; // 視聴済みフラグ
    private static final String KEY_VIEWED_PERCENT = "cd4"; // 視聴率（%）
    private static final String KEY_VIEWED_TIME = "cd5"; // 視聴時間（秒）
    private static final String KEY_DURATION = "cd6"; // 再生時間（秒）
    /**
     * cd7 is built as stream type and format joined by "#", for example "vod#hls".
     */
    private static final String KEY_CONTENT_TYPE = "cd7"; // ストリームタイプ#フォーマット
    private static final String KEY_PLAY_FLAG = "cd8"; // 再生開始フラグ
    private static final String KEY_AD_STATE = "cd9"; // 広告状態 設定数#開始数#エラー数
    private static final String KEY_ERROR_MESSAGE = "cd10"; // エラー状態
    private static final String KEY_PLAY_BACK_RATE  = "cd11"; // 再生速度
    private static final String KEY_BITRATE  = "cd12"; // ビットレート
    private static final String KEY_SCREEN_STATE  = "cd13"; // 画面状態 0: 通常, 1: フルスクリーン
    private static final String KEY_SUBTITLE  = "cd14"; // 字幕
    private static final String KEY_CD16 = "cd16"; // 分割数
    /**
     * cd17 through cd20 are sent as "undefined" by every builder.
     */
    private static final String KEY_CD17 = "cd17";
    private static final String KEY_CD18 = "cd18";
    private static final String KEY_CD19 = "cd19";

    // event
    private static final String KEY_CD20 = "cd20";
    /**
     * ec, ea, el and ev are added only to event hits: the end/error/abort beacon, the playing
     * beacon, and both keep-alive variants.
     */
    private static final String KEY_PLAYER_TYPE_BY_EVENT  = "ec"; // イベントカテゴリ
    private static final String KEY_STATUS_BY_EVENT  = "ea"; // Player status (string)
    private static final String KEY_CONTENT_ID_BY_EVENT  = "el"; // contentId (string)
    private static final String KEY_REGION_BY_EVENT  = "ev"; // イベント値
    /**
     * dp is "000" in the start hit and a three-digit segment percentage in VOD viewing hits. All
     * other hits send the stream type string in it.
     */
    private static final String KEY_CURRENT_PERCENT  = "dp";
    // ＜定数＞
    /** ディメンション配列の最大長 */
    private static final int DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH = 50;
    /** セッション送信ビーコン上限値 */
    private static final int DEFAULT_MAX_SEND_ABLE_BEACON_COUNT = 500;
    /** 未定義 */
    private static final String DEFAULT_UNDEFINED = "undefined";
    /** ディメンジョンデフォルト */
    private static final String DIMENSION_DEFAULT_UNDEFINED = "u";
    /** 1セグメントあたりの再生時間(ミリ秒) */
    private double mOneSegmentDurationMs;
    /** エンゲージメントタイム送信ライン */
    private double mEngagementPointMs;
    /** セッション送信ビーコン上限値 */
    private int mMaxSendBeacon;
    /** 連続KeepAlive上限時間(ミリ秒) */
    private int mContinuousKeepAliveMs;
    /** ディメンション値設定間隔(ミリ秒) */
    private double mSetDimensionIntervalMs;
    /** セッション送信済みビーコン数 */
    private int mTotalSentBeaconCount;
    /** バックグラウンド状態の配列 */
    private ArrayList<String> mBackGroundArray;
    /** バックグラウンド状態 */
    public Boolean mIsBackGround;
    /** コンテンツ種別 */
    public MediaType.MediaContentType mContentType;
    /** Allow sending of information to Google Analytics */
    private boolean mEnableSending;
    /**
     * VOD用ビーコンタイマー
     */
    private Timer mTimer;

    /**
     * ライブ用ビーコンタイマー
     */
    private Timer mLiveBeaconTimer;

    /**
     * 初期化処理
     * @param context Activityのコンテキスト
     * @param analyticsGACustomData JSONオブジェクト
     * @param contentUrl コンテンツ識別文字列
     */
    public AnalyticsGA(Context context, JSONObject analyticsGACustomData, String contentUrl) {
        Log.enter(TAG, "AnalyticsGA");
        // All setup lives in initConfig, so identifiers, defaults and the resolved configuration
        // are in place before any player callback arrives.
        this.initConfig(context, analyticsGACustomData, contentUrl);
    }

    /** 広告関連カウント */
    private int mAdErrorCount;
    /**
     * mAdStartCount is raised by onAdStart and mAdErrorCount by getAdErrorCount; resetSession
     * zeroes both. getAdState reports them together with mAdConfigCount as config#start#error.
     */
    private int mAdStartCount;
    public int mAdConfigCount;
    /**
     * Starts as UNKNOWN; updateStreamType records UNKNOWN as VOD and stores other types as given.
     */
    private MediaType.MediaStreamType mStreamType;

    /**
     * 再生状態変数の初期化・設定
     * @param context Activityのコンテキスト
     * @param analyticsGACustomData JSONオブジェクト
     * @param contentUrl コンテンツ識別文字列
     */
    private void initConfig(Context context, JSONObject analyticsGACustomData, String contentUrl) {
        Log.enter(TAG, "initConfig");
        // Placeholder segment count, replaced once initContentDuration runs from onPlay or
        // onPrepared.
        this.mSplitNum = 20;
        this.mStreamType =  MediaType.MediaStreamType.UNKNOWN;
        // Pending beacons with room for 100; offer() returns false and adds nothing when the queue
        // is full.
        this.mQueue = new ArrayBlockingQueue(100);
        this.mIsSending = false;
        this.mIsSentStart = false;
        this.mIsPlaying = false;
        this.mIsReleaseApp = false;
        // 0 until the Playing beacon or an injected start beacon marks the session as started;
        // sent as cd8 by the start and end builders.
        this.mStartedFlag = 0;
        this.mContinuousKeepAliveBeaconCount = 0;
        this.mAdStartCount = 0;
        this.mErrorCodeMsgValue = "undefined";
        this.mTimer = null;
        this.mLiveBeaconTimer = null;
        this.mPlaybackRate = DIMENSION_DEFAULT_UNDEFINED;
        this.mCurrentSubtitle = DIMENSION_DEFAULT_UNDEFINED;
        // Creates the dimension sample lists up front so setDimensionsValue and the builders never
        // see null lists.
        this.initDimensionsValue();
        // A temporary WebView supplies the platform's default user-agent string, which is sent as
        // ua in every beacon. It is destroyed right after the string is read.
        WebView v = new WebView(context.getApplicationContext());
        this.mUserAgent = v.getSettings().getUserAgentString();
        v.destroy();
        this.mPackageName = context.getPackageName();
        // The version comes from a resource string; an empty or missing value falls back to the
        // hard-coded version.
        this.mVersion = ResourceUtils.getString(context, "ulizaplayer.app.VERSION_NAME");
        if (TextUtils.isEmpty(this.mVersion)) {
            this.mVersion = "2.16.0";
        }
        this.mClientId = MovieActivity.syncLocalGeneratedId(context);
        // The user id falls back to the client id, so it must be resolved after mClientId is set.
        this.mUserId = resolveUserId(analyticsGACustomData, this.mClientId);
        // Must follow resolveUserId, because createSessionId prefixes the id with mUserId.
        this.mSessionId = createSessionId();
        this.mContentId = AnalyticsGA.DEFAULT_UNDEFINED;
        // The limit applies to the encoded length. The URL-encoded content URL is cut at 1500
        // characters and decoded back. With no URL the content id stays undefined.
        if(!TextUtils.isEmpty(contentUrl)) {
            contentUrl = HttpTraffic.encodeRFC2396(contentUrl);
            int count = 1500;
            if(contentUrl.length() > count) {
                contentUrl = contentUrl.substring(0, count);
            }
            this.mContentId = HttpTraffic.decode(contentUrl);
        }
        this.mCategoryId = AnalyticsGA.DEFAULT_UNDEFINED;
        if(analyticsGACustomData != null) {
            // The category id follows the same encode, truncate and decode path with a
            // 2048-character limit. A missing or non-string categoryId keeps undefined.
            String categoryId = extractCategoryId(analyticsGACustomData);
            if (!TextUtils.isEmpty(categoryId)) {
                categoryId = HttpTraffic.encodeRFC2396(categoryId);
                int count = 2048;
                if(categoryId.length() > count) {
                    categoryId = categoryId.substring(0, count);
                }
                this.mCategoryId = HttpTraffic.decode(categoryId);
            }
        }

        this.mEndpointUrl = resolveEndPointUrl(analyticsGACustomData);
        this.mUnifiedSplitNum = resolveSplitNum(analyticsGACustomData);
        // The resolvers return seconds inside their accepted ranges; multiplying by 1000 gives the
        // millisecond periods passed to the Timer schedules.
        this.mKeepAliveMs = resolveKeepAliveTime(analyticsGACustomData) * 1000;
        this.mLiveBeaconIntervalMs = resolveLiveBeaconInterval(analyticsGACustomData) * 1000;
        this.mContinuousKeepAliveMs = resolveContinuousKeepAliveTimeLimit(analyticsGACustomData) * 1000;
        this.mMaxSendBeacon = resolveMaxSendableBeaconCount(analyticsGACustomData);
        this.mEngagementPoint = resolveEngagementPoint(analyticsGACustomData);
        this.mEnableSending = AnalyticsGA.DEFAULT_ENABLE_SENDING;
        // The stored opt-out choice is read only when the opt-out button may be shown. Otherwise
        // sending stays enabled whatever the preference holds.
        if (AnalyticsGA.allowShowingOptoutButton(context)) {
            this.mEnableSending = AnalyticsGA.getEnableSendingInPreferences(context);
        }
    }

    /**
     * SessionIdを再作成
     */
    private void initParameters() {
        // Starts a fresh session. It creates a new session id and recomputes segmentation from the
        // current mDuration, which also zeroes the viewed flags. It clears the started flag and
        // empties the dimension lists. onPlay and resetSession both depend on this.
        Log.enter(TAG, "initParameters");
        this.mSessionId = createSessionId();
        this.initContentDuration(this.mDuration);
        this.mStartedFlag = 0;
        this.initDimensionsValue();
    }

    // 字幕番号から字幕名を取得（0はOFF）
    public String getSubTitle(int num, ArrayList<String> subTitleArray) {
        // Index 0 always maps to OFF. Any other index is read directly from the list, so get()
        // throws IndexOutOfBoundsException when the list has no entry at that position.
        final String SubTitleKey0 = "OFF";
        if (num == 0) {
            return SubTitleKey0;
        } else {
            return subTitleArray.get(num);
        }
    }

    // 再生操作処理
    public void onPlay() {
        Log.enter(TAG, "onPlay");
        // createStartParam sets mStartSession, and onCompletion, onError, sessionAbort and
        // resetSession clear it. Repeated play calls inside one session therefore send nothing.
        if (mStartSession) {
            Log.d(TAG, "already start session");
            return;
        }
        Log.d(TAG, "tracking start");
        // Session state is rebuilt before the start beacon is built, so the beacon carries the new
        // session id and zeroed flags.
        initParameters();
        this.sendSessionControlBeacon(this.getBeaconInfo(BeaconType.BeaconTypePlay));
    }

    /** コンテンツの再生時間取得 */
    public void onPrepared(double totalDuration) {
        Log.enter(TAG, "onPrepared");
        // Only the first positive duration is accepted. Later calls are ignored, so
        // initContentDuration does not wipe the viewed flags gathered so far.
        if(mDuration > 0) return;
        Log.d(TAG, "try to get duration");
        this.initContentDuration(totalDuration);
    }

    /** フレーム情報の取得
     * @param lastPositionMs 経過時間(ミリ秒)
     */
    public void onTimeUpdate(double lastPositionMs) {
        // Positions are evaluated only while playing and only for VOD; live and DVR streams report
        // through the live timer instead.
        if(!this.mIsPlaying) {
            return;
        }

        if(this.mStreamType != MediaType.MediaStreamType.VOD) {
            return;
        }

        this.mCurrentPosition = lastPositionMs;

        // Non-positive positions and positions past the duration are ignored. While mDuration is
        // still 0, every update returns here.
        if(this.mCurrentPosition <= 0 || this.mCurrentPosition > this.mDuration) {
            return;
        }
        // Work is done only when playback crossed a 500 ms grid line since mLastPosition. With
        // last 9800 and current 10100, the threshold is floor(10100/500)*500 = 10000, which lies
        // in [9800, 10100), so processing continues. With last 9800 and current 9900, the
        // threshold is 9500, which is outside, so the method returns.
        double thresholdPointMilliSecond = this.getThresholdPointMs(this.mCurrentPosition, this.mLastPosition, 500);
        if(!this.isPositionBetweenBoundaries(this.mLastPosition, this.mCurrentPosition, thresholdPointMilliSecond)) {
            return;
        }
        Log.d(TAG, "Exceeding a threshold");
        // Moving into another segment discards the dimension samples, so the mode values sent
        // later describe only the current segment.
        int segmentIndex = this.getSegmentIndex(this.mCurrentPosition);
        int segmentIndexHistory = this.getSegmentIndex(this.mLastPosition);
        boolean isInitValue = segmentIndex != segmentIndexHistory;
        if(isInitValue) {
            this.initDimensionsValue();
        }

        // mLastPosition is -1 right after a start beacon is built, which forces a first sample.
        // After that, samples are taken whenever a mSetDimensionIntervalMs grid line is crossed.
        if(this.mLastPosition < 0 || isSetDimensionsValue(this.mCurrentPosition, this.mLastPosition)) {
            this.setDimensionsValue(this.mCurrentPosition);
        }
        this.sendVodViewingBeacon(this.mCurrentPosition);
        // mLastPosition advances only after a 500 ms boundary was crossed, because the early
        // returns above skip this assignment.
        this.mLastPosition = this.mCurrentPosition;
    }

    /**
     * 再生状態送信
     */
    public void onStart() {
        Log.enter(TAG, "onStart");
        // mIsPlaying is set on every call, even when the rest is skipped, so resuming stops paused
        // keep-alives from counting toward inactivity.
        this.mIsPlaying = true;

        // The Playing beacon goes out once per session, and initParameters resets the flag.
        // checkSendBeaconFirstTime also sets the flag when it injects a start beacon, which
        // suppresses this Playing beacon.
        if(this.mStartedFlag == 1) {
            return;
        }

        this.mStartedFlag = 1;
        this.sendSessionControlBeacon(this.getBeaconInfo(BeaconType.BeaconTypePlaying));
        // sendSessionControlBeacon has already stopped the timers. The periodic timer for the
        // stream type is then restarted: live and DVR use the live interval, everything else uses
        // the VOD keep-alive.
        this.clearTimeout();

        boolean isLiveTimer = this.mStreamType == MediaType.MediaStreamType.LIVE | this.mStreamType == MediaType.MediaStreamType.DVR;

        if(isLiveTimer) {
            this.startLiveBeaconTimer();
        } else {
            this.startBeaconTimer();
        }
    }

    /** pause状態処理 */
    public void onPause() {
        Log.enter(TAG, "onPause");
        // Only the flag changes; timers keep running. While the flag is false, VOD keep-alives and
        // live beacons count toward the inactivity limit that aborts the session.
        this.mIsPlaying = false;
    }

    /** 再生終了処理
     */
    public void onEnd() {
        Log.enter(TAG, "onEnd");
        this.onCompletion();
    }

    /**
     * セッション終了処理
     */
    public void onSessionEnd() {
        Log.enter(TAG, "onSessionEnd");
        // セッション終了処理
        this.sessionAbort();
    }

    /**
     * 再生終了イベント
     */
    public void onCompletion() {
        Log.enter(TAG, "onCompletion");
        // mEndSession makes End, Error and SessionAbort exclusive within a session: the first of
        // them sends a beacon, and later ones only update flags.
        if(false == this.mEndSession) {
            this.sendSessionControlBeacon(this.getBeaconInfo(BeaconType.BeaconTypeEnd));
        }
        this.mEndSession = true;
        this.mStartSession = false;
    }

    /** エラー処理
     * @param errorCode エラーコード
     * @param category エラーカテゴリ
     * @param errorMessage エラーメッセージ
     */
    public void onError(int errorCode, String category, String errorMessage) {
        Log.enter(TAG, "onError");
        // For category "network" and message "timeout" this stores "network(timeout)". The Error
        // beacon then reports cd10 as the error code, "#", and that text, via getPlayerErrorState.
        String errorCodeMsg = category + "(" + errorMessage + ")";
        this.mErrorCodeMsgValue = errorCodeMsg;
        // Both values are stored before the beacon is built, because getPlayerErrorState reads
        // mStatusCode and mErrorCodeMsgValue while getBeaconInfo runs.
        this.mStatusCode = errorCode;
        if(false == this.mEndSession) {
            this.sendSessionControlBeacon(this.getBeaconInfo(BeaconType.BeaconTypeError));
        }
        this.mEndSession = true;
        this.mStartSession = false;
    }

    /**
     * セッション終了処理
     * 重複対策
     * セッションを切断する
     */
    private void sessionAbort() {
        Log.d(TAG, "sessionAbort");
        if(false == this.mEndSession) {
            this.sendSessionControlBeacon(this.getBeaconInfo(BeaconType.BeaconTypeSessionAbort));
        }
        // The flags are replaced with a zero array of the current segment count only after the
        // abort beacon has captured them, so the next session on this instance starts with nothing
        // viewed.
        this.mViewedArray = new int[this.mSplitNum];
        Arrays.fill(this.mViewedArray, 0);
        this.mEndSession = true;
        this.mStartSession = false;
    }

    /**
     * 広告開始処理
     */
    public void onAdStart() {
        Log.enter(TAG, "onAdStart");
        this.mAdStartCount++;
    }

    /**
     * ストリームタイプ更新
     */
    public void updateStreamType(MediaType.MediaStreamType streamType) {
        Log.enter(TAG, "updateStreamType");
        // UNKNOWN is recorded as VOD and the method returns without touching timers. Any known
        // type restarts the periodic timer that fits it.
        if(streamType == MediaType.MediaStreamType.UNKNOWN) {
            this.mStreamType = MediaType.MediaStreamType.VOD;
            return;
        }
        this.mStreamType = streamType;
        this.clearTimeout();
        boolean isLiveTimer = this.mStreamType == MediaType.MediaStreamType.LIVE | this.mStreamType == MediaType.MediaStreamType.DVR;
        if(isLiveTimer) {
            this.startLiveBeaconTimer();
        } else {
            this.startBeaconTimer();
        }
    }

    /**
     * SessionID = uid + "_" + エポック秒 + "_" + ランダム値
     */
    private String createSessionId() {
        // With user id "abc", the current epoch second S and a random draw of 4821, the result is
        // "abc_S_4821"; the random part lies in 0..999999.
        String date = String.valueOf(System.currentTimeMillis() / 1000);
        int randomNum = 1000000;
        String randomId = String.valueOf(new Random().nextInt(randomNum));
        return this.mUserId + "_" + date + "_" + randomId;
    }

    /**
     * 1コンテンツあたりの分割数
     * 1セグメントが1秒未満になる場合は、コンテンツ秒数を分割数にする（最小1）
     */
    private int getSplitNum() {
        Log.enter(TAG, "getSplitNum");
        // Keeps the configured count unless that makes segments shorter than one second; then it
        // uses whole seconds of content. 15000 ms with 20 gives 750 ms segments, so the count
        // becomes 15. 500 ms gives floor(0.5) = 0, which is raised to 1. The result never exceeds
        // mUnifiedSplitNum, and a zero or negative duration keeps the configured count.
        int compareSplitNumber = this.mUnifiedSplitNum;
        double divideContentTime = this.mDuration / compareSplitNumber;
        if(divideContentTime < 1000 && this.mDuration > 0) {
            compareSplitNumber = (int)Math.floor(this.mDuration / 1000);
            if(compareSplitNumber == 0) {
                compareSplitNumber = 1;
            }
        }
        return compareSplitNumber;
    }

    /**
     * 1セグメントあたりの再生時間の算出のための処理&コンテンツ時間更新
     */
    private void initContentDuration(double duration) {
        Log.enter(TAG, "initContentDuration");
        this.mDuration = duration;
        // Only VOD clamps a negative duration to 0. Other stream types keep the value, and the
        // builders send 0 for any negative duration.
        if(this.mStreamType == MediaType.MediaStreamType.VOD && this.mDuration < 0) {
            this.mDuration = 0;
        }

        // 1コンテンツあたりの分割数
        this.mSplitNum = this.getSplitNum();

        // 1セグメントあたりのコンテンツ時間
        this.mOneSegmentDurationMs = this.mDuration / this.mSplitNum;
        Log.d(TAG, "segmentTimeMs: " + this.mOneSegmentDurationMs);
        // Recomputing segmentation replaces the viewed flags with zeros, discarding any segments
        // already marked.
        this.mViewedArray = new int[this.mSplitNum];
        Arrays.fill(this.mViewedArray, 0);

        // エンゲージメント計算用再生秒数
        this.mEngagementPointMs = this.mOneSegmentDurationMs * this.mEngagementPoint;

        // セグメント終端まで1秒未満の場合補正
        if(this.mOneSegmentDurationMs - this.mEngagementPointMs < 1000) {
            this.mEngagementPointMs = this.mOneSegmentDurationMs - 1000;
        }

        // 1セグメントあたりのディメンション値設定が50回を超えないように間隔を決める（最小1秒）
        this.mSetDimensionIntervalMs = Math.floor(this.mOneSegmentDurationMs / DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH);
        if(this.mSetDimensionIntervalMs < 1000) {
            this.mSetDimensionIntervalMs = 1000;
        }
    }

    /**
     * 再生位置のセグメントindex
     */
    private int getSegmentIndex(double currentPosition) {
        Log.d(TAG, "getSegmentIndex");
        // 29500 ms with 10000 ms segments gives index 2. Negative positions such as the -1 start
        // marker clamp to 0.
        int segmentIndex = (int) Math.floor(currentPosition / this.mOneSegmentDurationMs);
        if(segmentIndex < 0) {
            Log.d(TAG, "segment index is illegal");
            segmentIndex = 0;
        }
        return segmentIndex;
    }

    /**
     * 前回・現在の再生位置のうち大きい方を間隔で切り捨てた境界値
     * @return currentBoundaryMilliSecond currentBoundary ミリ秒
     */
    private double getThresholdPointMs(double currentPosition, double lastPosition, double targetRangePointMs) {
        Log.enter(TAG, "getThresholdPointMs");
        double currentBoundaryMilliSecond;
        // Snaps the larger of the two positions down to a multiple of targetRangePointMs; 10100
        // and 9800 with 500 give 10000.
        if(currentPosition > lastPosition) {
            currentBoundaryMilliSecond = Math.floor(currentPosition / targetRangePointMs);
        } else {
            currentBoundaryMilliSecond = Math.floor(lastPosition / targetRangePointMs);
        }
        return currentBoundaryMilliSecond * targetRangePointMs;
    }

    /**
     * MediaType.MediaContentTypeから文字列に変換
     */
    private String getFormat() {
        Log.enter(TAG, "getFormat");
        String format = DEFAULT_UNDEFINED;
        if(this.mContentType == null) {
            return format;
        }
        // Content types other than the four listed keep the default undefined.
        switch (this.mContentType) {
            case WIDEVINE_WVM:
                format = "wvm";
                break;
            case HLS:
                format = "hls";
                break;
            case MP4:
                format = "mp4";
                break;
            case DASH:
                format =  "dash";
                break;
        }
        return format;
    }

    /**
     * プレイヤー設定（常にundefined）
     */
    public String getPlayerConfigs() {
        Log.enter(TAG, "getPlayerConfigs");
        return DEFAULT_UNDEFINED;
    }

    private boolean isSetDimensionsValue(double currentPosition, double lastPosition) {
        Log.enter(TAG, "isSetDimensionsValue");
        // Applies the same grid-crossing test as onTimeUpdate, but on the mSetDimensionIntervalMs
        // grid. With a 1000 ms grid, last 9800 and current 10100 cross 10000 and take a sample;
        // last 10100 and current 10900 do not.
        double thresholdPointMilliSecond = this.getThresholdPointMs(currentPosition, lastPosition, this.mSetDimensionIntervalMs);
        Log.d(TAG, "thresholdPointMs: " + thresholdPointMilliSecond);
        if(!this.isPositionBetweenBoundaries(lastPosition, currentPosition, thresholdPointMilliSecond)) {
            return false;
        }
        return true;
    }

    /**
     * threshold が2つの位置の間（小さい方以上、大きい方未満）にあるかの判定
     */
    private boolean isPositionBetweenBoundaries(double lastPosition,double currentPosition, double threshold) {
        Log.d(TAG, "isPositionBetweenBoundaries: " + lastPosition + ", " + currentPosition + ", " + threshold);
        // The pair is ordered so the test is smaller <= threshold < larger, whatever the seek
        // direction. A threshold equal to the larger value fails and one equal to the smaller
        // passes; 9800 and 10100 with threshold 10000 return true.
        if(currentPosition > lastPosition) {
            double work = lastPosition;
            lastPosition = currentPosition;
            currentPosition = work;
        }
        if(lastPosition <= threshold) {
            return false;
        }
        if(currentPosition > threshold) {
            return false;
        }
        return true;
    }

    /**
     * 視聴済みフラグを設定された分割数に変換
     */
    private int[] unifyViewedFlag(int[] originalFlags) {
        Log.enter(TAG, "unifyViewedFlag");
        int[] targetFlags = new int[this.mUnifiedSplitNum];
        for (int i = 0; i< this.mUnifiedSplitNum; i++) {
            // Stretches mSplitNum flags onto mUnifiedSplitNum slots. Each slot takes the flag of
            // the original segment that covers the end of its share, using the previous index when
            // that end falls exactly on a boundary. For 10 flags onto 20 slots, targetIndex runs
            // 0.5, 1.0, 1.5, 2.0 and st runs 0, 0, 1, 1, so each original flag appears twice.
            double targetIndex = (i + 1) * ((this.mSplitNum / (double)this.mUnifiedSplitNum));
            int st = (int)Math.floor(targetIndex);
            if(Math.round(targetIndex)==targetIndex){ // 整数の場合は1つ前の要素を使う
                st -= 1;
            }
            targetFlags[i] = originalFlags[st];
        }
        return targetFlags;
    }

    /**
     * 視聴フラグがたっている場合送信
     * エンゲージメントポイントに達していない場合は、送信は不要
     * すでにセグメントが視聴済みの場合は、送信は不要
     */
    private boolean doSendVodViewing(double currentPosition, int segmentIndex) {
        Log.enter(TAG, "doSendVodViewing");
        double maxBoundaryPoint = this.mOneSegmentDurationMs;
        // The position inside its segment must lie in [mEngagementPointMs, segment length). With
        // 10000 ms segments and a 9000 ms point, position 29500 gives 9500, so segment 2
        // qualifies.
        double targetPoint = currentPosition % this.mOneSegmentDurationMs;
        if(!this.isPositionBetweenBoundaries(this.mEngagementPointMs, maxBoundaryPoint, targetPoint)) {
            return false;
        }
        Log.d(TAG, "target segmentIndex: " + segmentIndex + ",viewed: " + this.mViewedArray[segmentIndex]);
        // Each segment is reported once; its flag stays 1 until initContentDuration or
        // sessionAbort replaces the array.
        if(this.mViewedArray[segmentIndex] != 0) {
            return false;
        }
        Log.d(TAG, "segment viewed");
        this.mViewedArray[segmentIndex] = 1;
        return true;
    }

    /**
     * セッション送信ビーコン数が上限に達したかの判定
     */
    private boolean isWhateverResetSession() {
        Log.enter(TAG, "isWhateverResetSession");
        // mTotalSentBeaconCount counts only beacons already handed to send(), not ones still
        // waiting in the queue.
        if(this.mTotalSentBeaconCount >= this.mMaxSendBeacon) {
            Log.d(TAG, "this is the last one beacon of session!!!");
            return true;
        }
        return false;
    }

    /**
     * Turn sending of information to Google Analytics on/off.
     *
     * @param enableSending If {@code true}, information will be sent. Otherwise, sending will be paused.
     */
    public void setEnableSending(Context context, boolean enableSending) {
        Log.enter(TAG, "setEnableSending enable=" + enableSending);
        this.mEnableSending = enableSending;
        // The choice is persisted, so later instances pick it up through
        // getEnableSendingInPreferences.
        AnalyticsGA.setEnableSendingInPreferences(context, enableSending);

        // Disabling drops all pending beacons, and addQueue refuses new ones while mEnableSending
        // is false.
        if (!enableSending) {
            if (mQueue != null) {
                mQueue.clear();
            }
            return;
        }

        // Re-enabling starts a fresh session only when nothing has been sent in the current one;
        // otherwise the current session continues.
        if (mTotalSentBeaconCount > 0) {
            return;
        }
        resetSession();
    }

    /**
     * GoogleAnalitycsへ送信する設定値を取得
     *
     * @return 送信可否
     */
    public boolean getEnableSending() {
        return this.mEnableSending;
    }

    /**
     * オプトアウトボタンを表示可能か判定
     *
     * @param context Activityのコンテキスト
     * @return 表示可否
     */
    public static boolean allowShowingOptoutButton (Context context) {
        // TV devices never get the opt-out button; on other devices both remote switches must be
        // on.
        if (Util.isAndroidTv(context)) {
            return false;
        }
        return RemoteEnv.showGoogleAnalyticsOptoutBotton() && RemoteEnv.enableGoogleAnalytics();
    }

    /**
     * SharedPreferencesからGoogleAnalitycsへ送信する設定値を取得
     *
     * @param context Activityのコンテキスト
     * @return ユーザーが設定値
     */
    public static boolean getEnableSendingInPreferences(Context context) {
        Log.enter(TAG, "getEnableSendingInPreferences");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key means no choice was ever stored, which counts as sending enabled.
        if (!settings.contains(PREF_KEY_OPTOUT)) {
            return DEFAULT_ENABLE_SENDING;
        }
        return settings.getBoolean(PREF_KEY_OPTOUT, AnalyticsGA.DEFAULT_ENABLE_SENDING);
    }

    /**
     * SharedPreferencesにGoogleAnalitycsへ送信する設定値を格納
     *
     * @param context Activityのコンテキスト
     * @param optoutEnabled 送信可否設定値
     */
    public static void setEnableSendingInPreferences(Context context, boolean optoutEnabled) {
        Log.enter(TAG, "setEnableSendingInPreferences enable=" + optoutEnabled);
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean(PREF_KEY_OPTOUT, optoutEnabled);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.apply();
    }


    /**
     * Google Analytics Measurement Protocol のビーコン情報
     */
    public static class BeaconInfo {
        /**
         * type drives the start handling in sendBeacon and the log message in addQueue; params
         * become the form-encoded POST body in send().
         */
        BeaconType type;
        Map<String, String> params;

        public BeaconInfo(BeaconType type, Map<String, String> params) {
            this.type = type;
            this.params = params;
        }
    }

    /**
     * ストリームタイプを文字列に変換
     */
    private String convertStreamType(MediaType.MediaStreamType mediaStreamType) {
        String streamType = "vod";
        // Any type other than DVR and LIVE, including UNKNOWN, is reported as vod.
        switch (mediaStreamType) {
            case DVR:
                streamType = "dvr";
                break;
            case LIVE:
                streamType = "live";
                break;
        }
        return streamType;
    }

    /**
     * 送信用ビーコンの生成
     */
    public BeaconInfo getBeaconInfo(BeaconType beaconType) {
        Log.enter(TAG, "getBeaconInfo" + beaconType);
        BeaconInfo beaconInfo = null;
        // Every BeaconType constant has a case, so the result is never null. The start and live
        // builders also change session state (sent count, flags, last position, idle count), so
        // calling this has side effects even if the beacon is never sent.
        switch (beaconType) {
            case BeaconTypePlay:
                beaconInfo = createStartParam(beaconType);
                break;
            case BeaconTypeSessionAbort:
            case BeaconTypeError:
            case BeaconTypeEnd:
                beaconInfo = createEndOrErrorParam(beaconType);
                break;
            case BeaconTypePlaying:
                beaconInfo = createPlayingParam(beaconType);
                break;
            case BeaconTypeLiveKeepAlive:
            case BeaconTypeLiveViewing:
                beaconInfo = createLiveParam(beaconType);
                break;
            case BeaconTypeVodViewing:
            case BeaconTypeVodKeepAlive:
                beaconInfo = createVodParam(beaconType);
                break;
        }
        return beaconInfo;
    }

    /**
     * 生成したビーコンをキュー（FIFOキュー）に格納し、送信処理を呼び出す */
    public void sendBeacon(BeaconInfo b) {
        // b must be non-null. Marking the start as sent here keeps checkSendBeaconFirstTime from
        // queuing a second start beacon.
        if(b.type == BeaconType.BeaconTypePlay) {
            this.mIsSentStart = true;
        }
        this.addQueue(b);

        // Reaching the beacon limit rolls over to a new session id at once; beacons already queued
        // keep the parameters they were built with.
        if(this.isWhateverResetSession()) {
            this.resetSession();
        }
    }

    /**
     * セッションリセット処理
     */
    private void resetSession () {
        Log.enter(TAG, "resetSession");
        // Leaves mEndSession true and mStartSession false, so no End or Abort beacon is sent for
        // the closed session and the next onPlay opens a new one.
        this.initParameters();
        this.mEndSession = true;
        this.mStartSession = false;
        this.mTotalSentBeaconCount = 0;
        this.mIsSentStart = false;
        this.mAdStartCount = 0;
        this.mAdErrorCount = 0;
    }

    /**
     * キューへの追加処理
     */
    private synchronized void addQueue(BeaconInfo beaconInfo) {
        // The check runs under the instance lock, so beacons are dropped rather than queued while
        // sending is disabled.
        if (!this.mEnableSending) {
            Log.w(TAG, "not add queue because enableSending is false.:" + (beaconInfo != null ? beaconInfo.type.name() : null));
            return;
        }

        if (beaconInfo != null) {
            mQueue.offer(beaconInfo);
        }

        // Only one request is in flight at a time. While one is outstanding, new beacons wait in
        // the queue, and the response callback calls addQueue(null) to pull the next one.
        if (mIsSending) {
            return;
        }

        if (mQueue.size() == 0) {
            return;
        }
        BeaconInfo nextBeaconInfo = mQueue.poll();
        send(nextBeaconInfo);
    }

    /**
     * 送信処理ここから
     */
    private void send(BeaconInfo beaconInfo) {
        Log.enter(TAG, "send");
        // ビーコン送信回数追加
        this.mTotalSentBeaconCount++;

        this.mIsSending = true;
        HttpTraffic traffic = new HttpTraffic(null);
        traffic.method = "POST";
        traffic.url = mEndpointUrl;
        traffic.requestDataStr = HttpTraffic.createQueryString(beaconInfo.params);
        // The request times out after 1000 ms; the body is the params map encoded by
        // HttpTraffic.createQueryString.
        traffic.timeoutMilli = 1000;
        traffic.requestContentType = "application/x-www-form-urlencoded; charset=utf-8";
        traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic http, int status, Exception exception) {
                Log.enter(TAG, "onResponse");
                // Cleared first so the addQueue(null) calls below can dispatch the next beacon.
                mIsSending = false;

                // After stop() the chain ends here, and anything left in the queue is not sent.
                if (mIsReleaseApp) {
                    return;
                }

                // A failed or non-200 response is not retried; the beacon is dropped and the queue
                // moves on, just as after a success.
                if (exception != null || status != 200) {
                    addQueue(null);
                    return;
                }

                Log.v(TAG, "Send GA Tracking Completely: " + http.url);
                addQueue(null);
            }
        });
    }

    /**
     * 送信後処理ここから
     */
    private void sendBeaconPostProcess() {
        Log.enter(TAG, "sendBeaconPostProcess");
    }

    /**
     * 送信前処理ここから
     */
    private void sendBeaconPreprocess(BeaconType beaconType) {
        // The only pre-send step is making sure the session's start beacon has been queued.
        checkSendBeaconFirstTime(beaconType);
    }

    /**
     * 第１回目の送信処理であるか判定
     */
    private void checkSendBeaconFirstTime(BeaconType beaconType) {
        // Acts only before any beacon of the session has been sent, and only for types other than
        // the start beacon itself.
        if (this.mTotalSentBeaconCount != 0) {
            return;
        }
        if (beaconType == BeaconType.BeaconTypePlay) {
            return;
        }
        Log.d(TAG, "call onPlay because yet not sended play beacon");
        // The start beacon goes straight to addQueue and bypasses sendBeacon, so mIsSentStart and
        // mStartedFlag are set here by hand. Setting mStartedFlag also means onStart will not send
        // a separate Playing beacon.
        if(!this.mIsSentStart) {
            this.addQueue(this.createStartParam(BeaconType.BeaconTypePlay));
            this.mIsSentStart = true;
            this.mStartedFlag = 1;
        }
    }

    /**
     * VOD用ビーコンタイマーの開始
     */
    private synchronized void startBeaconTimer() {
        Log.enter(TAG, "startBeaconTimer");
        // Any previous VOD timer is cancelled first, so mTimer refers to at most one live timer.
        if (mTimer != null) {
            mTimer.cancel();
        }
        final Timer timer = new Timer();
        mTimer = timer;
        // The first run comes after mKeepAliveMs. Each run cancels and replaces the timer through
        // sendVodKeepAliveBeacon, so every timer effectively fires once.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (AnalyticsGA.this) {
                    // The identity check under the instance lock makes a task that fires after its
                    // timer was replaced or cleared do nothing.
                    if (mTimer == timer) {
                        sendVodKeepAliveBeacon();
                    }
                }
            }
        }, this.mKeepAliveMs, this.mKeepAliveMs);
    }

    private void startLiveBeaconTimer() {
        Log.enter(TAG, "startLiveBeaconTimer");
        // Replaces mLiveBeaconTimer without cancelling it; each caller runs clearTimeout first.
        mLiveBeaconTimer = new Timer();
        mLiveBeaconTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The beacon type follows the playing flag when the timer fires: a viewing
                // pageview while playing, a keep-alive event while paused.
                BeaconType type = mIsPlaying ? BeaconType.BeaconTypeLiveViewing : BeaconType.BeaconTypeLiveKeepAlive;
                AnalyticsGA.BeaconInfo b = getBeaconInfo(type);
                sendLiveBeacon(b);
            }
        }, this.mLiveBeaconIntervalMs, this.mLiveBeaconIntervalMs);
    }

    /**
     * ビーコンタイマをとめる
     */
    public synchronized void clearTimeout() {
        // Nulling mTimer makes any pending VOD task fail its identity check. The live timer is
        // cancelled, but its reference is kept.
        if(this.mTimer != null) {
            this.mTimer.cancel();
            this.mTimer = null;
        }
        if(this.mLiveBeaconTimer != null) {
            this.mLiveBeaconTimer.cancel();
        }
    }

    /**
     * Vod用のKeepAlive処理
     */
    private synchronized void sendVodKeepAliveBeacon() {
        Log.enter(TAG, "sendVodKeepAliveBeacon");
        // With no beacon sent yet there is no session to keep alive, so the timers stop without
        // sending.
        if (this.mTotalSentBeaconCount == 0) {
            this.clearTimeout();
            return;
        }
        BeaconInfo beaconInfo = this.getBeaconInfo(BeaconType.BeaconTypeVodKeepAlive);

        this.sendBeacon(beaconInfo);
        // Stops the current timer; it is restarted at the end unless the session is aborted.
        this.clearTimeout();

        // Only keep-alives sent while paused count toward inactivity. Session-control and VOD
        // viewing beacons reset the count.
        if (!this.mIsPlaying) {
            this.mContinuousKeepAliveBeaconCount++;
        }
        // 3600000 / 900000 = 4, so the fourth consecutive paused keep-alive aborts the session.
        double maxcontinuousKeepAliveBeaconCount = (double) this.mContinuousKeepAliveMs / this.mKeepAliveMs;
        Log.d(TAG, "mContinuousKeepAliveBeaconCount = " +
                this.mContinuousKeepAliveBeaconCount + ", maxcontinuousKeepAliveBeaconCount = " + maxcontinuousKeepAliveBeaconCount);
        if (this.mContinuousKeepAliveBeaconCount >= maxcontinuousKeepAliveBeaconCount) {
            Log.d(TAG, "this playback is inactive!!!");
            // セッション終了処理
            this.sessionAbort();
            return;
        }
        this.startBeaconTimer();
    }

    /**
     * セッション系ビーコン送信
     */
    private synchronized void sendSessionControlBeacon(BeaconInfo beaconInfo) {
        Log.enter(TAG, "sendSessionControlBeacon");
        // Preprocessing may queue a start beacon ahead of this one. Timers stop and the idle count
        // resets, because a session state change counts as activity.
        this.sendBeaconPreprocess(beaconInfo.type);
        this.sendBeacon(beaconInfo);
        this.clearTimeout();
        this.mContinuousKeepAliveBeaconCount = 0;
    }

    /**
     * Live用のビーコン送信処理
     */
    private void sendLiveBeacon(BeaconInfo beaconInfo) {
        Log.enter(TAG, "sendLiveBeacon");

        // Only viewing beacons can trigger the injected start beacon; keep-alives alone do not
        // open a session.
        if (beaconInfo.type == BeaconType.BeaconTypeLiveViewing) {
            this.sendBeaconPreprocess(beaconInfo.type);
        }

        // 未送信かつ再生していない場合はlive視聴は開始されていない
        if (this.mTotalSentBeaconCount == 0 && !this.mIsPlaying) {
            this.clearTimeout();
            return;
        }
        this.sendBeacon(beaconInfo);
        this.clearTimeout();
        // createLiveParam has already updated the idle count. 3600000 / 240000 = 15, so 15 paused
        // live beacons in a row trigger an abort.
        double maxcontinuousKeepAliveBeaconCount = (double) this.mContinuousKeepAliveMs / this.mLiveBeaconIntervalMs;
        Log.d(TAG, "mContinuousKeepAliveBeaconCount = " + this.mContinuousKeepAliveBeaconCount +
                ", maxcontinuousKeepAliveBeaconCount = " + maxcontinuousKeepAliveBeaconCount);
        if (this.mContinuousKeepAliveBeaconCount >= maxcontinuousKeepAliveBeaconCount) {
            Log.d(TAG, "this playback is inactive!!!");
            // セッション終了処理
            this.sessionAbort();
            return;
        }
        // Each live beacon chains a fresh timer after cancelling the old one, so the interval
        // restarts from every send.
        this.startLiveBeaconTimer();
    }

    /**
     * VOD視聴用ビーコンの処理
     */
    private synchronized void sendVodViewingBeacon(double currentPosition) {
        Log.d(TAG, "sendVodViewingBeacon");
        // Runs on every boundary crossing, even when no viewing beacon follows, so a position
        // update alone can queue the session's start beacon.
        this.sendBeaconPreprocess(BeaconType.BeaconTypeVodViewing);
        int segmentIndex = this.getSegmentIndex(currentPosition);
        boolean isDo = this.doSendVodViewing(currentPosition, segmentIndex);
        if(!isDo) {
            return;
        }
        BeaconInfo beaconInfo = this.getBeaconInfo(BeaconType.BeaconTypeVodViewing);
        this.sendBeacon(beaconInfo);
        // A viewing beacon counts as activity: the timers restart from zero and the idle count
        // resets.
        this.clearTimeout();
        this.mContinuousKeepAliveBeaconCount = 0;

        boolean isResetSession = this.isWhateverResetSession();
        if(isResetSession) {
            this.clearTimeout();
            return;
        }
        this.startBeaconTimer();
    }

     /**
      * 再生開始処理
      */
    private BeaconInfo createStartParam(BeaconType beaconType) {
        Log.enter(TAG, "createStartParam");
        Map<String, String> parameters = new TreeMap<>();
        parameters.put(KEY_PROTOCOL_VER, "1");
        parameters.put(KEY_TRACKING_ID, this.mTrackingId);
        parameters.put(KEY_CLIENT_ID, this.mClientId);
        parameters.put(KEY_HIT_TYPE, "pageview");
        parameters.put(KEY_USER_ID, this.mUserId);
        parameters.put(KEY_REFERRER, this.mPackageName);
        parameters.put(KEY_PLAYER_TYPE, ULIZA_APPLICATION_NAME);
        parameters.put(KEY_MAKE_ANONYMOUS_IP, "0");
        parameters.put(KEY_USER_AGENT, this.mUserAgent);
        parameters.put(KEY_CONTENT_ID, this.mContentId);
        parameters.put(KEY_CATEGORY_ID, this.mCategoryId);
        parameters.put(KEY_HOST_NAME, this.mPackageName);
        parameters.put(KEY_PRODUCT_NAME, ULIZA_APPLICATION_NAME);
        parameters.put(KEY_VERSION, this.mVersion);
        parameters.put(KEY_AID, DEFAULT_UNDEFINED);
        parameters.put(KEY_AIID, DEFAULT_UNDEFINED);
        parameters.put(KEY_XID, DEFAULT_UNDEFINED);
        parameters.put(KEY_XVAR, DEFAULT_UNDEFINED);
        parameters.put(KEY_SESSION_ID, this.mSessionId);
        parameters.put(KEY_USER_ID_FOR_REPORT, this.mUserId);
        // The start hit reports every segment as unviewed, expanded to the configured split count
        // when the content uses fewer segments.
        int[] viewedFlags = new int[this.mSplitNum];
        Arrays.fill(viewedFlags, 0);
        if(this.mSplitNum < this.mUnifiedSplitNum) {
            viewedFlags = this.unifyViewedFlag(viewedFlags);
        }
        String viewedArrayStr = IntArrayToString(viewedFlags);
        parameters.put(KEY_VIEWED_FLAG, viewedArrayStr);
        parameters.put(KEY_VIEWED_PERCENT, "0");
        parameters.put(KEY_VIEWED_TIME, "0");
        parameters.put(KEY_DURATION, "0"); //0fix
        parameters.put(KEY_CONTENT_TYPE, this.convertStreamType(this.mStreamType) + "#" + this.getFormat());
        parameters.put(KEY_PLAY_FLAG, String.valueOf(this.mStartedFlag));
        // Only the configured ad count is known at start, so the start and error counts are sent
        // as 0.
        String keyAdState = this.mAdConfigCount + "#" + 0 + "#" + 0;
        parameters.put(KEY_AD_STATE, keyAdState);
        parameters.put(KEY_ERROR_MESSAGE, this.getPlayerErrorState(beaconType));
        // No dimension samples exist yet, so each statistic triple is u#u#u.
        final String playbackRateValue = DIMENSION_DEFAULT_UNDEFINED+"#"+DIMENSION_DEFAULT_UNDEFINED+"#"+DIMENSION_DEFAULT_UNDEFINED;
        parameters.put(KEY_PLAY_BACK_RATE, playbackRateValue);
        final String bitRateValue = DIMENSION_DEFAULT_UNDEFINED+"#"+DIMENSION_DEFAULT_UNDEFINED+"#"+DIMENSION_DEFAULT_UNDEFINED;
        parameters.put(KEY_BITRATE, bitRateValue);
        final String screenStateValue = DIMENSION_DEFAULT_UNDEFINED+"#"+DIMENSION_DEFAULT_UNDEFINED+"#"+DIMENSION_DEFAULT_UNDEFINED;
        parameters.put(KEY_SCREEN_STATE, screenStateValue);
        final String subTitleValue = DIMENSION_DEFAULT_UNDEFINED+"#"+DIMENSION_DEFAULT_UNDEFINED+"#"+DIMENSION_DEFAULT_UNDEFINED;
        parameters.put(KEY_SUBTITLE, subTitleValue);
        final String browserVisibilityStateValue = DIMENSION_DEFAULT_UNDEFINED+"#"+DIMENSION_DEFAULT_UNDEFINED+"#"+DIMENSION_DEFAULT_UNDEFINED +
                "," + DIMENSION_DEFAULT_UNDEFINED+"#"+DIMENSION_DEFAULT_UNDEFINED+"#"+DIMENSION_DEFAULT_UNDEFINED;
        parameters.put(KEY_BROWSER_VISIBILITY_STATE, browserVisibilityStateValue);
        String splitNum = String.valueOf(this.getSplitNum());
        parameters.put(KEY_CD16, splitNum);
        String defindValue = DEFAULT_UNDEFINED;
        parameters.put(KEY_CD17, defindValue);
        parameters.put(KEY_CD18, defindValue);
        parameters.put(KEY_CD19, defindValue);
        parameters.put(KEY_CD20, defindValue);
        parameters.put(KEY_SESSION_CONTROL, "start");
        parameters.put(KEY_CURRENT_PERCENT, "000");
        // Building the start hit also opens the session. It resets the sent count, sets
        // mStartSession and clears mEndSession. It sets mLastPosition to -1 so the next time
        // update records a dimension sample.
        mTotalSentBeaconCount = 0;
        mStartSession = true;
        mLastPosition = -1;
        mEndSession = false;
        return new BeaconInfo(beaconType, parameters);
    }

    /**
     * 再生終了、エラーの送信処理
     */
    private BeaconInfo createEndOrErrorParam (BeaconType beaconType) {
        Log.enter(TAG, "createEndOrErrorParam");
        Map<String, String> parameters = new TreeMap<>();
        parameters.put(KEY_PROTOCOL_VER, "1");
        parameters.put(KEY_TRACKING_ID, this.mTrackingId);
        parameters.put(KEY_CLIENT_ID, this.mClientId);
        parameters.put(KEY_HIT_TYPE, "event");
        parameters.put(KEY_USER_ID, this.mUserId);
        parameters.put(KEY_REFERRER, this.mPackageName);
        parameters.put(KEY_PLAYER_TYPE, ULIZA_APPLICATION_NAME);
        parameters.put(KEY_MAKE_ANONYMOUS_IP, "0");
        parameters.put(KEY_USER_AGENT, this.mUserAgent);
        parameters.put(KEY_CONTENT_ID, this.mContentId);
        parameters.put(KEY_CATEGORY_ID, this.mCategoryId);
        parameters.put(KEY_HOST_NAME, this.mPackageName);
        parameters.put(KEY_PRODUCT_NAME, ULIZA_APPLICATION_NAME);
        parameters.put(KEY_VERSION, this.mVersion);
        parameters.put(KEY_AID, DEFAULT_UNDEFINED);
        parameters.put(KEY_AIID, DEFAULT_UNDEFINED);
        parameters.put(KEY_XID, DEFAULT_UNDEFINED);
        parameters.put(KEY_XVAR, DEFAULT_UNDEFINED);
        parameters.put(KEY_SESSION_ID, this.mSessionId);
        parameters.put(KEY_USER_ID_FOR_REPORT, this.mUserId);
        // Uses the current viewed array when there is one, expanded to mUnifiedSplitNum when
        // shorter. With no array yet, an all-zero array of mSplitNum is sent without expansion.
        int[] viewedFlags = new int[this.mSplitNum];
        if(this.mViewedArray != null) {
            viewedFlags = this.mViewedArray;
            if(viewedFlags.length < this.mUnifiedSplitNum) {
                viewedFlags = this.unifyViewedFlag(this.mViewedArray);
            }
        }
        String viewedArrayStr = IntArrayToString(viewedFlags);
        parameters.put(KEY_VIEWED_FLAG, viewedArrayStr);
        int mFinalArrayNum = 0;
        for(int i = 0; i < viewedFlags.length; i++)
            mFinalArrayNum += viewedFlags[i];
        int unifiedSplitNum = this.mUnifiedSplitNum;
        // With 5 of 20 flags set, floor(5/20*100) gives 25.0 percent. With mDuration at 200000 ms,
        // viewed time is 50000 ms, sent as 50.0 seconds, and cd6 is 200.0.
        double viewdPercent = Math.floor((mFinalArrayNum / (double)unifiedSplitNum) * 100 );
        parameters.put(KEY_VIEWED_PERCENT, String.valueOf(viewdPercent));
        int viewedTime = this.mDuration < 0 ? 0 : (int)(this.mDuration * (viewdPercent / 100));
        parameters.put(KEY_VIEWED_TIME, String.valueOf(Math.floor(viewedTime / 1000)));
        String totalDuration = this.mDuration < 0 ? "0" : String.valueOf((double)this.mDuration / 1000);
        parameters.put(KEY_DURATION, totalDuration);
        parameters.put(KEY_CONTENT_TYPE, this.convertStreamType(this.mStreamType) + "#" + this.getFormat());
        parameters.put(KEY_PLAY_FLAG, String.valueOf(this.mStartedFlag));
        parameters.put(KEY_AD_STATE, this.getAdState());
        parameters.put(KEY_ERROR_MESSAGE, this.getPlayerErrorState(beaconType));
        // Each dimension is reduced to its mode over the current segment's samples; the average
        // and median slots stay u.
        final String playbackRate = getRepresentativeValue(mPlaybackRateArray, 1);
        parameters.put(KEY_PLAY_BACK_RATE, playbackRate);
        final String bitRate = getRepresentativeValue(mBitrateArray, 1);
        parameters.put(KEY_BITRATE, bitRate);
        final String screenState = getRepresentativeValue(mScreenStateArray, 1);
        parameters.put(KEY_SCREEN_STATE, screenState);
        final String subtitle = getSubtitleLabel(mSubtitleArray, 1);
        parameters.put(KEY_SUBTITLE, subtitle);
        final String backgroundState = getBackGround(mBackGroundArray, 1);
        final String browserVisibilityState = getRepresentativeValue(mBrowserVisibilityStateArray, 1);
        final String keyCD15 = browserVisibilityState + "," + backgroundState;
        parameters.put(KEY_BROWSER_VISIBILITY_STATE, keyCD15);
        String splitNum = String.valueOf(this.getSplitNum());
        parameters.put(KEY_CD16, splitNum);
        String defindValue = DEFAULT_UNDEFINED;
        parameters.put(KEY_CD17, defindValue);
        parameters.put(KEY_CD18, defindValue);
        parameters.put(KEY_CD19, defindValue);
        parameters.put(KEY_CD20, defindValue);
        // End hits put the stream type string in dp.
        parameters.put(KEY_CURRENT_PERCENT, convertStreamType(this.mStreamType));
        parameters.put(KEY_PLAYER_TYPE_BY_EVENT, "ulizaplayer");
        String eventStatus = "";
        // Maps the beacon type to the ea status; the three closing types share every other
        // parameter.
        switch (beaconType) {
            case BeaconTypeError:
                eventStatus = "error";
                break;
            case BeaconTypeEnd:
                eventStatus = "ended";
                break;
            case BeaconTypeSessionAbort:
                eventStatus = "sessionEnd";
                break;
        }
        parameters.put(KEY_STATUS_BY_EVENT, eventStatus);
        parameters.put(KEY_CONTENT_ID_BY_EVENT, this.mContentId);
        parameters.put(KEY_REGION_BY_EVENT, "0");
        parameters.put(KEY_SESSION_CONTROL, "end");
        return new BeaconInfo(beaconType, parameters);
    }

    /**
     * 再生中の送信処理
     */
    private BeaconInfo createPlayingParam (BeaconType beaconType) {
        Log.enter(TAG, "createPlayingParam");
        Map<String, String> parameters = new TreeMap<>();
        parameters.put(KEY_PROTOCOL_VER, "1");
        parameters.put(KEY_TRACKING_ID, this.mTrackingId);
        parameters.put(KEY_CLIENT_ID, this.mClientId);
        parameters.put(KEY_HIT_TYPE, "event");
        parameters.put(KEY_USER_ID, this.mUserId);
        parameters.put(KEY_REFERRER, this.mPackageName);
        parameters.put(KEY_PLAYER_TYPE, ULIZA_APPLICATION_NAME);
        parameters.put(KEY_MAKE_ANONYMOUS_IP, "0");
        parameters.put(KEY_USER_AGENT, this.mUserAgent);
        parameters.put(KEY_CONTENT_ID, this.mContentId);
        parameters.put(KEY_CATEGORY_ID, this.mCategoryId);
        parameters.put(KEY_HOST_NAME, this.mPackageName);
        parameters.put(KEY_PRODUCT_NAME, ULIZA_APPLICATION_NAME);
        parameters.put(KEY_VERSION, this.mVersion);
        parameters.put(KEY_AID, DEFAULT_UNDEFINED);
        parameters.put(KEY_AIID, DEFAULT_UNDEFINED);
        parameters.put(KEY_XID, DEFAULT_UNDEFINED);
        parameters.put(KEY_XVAR, DEFAULT_UNDEFINED);
        parameters.put(KEY_SESSION_ID, this.mSessionId);
        parameters.put(KEY_USER_ID_FOR_REPORT, this.mUserId);
        // Same viewed-flag, percentage and dimension logic as the end beacon. It differs in a
        // fixed play flag of 1, the playing status and the absence of a session-control key.
        int[] viewedFlags = new int[this.mSplitNum];
        if(this.mViewedArray != null) {
            viewedFlags = this.mViewedArray;
            if(viewedFlags.length < this.mUnifiedSplitNum) {
                viewedFlags = this.unifyViewedFlag(this.mViewedArray);
            }
        }
        String viewedArrayStr = IntArrayToString(viewedFlags);
        parameters.put(KEY_VIEWED_FLAG, viewedArrayStr);
        int mFinalArrayNum = 0;
        for(int i = 0; i < viewedFlags.length; i++)
            mFinalArrayNum += viewedFlags[i];
        int unifiedSplitNum = this.mUnifiedSplitNum;
        double viewdPercent = Math.floor((mFinalArrayNum / (double)unifiedSplitNum) * 100 );
        parameters.put(KEY_VIEWED_PERCENT, String.valueOf(viewdPercent));
        int viewedTime = this.mDuration < 0 ? 0 : (int)(this.mDuration * (viewdPercent / 100));
        parameters.put(KEY_VIEWED_TIME, String.valueOf(Math.floor(viewedTime / 1000)));
        String totalDuration = this.mDuration < 0 ? "0" : String.valueOf((double)this.mDuration / 1000);
        parameters.put(KEY_DURATION, totalDuration);
        parameters.put(KEY_CONTENT_TYPE, this.convertStreamType(this.mStreamType) + "#" + this.getFormat());
        parameters.put(KEY_PLAY_FLAG, "1");
        parameters.put(KEY_AD_STATE, this.getAdState());
        parameters.put(KEY_ERROR_MESSAGE, this.getPlayerErrorState(beaconType));
        String playbackRate = getRepresentativeValue(mPlaybackRateArray, 1);
        parameters.put(KEY_PLAY_BACK_RATE, playbackRate);
        final String bitRate = getRepresentativeValue(mBitrateArray, 1);
        parameters.put(KEY_BITRATE, bitRate);
        final String screenState = getRepresentativeValue(mScreenStateArray, 1);
        parameters.put(KEY_SCREEN_STATE, screenState);
        final String subtitle = getSubtitleLabel(mSubtitleArray, 1);
        parameters.put(KEY_SUBTITLE, subtitle);
        final String backgroundState = getBackGround(mBackGroundArray, 1);
        final String browserVisibilityState = getRepresentativeValue(mBrowserVisibilityStateArray, 1);
        final String keyCD15 = browserVisibilityState + "," + backgroundState;
        parameters.put(KEY_BROWSER_VISIBILITY_STATE, keyCD15);
        String splitNum = String.valueOf(this.getSplitNum());
        parameters.put(KEY_CD16, splitNum);
        String defindValue = DEFAULT_UNDEFINED;
        parameters.put(KEY_CD17, defindValue);
        parameters.put(KEY_CD18, defindValue);
        parameters.put(KEY_CD19, defindValue);
        parameters.put(KEY_CD20, defindValue);
        parameters.put(KEY_CURRENT_PERCENT, convertStreamType(this.mStreamType));
        parameters.put(KEY_PLAYER_TYPE_BY_EVENT, "ulizaplayer");
        parameters.put(KEY_STATUS_BY_EVENT, "playing");
        parameters.put(KEY_CONTENT_ID_BY_EVENT, this.mContentId);
        parameters.put(KEY_REGION_BY_EVENT, "0");
        return new BeaconInfo(beaconType, parameters);
    }

    /**
     * ディメンション値配列の初期化
     */
    private void initDimensionsValue() {
        Log.enter(TAG, "initDimensionsValue");
        // New lists replace the old ones rather than being cleared.
        this.mPlaybackRateArray = new ArrayList<String>();
        this.mBitrateArray = new ArrayList<String>();
        this.mScreenStateArray = new ArrayList<String>();
        this.mSubtitleArray = new ArrayList<String>();
        this.mBrowserVisibilityStateArray = new ArrayList<String>();
        this.mBackGroundArray = new ArrayList<String>();
    }

    /**
     * 現在の状態をディメンション値配列に追加（各配列最大50件）
     */
    private void setDimensionsValue(double currentPosition) {
        Log.enter(TAG, "setDimensionsValue");
        String playbackRate = this.mPlaybackRate;
        // Each list holds at most 50 samples, matching the interval sizing in initContentDuration;
        // further samples in the same segment are dropped.
        if (playbackRate != null && !TextUtils.isEmpty(playbackRate) && mPlaybackRateArray.size() < DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH) {
            mPlaybackRateArray.add(playbackRate);
        }
        if (mScreenStateArray.size() < DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH) {
            // Screen state is always sampled, as 1 for full screen and 0 otherwise.
            String screenState = mIsFullScreen ? "1" : "0";
            mScreenStateArray.add(screenState);
        }
        String currentSubtitle = this.mCurrentSubtitle;
        if (currentSubtitle != null && mSubtitleArray.size() < DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH) {
            mSubtitleArray.add(currentSubtitle);
        }
        String backGround = null;
        Boolean isBackGround = this.mIsBackGround;
        // Background is sampled only once its state is known; a null flag adds nothing.
        if (isBackGround != null) {
            backGround = isBackGround.booleanValue() ? "1" : "0";
        }
        if (backGround != null && mBackGroundArray.size() < DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH) {
            mBackGroundArray.add(backGround);
        }
        String browserVisibilityState = this.mBrowserVisibilityState;
        if (browserVisibilityState != null && mBrowserVisibilityStateArray.size() < DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH) {
            mBrowserVisibilityStateArray.add(browserVisibilityState);
        }
    }


    /**
     * Live用の送信処理
     */
    private BeaconInfo createLiveParam (BeaconType beaconType) {
        Log.enter(TAG, "createLiveParam");
        // 再生中なら連続KeepAliveカウントをリセット
        if(this.mIsPlaying) {
            this.mContinuousKeepAliveBeaconCount = 0;
        } else {
            this.mContinuousKeepAliveBeaconCount++;
        }
        Map<String, String> parameters = new TreeMap<>();
        parameters.put(KEY_PROTOCOL_VER, "1");
        parameters.put(KEY_TRACKING_ID, this.mTrackingId);
        parameters.put(KEY_CLIENT_ID, this.mClientId);
        //パラメーター種別
        parameters.put(KEY_HIT_TYPE, "event");
        //ユーザID マスタパラメータ
        parameters.put(KEY_USER_ID, this.mUserId);
        // referrer
        parameters.put(KEY_REFERRER, this.mPackageName);
        parameters.put(KEY_PLAYER_TYPE, ULIZA_APPLICATION_NAME);
        parameters.put(KEY_MAKE_ANONYMOUS_IP, "0");
        parameters.put(KEY_USER_AGENT, this.mUserAgent);
        parameters.put(KEY_CONTENT_ID, this.mContentId);
        //カテゴリID マスタパラメータ
        parameters.put(KEY_CATEGORY_ID, this.mCategoryId);
        parameters.put(KEY_HOST_NAME, this.mPackageName);
        parameters.put(KEY_PRODUCT_NAME, ULIZA_APPLICATION_NAME);
        parameters.put(KEY_VERSION, this.mVersion);
        parameters.put(KEY_AID, DEFAULT_UNDEFINED);
        parameters.put(KEY_AIID, DEFAULT_UNDEFINED);
        parameters.put(KEY_XID, DEFAULT_UNDEFINED);
        parameters.put(KEY_XVAR, DEFAULT_UNDEFINED);
        //セッションID マスタパラメータ
        parameters.put(KEY_SESSION_ID, this.mSessionId);
        //ユーザーID パラメータ
        parameters.put(KEY_USER_ID_FOR_REPORT, this.mUserId);
        //視聴済み判定 パラメータ
        int[] viewedFlags = new int[this.mSplitNum];
        if(this.mViewedArray != null) {
            viewedFlags = this.mViewedArray;
            if(viewedFlags.length < this.mUnifiedSplitNum) {
                viewedFlags = this.unifyViewedFlag(this.mViewedArray);
            }
        }
        String viewedArrayStr = IntArrayToString(viewedFlags);
        parameters.put(KEY_VIEWED_FLAG, viewedArrayStr);
        //ライブパラメータ（送信値は0）
        parameters.put(KEY_VIEWED_PERCENT, "0");
        //ライブパラメータ（送信値は0）
        parameters.put(KEY_VIEWED_TIME, "0");
        //再生時間 マスタパラメータ
        parameters.put(KEY_DURATION, "0");
        //コンテンツタイプ パラメータ
        parameters.put(KEY_CONTENT_TYPE, this.convertStreamType(this.mStreamType) + "#" + this.getFormat());
        parameters.put(KEY_PLAY_FLAG, "1");
        parameters.put(KEY_AD_STATE, this.getAdState());
        parameters.put(KEY_ERROR_MESSAGE, this.getPlayerErrorState(beaconType));
        final String playbackRate = getRepresentativeValue(mPlaybackRateArray, 1);
        parameters.put(KEY_PLAY_BACK_RATE, playbackRate);
        final String bitRate = getRepresentativeValue(mBitrateArray, 1);
        parameters.put(KEY_BITRATE, bitRate);
        final String screenState = getRepresentativeValue(mScreenStateArray, 1);
        parameters.put(KEY_SCREEN_STATE, screenState);
        final String subtitle = getSubtitleLabel(mSubtitleArray, 1);
        parameters.put(KEY_SUBTITLE, subtitle);
        final String backgroundState = getBackGround(mBackGroundArray, 1);
        final String browserVisibilityState = getRepresentativeValue(mBrowserVisibilityStateArray, 1);
        final String keyCD15 = browserVisibilityState + "," + backgroundState;
        parameters.put(KEY_BROWSER_VISIBILITY_STATE, keyCD15);
        String splitNum = String.valueOf(this.getSplitNum());
        parameters.put(KEY_CD16, splitNum);
        String defindValue = DEFAULT_UNDEFINED;
        parameters.put(KEY_CD17, defindValue);
        parameters.put(KEY_CD18, defindValue);
        parameters.put(KEY_CD19, defindValue);
        parameters.put(KEY_CD20, defindValue);
        parameters.put(KEY_CURRENT_PERCENT, convertStreamType(this.mStreamType));
        // hit type was set to event above and is overwritten here. Viewing sends a pageview and
        // resets the idle count again; keep-alive sends an event with the keepAlive status.
        if(beaconType == BeaconType.BeaconTypeLiveViewing) {
            parameters.put(KEY_HIT_TYPE, "pageview");
            this.mContinuousKeepAliveBeaconCount = 0;
        } else {
            parameters.put(KEY_HIT_TYPE, "event");
            parameters.put(KEY_PLAYER_TYPE_BY_EVENT, "ulizaplayer");
            parameters.put(KEY_STATUS_BY_EVENT, "keepAlive");
            parameters.put(KEY_CONTENT_ID_BY_EVENT, this.mContentId);
            parameters.put(KEY_REGION_BY_EVENT, "0");
        }
        return new BeaconInfo(beaconType, parameters);
    }

    /**
     * VOD用の送信処理
     */
    private BeaconInfo createVodParam (BeaconType beaconType) {
        Log.enter(TAG, "createVodParam");
        Map<String, String> parameters = new TreeMap<>();
        parameters.put(KEY_PROTOCOL_VER, "1");
        parameters.put(KEY_TRACKING_ID, this.mTrackingId);
        parameters.put(KEY_CLIENT_ID, this.mClientId);
        //パラメーター種別
        parameters.put(KEY_HIT_TYPE, "event");
        //ユーザID マスタパラメータ
        parameters.put(KEY_USER_ID, this.mUserId);
        // referrer
        parameters.put(KEY_REFERRER, this.mPackageName);
        parameters.put(KEY_PLAYER_TYPE, ULIZA_APPLICATION_NAME);
        parameters.put(KEY_MAKE_ANONYMOUS_IP, "0");
        parameters.put(KEY_USER_AGENT, this.mUserAgent);
        parameters.put(KEY_CONTENT_ID, this.mContentId);
        //カテゴリID マスタパラメータ
        parameters.put(KEY_CATEGORY_ID, this.mCategoryId);
        parameters.put(KEY_HOST_NAME, this.mPackageName);
        parameters.put(KEY_PRODUCT_NAME, ULIZA_APPLICATION_NAME);
        parameters.put(KEY_VERSION, this.mVersion);
        parameters.put(KEY_AID, DEFAULT_UNDEFINED);
        parameters.put(KEY_AIID, DEFAULT_UNDEFINED);
        parameters.put(KEY_XID, DEFAULT_UNDEFINED);
        parameters.put(KEY_XVAR, DEFAULT_UNDEFINED);
        //セッションID マスタパラメータ
        parameters.put(KEY_SESSION_ID, this.mSessionId);
        //ユーザーID パラメータ
        parameters.put(KEY_USER_ID_FOR_REPORT, this.mUserId);
        //視聴済み判定
        int[] viewedFlags = new int[this.mSplitNum];
        if(this.mViewedArray != null) {
            viewedFlags = this.mViewedArray;
            if(viewedFlags.length < this.mUnifiedSplitNum) {
                viewedFlags = this.unifyViewedFlag(this.mViewedArray);
            }
        }
        String viewedArrayStr = IntArrayToString(viewedFlags);

        // 視聴済みセグメント数
        int mFinalArrayNum = 0;
        for(int i = 0; i < viewedFlags.length; i++)
            mFinalArrayNum += viewedFlags[i];

        int unifiedSplitNum = this.mUnifiedSplitNum;
        double viewdPercent = Math.floor((mFinalArrayNum / (double)unifiedSplitNum) * 100 );
        parameters.put(KEY_VIEWED_FLAG, viewedArrayStr);
        parameters.put(KEY_VIEWED_PERCENT, String.valueOf(viewdPercent));
        int viewedTime = this.mDuration < 0 ? 0 : (int) (this.mDuration * (viewdPercent / 100));
        parameters.put(KEY_VIEWED_TIME, String.valueOf(Math.floor(viewedTime / 1000)));
        //再生時間 マスタパラメータ
        String totalDuration = this.mDuration < 0 ? "0" : String.valueOf((double) this.mDuration / 1000);
        parameters.put(KEY_DURATION, totalDuration);
        //コンテンツタイプ パラメータ
        parameters.put(KEY_CONTENT_TYPE, this.convertStreamType(this.mStreamType) + "#" + this.getFormat());
        parameters.put(KEY_PLAY_FLAG, "1");
        parameters.put(KEY_AD_STATE, this.getAdState());
        parameters.put(KEY_ERROR_MESSAGE, this.getPlayerErrorState(beaconType));
        final String playbackRate = getRepresentativeValue(mPlaybackRateArray, 1);
        parameters.put(KEY_PLAY_BACK_RATE, playbackRate);
        final String bitRate = getRepresentativeValue(mBitrateArray, 1);
        parameters.put(KEY_BITRATE, bitRate);
        final String screenState = getRepresentativeValue(mScreenStateArray, 1);
        parameters.put(KEY_SCREEN_STATE, screenState);
        final String subtitle = getSubtitleLabel(mSubtitleArray, 1);
        parameters.put(KEY_SUBTITLE, subtitle);
        final String backgroundState = getBackGround(mBackGroundArray, 1);
        final String browserVisibilityState = getRepresentativeValue(mBrowserVisibilityStateArray, 1);
        final String keyCD15 = browserVisibilityState + "," + backgroundState;
        parameters.put(KEY_BROWSER_VISIBILITY_STATE, keyCD15);
        String splitNum = String.valueOf(this.getSplitNum());
        parameters.put(KEY_CD16, splitNum);
        String defindValue = DEFAULT_UNDEFINED;
        parameters.put(KEY_CD17, defindValue);
        parameters.put(KEY_CD18, defindValue);
        parameters.put(KEY_CD19, defindValue);
        parameters.put(KEY_CD20, defindValue);
        // Segment index 2 of 20 gives (3/20)*100 = 15, sent as "015". Keep-alives send the stream
        // type in dp instead.
        if(beaconType == BeaconType.BeaconTypeVodViewing) {
            parameters.put(KEY_HIT_TYPE, "pageview");
            // (現在のセグメントindex + 1) / 分割数 を3桁のパーセントで送信
            parameters.put(KEY_CURRENT_PERCENT, String.format("%03d", (int)(((this.getSegmentIndex(this.mCurrentPosition) + 1) / (double)this.mSplitNum) * 100)));
        } else {
            parameters.put(KEY_HIT_TYPE, "event");
            parameters.put(KEY_CURRENT_PERCENT, convertStreamType(this.mStreamType));
            parameters.put(KEY_PLAYER_TYPE_BY_EVENT, "ulizaplayer");
            parameters.put(KEY_STATUS_BY_EVENT, "keepAlive");
            parameters.put(KEY_CONTENT_ID_BY_EVENT, this.mContentId);
            parameters.put(KEY_REGION_BY_EVENT, "0");
        }
        return new BeaconInfo(beaconType, parameters);
    }

    /** Adエラーカウント
     * 広告エラー数を加算
     */
    private void getAdErrorCount() {
        Log.enter(TAG, "getAdErrorCount");
        mAdErrorCount++;
        return;
    }

    /** 広告状態文字列
     * 広告設定数#広告開始数#広告エラー数
     */
    private String getAdState() {
        Log.enter(TAG, "getAdState");
        String adConfigCount = String.valueOf(this.mAdConfigCount);
        String adErrorCount = String.valueOf(this.mAdErrorCount);
        String adStartCount = String.valueOf(this.mAdStartCount);
        // 3 configured, 2 started and 1 error give "3#2#1".
        return adConfigCount + "#" + adStartCount + "#" + adErrorCount;
    }

    /** エラー状態文字列
     * エラー以外は-1#undefined、エラー時は状態コード#エラーメッセージ（最大150文字）
     */
    private String getPlayerErrorState(BeaconType type) {
        Log.enter(TAG, "getPlayerErrorState");
        String errorCodeMsgStr = "-1#undefined";
        if(type == BeaconType.BeaconTypeError) {
            String errorCodeMsgValue = mStatusCode + "#" + mErrorCodeMsgValue;
            // The 150-character limit applies to the URL-encoded form, which is then decoded back.
            errorCodeMsgValue = HttpTraffic.encodeRFC2396(errorCodeMsgValue);
            int count = 150;
            if (errorCodeMsgValue.length() > count) {
                errorCodeMsgValue = errorCodeMsgValue.substring(0, count);
            }
            errorCodeMsgValue = HttpTraffic.decode(errorCodeMsgValue);
            errorCodeMsgStr = errorCodeMsgValue;
        }
        return errorCodeMsgStr;
    }

    /**
     * 字幕ラベルの取得
     */
    private String getSubtitleLabel(ArrayList<String> datas, int setMode) {
        Log.enter(TAG, "getSubtitleLabel");
        String representativeMode = "u";
        String representativeAverage = "u";
        String representativeMedian = "u";
        // An empty list yields u#u#u. Every caller in this class passes setMode 1, so only the
        // mode slot is filled.
        if(!datas.isEmpty()) {
            if(setMode == 1) {
                representativeMode = getModeValue(datas);
            } else if(setMode == 2) {
                representativeAverage = getAverageValue(datas);
            } else if(setMode == 3) {
                representativeMedian = getMedianValue(datas);
            } else {
                representativeMode = getModeValue(datas);
                representativeAverage = getAverageValue(datas);
                representativeMedian = getMedianValue(datas);
            }
        }
        return representativeMode + "#" + representativeAverage + "#" + representativeMedian;
    }

    /**
     * 背景データの取得
     */
    private String getBackGround(ArrayList<String> datas, int setMode) {
        Log.enter(TAG, "getBackGround");
        String representativeMode = "u";
        String representativeAverage = "u";
        String representativeMedian = "u";
        // Falls back to u#u#u only when there are no samples and the current flag is unknown.
        // Otherwise the mode is taken, which is also u for an empty list.
        if(datas.isEmpty() && mIsBackGround == null) {
        } else if(setMode == 1) {
            representativeMode = getModeValue(datas);
        } else if(setMode == 2) {
            representativeAverage = getAverageValue(datas);
        } else if(setMode == 3) {
            representativeMedian = getMedianValue(datas);
        } else {
            representativeMode = getModeValue(datas);
            representativeAverage = getAverageValue(datas);
            representativeMedian = getMedianValue(datas);
        }
        return representativeMode + "#" + representativeAverage + "#" + representativeMedian;
    }

    /**
     * 代表値の取得
     */
    private String getRepresentativeValue(ArrayList<String> datas, int setMode) {
        Log.enter(TAG, "getRepresentativeValue");
        String representativeMode = "u";
        String representativeAverage = "u";
        String representativeMedian = "u";
        // No empty check is needed, because the statistics helpers return u for empty lists. An
        // empty list gives u#u#u, and samples 1, 1, 0 with setMode 1 give 1#u#u.
        if(setMode == 1) {
            representativeMode = getModeValue(datas);
        } else if(setMode == 2) {
            representativeAverage = getAverageValue(datas);
        } else if(setMode == 3) {
            representativeMedian = getMedianValue(datas);
        } else {
            representativeMode = getModeValue(datas);
            representativeAverage = getAverageValue(datas);
            representativeMedian = getMedianValue(datas);
        }
        return representativeMode + "#" + representativeAverage + "#" + representativeMedian;
    }

    /**
     * 最頻値の取得
     */
    private String getModeValue(ArrayList<String> datas) {
        Log.enter(TAG, "getModeValue");
        String modeValue = "u";
        if (datas == null) return modeValue;
        if (datas.size() <= 0) return modeValue;
        Map<String, Integer> data_count = new TreeMap<>();
        for (String data: datas) {
            if (data_count.containsKey(data) == false) data_count.put(data, 1);
            else data_count.put(data, data_count.get(data) + 1);
        }
        int max = 0;
        // TreeMap iterates in key order, and only a strictly larger count replaces the current
        // pick, so ties go to the alphabetically smallest value; 1.5, 1.0, 1.5, 1.0 gives 1.0.
        for (String data:data_count.keySet()) {
            if (data_count.get(data) > max) {
                max = data_count.get(data);
                modeValue = data;
            }
        }
        return modeValue;
    }

    /**
     * 平均値の取得
     */
    private static String getAverageValue(ArrayList<String> datas) {
        Log.enter(TAG, "getAverageValue");
        if (datas == null) {
            return "u";
        }
        if (datas.size() <= 0) {
            return "u";
        }
        double sum = 0;
        for (String data: datas) {
            // Every sample must parse as a number, or parseDouble throws NumberFormatException.
            // Locale.JAPAN formats with a dot decimal, so 1.0 and 2.0 give 1.5.
            sum += Double.parseDouble(data);
        }
        return String.format(Locale.JAPAN, "%.1f", sum / (double)(datas.size()));
    }

    /**
     * 中央値の取得
     */
    private static String getMedianValue(ArrayList<String> datas) {
        Log.enter(TAG, "getMedianValue");
        if (datas == null) {
            return "u";
        }
        int size = datas.size();
        if (size <= 0) {
            return "u";
        }
        // Sorts the caller's list in place, in string order. An odd count returns the middle
        // string unchanged. An even count averages the two middle values, so 1.0 and 2.0 give 1.5.
        Collections.sort(datas);
        String medianValue = "";
        if ((size % 2) == 1) {
           //データが奇数の場合
            medianValue = datas.get(size / 2);
        } else {
            // データが偶数の場合
            double median = 0;
            median = Double.parseDouble(datas.get((size / 2))) + Double.parseDouble(datas.get((size / 2) - 1));
            median /= 2;
            medianValue = String.format(Locale.JAPAN, "%.1f", median);
        }
        return medianValue;
    }

    //int型配列を文字列に変換
    private String IntArrayToString(int[] intArray) {
        Log.enter(TAG, "IntArrayToString");
        String postViewedArrayStr;
        StringBuilder poseViewedArray = new StringBuilder("");
        // Digits are joined with no separator, so {1,0,1} gives 101.
        for (int i : intArray) {
            poseViewedArray.append(i);
        }
        postViewedArrayStr = poseViewedArray.toString();
        return postViewedArrayStr;
    }

    /**
     * Returns true only with non-null options, a non-empty appEnabled value and a tracking id made
     * of UA- followed by digits and hyphens, such as UA-12345-1. appEnabled is checked only for
     * emptiness.
     */
    public static boolean validateOptions(MoviePlayerParam options, String trackingId, String appEnabled) {
        Log.enter(TAG, "validateOptions");
        if (options == null) return false;

        if (TextUtils.isEmpty(appEnabled)) {
            Log.d(TAG, "cannot initialize beacon: arguments is insufficient");
            return false;
        }

        if (TextUtils.isEmpty(trackingId)) {
            Log.d(TAG, "cannot initialize beacon: arguments is insufficient");
            return false;
        }

        boolean ret = trackingId.matches("^UA-[0-9-]+$");
        if (!ret) {
            Log.d(TAG, "unexpected character is included in trackingId");
        }

        return ret;
    }

    public static boolean enableGoogleAnalytics(MoviePlayerParam options) {
        Log.enter(TAG, "enableGoogleAnalytics");
        // The remote setting is the default. An enable key in the custom data overrides it, and
        // optBoolean keeps the remote value when the key's value cannot be read as a boolean.
        boolean enableGoogleAnalytics = RemoteEnv.enableGoogleAnalytics();

        if (options != null) {
            JSONObject gaOptions = options.getAnalyticsGACustomData();
            if (gaOptions != null && gaOptions.has("enable")) {
                enableGoogleAnalytics = gaOptions.optBoolean("enable", enableGoogleAnalytics);
            }
        }
        return enableGoogleAnalytics;
    }

    public static String resolveTrackingId(MoviePlayerParam options) {
        Log.enter(TAG, "resolveTrackingId");
        // A tracking id from the custom data wins only when it is a non-empty string of the UA-
        // digits-and-hyphens form; otherwise the remote id is returned.
        String trackingId = RemoteEnv.getTrackingId();

        if (options != null) {
            JSONObject gaOptions = options.getAnalyticsGACustomData();
            if (gaOptions != null && gaOptions.has("trackingId")) {
                Object o = gaOptions.opt("trackingId");
                if (!(o instanceof String)) return trackingId;
                String tmpTrackingId = (String) o;
                if (!TextUtils.isEmpty(tmpTrackingId) && tmpTrackingId.matches("^UA-[0-9-]+$")) {
                    trackingId = tmpTrackingId;
                }
            }
        }
        return trackingId;
    }

    public static String resolveContentId(MoviePlayerParam options) {
        Log.enter(TAG, "resolveContentId");
        // The custom contentId comes first, then the player title, then the content URL. Null
        // options give an empty string.
        String contendId = "";
        if (options == null) return contendId;
        // スキーム、ホストを取り除く
        contendId = options.getContentUrl().replaceAll("[a-z]+://[^/]*", "");

        String alternateContentId = getAnalyticsContentId(options);

        String alternateContentIdInOptions = options.getTitle();
        if (!TextUtils.isEmpty(alternateContentId)) {
            contendId = alternateContentId;
        } else if (!TextUtils.isEmpty(alternateContentIdInOptions)) {
            contendId = alternateContentIdInOptions;
        }
        return contendId;
    }

    public static String resolveUserId(JSONObject analyticsGACustomData, String clientId) {
        Log.enter(TAG, "resolveUserId", "clientId = " + clientId);
        // A custom userId is used only when it consists of letters, digits, hyphens and
        // underscores, and it is cut to 50 characters. Anything else, including a non-string
        // value, falls back to the client id.
        String  userId = clientId;
        if (analyticsGACustomData == null) return userId;

        String tmpUserId = extractUserId(analyticsGACustomData);
        if (TextUtils.isEmpty(tmpUserId) || !tmpUserId.matches("^[0-9a-zA-Z-_]+$")) {
            return userId;
        }

        int count = 50;
        if (tmpUserId.length() > count) {
            tmpUserId = tmpUserId.substring(0, 50);
        }
        userId = tmpUserId;
        return userId;
    }

    public static String extractUserId(JSONObject analyticsGACustomData){
        Log.enter(TAG, "extractUserId");
        String  userId = "";
        if (analyticsGACustomData == null) return userId;
        // An absent or non-string value gives an empty string rather than null.
        Object o = analyticsGACustomData.opt("userId");
        if (!(o instanceof String)) return userId;
        userId = (String) o;
        return userId;
    }

    public static String extractCategoryId(JSONObject analyticsGACustomData){
        Log.enter(TAG, "extractCategoryId");
        String  categoryId = "";
        if (analyticsGACustomData == null) return categoryId;
        // An absent or non-string value gives an empty string rather than null, which initConfig
        // treats as no category.
        Object o = analyticsGACustomData.opt("categoryId");
        if (!(o instanceof String)) return categoryId;
        categoryId = (String) o;
        return categoryId;
    }

    public static String resolveEndPointUrl(JSONObject analyticsGACustomData) {
        Log.enter(TAG, "resolveEndPointUrl");
        String  endPointUrl = DEFAULT_ENDPOINT;
        if (analyticsGACustomData == null) return endPointUrl;

        // Any string value replaces the default collect endpoint as given; a non-string or absent
        // value keeps the default.
        Object o = analyticsGACustomData.opt("endpointUrl");
        if (!(o instanceof String)) return endPointUrl;
        endPointUrl = (String) o;
        return endPointUrl;
    }

    public static int resolveSplitNum(JSONObject analyticsGACustomData) {
        Log.enter(TAG, "resolveSplitNum");
        int  splitNum = DEFAULT_SPLIT_NUM;
        if (analyticsGACustomData == null) return splitNum;

        int max = 100;
        int min = 1;
        // Accepts 1 to 100 inclusive; anything outside that range, or a value optInt cannot read,
        // keeps 20.
        int tmpSplitNum = analyticsGACustomData.optInt("splitNum", splitNum);
        if (max >= tmpSplitNum && min <= tmpSplitNum) {
            splitNum = tmpSplitNum;
        }
        return splitNum;
    }


    public static double resolveEngagementPoint(JSONObject analyticsGACustomData) {
        Log.enter(TAG, "resolveEngagementPoint");
        double engagementPoint = DEFAULT_ENGAGEMENT_POINT;
        if (analyticsGACustomData == null) return engagementPoint;

        double max = 1.0;
        double min = 0.1;
        // Accepts values from 0.1 up to but excluding 1.0 and truncates them to one decimal, so
        // 0.85 becomes floor(8.5)/10 = 0.8. Values outside that range keep 0.9.
        double tmpEngagementPoint = analyticsGACustomData.optDouble("engagementPoint", engagementPoint);
        if (max <= tmpEngagementPoint || min > tmpEngagementPoint) {
            return engagementPoint;
        }
        tmpEngagementPoint = tmpEngagementPoint * 10;
        engagementPoint = Math.floor(tmpEngagementPoint) / 10;
        return engagementPoint;
    }

    public static int resolveKeepAliveTime(JSONObject analyticsGACustomData) {
        Log.enter(TAG, "resolveKeepAliveTime");
        int  keepAliveTime = DEFAULT_KEEP_ALIVE;
        if (analyticsGACustomData == null) return keepAliveTime;

        int max = 18000;
        int min = 20;
        // Seconds, accepted from 20 to 18000 inclusive; anything else keeps 900.
        int tmpkeepAliveTime = analyticsGACustomData.optInt("keepAliveTime", keepAliveTime);
        if (max >= tmpkeepAliveTime && min <= tmpkeepAliveTime) {
            keepAliveTime = tmpkeepAliveTime;
        }
        return keepAliveTime;
    }

    public static int resolveLiveBeaconInterval(JSONObject analyticsGACustomData) {
        Log.enter(TAG, "resolveLiveBeaconInterval");
        int  liveBeaconInterval = DEFAULT_LIVE_BEACON_INTERVAL;
        if (analyticsGACustomData == null) return liveBeaconInterval;

        int max = 18000;
        int min = 20;
        // Seconds, accepted from 20 to 18000 inclusive; anything else keeps 240.
        int tmpkeepAliveTime = analyticsGACustomData.optInt("liveBeaconInterval", liveBeaconInterval);
        if (max >= tmpkeepAliveTime && min <= tmpkeepAliveTime) {
            liveBeaconInterval = tmpkeepAliveTime;
        }
        return liveBeaconInterval;
    }

    private static String getAnalyticsContentId(MoviePlayerParam options) {
        Log.enter(TAG, "getAnalyticsContentId");
        String  analyticsGAContentId = "";
        JSONObject analyticsGACustomData = options.getAnalyticsGACustomData();

        // Returns null, not an empty string, when the key is absent or its value is not a string;
        // options must be non-null.
        if (analyticsGACustomData == null || !analyticsGACustomData.has("contentId")) return null;

        Object o = analyticsGACustomData.opt("contentId");
        if (!(o instanceof String)) return null;
        analyticsGAContentId = o.toString();
        return analyticsGAContentId;
    }

    public static int resolveMaxSendableBeaconCount(JSONObject analyticsGACustomData) {
        Log.enter(TAG, "resolveMaxSendableBeaconCount");
        int  maxSendableBeaconCount = DEFAULT_MAX_SEND_ABLE_BEACON_COUNT;
        if (analyticsGACustomData == null) return maxSendableBeaconCount;

        // Any integer is accepted with no range check; the default is 500.
        maxSendableBeaconCount = analyticsGACustomData.optInt("maxSendableBeaconCount", maxSendableBeaconCount);
        return maxSendableBeaconCount;
    }

    public static int resolveContinuousKeepAliveTimeLimit(JSONObject analyticsGACustomData) {
        Log.enter(TAG, "resolveContinuousKeepAliveTimeLimit");
        int  continuousKeepAliveTimeLimit = DEFAULT_CONTINUOUS_KEEP_ALIVE;
        if (analyticsGACustomData == null) return continuousKeepAliveTimeLimit;

        int tmpKeepAliveTimeLimit = analyticsGACustomData.optInt("continuousKeepAliveTimeLimit", continuousKeepAliveTimeLimit);
        // Seconds; values below 20 keep the default 3600, and there is no upper limit.
        if (tmpKeepAliveTimeLimit < 20) return continuousKeepAliveTimeLimit;
        continuousKeepAliveTimeLimit = tmpKeepAliveTimeLimit;
        return continuousKeepAliveTimeLimit;
    }

    public void stop() {
        Log.enter(TAG, "stop");
        // The release flag ends the send chain in the response callback. Timers are cancelled and
        // pending beacons discarded, while a request already in flight is left to complete.
        mIsReleaseApp = true;
        clearTimeout();
        mQueue.clear();
    }
}
