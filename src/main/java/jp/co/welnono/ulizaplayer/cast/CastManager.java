/*
 * Wraps the Cast framework in a process-wide singleton. It registers cast-state and session
 * listeners, shows or hides a cast button, and loads content onto a receiver. When a session
 * starts, a receiver configuration JSON is sent as a custom-namespace message; it comes from a
 * cached string, a download or a bundled asset. startCast gets media data either from a configured
 * API URL or from the player parameters, then queues one item on the RemoteMediaClient. Status
 * updates from that client open the controller activity after a self-started load, report success,
 * forward to an outer callback and can end the session. Many methods return early until initialize
 * has stored a context.
 */
package jp.co.welnono.ulizaplayer.cast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.utility.GooglePlayUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

import org.json.JSONObject;

public class CastManager {
	private static final String TAG = CastManager.class.getSimpleName();

	// Cast Environment:Message Namespace
	private static final String CAST_MESSAGE_NAMESPACE = "urn:x-cast:jp.uliza.cast.mediaplayer";

	/**
	 * initialize returns and caches one of these codes; in this class it only produces SUCCESS,
	 * GENERAL_ERROR or APP_ID_ERROR.
	 */
	public static final int CAST_INIT_RESULT_SUCCESS = 0;
	public static final int CAST_INIT_RESULT_GENERAL_ERROR = 1;
	public static final int CAST_INIT_RESULT_APP_ID_ERROR = 2;
	public static final int CAST_INIT_RESULT_GOOGLE_PLAY_SERVICES_ERROR = 3;
	public static final int CAST_INIT_RESULT_UNSUPPORTED_ERROR = 4;

	/**
	 * These codes reach onStartCastResult through callbackResult, and toStringCastStartResult
	 * turns each into a short label.
	 */
	public static final int CAST_START_RESULT_SUCCESS = 0;
	public static final int CAST_START_RESULT_FAILURE = 1;
	public static final int CAST_START_RESULT_HTTP_UNAUTHORIZED = 2;
	public static final int CAST_START_RESULT_NO_MEDIA = 3;

	/** Cast操作コールバック */
	public interface CastManagerListener {
		/**
		 * Runs on the main looper, right after the receiver configuration message has been sent on
		 * the current session.
		 */
		void onCastConfigLoaded();

		/**
		 * Runs on the main looper. SUCCESS comes from the first status update that shows a media
		 * session after a load this class started; other codes come from the API request or JSON
		 * parsing.
		 */
		void onStartCastResult(int result);
	}

	/**
	 * Created lazily by getInstance and cleared by release, so after release the next getInstance
	 * returns a fresh, uninitialized object.
	 */
	private static CastManager sInstance;

	private Context mContext;
	private CastManagerListener mCastManagerListener;

	/**
	 * Every startCastMedia call overwrites this: the player-parameter path passes false, and
	 * startCast(String...) passes its own argument.
	 */
	private boolean mAutoDisconnect = true; // Cast再生停止時、セッションをdisconnectするかどうか
	/**
	 * -1 means not initialized. initialize returns early only when this holds SUCCESS, so after
	 * any error a later call runs the full setup again.
	 */
	private int mInitResult = -1; // 初期化のリザルト(CAST_INIT_RESULT_〜)

	private MediaRouteButton mMediaRouteButton;

	private Menu mMenu;
	private int mCastButtonResId;

	/**
	 * Holds the caller's choice only; updateCastButton also needs devices to be available before
	 * it shows the button.
	 */
	private boolean mCastButtonEnabled = true;
	/**
	 * Filled by a 200 download or by the setter. While it is non-null, each new session reuses it
	 * and downloads nothing.
	 */
	private String mCastReceiverConfig; // receiver app パラメーター(jsonString)
	/**
	 * Public field, set to null right after each load that startCast(MoviePlayerParam...)
	 * prepares.
	 */
	public String viewerId;
	/**
	 * Passed to setBeaconParam once per player-parameter load and then cleared, so each tracker
	 * serves at most one load.
	 */
	public ContentVideoTracker contentVideoTracker;
	/**
	 * Kept from the last startCast(MoviePlayerParam...) so callbackResult can retry a failed API
	 * load from these parameters and this start position.
	 */
	private MoviePlayerParam mPlayerParam; // プレイヤーパラメータ
	private int mCastStartPos; // キャスト開始位置

	private CastManager() {
	}

	/** インスタンス取得 */
	public static CastManager getInstance() {
		if (sInstance == null) {
			sInstance = new CastManager();
		}
		return sInstance;
	}

	/** CastContextの取得 */
	public static CastContext getCastContext(Context context) {
		// Any RuntimeException from getSharedInstance is logged and returned as null, so callers
		// need only a null check.
		try {
			return CastContext.getSharedInstance(context);
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
			// The debug toast appears only in builds where DEBUG_TOAST is set.
			if (BuildConfig.DEBUG_TOAST) {
				Toast.makeText(context, "[DBG]" + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			return null;
		}
	}

	/** 初期化処理
	 *  @return CAST_INIT_RESULT_SUCCESS:正常終了(成功or既に初期化済み)
	 *          CAST_INIT_RESULT_GENERAL_ERROR:Contextがnull、またはCastContextの取得エラー
	 *          CAST_INIT_RESULT_APP_ID_ERROR:APPIDエラー
	 */
	public int initialize(Context cxt, String receiverApplicationId) {
		Log.enter(TAG, "initialize", "receiverApplicationId=" + receiverApplicationId);

		// The order of the checks matters. A null context or an empty ID fails even on an
		// initialized instance and overwrites mInitResult, so the next call with good arguments
		// runs the whole setup again.
		if (cxt == null) {
			mInitResult = CAST_INIT_RESULT_GENERAL_ERROR;
			return mInitResult;
		}

		if (TextUtils.isEmpty(receiverApplicationId)) {
			mInitResult = CAST_INIT_RESULT_APP_ID_ERROR;
			return mInitResult;
		}

		if (mInitResult == CAST_INIT_RESULT_SUCCESS) {
			return mInitResult; // 既に初期化済み
		}

		// Storing the application context means the singleton holds no reference to an activity.
		mContext = cxt.getApplicationContext();

		// receivierApplicationIdを登録
		saveCastApplicationId(mContext, receiverApplicationId);
			
		// CastContextの取得
		CastContext castContext = getCastContext(mContext);
		// At this point the ID is already in default shared preferences, even if the CastContext
		// lookup fails.
		if (castContext == null) {
			mInitResult = CAST_INIT_RESULT_GENERAL_ERROR;
			return mInitResult; // 取得失敗
		}
		
		// Both listeners are added only on this success path, and release removes them.
		castContext.addCastStateListener(mCastStateListener);
		castContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);

		mInitResult = CAST_INIT_RESULT_SUCCESS;
		return mInitResult;
	}

	/** 解除 */
	public void release() {
		Log.enter(TAG, "release");
		// Returns when initialize never stored a context; a failed CastContext lookup still leaves
		// a context to clean up.
		if (mContext == null) {
			return;
		}

		// CastContextの取得
		CastContext castContext = getCastContext(mContext);
		if (castContext != null) {
			castContext.removeCastStateListener(mCastStateListener);
			castContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
		}

		// Only the internal callback is removed here; any callback passed to
		// listenRemoteMediaClient by a caller stays registered.
		if (mRemoteMediaClient != null) {
			mRemoteMediaClient.unregisterCallback(mRemoteMediaClientCallback);
		}

		mCastManagerListener = null;
		mInitResult = -1;
		mContext = null;
		// The next getInstance builds a new object with default fields: mAutoDisconnect is true
		// and no receiver configuration is cached.
		sInstance = null;
	}

	// ---------------------------------------------------
	// Getter/Setter
	// ---------------------------------------------------

	/** CastSessionの取得 */
	public CastSession getCastSession() {
		CastContext castContext = getCastContext(mContext);
		if (castContext == null) {
			return null;
		}
		// Returns null when the context lookup fails or when no Cast session is current.
		return castContext.getSessionManager().getCurrentCastSession();
	}

	/** {@link true} Castが利用可能な環境 */
	public static boolean isCastAvailable(Context context) {
		// The non-short-circuit & evaluates both checks every time. The result is true only when
		// remote settings allow Cast and Play services are available.
		return RemoteEnv.isAllowGoogleCast(context)
				& GooglePlayUtil.isGooglePlayServicesAvailable(context);
	}

	/** ReceiverApplicationIdを保存
	 * @param context
	 * @param receiverApplicationId
	 */
	private static void saveCastApplicationId(Context context, String receiverApplicationId) {
		Log.enter(TAG, "saveCastApplicationId");
		if (context == null) {
			return;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// apply() writes to disk in the background, but loadCastApplicationId sees the new value
		// at once.
		sp.edit().putString("pref_key_cast_application_id", receiverApplicationId).apply();
	}

	/** ReceiverApplicationIdを取得
	 * @param context
	 * @return receiverApplicationId
	 */
	public static String loadCastApplicationId(Context context) {
		if (context == null) {
			return null;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("pref_key_cast_application_id", null);
	}

	/** {@link true} Cast機器と接続済み(セッション未確立) */
	public boolean isDeviceConnected() {
		if (mContext == null) {
			return false;
		}
		CastContext castContext = getCastContext(mContext);
		// Reads the framework's cast state; isSessionConnected asks the session object instead.
		return castContext != null
				&& castContext.getCastState() == CastState.CONNECTED;
	}

	/** {@link true} セッションが確立済み */
	public boolean isSessionConnected() {
		if (mContext == null) {
			return false;
		}
		CastSession castSession = getCastSession();
		return castSession != null
				&& castSession.isConnected();
	}

	/**
	 * リスナー設定(設定しないと何も通知されない)
	 */
	public void setCastManagerListener(CastManagerListener cb) {
		Log.enter(TAG, "setCastManagerListener");
		mCastManagerListener = cb;
	}

	/**
	 * Cast Button セットアップ
	 *
	 * @param menu Menu
	 * @param mediaRouteMenuItemId キャストボタンのリソースID
	 */
	public MenuItem setUpCastButton(Menu menu, int mediaRouteMenuItemId) {
		Log.enter(TAG, "setUpCastButton");
		// Without a stored context nothing is set up and null is returned.
		if (mContext == null) {
			return null;
		}
		try {
			// The menu and item ID are stored only when setup succeeds, and performClickCastButton
			// depends on them. If setup throws, it returns null and keeps any earlier menu.
			MenuItem item = CastButtonFactory.setUpMediaRouteButton(
					mContext, menu, mediaRouteMenuItemId);
			mMenu = menu;
			mCastButtonResId = mediaRouteMenuItemId;
			return item;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return null;
		}
	}

	public void setUpCastButton(MediaRouteButton mediaRouteButton) {
		Log.enter(TAG, "setUpCastButton");
		if (mContext == null) {
			return;
		}
		// Unlike the menu variant, the button is stored before setup, so updateCastButton still
		// controls its visibility if setup throws.
		mMediaRouteButton = mediaRouteButton;
		try {
			CastButtonFactory.setUpMediaRouteButton(mContext, mediaRouteButton);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/** Castボタンクリックを発生させる */
	public void performClickCastButton() {
		Log.enter(TAG, "performClickCastButton");
		if (mMenu == null) {
			return;
		}
		// Fires the cast item's action as if it were tapped. Flag 0 passes no extra behavior.
		mMenu.performIdentifierAction(mCastButtonResId, 0);
	}

	/** キャストボタンの有効/無効設定
	 *  castの可否状態に無関係に状態を設定する
	 */
	public void setCastButtonEnable(boolean enable) {
		Log.enter(TAG, "setCastButtonEnable", "enable=" + enable);
		mCastButtonEnabled = enable;
		// The visibility is recalculated right away, so the change takes effect without waiting
		// for a cast-state event.
		updateCastButton();
	}

	/** キャストボタンUIの更新
	 */
	private void updateCastButton() {
		Log.enter(TAG, "updateCastButton");
		// Only a button given to setUpCastButton(MediaRouteButton) is changed here; a menu item is
		// not touched.
		if (mMediaRouteButton == null) {
			return;
		}
		// For example, enabled true with NOT_CONNECTED gives VISIBLE, while enabled false or
		// NO_DEVICES_AVAILABLE gives GONE. The & still calls getCastState when the button is
		// disabled.
		boolean visible = mCastButtonEnabled
					& getCastState() != CastState.NO_DEVICES_AVAILABLE; // キャスト可能なときのみ有効にする
		mMediaRouteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** RemoteMediaClientを介したリスナの設定
	 */
	public void listenRemoteMediaClient(RemoteMediaClient.Callback callback) {
		Log.enter(TAG, "listenRemoteMediaClient");
		CastSession castSession = getCastSession();
		if (castSession == null || castSession.isConnected() == false) {
			Log.w(TAG, "castSession == null || !castSession.isConnected()");
			return;
		}

		// mRemoteMediaClient is shared with startCastMedia, the status callback,
		// startExpandedControlsActivity and releaseCurrentSession.
		mRemoteMediaClient = castSession.getRemoteMediaClient();
		if (mRemoteMediaClient == null) {
			Log.w(TAG, "mRemoteMediaClient == null");
			return;
		}

		Log.d(TAG, "RemoteMediaClient available");

		// Removing the callback first keeps it from being registered twice when CONNECTED is
		// reported more than once.
		mRemoteMediaClient.unregisterCallback(callback);
		mRemoteMediaClient.registerCallback(callback);
	}

	/** RemoteMediaClientの解除
	 */
	private void releaseSession(RemoteMediaClient.Callback callback) {
		Log.enter(TAG, "releaseSession");
		if (mRemoteMediaClient != null) {
			mRemoteMediaClient.unregisterCallback(callback);
			mRemoteMediaClient = null;
		}
		// Forgetting the client makes the status callback and releaseCurrentSession do nothing
		// until CONNECTED or startCastMedia sets it again. The item ID is reset to 0.
		mCurrentItemId = 0;
	}


	/** 現在のCastState取得 */
	public int getCastState() {
		return CastContext.getSharedInstance(mContext).getCastState();
	}

	// ---------------------------------------------------
	// 機能メソッド
	// ---------------------------------------------------

	/**
	 * キャスト機器とのコネクトを誘導するメッセージを表示する(初回のみ表示で2回目以降は表示されない)
	 * MediaRouteButtonを確実に表示した後でなければ機能しない.
	 *
	 * @param activity アクティビティ
	 * @param mediaRouteMenuItem メニューアイテム
	 */
	public static void showIntroductoryOverlay(final Activity activity,
			final MenuItem mediaRouteMenuItem) {
		Log.enter(TAG, "showIntroductoryOverlay");
		// The overlay needs a visible anchor, so a null or hidden item returns without posting
		// anything. The no-argument Handler uses the calling thread's Looper, so the caller has to
		// be on a Looper thread, such as the UI thread.
		if (mediaRouteMenuItem == null || mediaRouteMenuItem.isVisible() == false) {
			return;
		}

		// 直後の処理として実行する
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Log.enter(TAG, "run");
				if (activity == null) {
					return;
				}
				// setSingleTime makes the framework show this overlay only once, so later calls
				// build it but nothing appears. The post delays the build until after the current
				// pass, when the cast item is laid out.
				new IntroductoryOverlay.Builder(activity, mediaRouteMenuItem)
						.setOverlayColor(R.color.cast_intro_overlay_background_color)
						.setTitleText(R.string.cast_introduction_message)
						.setSingleTime()
						.setButtonText(R.string.dialog_button_positive)
						.setOnOverlayDismissedListener(new IntroductoryOverlay.OnOverlayDismissedListener() {
							@Override
							public void onOverlayDismissed() {
								Log.v(TAG, "onOverlayDismissed");
							}
						}).build().show();
			}
		});
	}


	/** Cast Receiver アプリへの送信パラメータを取得/送信
	 */
	private void startDownloadReceiverConfig() {
		Log.enter(TAG, "startDownloadReceiverConfig");

		// With a cached string there is no network request. Otherwise a 200 response is cached and
		// sent, and any other status or error sends null, which makes sendCastReceiverConfig use
		// the bundled asset. A failed download is not cached, so the next session start tries
		// again.
		if (mCastReceiverConfig != null) {
			Log.d(TAG, "use existent castReceiverConfig");
			sendCastReceiverConfig(mCastReceiverConfig);
		} else {
			// DLしに行って送信
			HttpTraffic httpTraffic = new HttpTraffic(mContext);
			httpTraffic.url = RemoteEnv.getCastReceiverConfig();
			httpTraffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {

				@Override
				public void onResponse(HttpTraffic response, int statusCode, Exception error) {
					Log.enter(TAG, "onResponse");
					if (error == null && statusCode == 200) {
						// An empty body is still cached as a non-null empty string. Later sessions
						// then skip the download, and sendCastReceiverConfig falls back to the
						// asset each time.
						mCastReceiverConfig = response.getStringFromResponse();
						sendCastReceiverConfig(mCastReceiverConfig);
					} else {
						// assetから読み込んで送信
						sendCastReceiverConfig(null);
					}
				}
			});
		}
	}

	/** CastReceiverConfig取得
	 */
	public String getCastReceiverConfig() {
		return mCastReceiverConfig;
	}

	/** CastReceiverConfig設定
	 */
	public void setCastReceiverConfig(String castReceiverConfig) {
		Log.enter(TAG, "setCastReceiverConfig");
		mCastReceiverConfig = castReceiverConfig;
	}

	/** Cast Receiver アプリへの送信パラメータを送信
	 */
	private void sendCastReceiverConfig(String jsonString) {
		Log.enter(TAG, "sendCastReceiverConfig");
		Log.d(TAG, "jsonString=" + jsonString);

		// 既にjsonStringが存在する場合、そのまま利用
		if (TextUtils.isEmpty(jsonString)) {
			// assetから読み込んで送信
			JSONObject json = ResourceUtils.loadJsonObjFromLocal(mContext, "cast_receiver_config");
			// The asset is read only for null or empty input. If it cannot be loaded either, the
			// string stays as it was.
			if (json != null) {
				jsonString = json.toString();
			}
		}

		// 前後整形
		if (jsonString != null) jsonString = jsonString.trim();
		// Trimming happens after the asset check. For example, input "  " is not empty at the
		// first check, so the asset is skipped; it trims to "" and is sent as "{}".
		if (TextUtils.isEmpty(jsonString)) jsonString = "{}"; // null回避

		final String s = jsonString;
		// The send and the listener call both run on the main thread, whatever thread called this
		// method. The session is looked up again when the task runs; if it is gone, both the
		// message and onCastConfigLoaded are skipped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Log.enter(TAG, "sendCastReceiverConfig run");
				CastSession castSession = getCastSession();
				if (castSession == null) {
					return;
				}
				castSession.sendMessage(CAST_MESSAGE_NAMESPACE, s);

				// 送信後にCallback
				if (mCastManagerListener != null) {
					mCastManagerListener.onCastConfigLoaded();
				}
			}
		});
	}
	
	/** コンテンツをキャスト再生 */
	public void startCast(MoviePlayerParam param, int position, Context context) {
		Log.enter(TAG, "startCast");
		// A null param returns before anything is stored, so no result callback is sent.
		if (param == null) {
			return;
		}

		// generateUrl returns null when no media-info API is configured or the URL cannot be
		// built; media data then comes straight from the player parameters.
		String url = generateUrl(param.getCastVideoId(), param.getSid());
		// jsonStringを生成して送信
		mPlayerParam = param;
		mCastStartPos = position;
		if (url == null) {
			// APIからデータ取得しない場合
			requestMediaInfoWithPlayerInfo(param, position, context);
		} else {
			requestMediaInfo(param, position, context, url);
		}
	}

	private void requestMediaInfoWithPlayerInfo(MoviePlayerParam param, int position, Context context) {
		// jsonStringを生成して送信
		CastVideoData castVideoData = generateCastVideoData(param);
		// Returns null only for a null param, and then nothing is loaded and no result is
		// reported.
		if (castVideoData == null) {
			return;
		}
		// The tracker and viewerId are used once and cleared. autoDisconnect is false on this
		// path, so when media ends on the receiver the session stays open.
		castVideoData.setBeaconParam(contentVideoTracker);
		contentVideoTracker = null;
		castVideoData.setGoogleAnalyticsParams(param, context);
		viewerId = null;
		startCastMedia(castVideoData, position, false);
	}

	// キャスト用動画データの取得
	private void requestMediaInfo(final MoviePlayerParam param, final int position,
								  final Context context, final String url) {
		HttpTraffic httpTraffic = new HttpTraffic(mContext);
		httpTraffic.url = url;
		httpTraffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {

			@Override
			public void onResponse(HttpTraffic response, int statusCode, Exception error) {
				Log.enter(TAG, "onResponse");

				// release may have run while the request was in flight; with mContext null the
				// response is ignored and no callback fires.
				if (mContext == null) {
					return;
				}

				// http status:401はContents Unauthorizedと同じ意味
				if (statusCode == 401) {
					// Contents Unauthorized
					callbackResult(CAST_START_RESULT_HTTP_UNAUTHORIZED);
					// No fallback for 401: callbackResult skips the player-parameter retry only
					// for SUCCESS and HTTP_UNAUTHORIZED.
					return;
				} else if (statusCode == 204) {
					// NO_MEDIA is not exempt in callbackResult, so when a listener is set, a 204
					// also retries the load from the player parameters.
					callbackResult(CAST_START_RESULT_NO_MEDIA);
					return;
				}
				// Status codes are checked before the error object. A 401 or 204 is reported by
				// its own code even when an error is present.
				if (error != null) {
					Log.e(TAG,
							mContext.getString(R.string.playbackerror_title_cast_data_error));
					callbackResult(CAST_START_RESULT_FAILURE);
					return;
				}

				String jsonStr = response.getStringFromResponse();
				Log.d(TAG, "jsonStr=" + jsonStr);

				CastVideoData castVideoData = new CastVideoData();
				// Any parse failure reports FAILURE, and callbackResult then loads from the player
				// parameters.
				if (castVideoData.parse(jsonStr) == false) {
					Log.e(TAG,
							mContext.getString(
									R.string.playbackerror_title_cast_data_error));
					callbackResult(CAST_START_RESULT_FAILURE);
					return;
				}

				// On this path the tracker is cleared only after a successful parse. Earlier
				// failures leave it set for the retry in callbackResult.
				castVideoData.setBeaconParam(contentVideoTracker);
				contentVideoTracker = null;
				castVideoData.setGoogleAnalyticsParams(param, context);
				viewerId = null;
				startCastMedia(castVideoData, position, false);
			}
		});
	}

	/** Cast用のコンテンツデータを生成 */
	private CastVideoData generateCastVideoData(MoviePlayerParam param) {
		if (param == null) {
			return null;
		}
		String url = param.getContentUrl();
		// A true isVOD maps to a buffered stream and false to a live one.
		int streamType = isVOD
				? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE;
		String title = param.getTitle();
		// Only DASH gets the DASH MIME type; every other content type is sent as HLS.
		String contentType =
				param.getContentType() == MediaType.MediaContentType.DASH
						? "application/dash+xml"
						: "application/vnd.apple.mpegurl";

		CastVideoData castVideoData = new CastVideoData();
		castVideoData.buildMediaInfo(url, streamType, title, contentType);
		return castVideoData;
	}

	/** Cast用の動画データ取得URLを生成 */
	private String generateUrl(String videoId, String sid) {
		String urlFormat = RemoteEnv.getCastMediaInfo();
		if (TextUtils.isEmpty(urlFormat)) {
			Log.d(TAG, "CastMediaInfo API is empty");
			return null;
		}

		// Empty videoId or sid values are left out, not sent blank. For example, base B with
		// videoId "v1" and sid "" becomes B?castvideoid=v1, and appendQueryParameter
		// percent-encodes the values.
		Log.d(TAG, "CastMediaInfo=" + urlFormat + ", castvideoid=" + videoId + ", sid=" + sid);

		String url = null;
		try {
			Uri.Builder builder = Uri.parse(urlFormat).buildUpon();
			if (!TextUtils.isEmpty(videoId)) {
				builder.appendQueryParameter("castvideoid", videoId);
			}
			if (!TextUtils.isEmpty(sid)) {
				builder.appendQueryParameter("sid", sid);
			}
			url = builder.build().toString();
		} catch (Exception e) {
			// Any exception while building leaves url null, which sends startCast down the
			// player-parameter path.
			Log.d(TAG, "Failed to construct url for loading CastMediaInfo", e);
		}

		return url;
	}

	private void callbackResult(final int result) {
		Log.enter(TAG, "callbackResult");
		// With no listener the method stops here, before the retry below, so the fallback load
		// happens only when a listener is set.
		if (mCastManagerListener == null) {
			return;
		}
		if ((result != CAST_START_RESULT_SUCCESS)
				&& (result != CAST_START_RESULT_HTTP_UNAUTHORIZED)) {
			// Every result other than SUCCESS and HTTP_UNAUTHORIZED retries at once from
			// mPlayerParam and mCastStartPos, before the listener is told. If mPlayerParam is
			// null, generateCastVideoData returns null and the retry does nothing.
			requestMediaInfoWithPlayerInfo(mPlayerParam, mCastStartPos, mContext);
		}
		// The listener is checked again inside the posted task, because release may clear it
		// before the main thread runs the task.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Log.enter(TAG, "run");
				if (mCastManagerListener != null) {
					mCastManagerListener.onStartCastResult(result);
				}
			}
		});
	}

	/** コンテンツをキャスト再生 */
	public void startCast(String jsonString, int position, boolean autoDisconnect) {
		// The caller's JSON is used as it is, with no tracker or analytics parameters added, and
		// autoDisconnect is passed through. A parse failure goes through callbackResult, which may
		// retry with the parameters from the last player-parameter startCast.
		Log.enter(TAG, "startCastMedia", "position=" + position + " mediaInfo=" + jsonString);
		// jsonStringを解析して送信
		CastVideoData castVideoData = new CastVideoData();
		if (castVideoData.parse(jsonString) == false) {
			Log.e(TAG, mContext.getString(R.string.playbackerror_title_cast_data_error));
			callbackResult(CAST_START_RESULT_FAILURE);
			return;
		}
		startCastMedia(castVideoData, position, autoDisconnect);
	}

	/** コンテンツをキャスト再生開始 */
	private void startCastMedia(CastVideoData castVideoData, int position, boolean autoDisconnect) {
		Log.enter(TAG, "startCastMedia", "position=" + position);

		if (mContext == null) {
			return;
		}
		// Set before the session checks, so the value changes even when no load is queued.
		mAutoDisconnect = autoDisconnect;

		CastSession castSession = getCastSession();
		if (castSession == null) {
			return;
		}
		mRemoteMediaClient = castSession.getRemoteMediaClient();
		if (mRemoteMediaClient == null) {
			return;
		}
		// Cast開始完了時にExpandedActivityを開く
		mIsCastStartMyself = true;

		// position is in milliseconds and setStartTime takes seconds. Integer division drops the
		// remainder, so 95500 ms starts at 95 s. The flag set just above lets the next status
		// update with a media session open the controller activity once.
		MediaQueueItem item =
				new MediaQueueItem.Builder(castVideoData.getMediaInfo())
						.setAutoplay(true)
						.setStartTime(position / 1000)
						.setCustomData(castVideoData.getCustomData()) // Beacon,GoogleAnalytics対応
						.build();
		// Replaces the receiver's queue with this single item at index 0, with repeat off and no
		// queue-level custom data.
		mRemoteMediaClient.queueLoad(new MediaQueueItem[] {item}, 0,
				MediaStatus.REPEAT_MODE_REPEAT_OFF, null);
	}

	/** RemoteMediaClient取得 */
	public RemoteMediaClient getRemoteMediaClient() {
		return mRemoteMediaClient;
	}
	/** RemoteMediaClient経由のステータス更新時のコールバック設定 */
	public void setRemoteMediaClientCallback(RemoteMediaClient.Callback callback) {
		// Only onStatusUpdated is forwarded to this callback, and it runs after the internal
		// handling of each update.
		mRemoteMediaClientCallback_Outer = callback;
	}

	// Cast可否状態変更イベントリスナ
	private CastStateListener mCastStateListener = new CastStateListener() {
		@Override
		public void onCastStateChanged(int castState) {
			Log.enter(TAG, "onCastStateChanged newState=" + CastState.toString(castState));

			// The button is refreshed on every state change. CONNECTED attaches the internal
			// status callback, NO_DEVICES_AVAILABLE and NOT_CONNECTED drop the client, and
			// CONNECTING changes nothing else.
			updateCastButton();

			if (castState == CastState.CONNECTED) {
				listenRemoteMediaClient(mRemoteMediaClientCallback);
			} else if (castState == CastState.NO_DEVICES_AVAILABLE
					|| castState == CastState.NOT_CONNECTED) {
				releaseSession(mRemoteMediaClientCallback);
			}
		}
	};

	/**
	 * Session events are only logged, except onSessionStarted, which also sends the receiver
	 * configuration.
	 */
	private SessionManagerListener<CastSession> mSessionManagerListener =
			new SessionManagerListener<CastSession>() {
		@Override
		public void onSessionEnded(CastSession session, int error) {
			Log.enter(TAG, "onSessionEnded");
			dump(session);
			onApplicationDisconnected();
		}
		@Override
		public void onSessionResumed(CastSession session, boolean wasSuspended) {
			Log.enter(TAG, "onSessionResumed");
			dump(session);
			onApplicationConnected(session);
		}
		@Override
		public void onSessionResumeFailed(CastSession session, int error) {
			Log.enter(TAG, "onSessionResumeFailed");
			dump(session);
			onApplicationDisconnected();
		}
		@Override
		public void onSessionStarted(CastSession session, String sessionId) {
			Log.enter(TAG, "onSessionStarted", "sessionId=" + sessionId);
			dump(session);
			onApplicationConnected(session);

			// Runs for newly started sessions only; a resumed session does not get the
			// configuration again.
			startDownloadReceiverConfig();
		}
		@Override
		public void onSessionStartFailed(CastSession session, int error) {
			Log.enter(TAG, "onSessionStartFailed");
			dump(session);
			onApplicationDisconnected();
		}
		@Override
		public void onSessionStarting(CastSession session) {
			Log.enter(TAG, "onSessionStarting");
			dump(session);
		}
		@Override
		public void onSessionEnding(CastSession session) {
			Log.enter(TAG, "onSessionEnding");
			dump(session);
		}
		@Override
		public void onSessionResuming(CastSession session, String sessionId) {
			Log.enter(TAG, "onSessionResuming", "sessionId=" + sessionId);
			dump(session);
		}
		@Override
		public void onSessionSuspended(CastSession session, int reason) {
			Log.enter(TAG, "onSessionSuspended");
		}

		private void onApplicationConnected(CastSession castSession) {
			Log.enter(TAG, "onApplicationConnected");
		}
		private void onApplicationDisconnected() {
			Log.v(TAG, "onApplicationDisconnected");
		}
		private void dump(CastSession session) {
		}
	};

	/**
	 * Any code not defined above maps to an empty string.
	 */
	public static String toStringCastStartResult(int result) {
		if (result == CAST_START_RESULT_SUCCESS) {
			return "success";
		} else if (result == CAST_START_RESULT_FAILURE) {
			return "failure";
		} else if (result == CAST_START_RESULT_HTTP_UNAUTHORIZED) {
			return "httpUnauthorized";
		} else if (result == CAST_START_RESULT_NO_MEDIA) {
			return "noMedia";
		}
		return "";
	}

	// 再生形式(VOD/Live)
	public Boolean isVOD = true;

	// リモートメディアクライアント
	private RemoteMediaClient mRemoteMediaClient;

	// キャスト再生Activity表示用
	private int mCurrentItemId;
	/**
	 * Set by startCastMedia and cleared by the first update that shows a media session. The
	 * controller activity therefore opens once per self-started load, and media loaded by other
	 * senders does not open it.
	 */
	private boolean mIsCastStartMyself = false;


	private RemoteMediaClient.Callback mRemoteMediaClientCallback = new RemoteMediaClient.Callback() {

		@Override
		public void onStatusUpdated() {
			// Returns quietly after releaseSession has dropped the client or before any client is
			// stored.
			if (mRemoteMediaClient == null) {
				return;
			}
			MediaStatus status = mRemoteMediaClient.getMediaStatus();
			if (status == null) {
				return;
			}

			boolean hasMediaSession = mRemoteMediaClient.hasMediaSession();
			int playerState = status.getPlayerState();
			int idleReason = status.getIdleReason();
			int currentItemId = status.getCurrentItemId();
			Log.d(TAG, "onStatusUpdated() currentItemId=" +  currentItemId
					+ " hasMediaSession=" + hasMediaSession
					+ " playerState=" + playerState(playerState)
					+ " idleReason=" + idleReason(idleReason));

			// Handled before the outer callback, so the activity launch and the SUCCESS result
			// come first in each update.
			if (hasMediaSession && mIsCastStartMyself) {
				mIsCastStartMyself = false;
				startExpandedControlsActivity();
				callbackResult(CAST_START_RESULT_SUCCESS);
			}

			mCurrentItemId = currentItemId;
			if (mRemoteMediaClientCallback_Outer != null) {
				mRemoteMediaClientCallback_Outer.onStatusUpdated();
			}

			// セッションから切断する
			if (hasMediaSession == false && mAutoDisconnect) {
				// When autoDisconnect is true, any update without a media session ends the whole
				// session through stopCast. Only startCast(String...) with true enables this; the
				// player-parameter path sets it false.
				stopCast();
			}
		}

		@Override
		public void onMetadataUpdated() {
			Log.enter(TAG, "onMetadataUpdated");
		}

		@Override
		public void onQueueStatusUpdated() {
			Log.enter(TAG, "onQueueStatusUpdated");
		}

		@Override
		public void onPreloadStatusUpdated() {
			Log.enter(TAG, "onPreloadStatusUpdated");
		}

		@Override
		public void onSendingRemoteMediaRequest() {
			Log.enter(TAG, "onSendingRemoteMediaRequest");
		}

		@Override
		public void onAdBreakStatusUpdated() {
			Log.enter(TAG, "onAdBreakStatusUpdated");
		}
	};

	// リモートメディアクライアントコールバック(外部用)
	private RemoteMediaClient.Callback mRemoteMediaClientCallback_Outer;

	/**
	 * Values not listed fall back to the number as text; idleReason does the same.
	 */
	public static String playerState(int playerState) {
		switch (playerState) {
			case MediaStatus.PLAYER_STATE_PLAYING:
				return "PLAYER_STATE_PLAYING";
			case MediaStatus.PLAYER_STATE_PAUSED:
				return "PLAYER_STATE_PAUSED";
			case MediaStatus.PLAYER_STATE_BUFFERING:
				return "PLAYER_STATE_BUFFERING";
			case MediaStatus.PLAYER_STATE_IDLE:
				return "PLAYER_STATE_IDLE";
			case MediaStatus.PLAYER_STATE_LOADING:
				return "PLAYER_STATE_LOADING";
			case MediaStatus.PLAYER_STATE_UNKNOWN:
				return "PLAYER_STATE_UNKNOWN";
		}
		return String.valueOf(playerState);
	}

	public static String idleReason(int idleReason) {
		switch (idleReason) {
			case MediaStatus.IDLE_REASON_CANCELED:
				return "IDLE_REASON_CANCELED";
			case MediaStatus.IDLE_REASON_ERROR:
				return "IDLE_REASON_ERROR";
			case MediaStatus.IDLE_REASON_FINISHED:
				return "IDLE_REASON_FINISHED";
			case MediaStatus.IDLE_REASON_INTERRUPTED:
				return "IDLE_REASON_INTERRUPTED";
			case MediaStatus.IDLE_REASON_NONE:
				return "IDLE_REASON_NONE";
		}
		return String.valueOf(idleReason);
	}

	/**
	 * キャスト用のコントロールActivityを起動する.
	 * セッション接続中かつメディアセッションが存在する場合のみ起動する.
	 */
	private void startExpandedControlsActivity() {
		Log.enter(TAG, "startExpandedControlsActivity");

		if (mContext == null) {
			return;
		}

		CastSession castSession = getCastSession();
		// A session that is still connecting is accepted as well as a connected one, but the
		// client must already report a media session.
		if (castSession == null ||
				(!castSession.isConnected() && !castSession.isConnecting())) {
			Log.w(TAG, "!castSession.isConnected() && !castSession.isConnecting()");
			return;
		}
		if (mRemoteMediaClient == null || !mRemoteMediaClient.hasMediaSession()) {
			Log.w(TAG, "!mRemoteMediaClient.hasMediaSession()");
			return;
		}

		// キャスト用のコントロール Activity を起動
		Intent intent = new Intent(mContext, CastControllerActivity.class);
		// NEW_TASK is required because mContext is the application context, not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/** 現在のセッションの再生を停止する */
	public void releaseCurrentSession() {
		Log.d(TAG, "releaseCurrentSession");
		if (mRemoteMediaClient == null) {
			return;
		}
		// Stops playback on the receiver; the session itself stays open.
		mRemoteMediaClient.stop();
	}

	/** 現在のキャストセッションを終了する
	 */
	public void stopCast() {
		Log.enter(TAG, "stopCast");
		// CastContextの取得
		CastContext castContext = getCastContext(mContext);
		if (castContext == null) {
			return;
		}
		// Passing true also stops the receiver application instead of only disconnecting this
		// sender.
		castContext.getSessionManager().endCurrentSession(true);
	}
}
