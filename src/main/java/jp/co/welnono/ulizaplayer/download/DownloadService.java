/*
 * Runs downloads of movies as an Android service, driven by intents that either request a download
 * or remove items. A request first reconciles rows still marked as downloading in the player
 * provider with DownloadManager. It then turns the new asset URL into a task chosen by URL type,
 * queues every task until remote environment settings are loaded, and then starts them. Completion
 * broadcasts from DownloadManager are routed through one registered receiver to per-download
 * receivers kept in a map keyed by download ID. The service stops itself when that map and the
 * waiting list are both empty. Static helpers pre-check a download, start or stop the service, and
 * read an MP4 duration; onCreate must have run before any request because it sets the save path,
 * network flags, DownloadManager and provider URI.
 */
package jp.co.welnono.ulizaplayer.download;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.MainActivity2;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.PlayerContract;
import jp.co.welnono.ulizaplayer.PlayerStartParam;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.app.UlizaPlayerApplication;
import jp.co.welnono.ulizaplayer.net.NetworkUtils;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

/**
 * ダウンロードサービス
 */
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();

    public static final String NOTIFICATION_CHANNEL_ID = "download";
    public static final int NOTIFICATION_ID = 100;
    public static final String ACTION_DOWNLOAD_REQUEST = "ACTION_DOWNLOAD_REQUEST";
    public static final String ACTION_DOWNLOAD_REMOVE = "ACTION_DOWNLOAD_REMOVE";
    /**
     * Result codes returned by checkDownload; the first failing check decides the code, and
     * RESULT_OK means every check passed and no duplicate was found.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_UNKNOWN = 1;
    public static final int RESULT_STREAMING_ONLY = 2;
    public static final int RESULT_UNSUPPORT_CONTENT = 3;
    public static final int RESULT_NETWORK_ERROR = 4;
    public static final int RESULT_DUPLICATION = 5;
    public static final int RESULT_CHECK_ONLY = 6;

    /**
     * EXTRA_DATA_IDS carries the long[] of row IDs for a removal request; EXTRA_DOWNLOAD_RUNNING
     * records whether the service was already running when startDownloadService sent the request.
     */
    public static final String EXTRA_DATA_IDS = "EXTRA_DATA_IDS";
    public static final String EXTRA_DOWNLOAD_RUNNING = "EXTRA_DOWNLOAD_RUNNING";
    public static final String EXTRA_DOWNLOAD_INTENT_DATA = "EXTRA_DOWNLOAD_INTENT_DATA";

    /**
     * Values stored in mAllowedNetworkTypesFlags by setupDownloadSettings and handed to every task
     * that createTask builds.
     */
    private static final int NETWORK_WIFI = 2;
    private static final int NETWORK_ALL = 3;
    /**
     * Set in onCreate and may stay null if the lookup fails; it serves database calls and is the
     * default provider URI for new tasks.
     */
    private Uri mPlayerProviderContentUri = null;
    /**
     * Download ID meaning none was assigned; updateDatabaseDataWhenRestart marks a row holding it
     * as failed (status 2).
     */
    private long EMPTY_DOWNLOAD_ID = 0;

    /**
     * A Handler created with no looper argument binds to the thread that constructs the service,
     * and loadRemoteEnv posts handleEnvLoaded through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Any video ID containing one of these strings is rejected in setupNormalDownload and its row
     * is set to failed.
     */
    private static final String[] UNSUPPORT_VIDEO_ID_CHARACTERS = {":"};

    private DownloadManager mDownloadManager;
    /**
     * Set by setupDownloadSettings only when the configured save path is non-empty; otherwise it
     * stays null.
     */
    private Uri mSavePathUri = null;
    private int mAllowedNetworkTypesFlags;
    /**
     * Parameters of the latest request, replaced on each download request and passed into every
     * task created afterwards.
     */
    private PlayerStartParam mPlayerStartParam;

    /**
     * ダウンロード待機中のタスクリスト (remote envが取得できていないのもの)
     */
    private List<DownloadTask> mTaskListWaitingRemoteEnv = new ArrayList<DownloadTask>();
    /**
     * Guards mTaskListWaitingRemoteEnv. Tasks are added by request handling and drained either by
     * the handler post or by the RemoteEnv listener, so additions and drains take this lock.
     */
    private final Object mTaskListLock = new Object();
    /**
     * ダウンロード中および待機中のタスクの{@link DownloadTask.DownloadReceiver}を格納するMap。
     */
    private final HashMap<Long, DownloadTask.DownloadReceiver> mDownloadReceiverMap = new HashMap<>();


    /**
     * Completion callback that reports a success flag with either one video ID or a list of them.
     */
    interface IDownloadListener {
        void onDone(boolean result, String videoId);

        void onDone(boolean result, List<String> videoIdList);
    }

    /**
     * コンストラクタ
     */
    public DownloadService() {
        Log.enter(TAG, "DownloadService", "");
    }

    /**
     * ダウンロード実行前のチェック
     *
     * @param context
     * @param intentData
     * @return
     */
    public static int checkDownload(Context context, Uri intentData) {
        // Checks run in a fixed order and the first failure returns: missing ID and URL,
        // streaming-only mode, provider URI, save path, network, format, then duplication. Most
        // failures show a toast here, so callers need only act on the code. For example, a DASH
        // URL when DASH playback is unsupported gives RESULT_UNSUPPORT_CONTENT.
        Log.enter(TAG, "checkDownload", "intentData:" + intentData);
        String videoId = null;
        String movieSrcUrl = null;
        if (intentData != null) {
            try {
                // The ID and URL come from the application's PlayerStartParam, not from
                // intentData; intentData only decides whether they are read. Any exception leaves
                // both null, which ends in RESULT_CHECK_ONLY.
                PlayerStartParam playerStartParam = ((UlizaPlayerApplication) context.getApplicationContext()).getPlayerStartParam();
                videoId = playerStartParam.getVideoId();
                movieSrcUrl = playerStartParam.getAssetPath();
            } catch (Exception e) {
                //no process.
            }
        }

        // videoId と movieSrcUrl がnullではないかをチェックする
        if (videoId == null && movieSrcUrl == null) {
            Log.d(TAG, "videoId and movieSrcUrl is null");
            // Only stops when both are null; a known ID with a null URL continues through the
            // remaining checks.
            return RESULT_CHECK_ONLY;
        }

        // ストリーミング配信のみの場合
        if (RemoteEnv.isStreamingOnly()) {
            Toast.makeText(context, R.string.msg_not_allowed_download, Toast.LENGTH_LONG).show();
            return RESULT_STREAMING_ONLY;
        }

        // A missing provider URI is reported by throwing IllegalStateException rather than by a
        // result code, so callers see an exception in that case.
        Uri mPlayerProviderContentUri = PlayerContract.getContentUri(context);
        if (mPlayerProviderContentUri == null) {
            Log.w(TAG, "Failed to get playerProviderContentUri, abandon starting download");
            throw new IllegalStateException("Failed to get playerProviderContentUri");
        }

        //保存場所が見つからない場合
        String savePath = AppSettings.getSavePath();
        if (TextUtils.isEmpty(savePath)) {
            Toast.makeText(context, R.string.msg_unable_download_storage_unavailable, Toast.LENGTH_LONG).show();
            return RESULT_UNKNOWN;
        }

        // Any status other than NETWORK_NO_ERROR returns RESULT_NETWORK_ERROR; only the toast
        // differs between a disallowed mobile network and other errors.
        final int networkStatus = NetworkUtils.checkNetworkStat(context);
        // ネットワーク切断時
        if (networkStatus != NetworkUtils.NETWORK_NO_ERROR) {

            // 3G接続時
            if (networkStatus == NetworkUtils.NETWORK_NOT_ALLOWED_MOBILE) {
                Toast.makeText(context, R.string.msg_not_allowed_3g_download, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.msg_network_connection_error, Toast.LENGTH_LONG).show();
            }

            return RESULT_NETWORK_ERROR;
        }

        // 対応ファイル形式の場合のチェック
        if (movieSrcUrl != null && !movieSrcUrl.isEmpty()) {
            // DASH is tested on the whole URL string, while HLS is tested on the last path segment
            // of the parsed URL, so a query string is not part of the HLS test.
            if (Util.isDash(movieSrcUrl) && !AppOption.isDashPlaybackSupported()) {
                Toast.makeText(context,
                        R.string.playbackerror_desc_unsupport_content, Toast.LENGTH_LONG).show();
                return RESULT_UNSUPPORT_CONTENT;
            } else if (Util.isHls(Uri.parse(movieSrcUrl).getLastPathSegment()) && !AppOption.isHlsDownloadSupported()) {
                Toast.makeText(context,
                        R.string.playbackerror_desc_unsupport_content, Toast.LENGTH_LONG).show();
                return RESULT_UNSUPPORT_CONTENT;
            }
        }

        // The duplicate check runs last and also passes whether the service is currently running.
        return checkDownloadDuplication(context, mPlayerProviderContentUri, videoId)
                ? RESULT_DUPLICATION : RESULT_OK ;
    }

    /**
     * 失敗時の終了処理
     *
     * @param target
     */
    public static void stopDownloadServiceIfPossible(Context target) {
        // Acts only when the given context is this service itself. It shows a failure toast, then
        // keeps the service alive while any completion receiver is still registered.
        Log.enter(TAG, "stopDownloadServiceIfPossible");

        if (!(target instanceof DownloadService)) {
            Log.d(TAG, "Context is not DownloadService.");
            return;
        }

        Toast.makeText(target, R.string.msg_failed_downloaded_movie, Toast.LENGTH_LONG).show();

        DownloadService service = (DownloadService) target;
        if (service.isDownloadingContent()) {
            // ダウンロード中のタスクがある場合はServiceを終了しない
            Log.d(TAG, "Downloading now, so don't stop DownloadService");
            return;
        }

        forceStopDonwloadService(target);
    }

    /**
     *
     * @param target
     */
    public static void forceStopDonwloadService(Context target) {
        Log.enter(TAG, "stopDownloadServiceIfPossible");
        // Checks the running-services list first, so stopService is only sent to a running
        // instance.
        boolean isRunning = isServiceRunning(target, DownloadService.class.getName());
        if (isRunning) {
            Intent stopService = new Intent(target, DownloadService.class);
            target.stopService(stopService);
        }
    }

    /**
     * ダウンロードを開始させる。
     *
     * @param context
     * @param data    ダウンロードの際のID や URL などの情報が含まれる
     */
    public static void startDownloadService(Context context, Uri data) {
        Log.enter(TAG, "startDownloadService");
        // The running flag is captured before startService, so it reports whether the service was
        // already up; setupRestartDownload skips the version-file check on rows when it is true.
        Intent service = new Intent(context, DownloadService.class);
        service.setAction(ACTION_DOWNLOAD_REQUEST);
        service.setData(data);
        service.putExtra(EXTRA_DOWNLOAD_RUNNING, isServiceRunning(context, DownloadService.class.getName()));
        context.startService(service);
    }

    /**
     * サービスが稼働しているかどうかを返す。
     *
     * @param className サービスのクラス名
     * @return サービスが稼働している場合は true、それ以外は false を返す。
     */
    private static boolean isServiceRunning(Context context, String className) {
        Log.enter(TAG, "isServiceRunning");
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name only, and the first match ends the scan; a null list counts as not
        // running.
        List<ActivityManager.RunningServiceInfo> rs = manager.getRunningServices(Integer.MAX_VALUE);
        if (rs == null) {
            return false;
        }

        boolean isRunning = false;
        for (int i = 0; i < rs.size(); i++) {
            ActivityManager.RunningServiceInfo info = rs.get(i);
            ComponentName service = info.service;
            if (service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    /**
     * データを保存しているかを返す
     *
     * @return
     */
    private boolean isDownloadingContent() {
        // True whenever any completion receiver is registered; tasks still waiting for RemoteEnv
        // are not counted.
        Log.enter(TAG, "isDownloadingContent");
        if (mDownloadReceiverMap == null) {
            Log.w(TAG, "mDownloadReceiverMap is null.");
            return false;
        }

        boolean isEmpty = mDownloadReceiverMap.isEmpty();
        Log.d(TAG, "[isDownloadingContent] mDownloadReceiverMap.isEmpty = " + isEmpty);
        return !isEmpty;
    }

    /**
     * 重複ダウンロードのチェック
     *
     * @param videoId
     * @param context
     * @return
     */
    public static boolean checkDownloadDuplication(Context context, Uri providerContentUri, String videoId) {
        // Delegates to the database helper, passing whether the service is running so the helper
        // can take that into account.
        return DownloadDatabaseUtil.checkDownloadDuplication(context, providerContentUri, videoId,
                isServiceRunning(context, DownloadService.class.getName()));
    }

    /**
     * データ削除
     *
     * @param ids
     */
    public static void removeDownload(Context context, long... ids) {
        // Only sends the row IDs; onStartCommand then drops the receivers whose rowId matches.
        // Neither DownloadManager nor the database is touched on this path.
        Intent service = new Intent(context, DownloadService.class);
        service.setAction(ACTION_DOWNLOAD_REMOVE);
        service.putExtra(EXTRA_DATA_IDS, ids);
        context.startService(service);
    }

    /**
     * Asks the database whether any row is still in downloading status and stops the service only
     * when none is.
     */
    private void stopServiceIfDownloadNotRunning() {
        Log.enter(TAG, "stopServiceIfDownloadNotRunning");
        boolean isDownloadRunning = DownloadDatabaseUtil.isDownloadingStatus(this, mPlayerProviderContentUri);
        if (isDownloadRunning) {
            return;
        }

        Log.d(TAG, "No download process might be running, stop service");
        stopSelf();

        return;
    }

    /*************************************************************************
     * ServiceLifecyle
     *************************************************************************/

    private void loadRemoteEnv(@Nullable PlayerStartParam startParam) {
        // If RemoteEnv is already loaded, handleEnvLoaded is posted rather than called, so it runs
        // after the current request finishes queueing its tasks. Otherwise it is loaded with the
        // listener below. A 401 deletes the rows of all waiting tasks, clears the list and asks
        // for a new session; any other response code starts the tasks.
        Log.enter(TAG, "loadRemoteEnv");
        if (RemoteEnv.getInstance().isRemoteCompleted()) {
            // すでに取得済みの場合は、mHandler に対するPostを行う(非UIスレッドでの処理をUIスレッドで行うため)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.enter(TAG, "run");
                    handleEnvLoaded();
                }
            });
        } else {
            RemoteEnv.getInstance().loadRemoteEnv(getApplicationContext(), startParam, new RemoteEnv.RemoteEnvListener() {
                @Override
                public void onCompletion(int responseCode, Exception ex) {
                    Log.enter(TAG, "onCompletion");
                    // On 401, waiting tasks are dropped without starting, and their provider rows
                    // are deleted so they do not remain as pending downloads.
                    if (responseCode == 401) {
                        synchronized (mTaskListLock) {
                            if (!mTaskListWaitingRemoteEnv.isEmpty()) {
                                for (DownloadTask waitingTask : mTaskListWaitingRemoteEnv) {
                                    DownloadDatabaseUtil.deleteRowWithVideoId(DownloadService.this, mPlayerProviderContentUri, waitingTask.getVideoId());
                                }
                                mTaskListWaitingRemoteEnv.clear();
                            }
                        }
                        renewSession();
                        return;
                    }

                    // A failed load other than 401 is only logged; the waiting tasks still start.
                    if (responseCode != 200) {
                        Log.w(TAG, "Failed to obtain RemoteEnv.");
                    }

                    handleEnvLoaded();
                }
            });
        }
    }

    /**
     * Starts every waiting task with startDownloadMeta under the lock, then empties the list, so
     * each queued task is started once per drain.
     */
    private void handleEnvLoaded() {
        synchronized (mTaskListLock) {
            if (!mTaskListWaitingRemoteEnv.isEmpty()) {
                for (DownloadTask taskWaitingEnv : mTaskListWaitingRemoteEnv) {
                    taskWaitingEnv.startDownloadMeta();
                }
                mTaskListWaitingRemoteEnv.clear();
            }
        }
    }

    @Override
    public void onCreate() {
        Log.enter(TAG, "onCreate", "");
        // setupDownloadSettings runs first so the save path and network flags exist before any
        // request creates tasks. The receiver registered here is unregistered in onDestroy.
        setupDownloadSettings();

        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mRootReceiver, filter);

        mPlayerProviderContentUri = PlayerContract.getContentUri(this);
        if (mPlayerProviderContentUri == null) {
            Log.w(TAG, "Unable to get PlayerProviderContentUri to access provider");
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; the channel is created only when one with this
        // ID is not already registered.
        if (Build.VERSION.SDK_INT >= 26
                && shouldRegisterNotificationChannel(notificationManager)
        ) {
            registerNotificationChannel(notificationManager);
        }
    }

    /**
     * A null manager counts as "do not register", which also keeps registerNotificationChannel
     * from being called with null.
     */
    private boolean shouldRegisterNotificationChannel(@Nullable NotificationManager notificationManager) {
        if (notificationManager == null) {
            return false;
        }

        return notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void registerNotificationChannel(@Nullable NotificationManager notificationManager) {
        Log.enter(TAG, "registerNotificationChannel");

        if (notificationManager == null) {
            return;
        }

        String channelName = getResources().getString(R.string.download_notification_channel_name);
        // Low importance with no lights, vibration or badge, so the ongoing download notification
        // stays quiet.
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);

        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.enter(TAG, "onStartCommand", "start id " + startId + ": " + intent);
        // With START_STICKY the system may restart the service with a null intent; that case has
        // nothing to do and stops the service.
        if (intent == null) {
            Log.v(TAG, "Intent is null");
            stopSelf();
            return START_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_DOWNLOAD_REQUEST.equals(action)) {
            handleDownloadRequesut(intent);
        } else if (ACTION_DOWNLOAD_REMOVE.equals(action)) {
            long[] ids = intent.getLongArrayExtra(EXTRA_DATA_IDS);

            removeDownloadingItems(ids);
        }

        if (mDownloadReceiverMap.isEmpty() && mTaskListWaitingRemoteEnv.isEmpty()) {
            //データが保存されていないが Serviceが起動している場合は一旦終了する
            stopSelf();
        }
        Log.d(TAG, "onStartCommand out");
        return START_STICKY;
    }

    /**
     * Promotes the service to the foreground with a notification on the download channel; tapping
     * it opens MovieActivity.
     */
    private void showNotification() {
        Log.enter(TAG, "showNotification");

        int smallIcon = getNotificationIcon();
        String title = Util.getApplicationName(getApplicationContext());
        String message = getApplicationContext().getString(R.string.download_notification_message);

        PendingIntent contentIntent = getPendingIntentWithActivities();

        startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(smallIcon)
                        .setShowWhen(false)
                        .setContentTitle(title)
                        .setContentText(message)
                        .build());
    }

    private PendingIntent getPendingIntentWithActivities() {
        Intent intent = new Intent(getApplicationContext(), MovieActivity.class);

        // Request code 0 and flags 0 are used for this PendingIntent.
        PendingIntent contentIntent =  PendingIntent.getActivity(
                this,
                0,
                intent,
                0);

        return contentIntent;
    }

    /**
     * Looks the drawable up by name at runtime; getIdentifier returns 0 when it is absent, and the
     * launcher icon is used instead.
     */
    private int getNotificationIcon() {
        Log.enter(TAG, "getNotificationIcon");
        int iconId = getResources().getIdentifier("notification_icon_download",
                "drawable",
                getPackageName());

        if (iconId != 0) {
            return iconId;
        }

        Log.d(TAG, "Notification icon is not found");
        return ResourceUtils.getLaunchIcon(this);
    }

    /**
     * Builds PlayerStartParam from the intent data, replacing it with the application's copy when
     * remote parameters are available. Reconciliation of leftover downloading rows and the new
     * request are then both prepared. If either queued work, the code shows a toast and the
     * notification, then loads RemoteEnv to start the queued tasks.
     */
    private void handleDownloadRequesut(Intent intent) {
        Log.enter(TAG, "handleDownloadRequesut");
        mPlayerStartParam = new PlayerStartParam(intent.getData());
        if (mPlayerStartParam.initParam.isRemoteParamAvailable()) {
            mPlayerStartParam = ((UlizaPlayerApplication) getApplication()).getPlayerStartParam();
        }
        if(mPlayerStartParam == null){
            stopSelf();
            return;
        }
        String videoId = mPlayerStartParam.getVideoId();
        String movieSrcUrl = mPlayerStartParam.getAssetPath();
        HashMap<Integer, Object> downloadingHashData = DownloadDatabaseUtil.getDownloadingData(getApplicationContext(), mPlayerProviderContentUri);

        // With no leftover downloading rows and no asset URL there is nothing to do, so the
        // service stops.
        if ((downloadingHashData == null || downloadingHashData.isEmpty()) && movieSrcUrl == null) {
            Log.d(TAG, "Downloading Item is not exist. Finish DownloadService");
            stopSelf();
            return;
        }

        // Both setups are evaluated before the if, so resuming old rows never prevents the new
        // request from being queued.
        boolean isContinueRestartDonwload = setupRestartDownload(downloadingHashData,
                intent.getBooleanExtra(EXTRA_DOWNLOAD_RUNNING, false));
        boolean isContinueNormalDonwload = setupNormalDownload(videoId, movieSrcUrl);

        // The toast points to the download screen unless the side menu is shown while moving to
        // that screen is disabled.
        if (isContinueRestartDonwload || isContinueNormalDonwload) {
            int toastMesageId = R.string.msg_downloaded_started_with_moving_to_download;
            // メニュー表示が不可能な状況では、Toastでメニュー使い方を通知(ログイン前、ログイン後)。
            if (MainActivity2.shouldShowSideMenu(this)
                    && !RemoteEnv.enableMoveToDownloadScreen()) {
                toastMesageId = R.string.msg_downloaded_started;
            }
            Toast.makeText(this,
                    toastMesageId,
                    Toast.LENGTH_LONG).show();

            showNotification();
            loadRemoteEnv(mPlayerStartParam);
        }
    }

    /**
     * Returns false when the ID or URL is missing, the content is a duplicate, or the ID has an
     * unsupported character. Otherwise it queues a new task and writes a version file if none
     * exists. createTask throws IllegalArgumentException for non-http(s) URLs, which propagates to
     * onStartCommand.
     */
    private boolean setupNormalDownload(String videoId, String movieSrcUrl) {
        Log.enter(TAG, "setupNormalDownload");
        if (movieSrcUrl == null || videoId == null) {
            return false;
        }

        Uri providerUri = PlayerContract.getContentUri(this);
        if (checkDownloadDuplication(this, providerUri, videoId)) {
            //　同一コンテンツがすでにDLされている場合
            return false;
        }

        // The task is created before the character check so that a rejected ID can still record
        // the failed status through it.
        DownloadTask task = createTask(videoId, movieSrcUrl, null, null);

        // videoIdにサポートされていない文字が含まれている場合を排除する
        for (String toastString : UNSUPPORT_VIDEO_ID_CHARACTERS) {
            if (videoId.contains(toastString)) {
                Log.e(TAG, "videoId contain unsuppot character=" + toastString + " videoid=" + videoId);
                // 2: ダウンロード失敗
                task.updateDatabaseWithStatus(PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                // A rejected request stops the service only if nothing else is registered or
                // waiting.
                if (mDownloadReceiverMap.isEmpty() && mTaskListWaitingRemoteEnv.isEmpty()) {
                    stopSelf();
                }
                return false;
            }
        }

        //ダウンロード待ちリストに追加
        synchronized (mTaskListLock) {
            // Queued tasks wait here until handleEnvLoaded or the RemoteEnv listener drains the
            // list.
            mTaskListWaitingRemoteEnv.add(task);
        }
        // 1: バージョンファイルなし
        if (DownloadVersion.getDownloadVersion(mSavePathUri.getPath(), videoId) == 1) {
            DownloadVersion.saveVersionFile(mSavePathUri, videoId);
        }

        return true;
    }

    /**
     * Rows come from the database as row ID to DownloadingDatabaseData. On a fresh start, a row
     * whose version check yields a task is queued as a new download and skips reconciliation.
     * Every other row gets its status recomputed, written back and acted on: status 1 resumes a
     * plain-file download, 3 finalizes an MP4, and 2 shows a failure toast. The return is true
     * whenever the waiting list is non-empty, including tasks queued by earlier requests.
     */
    private boolean setupRestartDownload(HashMap<Integer, Object> downloadingHashData, boolean isDownloadServiceRunning) {
        Log.enter(TAG, "setupRestartDownload");
        // 再開用情報を保存している場合は再開アルゴリズムを呼ぶ
        if (downloadingHashData == null || downloadingHashData.isEmpty()) {
            Log.d(TAG, "Downloading Item is not exist. Finish DownloadService");
            return false;
        }

        Set<Integer> key = downloadingHashData.keySet();
        for (Integer rowId : key) {

            DownloadDatabaseUtil.DownloadingDatabaseData data = (DownloadDatabaseUtil.DownloadingDatabaseData) downloadingHashData.get(rowId);

            DownloadDatabaseUtil.DownloadingDatabaseData restartData;
            // The version check runs only when the service was not already running, since a
            // running service may still hold live tasks for these rows.
            if (!isDownloadServiceRunning){
                DownloadTask task = checkVersionFileAndRestartDownload(mSavePathUri, data.videoId, data.srcUrl);
                if(task != null){
                    synchronized (mTaskListLock){
                        mTaskListWaitingRemoteEnv.add(task);
                    }
                    continue;
                }
            }
            restartData = updateDatabaseDataWhenRestart(data);
            Uri playerProviderContentUri = createPlayerUri(rowId.intValue());
            // The recomputed status is written to the row before acting on it, so the database
            // matches the case taken below.
            DownloadDatabaseUtil.updateDatabaseWithStatus(this, playerProviderContentUri, restartData.status);
            switch (restartData.status) {
                case 1://実行中の処理の続きから行う
                    // DASH and HLS rows also get status 1, but only plain files are resumed here,
                    // by attaching a completion receiver to the existing DownloadManager ID.
                    if (!Util.isHls(restartData.srcUrl) && !Util.isDash(restartData.srcUrl)) {
                        //ダウンロードを再開する。
                        DownloadTask task = createTask(restartData.videoId, restartData.srcUrl, null, playerProviderContentUri);

                        task.createDownloadReceiverSingleMovie(
                                restartData.srcUrl, restartData.movieDownloadId);
                    }
                    break;
                case 3:
                    //Complete に変わった時点の処理
                    if (restartData.mediaType == DownloadDatabaseUtil.DownloadingDatabaseData.MediaType.MP4) {
                        // A file finished while away still has its temporary name; it takes the
                        // final one that the completion receiver would have given it.
                        String fileName = restartData.fileName.replace(DownloadTask.TEMPORARY_FILE_PATH, "");
                        new File(mSavePathUri.getPath(), restartData.fileName).renameTo(new File(mSavePathUri.getPath(), fileName));
                        // The row's movie_file_name column is updated to the final name so later
                        // lookups find the renamed file.
                        Map<String, Object> update = new HashMap<>();
                        update.put("movie_file_name", fileName);
                        DownloadDatabaseUtil.updateDatabaseWithMap(this, playerProviderContentUri, update);
                        // The duration lookup builds its own file name from the video ID and the
                        // URL extension rather than using fileName.
                        updateDurationWhenDownloadMp4(rowId, restartData.videoId, restartData.srcUrl);
                    }
                    // The download is finished, so any completion receivers still registered for
                    // this row are dropped.
                    removeDownloadingItem(rowId);
                    break;
                case 2:
                    Log.e(TAG, "checkDownloadingContentsAndRestartDownload DOWNLOAD_STATUS_FAILED");
                    Toast.makeText(this, R.string.msg_failed_downloaded_movie, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Log.d(TAG, "Unexpected status");
                    break;
            }
        }

        if (mTaskListWaitingRemoteEnv.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Flag 1 writes a version file and returns null, so the row goes through normal
     * reconciliation. Flag 3 deletes and recreates only DASH or HLS rows as fresh tasks; plain
     * files fall through to reconciliation. Any other flag deletes the row and recreates a fresh
     * task for every media type. A fresh task always gets a new version file written first.
     */
    private DownloadTask checkVersionFileAndRestartDownload(Uri savePathUri, String videoId, String srcUrl) {
        Log.enter(TAG, "checkVersionFileAndRestartDownload");
        DownloadTask task = null;
        int versionFlag = DownloadVersion.getDownloadVersion(savePathUri.getPath(), videoId);
        switch (versionFlag) {
            case 1:
                Log.d(TAG, "resume onStartCommand : no version file");
                DownloadVersion.saveVersionFile(savePathUri, videoId);
                break;
            case 3:
                Log.d(TAG, "resume onStartCommand : version file exit and download version equal current version");
                if (Util.isDash(srcUrl) || Util.isHls(srcUrl)) {
                    DownloadDatabaseUtil.deleteRowWithVideoId(this, mPlayerProviderContentUri, videoId);
                    DownloadVersion.saveVersionFile(savePathUri, videoId);
                    task = createTask(videoId, srcUrl, null, null);
                }
                break;
            default:
                Log.d(TAG, "resume onStartCommand : version file exit and download version not equal current version");
                DownloadDatabaseUtil.deleteRowWithVideoId(this, mPlayerProviderContentUri, videoId);
                DownloadVersion.saveVersionFile(savePathUri, videoId);
                task = createTask(videoId, srcUrl, null, null);
                break;
        }

        return task;
    }


    /**
     * URLの種類に応じたダウンロードタスクを生成する。
     *
     * @param videoId
     * @param url
     * @param updateProviderUri
     * @param updatePlayerUri
     */
    private DownloadTask createTask(String videoId, String url, Uri updateProviderUri, Uri updatePlayerUri) {
        Uri u = Uri.parse(url);
        String scheme = u.getScheme();
        String lastPathSegment = u.getLastPathSegment();

        // Only http and https are accepted; any other scheme, including none, throws
        // IllegalArgumentException.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("Scheme must be 'http(s)': " + "Scheme = " + scheme);
        }

        String movieUrl = u.toString();
        Uri playerItemUri = null;
        if (updatePlayerUri!=null){
            playerItemUri = updatePlayerUri;
        }
        if (updateProviderUri==null){
            Log.d(TAG,"mPlayerProviderContentUri2:"+mPlayerProviderContentUri);
            updateProviderUri = mPlayerProviderContentUri;
        }
        Log.d(TAG,"mPlayerProviderContentUri:"+mPlayerProviderContentUri);
        DownloadTask task = null;
        if (lastPathSegment.endsWith(".mpd")) {
            task = new DownloadDashTask(this, videoId, updateProviderUri, playerItemUri, movieUrl,
                    mSavePathUri, mAllowedNetworkTypesFlags, mPlayerStartParam, mDownloadManager);
        } else if (lastPathSegment.endsWith(".m3u8")) {
            task = new DownloadHLSTask(this, videoId, updateProviderUri, playerItemUri, movieUrl,
                    mSavePathUri, mAllowedNetworkTypesFlags, mPlayerStartParam, mDownloadManager);
        } else {
            task = new DownloadTask(this, videoId, updateProviderUri, playerItemUri, movieUrl,
                    mSavePathUri, mAllowedNetworkTypesFlags, mPlayerStartParam, mDownloadManager);
        }

        return task;
    }

    /**
     * Recomputes the status on the given object and returns that same object. A row needs a
     * non-empty download ID, URL and video ID, or it gets status 2. A row still in status 0
     * (preparing) becomes 2 at once. Streaming rows get 1 without a query, while plain files take
     * their status from DownloadManager. For example, an MP4 row that DownloadManager reports as
     * successful becomes 3 with media type MP4, which makes setupRestartDownload rename and
     * finalize it.
     */
    private DownloadDatabaseUtil.DownloadingDatabaseData updateDatabaseDataWhenRestart(DownloadDatabaseUtil.DownloadingDatabaseData data) {
        String videoId = data.videoId;
        String srcUrl = data.srcUrl;
        long downloadId = data.movieDownloadId;
        Log.enter(TAG, "checkStatusAboutDownloadingItem", "videoId : " + videoId + " url : " + srcUrl + " downloadId : " + downloadId);

        DownloadDatabaseUtil.DownloadingDatabaseData.MediaType mediaType = DownloadDatabaseUtil.DownloadingDatabaseData.MediaType.UNKNOWN;

        // ステータス: 0=準備中, 1=実行中, 2=失敗, 3=完了
        int downloadStatus = 2;

        // Movie Contents
        if (downloadId != EMPTY_DOWNLOAD_ID &&
                srcUrl != null &&
                videoId != null) {

            // Returns before setMediaType, so a row failed here keeps whatever media type it
            // already had.
            if (data.status == 0) {
                //取得直後で downloadIdの取得ができていない場合
                Log.e(TAG, "checkStatusAboutDownloadingItem setStatus DOWNLOAD_STATUS_FAILED downloadStatus is DOWNLOAD_STATUS_PREPARATION");
                data.setStatus(2);
                return data;
            }

            // Movie contents
            if (Util.isMp4(srcUrl)) {
                Log.d(TAG, "downloading MP4 contents ");
                // TODO: check mp4 file duration
                mediaType = DownloadDatabaseUtil.DownloadingDatabaseData.MediaType.MP4;
            } else if (Util.isWvm(srcUrl)) {
                Log.d(TAG, "downloading Wvm contents ");
                // TODO: check wvm file duration
                mediaType = DownloadDatabaseUtil.DownloadingDatabaseData.MediaType.WVM;
            }

            // DASH and HLS are always treated as still running, since their progress is not a
            // single DownloadManager entry.
            if (Util.isDash(srcUrl) || Util.isHls(srcUrl)) {
                downloadStatus = 1;
            } else {
                // Successful maps to 3 and failed to 2; every other DownloadManager state, such as
                // pending, running or paused, maps to 1 and is resumed.
                int downloadManagerStatus = getStatusForDownloadManager(downloadId);
                if (downloadManagerStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    //ダウンロード完了時
                    downloadStatus = 3;
                } else if (downloadManagerStatus == DownloadManager.STATUS_FAILED) {
                    //ダウンロードエラー発生時
                    Log.e(TAG, "DownloadManager status is Faild. setStatus DOWNLOAD_STATUS_FAILED");
                    downloadStatus = 2;
                } else {
                    downloadStatus = 1;
                }
            }

            data.setStatus(downloadStatus);

        } else {
            Log.e(TAG, "checkStatusAboutDownloadingItem setStatus DOWNLOAD_STATUS_FAILED " +
                    "downloadId:" + downloadId + " srcUrl:" + srcUrl + " videoId:" + videoId);

            data.setStatus(2);
        }
        data.setMediaType(mediaType);

        return data;
    }

    /**
     * @param downloadId
     * @return @see DownloadManager.STATUS_*
     */
    private int getStatusForDownloadManager(long downloadId) {
        // Defaults to STATUS_FAILED, so an ID with no matching row or a query that throws counts
        // as failed. The cursor is closed in finally on every path.
        int status = DownloadManager.STATUS_FAILED;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = null;
        try {
            c = mDownloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                // "status" カラムを取り出す
                status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return status;

    }

    /**
     * Appends the row ID to the provider content URI, giving the item URI used for per-row
     * updates.
     */
    private Uri createPlayerUri(long rowId) {
        Uri playerProviderContentUri = PlayerContract.getContentUri(this);
        Uri uri = ContentUris.withAppendedId(playerProviderContentUri, rowId);


        Log.d(TAG, "createPlayerUri : " + uri.getPath());

        return uri;
    }


    /**
     * Mp4のDuration時間をDBに格納する
     *
     * @param rowId
     */
    private void updateDurationWhenDownloadMp4(long rowId, String videoId, String srcUrl) {
        Log.enter(TAG, "updateDurationWhenDownloadMp4");
        if (!Util.isMp4(srcUrl)) {
            return;
        }
        String fileName = videoId + "." + Util.getExtension(srcUrl);
        Uri downloadedMp4FileUri = Uri.withAppendedPath(mSavePathUri, fileName);
        long callbackDuration = getDurationMP4(new File(downloadedMp4FileUri.getPath()), true);
        if (callbackDuration == -1) {
            return;
        }
        Uri playerProviderContentUri = PlayerContract.getContentUri(this);
        Uri uri = ContentUris.withAppendedId(playerProviderContentUri, rowId);

        DownloadDatabaseUtil.updateDatabaseWithDuration(this, uri, (callbackDuration / 1000000));
    }

    /**
     * MP4ファイルのDuration時間を取得する
     *
     * @param file
     * @param needCheckResolution
     * @return durationUs
     */
    public static long getDurationMP4(final File file, final boolean needCheckResolution) {
        // Returns -1 when the file is missing, is not a regular file, cannot be opened, or has no
        // qualifying track. With needCheckResolution, only tracks with positive width and height
        // qualify, so the first video track's duration is used; without it, the first track wins.
        // The extractor is released in every case.
        long durationUs = -1;

        if (!file.exists() || !file.isFile()) {
            Log.d(TAG, "File not found: " + file.getAbsolutePath());
            return durationUs;
        }

        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(file.getAbsolutePath());
            for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); trackIndex++) {
                boolean isContainResolution = false;
                MediaFormat format = extractor.getTrackFormat(trackIndex);
                if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)
                        && (format.getInteger(MediaFormat.KEY_WIDTH) > 0)
                        && (format.getInteger(MediaFormat.KEY_HEIGHT) > 0)) {
                    isContainResolution = true;
                }
                // Skipping tracks without a resolution keeps an audio track's duration from being
                // taken when a video track is wanted.
                if (needCheckResolution && !isContainResolution) {
                    continue;
                }
                durationUs = format.getLong(MediaFormat.KEY_DURATION);
                break;
            }
        } catch (IOException e) {
            Log.d(TAG, "Unable to extract file: " + file.getAbsolutePath(), e);
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }

        return durationUs;
    }

    /**
     * Handles DownloadManager completion broadcasts for this service. It finds the receiver
     * registered for the download ID (-1 when the extra is missing) and passes the broadcast to
     * it. Exceptions from that receiver are printed and swallowed, so the service keeps running.
     * When the map is then empty, the database decides whether the service stops. A broadcast for
     * an unknown ID changes nothing.
     */
    private final BroadcastReceiver mRootReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long receivedID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadTask.DownloadReceiver downloadReceiver = mDownloadReceiverMap.get(receivedID);
                // HLS track receivers are left in the map here, so this broadcast does not end
                // their entry; every other entry is removed before dispatch.
                if (!(downloadReceiver instanceof DownloadHLSTask.HlsTrackDownloadReceiver)) {
                    mDownloadReceiverMap.remove(receivedID);
                }


                if (downloadReceiver != null) {
                    try {
                        downloadReceiver.onReceive(context, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mDownloadReceiverMap.isEmpty()) {
                        stopServiceIfDownloadNotRunning();
                    }
                }
                return;
            }

            Log.e(TAG, "NOT ACTION_DOWNLOAD_COMPLETE: action = " + intent.getAction());
        }
    };

    @Override
    public void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        // Pairs with the registration in onCreate.
        unregisterReceiver(mRootReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.enter(TAG, "onBind", "This service ignore bind");
        return null; // bindさせない
    }

    /*************************************************************************
     * private methods
     *************************************************************************/
    private void setupDownloadSettings() {
        // The mobile-network setting selects NETWORK_ALL, otherwise NETWORK_WIFI. An empty save
        // path leaves mSavePathUri null.
        Log.enter(TAG, "setupDownloadSettings", "");
        if (AppSettings.allowDownloadViaMobileNetwork()) {
            mAllowedNetworkTypesFlags = NETWORK_ALL;
        } else {
            mAllowedNetworkTypesFlags = NETWORK_WIFI;
        }

        // 保存先ディレクトリ取得(設定画面に保存)
        String savePath = AppSettings.getSavePath();
        Log.d(TAG, "setupDownloadSettings savePath=" + savePath);
        if (!TextUtils.isEmpty(savePath)) {
            File saveFile = new File(savePath);
            mSavePathUri = Uri.fromFile(saveFile);
        }
    }

    /**
     * ダウンロード待ちのreceiverを削除
     *
     * @param rowId
     */
    private void removeDownloadingItem(long rowId) {
        // Removes every entry whose receiver belongs to the row, not just the first, using the
        // iterator so the map can be changed during the scan.
        Log.enter(TAG, "removeDownloadingItem");
        Iterator<Map.Entry<Long, DownloadTask.DownloadReceiver>> iterator = mDownloadReceiverMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DownloadTask.DownloadReceiver> entry = iterator.next();
            DownloadTask.DownloadReceiver downloadReceiver = entry.getValue();
            if (downloadReceiver.rowId == rowId) {
                Log.d(TAG, "Removed receiver for waiting Download Completion: id=" + rowId);
                iterator.remove(); // remove the receiver from the list
            }
        }
    }

    /**
     * 指定されたIDのダウンロード待ちのreceiverを削除する。
     * 例外が発生した場合はログ出力のみ行う。
     *
     * @param ids
     */
    private void removeDownloadingItems(long[] ids) {
        // Same removal as removeDownloadingItem, repeated for each ID. A null array does nothing,
        // and any exception is only logged so the rest of onStartCommand still runs.
        Log.enter(TAG, "removeDownloadingItems");
        if (ids == null) {
            return;
        }

        try {
            for (long id : ids) {
                Iterator<Map.Entry<Long, DownloadTask.DownloadReceiver>> iterator = mDownloadReceiverMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    DownloadTask.DownloadReceiver downloadReceiver = iterator.next().getValue();
                    if (downloadReceiver.rowId == id) {
                        Log.d(TAG, "Removed receiver for waiting Download Completion: id=" + id);
                        iterator.remove(); // remove the receiver from the list
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "removeDownloadingItems" + e);
        }
    }

    /**
     * The map these two methods edit is what mRootReceiver dispatches to; it also decides whether
     * isDownloadingContent is true and whether onStartCommand stops the service.
     */
    public void removeDownloadReceiverMap(Long key) {
        mDownloadReceiverMap.remove(key);
    }

    public void putDownloadReceiverMap(Long key, DownloadTask.DownloadReceiver downloadReceiver) {
        mDownloadReceiverMap.put(key, downloadReceiver);
    }

    /**
     * MainActivity2に再セッション作成指示のインテントを送る。
     */
    public void renewSession() {
        // The action is read from a string resource looked up by name; when it is empty, no
        // session renewal is requested.
        String action = ResourceUtils.getString(getApplicationContext(),
                "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION");
        if (TextUtils.isEmpty(action)) {
            return;
        }

        Intent intent = new Intent(getApplicationContext(), MainActivity2.class);
        intent.setAction(action);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
