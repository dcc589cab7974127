/*
 * Downloads one video for offline use as a chain of asynchronous steps. It fetches metadata from
 * the meta API and saves it, then fetches the thumbnail, then enqueues the movie with the system
 * DownloadManager under a name ending in "_tmp". Each step starts the next from its HTTP callback,
 * and any failure marks the database row failed and asks DownloadService to stop. A completion
 * broadcast, routed through a DownloadReceiver that DownloadService holds by download id, records
 * size and duration and renames the temporary file. A periodic checker polls DownloadManager and
 * re-enqueues a request that stays pending or paused; the shared RetryData tells the receiver
 * which download id is current.
 */
package jp.co.welnono.ulizaplayer.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.PlayerContract;
import jp.co.welnono.ulizaplayer.PlayerStartParam;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.HttpTrafficFallback;
import jp.co.welnono.ulizaplayer.net.Meta;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

/**
 * One instance follows one video row from metadata to a renamed movie file. Its retry counters and
 * RetryData are per instance, and every delayed step runs on mHandler.
 */
public class DownloadTask {

    private static final String TAG = DownloadTask.class.getSimpleName();

    /**
     * Suffixes passed to renameTrack, which uses them to cut the base name out of the destination
     * path and to match candidate files, so they must equal the extension the enqueued file name
     * ends with.
     */
    private static final String WVM_EXTENSION = ".wvm";
    private static final String MP4_EXTENSION = ".mp4";


    /** is contained final "_tmp" */
    protected static final String TEMPORARY_FILE_PATH = "_tmp";

    /**
     * Delay in milliseconds before the first rename attempt and between rename retries. With a cap
     * of 10 the check fails on the call made with count 10, about 100 ms + 10 × 100 ms ≈ 1.1 s
     * after completion.
     */
    protected static final int TRACK_RENAME_RETRY_DERAY = 100;
    private static final int TRACK_RENAME_RETRY_COUNT_MAX = 10;
    /**
     * Reset when a movie download starts and after a rename that moved at least one file, so each
     * completed download gets its own rename budget.
     */
    private int mTrackRenameRetryCount = 0;

    /**
     * Period in milliseconds of the status checker, and the delay before a completion broadcast
     * that still reads RUNNING is processed again.
     */
    protected static final int RUNNING_RETRY_DERAY = 5000;
    private static final int PENDING_TIMEOUT = 5000;

    /**
     * Counts retryDownload calls and is capped at 720. On the single-file path each retry
     * re-enqueues and restarts the checker 5 s later, so a download stuck pending or paused is
     * retried for about 720 × 5 s ≈ one hour before the row fails.
     */
    protected int mTrackRequestRetryCount = 0;
    private static final int TRACK_REQUEST_RETRY_COUNT_MAX = 720;
    
    /**
     * Counts how often the checker has seen a download come back to RUNNING after PENDING or
     * PAUSED; the tenth such recovery fails the row.
     */
    private int mContentsRequestRetryCount = 0;
    private static final int CONTENTS_REQUEST_RETRY_COUNT_MAX = 10;

    /**
     * Set by the checker whenever it sees PENDING or PAUSED, so its next RUNNING reading counts as
     * a recovery; cleared when a completion is processed.
     */
    protected boolean isLastStatusPendingOrPaused = false;

    protected final String mVideoId;
    protected Context mContext;
    private PlayerStartParam mPlayerStartParam;
    protected DownloadManager mDownloadManager;
    /**
     * Content URI of this video's row; every status and field update goes through it.
     */
    protected final Uri mDatabaseUri;
    /**
     * Parsed from the last path segment of mDatabaseUri and given to each DownloadReceiver.
     */
    protected final long mRowId;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the task must be built on a
     * thread that has one; rename retries and the status checker run on that thread.
     */
    protected Handler mHandler = new Handler();

    protected int mAllowedNetworkTypesFlags;
    /**
     * Provider table URI, used to create the row and to delete it by video id after a 401 from the
     * meta API.
     */
    private Uri mProviderContentUri;

    private String mSrcUrl;
    /**
     * Directory URI that gets both the thumbnail file and the movie file; the code builds file
     * paths from it with getPath().
     */
    protected Uri mDestUri;

    /**
     * A single instance, so removeCallbacks can cancel exactly the pending check before a new one
     * is posted.
     */
    private DownloadManagerStatusChecker mDownloadManagerStatusChecker = new DownloadManagerStatusChecker();

    /**
     * Starts as a plain RetryData with download id -1 and is replaced by RetrySingleData on each
     * single-file enqueue.
     */
    protected RetryData mRetryData = new RetryData();

    /**
     * Parsed metadata. It stays null until handleMetaResponse parses a response, and also stays
     * null if parsing fails.
     */
    protected Meta meta = null;

    /**
     * videoId must be non-empty. With a null databaseUri a fresh row is created for the video;
     * otherwise the given row is reused. The last segment of the resulting URI must be numeric, or
     * Long.parseLong throws NumberFormatException.
     */
    public DownloadTask(Context context, String videoId,
            Uri providerContentUri, Uri databaseUri,
            String srcUrl, Uri destUri,
            int allowedNetworkTypesFlags, PlayerStartParam playerStartParam,
            DownloadManager downloadManager) {

        if (TextUtils.isEmpty(videoId)) {
            throw new IllegalArgumentException("videoid is empty");
        }

        mContext = context;
        mVideoId = videoId;
        mSrcUrl = srcUrl;
        mDestUri = destUri;
        mAllowedNetworkTypesFlags = allowedNetworkTypesFlags;
        mPlayerStartParam = playerStartParam;
        mDownloadManager = downloadManager;
        mProviderContentUri = providerContentUri;

        if (databaseUri == null) {
            // insert empty row
            mDatabaseUri = DownloadDatabaseUtil.createDownloadEntry(mContext, providerContentUri, videoId);
        } else {
            // DownloadStart
            mDatabaseUri = databaseUri;
        }

        mRowId = Long.parseLong(mDatabaseUri.getLastPathSegment());
    }

    public void updateDatabaseWithStatus(int downloadStatus) {
        DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, downloadStatus);
    }
    
    public String getVideoId() {
        return mVideoId;
    }

    /**
     * First step of the chain: GET the meta API for this video id. A successful response continues
     * to handleMetaResponse; any other outcome ends the chain here.
     */
    public void startDownloadMeta() {
        Log.enter(TAG, "startDownloadMeta", "Videoid="+mVideoId); 
        // ----- metaAPI GET -----
        // make request
        HttpTraffic traffic = new HttpTraffic(mContext.getApplicationContext());
        traffic.url = RemoteEnv.getMetaApi();

        // Query parameters
        traffic.queryParameters.put("videoid", mVideoId);

        // Session if exist
        String sessionId = SessionIdManager.getSessionId(mContext);
        // The session parameter is sent only when a session id exists; a null or empty id leaves
        // the request without it.
        if (!TextUtils.isEmpty(sessionId)) {
            traffic.queryParameters.put(RemoteEnv.getSessionName(), sessionId);
        }

        // send meta request
        traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override public void onResponse(HttpTraffic traffic, int httpStatusCode, Exception err) {

                Log.enter(TAG, "onResponse");

                // Only an error-free response with status 200 counts as success; any other 2xx
                // code takes the failure branch.
                if(err == null && httpStatusCode == 200) {
                    handleMetaResponse(traffic.responseData);
                } else {
                    DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                    DownloadService.stopDownloadServiceIfPossible(mContext);
                    // On 401 the row is first marked failed and then deleted, and the service is
                    // asked for a new session. This applies only when the context is a
                    // DownloadService.
                    if (httpStatusCode == 401 && mContext instanceof DownloadService) {
                        DownloadService ds = ((DownloadService) mContext);
                        // db delete
                        DownloadDatabaseUtil.deleteRowWithVideoId(mContext, mProviderContentUri, mVideoId);
                        ds.renewSession();
                    }
                }
            }
        });
    }

    /**
     * Saves the raw response as <private save path>/<videoId>.j before parsing it, so a response
     * that fails to parse is still on disk when the row is marked failed.
     */
    private void handleMetaResponse(byte[] responseData) {

        Uri saveMetaPathUri = Uri.withAppendedPath(Uri.parse(AppSettings.getPrivateSavePath()), mVideoId+".j");
        File file = new File(saveMetaPathUri.toString());

        Log.d(TAG, "saveMetaPathUri="+saveMetaPathUri);

        // 保存に失敗した場合は失敗とする
        if (!ResourceUtils.saveToFile(responseData, file)) {
            // can't create directory
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }

        // JSON parse
        InputStream is = new ByteArrayInputStream(responseData);
        InputStreamReader isr = new InputStreamReader(is);

        meta = Meta.fromJson(isr);
        try {
            // The reader wraps an in-memory byte array, so a close failure loses nothing and is
            // ignored.
            isr.close();
        } catch (IOException e) {
        }

        // 解析に失敗した場合は失敗とする
        if (meta == null) {
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }

        // update DB
        DownloadDatabaseUtil.updateDatabaseWithMeta(mContext, mDatabaseUri, meta);

        startDownloadThumbnail(meta.getThumbnailUrl());
    }

    /**
     * Second step: GET the thumbnail URL taken from the metadata. The row's thumbnail fields are
     * written right after the request is sent, not from its callback.
     */
    private void startDownloadThumbnail(String srcUrl) {
        Log.enter(TAG, "startDownloadThumbnail", "srcUrl=" + srcUrl);

        // make GET request
        HttpTraffic traffic = new HttpTraffic(mContext.getApplicationContext());
        traffic.url = srcUrl;

        traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic traffic, int httpStatusCode, Exception err) {
                Log.enter(TAG, "onResponse");
                if (err == null && httpStatusCode == 200) {
                    handleThumbnailResponse(traffic.responseData);
                } else {
                    // error
                    DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                    DownloadService.stopDownloadServiceIfPossible(mContext);
                }
            }
        });

        Map<String, Object> updateMap = new HashMap<String, Object>();
        // The thumbnail is fetched over plain HTTP rather than by DownloadManager, so its download
        // id is recorded as 0.
        updateMap.put("thumbnail_download_id", 0);
        updateMap.put("thumbnail_src_url", srcUrl);
        DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, updateMap);
    }

    /**
     * Writes the thumbnail to <destination dir>/<videoId>.t. It then sets the row to RUNNING and
     * starts the movie step; a failed write marks the row failed instead.
     */
    private void handleThumbnailResponse(byte[] responseData) {

        Uri saveThumbnailPathUri = Uri.withAppendedPath(mDestUri, mVideoId+".t");
        Log.d(TAG, "saveThumbnailPathUri=" + saveThumbnailPathUri.getPath());

        File file = new File(saveThumbnailPathUri.getPath());
        // 保存に失敗した場合は失敗とする
        if (!ResourceUtils.saveToFile(responseData, file)) {
            // can't create directory
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }

        Map<String, Object> updateMap2 = new HashMap<String, Object>();
        updateMap2.put("thumbnail_file_name", file.getName());
        updateMap2.put("download_status", PlayerContract.Movie.DOWNLOAD_STATUS_RUNNING);
        DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, updateMap2);

        // mSrcUrl, set in the constructor, is the movie source; the thumbnail URL came from the
        // metadata.
        startDownloadMovie(mSrcUrl);
    }

    /**
     * download track on all url type, call this
     * startDownloadMovie2(String srcUrl) method.
     * @param srcUrl
     */
    private void startDownloadMovie(final String srcUrl) {
        // The three retry counters are reset so each movie run starts with full budgets, including
        // a run started again on the same task.
        Log.enter(TAG, "startDownloadMovie");

        mContentsRequestRetryCount = 0;
        mTrackRequestRetryCount = 0;
        mTrackRenameRetryCount =0;

        // matches needs the whole string to fit, so only exactly "http" or "https" skips the HEAD
        // probe. For example "https" passes, while "HTTP" or "rtsp" goes through the HEAD request.
        boolean isHTTPProtocol =
                mPlayerStartParam != null 
                && mPlayerStartParam.getProtocol() != null && mPlayerStartParam.getProtocol().matches("^https?$");

        if(isHTTPProtocol) {
            startDownloadMovie2(srcUrl);
            return;
        }

        // make HEAD Request
        HttpTrafficFallback traffic = new HttpTrafficFallback(mContext.getApplicationContext());
        traffic.method = "HEAD";
        traffic.url = srcUrl;

        traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic traffic, int httpStatusCode, Exception err) {

                if(err == null && httpStatusCode == 200) {
                    HttpTrafficFallback fallbackTraffic = (HttpTrafficFallback)traffic;
                    String newUrl = fallbackTraffic.isFallbacked ? fallbackTraffic.url : srcUrl;
                    startDownloadMovie2(newUrl);
                } else {
                    // HTTP Error
                    DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                    DownloadService.stopDownloadServiceIfPossible(mContext);
                }
            }
        });
    }

    /**
     * download movie object
     * May be overridden per url type.
     * @param srcUrl
     */
    public void startDownloadMovie2(String srcUrl) {
        // The base class always downloads one file; overriding this changes what the retry checker
        // and receiver later handle.
        startDownloadSingleMovie(srcUrl);
    }

    /**
     * retrieve track list
     * Need override on HLS/DASH type.
     * @param trackList
     */
    public void retryTrackList(List<String> trackList) {  //argument no use
        // Only logs here. retryDownload calls it for RetryTrackData with HLS or DASH tracks, so
        // those tracks are re-requested only if a subclass overrides it.
        Log.w(TAG, "retryTrackList");
    }

    /**
     * Enqueues the movie into mDestUri under a temporary name. For example, videoId "abc" with
     * extension "mp4" gives "abc.mp4_tmp". It then hands a receiver to the service, arms retry
     * tracking and the checker, and records the download in the row.
     */
    public void startDownloadSingleMovie(String srcUrl) {

        String movieFileName = changeTemporaryPath(mVideoId+"."+Util.getExtension(srcUrl));
        Uri destUri = null;
        destUri = Uri.withAppendedPath(mDestUri, movieFileName);

        String title = "Movie";
        // A null MIME type makes enqueueDownloadRequest send application/octet-stream.
        String mimeType = null;

        final long downloadId = enqueueDownloadRequest(Uri.parse(srcUrl), destUri, mimeType,
                mAllowedNetworkTypesFlags,
                title);

        // The receiver's destUrl is a filesystem path (destUri.getPath()), not a URI. The
        // anonymous class reads it through the inherited field.
        DownloadReceiver downloadReceiver = new DownloadReceiver(mRowId, srcUrl, destUri.getPath()) {
            @Override public void onReceive(Context context, Intent intent) {
                onReceiveDownloadMovie(context, intent, srcUrl, destUrl);
            }
        };

        // The receiver is kept only when the context is a DownloadService. Otherwise nothing
        // routes the completion broadcast back to this task.
        if (mContext != null && mContext instanceof DownloadService) {
            DownloadService downloadService = (DownloadService) mContext;
            downloadService.putDownloadReceiverMap(Long.valueOf(downloadId), downloadReceiver);
        }

        // Replacing mRetryData also clears isDownloaded and isRetrying. That is how a retry
        // started in retryDownload ends once the new request is enqueued.
        if(mRetryData != null) {
            mRetryData = new RetrySingleData(srcUrl, downloadId);
        }

        // The first status check runs 5 s after enqueuing; any check already queued is dropped
        // first.
        startDownloadManagerStatusChecker();

        Map<String, Object> updateMap = new HashMap<String, Object>();
        updateMap.put("movie_download_id", downloadId);
        updateMap.put("movie_src_url", srcUrl);
        // The row holds the "_tmp" name until completion, when updateDatabaseWhenReceiveMovie
        // overwrites it with the name without the suffix.
        updateMap.put("movie_file_name", movieFileName);

        DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, updateMap);

        Log.v(TAG, "start download : " + movieFileName);                
    }
    
    /**
     * Builds the same receiver as startDownloadSingleMovie for a download id that already exists,
     * without enqueuing anything. It neither changes mRetryData nor starts the checker.
     */
    public void createDownloadReceiverSingleMovie(String srcUrl, final long downloadId) {
        Log.enter(TAG, "createDownloadReceiverSingleMovie", "srcUrl : " + srcUrl + " downloadId : " + downloadId);

        // Gives the same temporary path as startDownloadSingleMovie when the extension has no
        // query part, so the receiver looks for the file the original request wrote.
        String movieFileName = mVideoId+"."+Util.getExtension(srcUrl);
        Uri destUri = Uri.withAppendedPath(mDestUri, changeTemporaryPath(movieFileName));

        DownloadReceiver downloadReceiver = new DownloadReceiver(mRowId, srcUrl, destUri.getPath()) {
            @Override public void onReceive(Context context, Intent intent) 
            {
                onReceiveDownloadMovie(context, intent, srcUrl, destUrl);                
            }
        };
        
        if (mContext != null && mContext instanceof DownloadService) {
            DownloadService downloadService = (DownloadService) mContext;
            downloadService.putDownloadReceiverMap(Long.valueOf(downloadId), downloadReceiver);
        }       
    }

    /**
     * An inner class, so each receiver keeps its task alive and calls back into it. It carries the
     * row id, source URL and temporary file path the completion handler needs.
     */
    abstract class DownloadReceiver extends BroadcastReceiver {
        final long rowId;
        final String srcUrl;
        final String destUrl;

        public DownloadReceiver(long rowId) {
            this(rowId, null, null);
        }

        public DownloadReceiver(long rowId, String srcUrl, String destUrl) {
            this.rowId = rowId;
            this.srcUrl = srcUrl;
            this.destUrl = destUrl;
        }
    }


    /**
     * Handles a completion broadcast. It filters stale ids, re-checks a download that still reads
     * RUNNING, fails the row on FAILED, and otherwise records completion and schedules the rename.
     */
    private void onReceiveDownloadMovie(Context context, Intent intent, final String srcUrl, final String destUrl) {
        Log.enter(TAG, "onReceiveDownloadMovie");

        // -1 when the broadcast carries no download id.
        final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        // Broadcasts are ignored while a retry is re-enqueuing, and when they carry an id other
        // than the current one, such as a download removed by retryDownload. A current id of -1
        // accepts any broadcast.
        if(mRetryData != null) {
            if(mRetryData.isRetrying()) {
                // ignore receive event in retrying.
                return;
            } else if(mRetryData.getLastDownloadId() == -1 || mRetryData.getLastDownloadId() == downloadId) {
            } else {
                Log.d(TAG, "Receive downloadid:"+downloadId+" is not equal retryData downloadid:"+mRetryData.getLastDownloadId());                
                return;
            }

            // Marking the download done and clearing the id makes the status checker skip this
            // download from now on.
            mRetryData.setLastDownloadId(-1);
            mRetryData.setDownloaded(true);
        }

        stopDownloadManagerStatusChecker();

        final DownloadManagerData downloadManagerData = getDownloadManagerData(downloadId);
        if(downloadManagerData == null) {
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }

        int status = downloadManagerData.getStatus();
        // A completion broadcast can arrive while DownloadManager still reports RUNNING. The id is
        // stored again so the re-run passes the filter above. This repeats every 5 s for as long
        // as the status stays RUNNING.
        if(status == DownloadManager.STATUS_RUNNING) {
            // receive at download progress

            Log.d(TAG, "DownloadManager (id:" + downloadId + ") status is RUNNING. onReceive Retry");
            mRetryData.setLastDownloadId(downloadId);

            // retry
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onReceiveDownloadMovie(context, intent, srcUrl, destUrl);
                }
            }, RUNNING_RETRY_DERAY);
            return;

        }
        else if(status == DownloadManager.STATUS_FAILED) {
            String reason = DownloadManagerHelper.getErrorReason(downloadManagerData.getReasonId());
            Log.e(TAG, "onReceiveDownloadMovie: " + reason + "setStatus DOWNLOAD_STATUS_FAILED");

            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }

        // Any status other than RUNNING or FAILED is treated as finished, including SUCCESSFUL and
        // the -1 reported when the id is not found.
        isLastStatusPendingOrPaused = false;

        String localPath = Uri.parse(destUrl).getPath();

        // The row is marked complete before the file is renamed, so a later rename failure moves
        // it from complete to failed.
        updateDatabaseWhenReceiveMovie(srcUrl, localPath, downloadManagerData);

        // The rename runs 100 ms later with retry count 0 and trackSize 0, so the remaining
        // temporary files are removed after a successful rename. Sources that are neither MP4 nor
        // WVM are not renamed here.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (localPath != null && destUrl != null) {
                    // rename処理
                    if (Util.isMp4(srcUrl)) {
                        renameTrack(downloadId, localPath, destUrl, 0, MP4_EXTENSION);
                    } else if (Util.isWvm(srcUrl)) {
                        renameTrack(downloadId, localPath, destUrl, 0, WVM_EXTENSION);
                    }
                }
            }
        }, TRACK_RENAME_RETRY_DERAY);

    }

    /**
     * Stores the final file name, the MP4 duration when it can be read, the byte total and
     * COMPLETE. For example, "/d/abc.mp4_tmp" loses its last four characters and is stored as
     * "abc.mp4".
     */
    private void updateDatabaseWhenReceiveMovie(String srcUrl, String localPath, DownloadManagerData downloadManagerData) {
        Map<String, Object> updateMap3 = new HashMap<String, Object>();

        File file = new File(localPath);
        updateMap3.put("movie_file_name", new File(localPath.substring(0, localPath.length() - TEMPORARY_FILE_PATH.length())).getName());

        // duration取得
        if (Util.isMp4(srcUrl)) {
            // getDurationMP4 returns -1 when no duration was found; in that case duration and its
            // unit are left unchanged in the row.
            long duration = DownloadService.getDurationMP4(file, true);// duration はmp4 box内moovのmvhdより取得、単位は microsecond
            if (duration != -1) {
                Log.d(TAG, "[MP4]duration= " + duration);
                // Integer division truncates: 90,500,000 µs is stored as 90 seconds.
                updateMap3.put("duration", duration / 1000000); // DBに格納するduration単位は second
                updateMap3.put("movie_duration_unit", DownloadDatabaseUtil.DURATION_UNIT_SECOND);
            }
        }
        // DownloadManager reports -1 for the total size when it is unknown, and that value is
        // stored as is.
        updateMap3.put("movie_byte_total", downloadManagerData.getByteTotal());
        updateMap3.put("download_status", PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE);
        DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, updateMap3);
    }

    /**
     * Builds and enqueues one DownloadManager request and returns its download id. The caller keys
     * receivers and retry state on that id.
     */
    protected long enqueueDownloadRequest(Uri uri, Uri destinationUri, String mimeType,
            int flags, String title) {
        Log.enter(TAG, "enqueueDownloadRequest", "title="+title+", srcUri="+uri+", dstUri="+destinationUri);
        final DownloadManager.Request request = new DownloadManager.Request(uri);

        if (RemoteEnv.isCustomUserAgentEnabled()) {
            request.addRequestHeader("User-Agent", HttpTraffic.makeUserAgent(mContext.getApplicationContext(), null, RemoteEnv.isCustomUserAgentAppInfoEnabled()));
        }

        if (null != destinationUri) {
            request.setDestinationUri(destinationUri);    
        }

        request.setTitle(title);

        // Hide system notify and downloads UI for download.
        request.setVisibleInDownloadsUi(false);
        request.setAllowedNetworkTypes(flags);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        if (TextUtils.isEmpty(mimeType)) {
            request.setMimeType("application/octet-stream");
            Log.d(TAG, "no mime type");
        } else {
            request.setMimeType(mimeType);
        }

        // set cookie on download
        String cookie = CookieManager.getInstance().getCookie(uri.toString());
        if (!TextUtils.isEmpty(cookie)){
            Log.d(TAG, "Download cookie set");
            request.addRequestHeader("Cookie", cookie);
        }

        return mDownloadManager.enqueue(request);
    }

    /**
     * Moves the completed temporary file to its final name. It strips "_tmp" from destFilePath,
     * finds the matching non-empty file in the same directory and renames it. While no such file
     * exists it retries every 100 ms until the retry cap fails the row.
     */
    protected void renameTrack(final long downloadId, final String localFilePath, final String destFilePath, final int trackSize, final String extension) {

        Log.enter(TAG, "renameTrack: downloadId:"+downloadId+" localFilePath:"+localFilePath+" destFilePath:"+destFilePath+" trackSize:"+trackSize+" extension:"+extension);

        // The final file is the destination path without its trailing "_tmp", for example
        // "/d/abc.mp4".
        File destFile = new File(destFilePath.substring(0, destFilePath.length() - TEMPORARY_FILE_PATH.length()));

        if(mTrackRenameRetryCount >= TRACK_RENAME_RETRY_COUNT_MAX) {
            Log.e(TAG, "over retry count max:"+TRACK_RENAME_RETRY_COUNT_MAX+" count:"+mTrackRenameRetryCount+ "setStatus DOWNLOAD_STATUS_FAILED");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }

        // The download id is stored again during the wait, so a repeated broadcast for it still
        // passes the filter in onReceiveDownloadMovie.
        if(!isExistDownloadedFile(localFilePath)) {
            Log.e(TAG, "not found local path:"+localFilePath);
            // Not Found Local File. retry.
            mRetryData.setLastDownloadId(downloadId);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTrackRenameRetryCount++;
                    renameTrack(downloadId, localFilePath, destFilePath, trackSize, extension);
                }
            } ,TRACK_RENAME_RETRY_DERAY);
            return;
        }

        String localDirPath = null;
        String startStr = null;
        try {
            // For destFilePath "/d/abc.mp4_tmp" and extension ".mp4", startStr is "abc" and
            // localDirPath comes from the decoded local path. A path without "/" or without the
            // extension throws, and the row fails.
            String decodePath = Uri.decode(localFilePath);
            localDirPath = decodePath.substring(0, decodePath.lastIndexOf("/") );
            startStr = destFilePath.substring(destFilePath.lastIndexOf("/")+1, destFilePath.lastIndexOf(extension) );
        } catch (StringIndexOutOfBoundsException e) {
            Log.e(TAG, "localFilePath invalid. setStatus DOWNLOAD_STATUS_FAILED");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }
        File localDir = new File(localDirPath);

        // ディレクトリ内を走査
        if(localDir.exists() && localDir.isDirectory() && (localDir.listFiles() != null)) {
            File[] files = localDir.listFiles();
            int renamedCount = 0;

            for(File localFile : files) {
                String localFileName = localFile.getName();
                // A match needs both the base name prefix and the "<extension>_tmp" ending. For
                // example, both "abc.mp4_tmp" and "abc-1.mp4_tmp" match "abc" with ".mp4".
                boolean bStartMatched = localFileName.startsWith(startStr);
                boolean bEndMatched = localFileName.endsWith(extension+TEMPORARY_FILE_PATH);

                if(bStartMatched && bEndMatched) {
                    String tmpStr = localFileName.substring(startStr.length(), localFileName.length()-extension.length()-TEMPORARY_FILE_PATH.length() );

                    // An empty middle part or one starting with "-" is accepted. Any other middle
                    // part, such as "d" in "abcd.mp4_tmp", ends the whole scan at once, without
                    // retrying or changing the row.
                    if (tmpStr.isEmpty() || tmpStr.startsWith("-")) {
                    } else {
                        // numbering 後のファイルと判断
                        Log.d(TAG, "not numbering file");
                        return;
                    }

                    Log.d(TAG, "rename localFileName="+localFileName+" size="+localFile.length());
                    // Empty files are skipped. The existing final file is deleted before each
                    // rename, so when several files match, the last one renamed in listFiles order
                    // wins.
                    if(localFile.length() > 0) {
                        if(destFile.exists()) {
                            destFile.delete();
                        }
                        renamedCount++;
                        // 対象ファイルはrenameする
                        renameFile(localFile, destFilePath);
                    }
                }
            }

            Log.d(TAG, "renamedFileCount:"+renamedCount);
            // trackSize <= 0 then deletes every file in the directory ending in the extension plus
            // "_tmp", whichever video it belongs to.
            if (renamedCount > 0) {
                mTrackRenameRetryCount = 0;
                if(trackSize <= 0) {
                    removeDownloadTrackTmpFile(localDirPath, extension);
                }
            } else {
                // Not Found Local File. retry.
                mRetryData.setLastDownloadId(downloadId);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTrackRenameRetryCount++;
                        renameTrack(downloadId, localFilePath, destFilePath, trackSize, extension);
                    }
                } ,TRACK_RENAME_RETRY_DERAY);
            }
            return;
        }

        // Reached only when the directory is missing, not a directory, or unreadable.
        Log.e(TAG, "local Directory not exist. setStatus DOWNLOAD_STATUS_FAILED");
        DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
        DownloadService.stopDownloadServiceIfPossible(mContext);
        return;
    }

    /**
     * Checks the percent-decoded path first and then the raw path, since the path may hold encoded
     * characters. An empty or null path counts as missing.
     */
    private boolean isExistDownloadedFile(String localPath) {
        Log.enter(TAG, "isExistDownloadedFile");
        if(TextUtils.isEmpty(localPath)) {
            return false;
        }

        String decodePath = Uri.decode(localPath);
        File tmpFile = new File(decodePath);
        if(tmpFile.exists()) {
            return true;
        }

        tmpFile = new File(localPath);
        if(tmpFile.exists()) {
            return true;
        }

        return false;
    }

    /**
     * Deletes each file directly in deleteDir whose absolute path ends with extension + "_tmp";
     * subdirectories are not searched.
     */
    private void removeDownloadTrackTmpFile(String deleteDir, String extension) {
        Log.d(TAG, "removeDownloadTrackTmpFile");
        File dir = new File(deleteDir);
        File[] tmpFiles = dir.listFiles();
        for(File f : tmpFiles) {
            if(f!= null) {
                if(f.exists() && f.getAbsolutePath().endsWith(extension+TEMPORARY_FILE_PATH)){
                    Log.d(TAG, "remove tmp file:"+f.getAbsolutePath());
                    f.delete();
                }
            }
        }
    }

    /**
     * 一時ファイルフラグ(_tmp)を付与する
     * クエリを含む場合はパス部分の末尾に、含まない場合は文字列の末尾にフラグを付ける。
     * ex)/video.wvm -> /video.wvm_tmp
     *
     * @param originalPath フラグを付けたいパス
     * @return 末尾に「_tmp」文字列が付いたパス
     */
    protected String changeTemporaryPath(String originalPath) {
        // The query check lets a name like "abc.mp4?k=v" become "abc.mp4_tmp", dropping the query,
        // while "abc.mp4" becomes "abc.mp4_tmp".
        Uri confirmQueryUri = Uri.parse(originalPath);
        if (confirmQueryUri.getQuery() != null && !confirmQueryUri.getQuery().isEmpty()) {
            return confirmQueryUri.getPath()+TEMPORARY_FILE_PATH;
        } else {
            return originalPath+TEMPORARY_FILE_PATH;
        }
    }

    /**
     * desttination must end in "_tmp", whose four characters are cut off to form the target. The
     * target File is returned whatever renameTo reports.
     */
    protected File renameFile(File originalFile, String desttination) {
        File destinationFile = new File(desttination.substring(0, desttination.length() - TEMPORARY_FILE_PATH.length()));
        originalFile.renameTo(destinationFile);
        Log.d(TAG, "renameFile :"+originalFile.getAbsolutePath()+" to "+destinationFile.getAbsolutePath());
        return destinationFile;
    }

    /**
     * Removing before posting keeps at most one check queued, so restarting after each enqueue
     * does not stack checks.
     */
    protected void startDownloadManagerStatusChecker() {
        if (mDownloadManagerStatusChecker == null) {
            return;
        }

        mHandler.removeCallbacks(mDownloadManagerStatusChecker);
        mHandler.postDelayed(mDownloadManagerStatusChecker, RUNNING_RETRY_DERAY);
    }

    protected void stopDownloadManagerStatusChecker() {
        if (mDownloadManagerStatusChecker == null) {
            return;
        }

        mHandler.removeCallbacks(mDownloadManagerStatusChecker);
    }

    /**
     * Removes any other queued copy of itself before checking, so each check decides on its own
     * whether to post the next one.
     */
    private class DownloadManagerStatusChecker implements Runnable {

        @Override
        public void run() {
            mHandler.removeCallbacks(mDownloadManagerStatusChecker);
            checkDownloadManagerStatus();
        }
    }

    /**
     * Polls the current download while it is not yet marked done. PENDING or PAUSED triggers a
     * re-enqueue. Any other status reposts the check every 5 s, and the tenth return from PENDING
     * or PAUSED to RUNNING fails the row.
     */
    private void checkDownloadManagerStatus() {

        Log.d(TAG, "checkDownloadManagerStatus");

        if(mRetryData == null) {
            return;
        }

        if(mRetryData.isDownloaded()) {
            // no check. complete downloaded.
        } else if(mRetryData.getLastDownloadId() >= 0) {
            long downloadId = mRetryData.getLastDownloadId();
            DownloadManagerData downloadManagerData = getDownloadManagerData(downloadId);
            int status = downloadManagerData.getStatus();

            // -1 means DownloadManager has no row for the id, or the query failed before the
            // status was read.
            if(status == -1) {
                Log.e(TAG, "DownloadManager (id:" + downloadId + ") status unknown. setStatus DOWNLOAD_STATUS_FAILED");
                DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                DownloadService.stopDownloadServiceIfPossible(mContext);
                return;
            }

            String retryUrl = null;
            // The retry URL is used only for logging; any non-single retry state is treated as
            // RetryTrackData.
            if(mRetryData instanceof RetrySingleData) {
                retryUrl = ((RetrySingleData)mRetryData).getSrcUrl();
            } else {
                retryUrl = ((RetryTrackData)mRetryData).getLastTrack();
            }

            Log.d(TAG, "url:" + retryUrl +" id:"+downloadId+" status:"+toStatusString(status));

            boolean isRetry = false;
            // This branch does not repost the check; for a single file, the re-enqueue in
            // retryDownload restarts it.
            if(status == DownloadManager.STATUS_PENDING|| status == DownloadManager.STATUS_PAUSED) {
                isRetry = true;
                isLastStatusPendingOrPaused = true;
            } else {
                // For example PENDING, RUNNING, PAUSED, RUNNING counts two recoveries; reaching 10
                // fails the row and resets the count.
                if(isLastStatusPendingOrPaused && status == DownloadManager.STATUS_RUNNING) {
                    // 直前がPENDING/PAUSEDでRUNNINGに復帰した場合はリトライ回数を加算
                    mContentsRequestRetryCount++;
                    Log.d(TAG, "contents retry count:"+mContentsRequestRetryCount);
                }
                isLastStatusPendingOrPaused = false;

                if(mContentsRequestRetryCount >= CONTENTS_REQUEST_RETRY_COUNT_MAX) {
                    Log.e(TAG, "over retry count max:"+CONTENTS_REQUEST_RETRY_COUNT_MAX+" count:"+mContentsRequestRetryCount+ " setStatus DOWNLOAD_STATUS_FAILED");
                    DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                    DownloadService.stopDownloadServiceIfPossible(mContext);
                    mContentsRequestRetryCount = 0;
                    return;
                }
                mHandler.postDelayed(mDownloadManagerStatusChecker, RUNNING_RETRY_DERAY);
            }

            if(isRetry) {
                retryDownload();
            }
        }
    }

    /**
     * Reads status, reason, total size and local URI for one download id. It never returns null:
     * -1 fields mean not found, and after an exception the fields read so far are returned with a
     * null path.
     */
    protected DownloadManagerData getDownloadManagerData(long lastDownloadId) {

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(lastDownloadId);
        Cursor cursor = null;
        int status = -1;
        int reasonId = -1;
        long byteTotal = -1;
        try {
            cursor = mDownloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {

                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                reasonId = cursor.getInt(cursor.getColumnIndex((DownloadManager.COLUMN_REASON)));
                byteTotal = cursor.getLong(cursor.getColumnIndex((DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                String localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                return new DownloadManagerData(lastDownloadId, status, reasonId, byteTotal, localPath);
            }
        } catch (Throwable e) {
            // return the values read so far
            return new DownloadManagerData(lastDownloadId, status, reasonId, byteTotal, null);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // not found
        return new DownloadManagerData(lastDownloadId, -1, -1, -1, null);
    }

    /**
     * Snapshot of one DownloadManager row; -1 in a numeric field means the value was not read.
     */
    protected class DownloadManagerData {

        private long mDownloadId = -1;
        private int mStatus = -1;
        private int mReasonId = -1;
        private long mByteTotal = -1;
        private String mLocalPath = null;

        protected DownloadManagerData(long downloadId, int status, int reasonId, long byteTotal, String localPath) {
            mDownloadId = downloadId;
            mStatus = status;
            mReasonId = reasonId;
            mByteTotal = byteTotal;
            mLocalPath = localPath;
        }

        protected long getDownloadId() {
            return mDownloadId;
        }

        protected int getStatus() {
            return mStatus;
        }

        protected int getReasonId() {
            return mReasonId;
        }

        protected long getByteTotal() {
            return mByteTotal;
        }

        protected String getLocalPath() {
            return mLocalPath;
        }

    }

    /**
     * State shared by enqueue, the status checker, the receiver and retryDownload. lastDownloadId
     * is -1 when no download is current. isDownloaded stops checks and retries. isRetrying makes
     * the receiver drop broadcasts during a re-enqueue.
     */
    protected class RetryData {
        protected long lastDownloadId = -1;
        protected boolean isDownloaded = false;
        protected boolean isRetrying = false;

        public long getLastDownloadId() {
            return lastDownloadId;
        }

        public void setLastDownloadId(long lastDownloadId) {
            this.lastDownloadId = lastDownloadId;
        }

        public boolean isDownloaded() {
            return isDownloaded;
        }

        public void setDownloaded(boolean isDownloaded) {
            this.isDownloaded = isDownloaded;
        }

        public boolean isRetrying() {
            return isRetrying;
        }

        public void setRetrying(boolean isRetrying) {
            this.isRetrying = isRetrying;
        }
    }

    /**
     * Retry state for track-based downloads. The given list is stored as is, and retryDownload
     * inserts the last track at its front in place.
     */
    protected class RetryTrackData extends RetryData {
        private List<String> lastTrackList = new ArrayList<String>();
        private String lastTrack;

        public RetryTrackData(List<String> lastTrackList, String lastTrack, long downloadId) {
            this.lastTrackList = lastTrackList;
            this.lastTrack = lastTrack;
            this.lastDownloadId = downloadId;
            this.isDownloaded = false;
            this.isRetrying = false;
        }

        public List<String> getLastTrackList() {
            return lastTrackList;
        }

        public String getLastTrack() {
            return lastTrack;
        }
    }

    /**
     * Retry state for one movie file; srcUrl is what retryDownload enqueues again.
     */
    private class RetrySingleData extends RetryData {

        private String srcUrl;

        public RetrySingleData(String srcUrl, long downloadId) {
            this.srcUrl = srcUrl;
            this.lastDownloadId = downloadId;
            this.isDownloaded = false;
            this.isRetrying = false;
        }

        public String getSrcUrl() {
            return srcUrl;
        }

    }

    /**
     * Discards the current download and requests it again. The cap is checked before incrementing,
     * so 720 retries run and the 721st call fails the row and drops the receiver. The counter
     * rises even when no retry follows.
     */
    private void retryDownload() {
        Log.d(TAG, "retryDownload");

        if(mTrackRequestRetryCount >= TRACK_REQUEST_RETRY_COUNT_MAX) {
            Log.e(TAG, "over retry count max:"+TRACK_REQUEST_RETRY_COUNT_MAX+" count:"+mTrackRequestRetryCount+" setStatus DOWNLOAD_STATUS_FAILED");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);

            if (mContext != null && mContext instanceof DownloadService) {
                DownloadService downloadService = (DownloadService) mContext;
                downloadService.removeDownloadReceiverMap(mRetryData.getLastDownloadId());
            }

            DownloadService.stopDownloadServiceIfPossible(mContext);
            mTrackRequestRetryCount = 0;
            return;
        }
        mTrackRequestRetryCount++;

        if(mRetryData == null) {
            return;
        }
        if(mRetryData.isDownloaded()) {
            // no check. complete downloaded.
        } else if(mRetryData.getLastDownloadId() >= 0) {
            // isRetrying is set before the old id is removed, so a broadcast for the removed
            // download meanwhile is ignored by onReceiveDownloadMovie.
            mRetryData.setRetrying(true);

            // DownloadManager.remove cancels the download and deletes its partial file, and the
            // old receiver entry is dropped.
            mDownloadManager.remove(mRetryData.getLastDownloadId());

            if (mContext != null && mContext instanceof DownloadService) {
                DownloadService downloadService = (DownloadService) mContext;
                downloadService.removeDownloadReceiverMap(mRetryData.getLastDownloadId());
            }

            if(mRetryData instanceof RetryTrackData) {

                RetryTrackData retryData = (RetryTrackData)mRetryData;
                Log.d(TAG, "retryUrl:" + retryData.getLastTrack() +" TrackRetryCount:"+mTrackRequestRetryCount+" ContentsRetryCount:"+mContentsRequestRetryCount);

                List<String> lastTrackList = retryData.getLastTrackList();
                // With an empty track list nothing is re-requested, and isRetrying stays true, so
                // broadcasts keep being ignored.
                if(lastTrackList == null || lastTrackList.isEmpty()) {

                } else {
                    String lastUrl = retryData.getLastTrack();
                    if(lastUrl != null) {
                        lastTrackList.add(0, lastUrl);
                    }
                    // Only HLS and DASH tracks are passed on, through retryTrackList, which the
                    // subclass supplies.
                    if (Util.isHlsTrack(retryData.getLastTrack())) {
                        retryTrackList(lastTrackList);
                    } else if (Util.isDashTrack(retryData.getLastTrack())) {
                        retryTrackList(lastTrackList);
                    }
                }
            } else if(mRetryData instanceof RetrySingleData) {

                RetrySingleData retryData = (RetrySingleData)mRetryData;
                Log.d(TAG, "retryUrl:" + retryData.getSrcUrl() +" TrackRetryCount:"+mTrackRequestRetryCount+" ContentsRetryCount:"+mContentsRequestRetryCount);
                // Re-enqueuing replaces mRetryData with a fresh RetrySingleData, which clears
                // isRetrying and restarts the checker.
                startDownloadSingleMovie(retryData.getSrcUrl());
            }
        }
    }

    /**
     * Used only for logging; returns null for -1 and any other value that is not a DownloadManager
     * status.
     */
    private String toStatusString(int status) {
        switch(status) {
            case DownloadManager.STATUS_FAILED:
                return "FAILED";
            case DownloadManager.STATUS_PAUSED:
                return "PAUSED";
            case DownloadManager.STATUS_PENDING:
                return "PENDING";
            case DownloadManager.STATUS_RUNNING:
                return "RUNNING";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "SUCCESSFUL";
            default:
                return null;

        }
    }
}
