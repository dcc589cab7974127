/*
 * Downloads a DASH video in stages. It fetches the MPD manifest over HTTP, saves it under the
 * video's folder, parses it with ExoPlayer's DashManifestParser and collects one index URL per
 * Representation of the manifest's first Period. A background thread then sends a HEAD request for
 * every track to sum their sizes and stores the total. It then hands the tracks to the Android
 * DownloadManager one at a time. Each completion broadcast reaches a receiver that records the
 * bytes on disk and enqueues the next track, so the shrinking remaining list drives the loop until
 * it is empty and the row is marked complete. Failures along the way set the row to the failed
 * status and ask DownloadService to stop.
 */
package jp.co.welnono.ulizaplayer.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.PlayerContract;
import jp.co.welnono.ulizaplayer.PlayerStartParam;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * DASHのTrackを扱うDownloadTask
 */
public class DownloadDashTask extends DownloadTask {
    private final static String TAG = DownloadDashTask.class.getSimpleName();
    /**
     * Finished track files end in this suffix. It is used both to total the bytes on disk
     * (alongside the same suffix plus "_tmp") and as the extension handed to renameTrack.
     */
    private final static String DASH_TRACK_EXTENSION = ".mp4";

    /**
     * All arguments go unchanged to DownloadTask, which owns the shared fields used below
     * (mContext, mDatabaseUri, mDestUri, mVideoId, mRetryData and others).
     */
    public DownloadDashTask(Context context, String videoId, Uri srcMovieUri, Uri destUri, String localFileName, Uri databaseUri, int allowedNetworkTypesFlags, PlayerStartParam playerStartParam, DownloadManager downloadManager) {
        super(context, videoId, srcMovieUri, destUri, localFileName, databaseUri, allowedNetworkTypesFlags, playerStartParam, downloadManager);
    }

    /**
     * A fresh DASH download always starts from the manifest, never directly from tracks.
     */
    @Override
    public void startDownloadMovie2(String srcUrl) {
        startDownloadDashManifest(srcUrl);
    }

    /**
     * A retry resumes with the tracks still left and skips the manifest fetch and the HEAD size
     * check.
     */
    @Override
    public void retryTrackList(List<String> remainingTrackList) {
        startDownloadDashTrack(remainingTrackList);
    }

    /**
     * The check looks only at the URL path, so a query string does not affect it; a non-MPD path
     * fails the row before any network call. The GET is asynchronous, so the database update
     * further down runs as soon as the request is sent, before any response arrives.
     */
    private void startDownloadDashManifest(String srcUrl) {
        Log.enter(TAG, "startDashDownload", "srcUrl=" + srcUrl);
        if (!Util.isDash(Uri.parse(srcUrl).getPath())) {
            Log.e(TAG, "startDashDownload: srcUrl might not be MPD. setStatus DOWNLOAD_STATUS_FAILED");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }
        // For videoId "abc" this is "abc/media.mpd". The same relative name is stored as
        // movie_file_name and, after changeTemporaryPath, becomes the destination path.
        final String mediaFileName = mVideoId + "/media.mpd";
        final Uri destPathUri = Uri.withAppendedPath(mDestUri, changeTemporaryPath(mediaFileName));
        // The parent folder must exist before Util.saveFile writes into it; the mkdirs result is
        // not checked.
        File destDir = new File(destPathUri.getPath()).getParentFile();
        destDir.mkdirs();

        HttpTraffic httpTraffic = new HttpTraffic(mContext.getApplicationContext());
        httpTraffic.method = "GET";
        httpTraffic.url = srcUrl;
        httpTraffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic httpTraffic, int responseCode, Exception exception) {
                Log.enter(TAG, "onResponse", "MPD");
                // A thrown exception or any code other than 200 (for example 206 or 304) counts as
                // failure.
                if (exception != null || responseCode != HttpURLConnection.HTTP_OK) {
                    DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                    DownloadService.stopDownloadServiceIfPossible(mContext);
                    return;
                }
                File destFile = new File(destPathUri.getPath());
                // When the response has no body, nothing is written, saveFileResult stays true and
                // parsing continues with the destination path.
                boolean saveFileResult = true;
                if (httpTraffic.getResponseData() != null) {
                    saveFileResult = Util.saveFile(destFile, httpTraffic.getResponseData());
                }
                if (!saveFileResult) {
                    DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                    DownloadService.stopDownloadServiceIfPossible(mContext);
                    return;
                }
                // The request URL is passed on as the base for resolving relative URLs inside the
                // manifest.
                onReceiveDownloadMpd(httpTraffic.url, destPathUri.getPath());
            }
        });

        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put("movie_src_url", srcUrl);
        updateMap.put("movie_file_name", mediaFileName);
        DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, updateMap);

        Log.v(TAG, "start download : " + destPathUri.getPath());
    }

    /**
     * The parser reads the File returned by renameFile, not necessarily destUrl. Parse errors fail
     * the row. On success, the track URLs are gathered on this thread and the HEAD checks are
     * moved to a new thread.
     */
    private void onReceiveDownloadMpd(final String srcUrl, final String destUrl) {
        Log.enter(TAG, "onReceiveDownloadMpd", "destUrl=" + destUrl);
        File mpdFile = new File(destUrl);
        mpdFile = renameFile(mpdFile, destUrl);
        DashManifest dashManifest = null;
        DashManifestParser dashManifestParser = new DashManifestParser();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(mpdFile);
            // Giving the manifest's own URL as the base URI lets relative BaseURL entries resolve
            // against the manifest's location.
            dashManifest = dashManifestParser.parse(Uri.parse(srcUrl), fileInputStream);
        } catch (IOException ioException) {
            Log.e(TAG, "onReceiveDownloadMpd: Unable to parse MPD. setStatus DOWNLOAD_STATUS_FAILED", ioException);
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        } finally {
            // The stream is closed on both the success and the parse-failure path; an error while
            // closing is ignored.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        // A manifest with more than one Period is rejected, because only getPeriod(0) is read
        // below.
        final int periodCount = dashManifest.getPeriodCount();
        if (periodCount > 1) {
            Log.e(TAG, "onReceiveDownloadMpd: more than one Period in manifest, aborting download. setStatus DOWNLOAD_STATUS_FAILED");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }

        // Integer division truncates to whole seconds, e.g. 125900 ms becomes 125. This matches
        // the "second" unit that updateDatabaseWithDuration writes.
        DownloadDatabaseUtil.updateDatabaseWithDuration(mContext, mDatabaseUri, dashManifest.durationMs / 1000);
        Log.d(TAG, "[DASH]duration= " + dashManifest.durationMs);

        // Tracks are listed in adaptation-set order, then representation order, and this becomes
        // the download order.
        final List<String> trackList = new ArrayList<>();
        final List<AdaptationSet> adaptationSetList = dashManifest.getPeriod(0).adaptationSets;
        for (AdaptationSet adaptationSet : adaptationSetList) {
            final List<Representation> representationList = adaptationSet.representations;
            for (Representation representation : representationList) {
                final RangedUri indexUri = representation.getIndexUri();
                // One Representation without an index URI aborts the whole download before any
                // track is queued.
                if (indexUri == null) {
                    Log.e(TAG, "onReceiveDownloadMpd: Representation has no index URI. setStatus DOWNLOAD_STATUS_FAILED");
                    DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                    DownloadService.stopDownloadServiceIfPossible(mContext);
                    return;
                }
                // Joins the index URI with the representation's base URL into the URL string that
                // is later fetched; only this string is kept per track.
                final String url = indexUri.resolveUriString(representation.baseUrl);
                Log.d(TAG, "onReceiveDownloadMpd: Adding track: " + url);
                trackList.add(url);
            }
        }
        // The HEAD requests in calcContentLength run synchronously, so they are moved off the
        // thread that delivered the manifest response.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkTrackTotalBytesAndStartDownload(trackList);
            }
        }).start();
    }

    /**
     * A result of 0 means calcContentLength already marked the row failed, so this method just
     * stops. An empty track list also sums to 0 and returns here without changing the status.
     */
    private void checkTrackTotalBytesAndStartDownload(List<String> trackList) {
        Log.enter(TAG, "checkTrackTotalBytesAndStartDownload", "");

        long totalBytes = calcContentLength(trackList);
        if (totalBytes == 0) {
            return;
        }

        Log.d(TAG, "checkTrackTotalBytesAndStartDownload: totalBytes=" + totalBytes);
        Map<String, Object> updateMap = new HashMap<>();
        // Boxed as a Long, so updateDatabaseWithMap writes it as a long value.
        updateMap.put("movie_byte_total", totalBytes);
        DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, updateMap);

        startDownloadDashTrack(trackList);
    }

    /**
     * Sums the Content-Length of a HEAD response for each track, e.g. 1000 + 2500 + 400 = 3900.
     * The first track reporting zero or a negative length marks the row failed, stops the service
     * and returns 0 without checking the rest.
     */
    private long calcContentLength(List<String> trackList) {
        long totalBytes = 0;
        for (String trackUrl : trackList) {
            HttpTraffic httpTraffic = new HttpTraffic(mContext.getApplicationContext());
            httpTraffic.method = "HEAD";
            httpTraffic.url = trackUrl;
            httpTraffic.sendRequestSync();
            int contentLength = httpTraffic.responseContentLength;

            // A non-positive length for any track fails the download.
            if (contentLength <= 0) {
                Log.e(TAG, "checkTrackTotalBytesAndStartDownload: Unable to check length: trackUrl=" + trackUrl + " setStatus DOWNLOAD_STATUS_FAILED");
                DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                DownloadService.stopDownloadServiceIfPossible(mContext);
                return 0;
            }
            totalBytes = totalBytes + contentLength;
        }
        return totalBytes;
    }

    /**
     * Downloads one track per call. It takes the first URL off the list and names the local file
     * after the URL's last path segment: a path ending in /seg/track1.mp4 becomes
     * <videoId>/track1.mp4 after changeTemporaryPath. It then enqueues the file with
     * DownloadManager and registers a receiver for the result. A null list fails the row; an empty
     * list means every track finished.
     */
    private void startDownloadDashTrack(List<String> remainingTrackList) {
        Log.enter(TAG, "startDownloadDashTrack", "");

        if (remainingTrackList == null) {
            Log.e(TAG, "trackList should not be null. setStatus DOWNLOAD_STATUS_FAILED");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        } else if (remainingTrackList.isEmpty()) {
            Log.d(TAG, "trackList is empty, completed download");
            // Completion only updates the status; the service is not asked to stop on this path.
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE);
            return;
        }

        // remove(0) shortens the caller's list in place. The receiver built below takes its own
        // copy of what is left.
        final Uri srcTrackUri = Uri.parse(remainingTrackList.remove(0));
        final String trackFileName = srcTrackUri.getLastPathSegment();
        Uri destTrackUri = Uri.withAppendedPath(mDestUri, changeTemporaryPath(mVideoId + "/" + trackFileName));

        long downloadId = enqueueDownloadRequest(srcTrackUri, destTrackUri, null, mAllowedNetworkTypesFlags, "Movie");
        final String srcUrl = srcTrackUri.toString();
        final String destUrl = destTrackUri.getPath();
        final List<String> trackList = remainingTrackList;
        // The receiver captures this track's source and destination and routes its broadcast into
        // onReceiveDownloadDashTrack with its private copy of the remaining list.
        DownloadReceiver dashTrackDownloadReceiver = new DashTrackDownloadReceiver(mRowId, srcUrl, destUrl, trackList) {
            public void onReceive(Context context, Intent intent) {
                onReceiveDownloadDashTrack(context, intent, srcUrl, destUrl, this.remainingTrackList);
            }
        };

        // The receiver is registered under this download id only when the context is a
        // DownloadService; otherwise nothing here registers it.
        if (mContext != null && mContext instanceof DownloadService) {
            ((DownloadService) mContext).putDownloadReceiverMap(downloadId, dashTrackDownloadReceiver);
        }

        // mRetryData is replaced only when one already exists. The new record holds the remaining
        // tracks, this track's URL and its download id, so a retry can resume from it.
        if (mRetryData != null) {
            mRetryData = new RetryTrackData(trackList, srcUrl, downloadId);
        }
        startDownloadManagerStatusChecker();

        Map<String, Object> updateMap = new HashMap<>();
        // movie_download_id holds the id of the track currently downloading and is overwritten for
        // each track.
        updateMap.put("movie_download_id", downloadId);
        DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, updateMap);

        Log.v(TAG, "start download : " + destTrackUri.getPath() + "downloadId:" + downloadId);
    }

    /**
     * Handles one DownloadManager broadcast for a track. Retry bookkeeping gates it first:
     * broadcasts are ignored while a retry is in progress, or when a last id is recorded (anything
     * but -1) and differs from the broadcast's id.
     */
    private void onReceiveDownloadDashTrack(Context context, Intent intent, String srcUrl, String destUrl, final List<String> remainingTrackList) {
        Log.enter(TAG, "onReceiveDownloadDashTrack", "srcUrl=" + srcUrl + ", destUrl=" + destUrl);
        // The id is -1 when the intent carries no download-id extra.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (mRetryData != null) {
            if (mRetryData.isRetrying()) {
                return;
            } else if (mRetryData.getLastDownloadId() != -1 && mRetryData.getLastDownloadId() != downloadId) {
                Log.d(TAG, "Receive downloadid:" + downloadId + " is not equal retryData downloadid:" + mRetryData.getLastDownloadId());
                return;
            }
            mRetryData.setLastDownloadId(-1);
            mRetryData.setDownloaded(true);
        }
        stopDownloadManagerStatusChecker();
        // A completion broadcast resets the per-track request retry counter.
        mTrackRequestRetryCount = 0;

        DownloadManagerData downloadManagerData = getDownloadManagerData(downloadId);
        if (downloadManagerData == null) {
            Log.e(TAG, "Unable to find record: downloadId=" + downloadId + " setStatus DOWNLOAD_STATUS_FAILED");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }

        final int trackSize = remainingTrackList.size();
        final String path;
        final String destPath = destUrl;
        final String extension = DASH_TRACK_EXTENSION;
        int status = downloadManagerData.getStatus();

        // The broadcast arrived while the download is still running. The id is stored so the
        // same-id check passes on re-entry, and the handler runs again after 5 seconds with the
        // same arguments. The new Handler uses the current thread's Looper.
        if (status == DownloadManager.STATUS_RUNNING) {
            Log.d(TAG, "DownloadManager (id:" + downloadId + ") status is RUNNING. onReceive Retry");
            mRetryData.setLastDownloadId(downloadId);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onReceiveDownloadDashTrack(context, intent, srcUrl, destUrl, remainingTrackList);
                }
            }, 5000L);
            return;
        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
            Log.d(TAG, "Download was successful");
            isLastStatusPendingOrPaused = false;

            String localPath = downloadManagerData.getLocalPath();
            // Drops the first seven characters of the reported local path; the rest is the source
            // later handed to renameTrack.
            localPath = localPath.substring(7, localPath.length());
            final File destTrackFile = new File(destUrl);
            // Bytes downloaded are recounted from disk: finished and "_tmp" files in the track's
            // folder together. The count is stored only when positive.
            long totalBytes = Util.getTotalBytesUnderDir(destTrackFile.getParentFile(), DASH_TRACK_EXTENSION);
            totalBytes += Util.getTotalBytesUnderDir(destTrackFile.getParentFile(), DASH_TRACK_EXTENSION + "_tmp");
            Log.d(TAG, "File existing, total bytes=" + totalBytes);
            if (totalBytes > 0) {
                Map<String, Object> updateMap = new HashMap<>();
                updateMap.put("movie_byte_downloaded", totalBytes);
                DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, updateMap);
                Log.d(TAG, "Updating downloaded totalBytes=" + totalBytes);
            }

            // The next track is enqueued before this track's rename is scheduled below.
            startDownloadDashTrack(remainingTrackList);
            path = localPath;
        } else if (status == DownloadManager.STATUS_FAILED) {
            Log.e(TAG, "Download was failed. setStatus DOWNLOAD_STATUS_FAILED");
            path = null;
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            if (mContext != null && mContext instanceof DownloadService) {
                ((DownloadService) mContext).removeDownloadReceiverMap(downloadId);
            }
            DownloadService.stopDownloadServiceIfPossible(mContext);
        } else {
            // Other statuses, such as pending or paused, set no path, so nothing is renamed.
            path = null;
        }

        // The rename is deferred by 100 ms on mHandler and happens only on the successful branch,
        // the only one that sets path.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (path != null && destPath != null) {
                    renameTrack(downloadId, path, destPath, trackSize, extension);
                }
            }
        }, 100L);
    }

    /**
     * Abstract so each use supplies onReceive. Every instance holds its own snapshot of the
     * remaining track list, so later changes to the list it was built from do not reach it.
     */
    abstract class DashTrackDownloadReceiver extends DownloadReceiver {

        final List<String> remainingTrackList;

        public DashTrackDownloadReceiver(long rowId, List<String> remainingTrackList) {
            this(rowId, null, null, remainingTrackList);
        }

        public DashTrackDownloadReceiver(long rowId, String srcUrl, String destUrl, List<String> remainingTrackList) {
            super(rowId, srcUrl, destUrl);
            // A null list makes the ArrayList copy constructor throw NullPointerException.
            this.remainingTrackList = new ArrayList<>(remainingTrackList);
        }
    }
}
