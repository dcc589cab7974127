/*
 * Downloads an HLS video for offline playback as a chain of asynchronous callbacks.
 * AsyncDownloadPlaylist fetches the playlist and hands it to onReceiveDownloadM3u8, which makes
 * key URIs absolute, optionally writes a 360 playlist, rewrites key URIs to hashes, saves the
 * result and calls downloadAESKey. AsyncDownloadAESKey fetches each distinct key, encrypts it with
 * a key and IV kept in default SharedPreferences and stores it under a hashed file name; its
 * callback re-reads the saved playlist and starts the segments. Segments go through
 * DownloadManager one per call: each completion broadcast reaches onReceiveDownloadHlsTrack, which
 * enqueues the next from the remaining list until it is empty. Progress, the current download id
 * and the final status go to the database row at mDatabaseUri, while mRetryData and the service's
 * receiver map track the segment in flight.
 */
package jp.co.welnono.ulizaplayer.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.util.UriUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.PlayerContract;
import jp.co.welnono.ulizaplayer.PlayerStartParam;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Downloads an HLS stream in steps: the media playlist (following at most one master-to-variant
 * switch), its AES keys, then each .ts segment one at a time through DownloadManager. Failures
 * write DOWNLOAD_STATUS_FAILED and ask the service to stop.
 */
public class DownloadHLSTask extends DownloadTask {
    private final static String TAG = DownloadHLSTask.class.getSimpleName();

    /**
     * Suffix that identifies segment files, both when counting finished files or bytes under the
     * video folder and when renaming a finished track.
     */
    private final static String HLS_TRACK_EXTENSION = ".ts";
    /** 360ダウンロード用保存ディレクトリ */
    private static final String PRIVATE_DIRACTRY_HLS_KEY_FOR_360 = "/Uliza360Keys";
    /** 360再生用playlist */
    private final static String HLS_360_PLAYLIST_FILENAME = "media_360.m3u8";

    /**
     * Only forwards to DownloadTask; all paths and flags used below (mDestUri, mDatabaseUri,
     * mAllowedNetworkTypesFlags, meta) are held by the base class.
     */
    public DownloadHLSTask(Context context,  String videoId, Uri srcUri, Uri dstUri, String whiteList, Uri databaseUri, int networkTypes, PlayerStartParam meta, DownloadManager downloadManager) {
        super(context, videoId, srcUri, dstUri, whiteList, databaseUri, networkTypes, meta, downloadManager);
    }

    @Override
    public void startDownloadMovie2(String url) {
        // The HLS chain always starts with the playlist, never with segments; segments are only
        // reached after the playlist and keys succeed.
        startDownloadHlsPlaylist(url);
    }

    @Override
    public void retryTrackList(List<String> trackList) {
        // Restarts segment downloading from the given list without re-fetching the playlist or
        // keys; an empty list completes the download and null fails it.
        startDownloadHlsTrack(trackList);
    }

    /**
     * Validates the URL suffix, prepares the temporary playlist path under the video's folder,
     * starts the background fetch and records the source URL and playlist file name in the row.
     * The row update runs right after the task is started, not after it finishes.
     */
    private void startDownloadHlsPlaylist(String srcUrlString) {
        Log.enter(TAG, "startHlsDownload", "srcUrl=" + srcUrlString);
        // validate m3u8
        Uri srcUri = Uri.parse(srcUrlString);
        String lastPathSegment = srcUri.getLastPathSegment();
        // The check looks only at the last path segment, so a query string does not affect it; a
        // URL that fails it marks the row failed before any network request.
        if (!Util.isHls(lastPathSegment)) {
            Log.e(TAG, "startHlsDownload: srcUrl might not be m3u8. setStatus DOWNLOAD_STATUS_FAILED");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }
        // set destnation path
        final String playlistFileName = mVideoId + "/media.m3u8";
        // The playlist is first written under the temporary name; onReceiveDownloadM3u8 later
        // writes the final copy and deletes this one.
        final Uri destPathUri = Uri.withAppendedPath(mDestUri, changeTemporaryPath(playlistFileName));
        // make directory
        File file = new File(destPathUri.getPath());
        // Creates the video folder that also receives key files and segments, so it must exist
        // before anything else is saved there.
        file.getParentFile().mkdirs();
        // call downloader
        DownloadService.IDownloadListener listener = new DownloadService.IDownloadListener() {
            @Override
            public void onDone(boolean success, List<String> destPathList) {
                Log.enter(TAG, "onDone", "");
            }

            @Override
            public void onDone(boolean success, String destPathString) {
                onReceiveDownloadM3u8(success, destPathString, destPathUri.getPath());
            }
        };
        // Only the string callback is used; it gets the URL actually downloaded, which is the
        // first variant's URL when the source was a master playlist.
        new AsyncDownloadPlaylist(mContext.getApplicationContext(), srcUrlString, destPathUri.getPath(), listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // save row data
        Map<String, Object> update = new HashMap<String, Object>();
        // movie_src_url keeps the URL given by the caller even if a variant is later downloaded
        // instead; movie_file_name is replaced by the 360 name for panorama content.
        update.put("movie_src_url", srcUrlString);
        update.put("movie_file_name", playlistFileName);
        DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, update);
        Log.v(TAG, "start download : " + destPathUri.getPath());
    }

    /**
     * Receives the URL the playlist came from and the temporary file path. It parses twice: once
     * from the file to get segments, and again from the text after key URIs were made absolute, so
     * that later steps see absolute key URIs in the parsed segments.
     */
    private void onReceiveDownloadM3u8(boolean success, String orignalUrlString, String destPathString) {
        Log.enter(TAG, "onReceiveDownload m3u8", "destUrlString=" + destPathString);
        if (!success) {
            Log.e(TAG, "onReceiveDownload m3u8: download failed. setStatus DOWNLOAD_STATUS_FAILED");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }

        File playlistFile = new File(destPathString);

        FileInputStream inputStream = null;
        // The same parser instance is reused for both parses below.
        HlsPlaylistParser parse = new HlsPlaylistParser();
        HlsPlaylist playlist;

        try {
            inputStream = new FileInputStream(playlistFile);
            playlist = parse.parse(Uri.parse(orignalUrlString), inputStream);
        } catch (IOException e) {
            Log.e(TAG, "onReceiveDownload m3u8: Unable to parse m3u8. setStatus DOWNLOAD_STATUS_FAILED", e);
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        // AsyncDownloadPlaylist only saves a media playlist, so a master here also ends the
        // download as failed rather than following it.
        if(playlist instanceof HlsMasterPlaylist ){
            Log.d(TAG,"onReceiveDownload m3u8: playlist type is not media.");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }
        // Returns null for a playlist without segments, so an empty media playlist also fails
        // here.
        String playlistStr = resolveKeyUrlInPlaylist((HlsMediaPlaylist)playlist,playlistFile,orignalUrlString);
        if(TextUtils.isEmpty(playlistStr)){
            Log.d(TAG,"onReceiveDownload m3u8: Unable to parse m3u8. setStatus DOWNLOAD_STATUS_FAILED");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }
        HlsMediaPlaylist mediaPlaylist;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            // The parser is given the variant URL as base again so relative segment URLs resolve
            // the same way as in the first parse.
            byteArrayInputStream = new ByteArrayInputStream(playlistStr.getBytes("utf-8"));
            mediaPlaylist = (HlsMediaPlaylist) parse.parse(Uri.parse(orignalUrlString), byteArrayInputStream);
        } catch (IOException e) {
            Log.e(TAG, "onReceiveDownload m3u8: Unable to parse m3u8. setStatus DOWNLOAD_STATUS_FAILED", e);
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        } finally {
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        Map<String, Object> update = new HashMap<String, Object>();
        // Only panorama content gets the extra playlist; its segment URLs become bare file names
        // and its keys point into the private key folder, and the row then names it as the movie
        // file.
        if(meta != null && meta.getPanoramaParam() != null ){
            String playlistString360 = generate360PlaylistStr(mediaPlaylist,playlistStr);
            if(TextUtils.isEmpty(playlistString360)){
                return;
            }
            File playlistFile360 = new File(playlistFile.getParent(),HLS_360_PLAYLIST_FILENAME);
            Util.saveFile(playlistFile360,playlistString360);
            update.put("movie_file_name", mVideoId + "/" + HLS_360_PLAYLIST_FILENAME);
        }
        // keyのURLをHash値に変換して保存
        playlistStr = replaceKeyUrlToHashString(playlistStr,mediaPlaylist);

        // Drops the last four characters, the temporary suffix, so the hashed-key playlist lands
        // at the final name beside the temporary file, which is then deleted.
        String m3u8HashPath = destPathString.substring(0, destPathString.length() - 4);
        Util.saveFile(new File(m3u8HashPath), playlistStr);
        //拡張子hash化したmedia.m3u8を削除
        if (playlistFile.exists()) {
            playlistFile.delete();
        }
        Log.d(TAG, "[HLS]duration= " + (mediaPlaylist.durationUs / 1000000)); // based on microseconds
        // Integer division truncates: a durationUs of 125,400,000 is stored as 125 with the unit
        // set to seconds.
        update.put("duration", mediaPlaylist.durationUs / 1000000); // based on microseconds
        update.put("movie_duration_unit", DownloadDatabaseUtil.DURATION_UNIT_SECOND);
        DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, update);
        // Keys are fetched using the parse from before hashing, so their URIs are still the
        // absolute ones; the saved playlist path tells the key task which folder and version to
        // use.
        downloadAESKey(mediaPlaylist,orignalUrlString,m3u8HashPath);
    }

    /**
     * Builds the 360 playlist text by replacing each segment URL with its last path segment and
     * each key URI with its double-hashed private path. String.replace swaps every occurrence, so
     * a repeated URL is handled on its first segment. Returns null for null or empty input or no
     * segments.
     */
    private String generate360PlaylistStr(HlsMediaPlaylist playlist,String playlistStr ){
        if(playlist == null || playlistStr == null || playlistStr.isEmpty()){
            return null;
        }
        List<HlsMediaPlaylist.Segment> segmentList = playlist.segments;
        if(segmentList.isEmpty()){
            return null;
        }
        Log.d(TAG,"playlistString:\n"+playlistStr);
        String preEncryptionKeyUri =  ""; //直前のEncryptionKeyURL

        for (HlsMediaPlaylist.Segment segment : segmentList) {
            String segmentUrl =  segment.url;
            String replaceString =  Uri.parse(segment.url).getLastPathSegment();
            Log.d(TAG,"segmentUrl : "+segment.url +"replaceString : "+replaceString);
            // A segment without a URL or last path segment ends the loop, and the text is returned
            // with only the earlier segments rewritten.
            if(segmentUrl ==null || replaceString ==null ){
                break;
            }
            if(!segmentUrl.equals(replaceString)){
                playlistStr = playlistStr.replace(segment.url,replaceString);
            }
            if (segment.fullSegmentEncryptionKeyUri != null && !segment.fullSegmentEncryptionKeyUri.isEmpty()) {
                // A key URI is rewritten only when it differs from the previous segment's key, so
                // a run of segments sharing one key costs one replace.
                if(!segment.fullSegmentEncryptionKeyUri.equals(preEncryptionKeyUri)){
                    String encryptionKeyUriString = segment.fullSegmentEncryptionKeyUri;
                    String replaceKeyUriString = changeLocalKeyFilePath(encryptionKeyUriString);
                    Log.d(TAG,"encryptionKeyUriString:"+encryptionKeyUriString +"replaceKeyUriString:"+replaceKeyUriString);
                    playlistStr = playlistStr.replace(encryptionKeyUriString,replaceKeyUriString);
                }
                // Segments without a key leave the remembered key unchanged, so A, none, A still
                // replaces A only once.
                preEncryptionKeyUri = segment.fullSegmentEncryptionKeyUri;
            }

        }
        Log.d(TAG,"playlistString:\u00a5n"+playlistStr);
        return playlistStr;
    }

    /**
     * ポートレートKeyファイルのパスを取得する
     * @param rawString raw Keyファイルパス
     * @return Keyファイルパス
     */
    private String changeLocalKeyFilePath(String rawString){
        // The raw URI is hashed, then the hash itself is hashed again; the result is the file name
        // inside the private 360 key folder.
        String encPath = Util.generateHashString(rawString);
        // hash twice
        encPath = Util.generateHashString(encPath);
        String tmpStr = AppSettings.getPrivateSavePath() + PRIVATE_DIRACTRY_HLS_KEY_FOR_360 + File.separator + encPath;
        Log.d(TAG,"privateLocalKeyPath="+tmpStr);
        return tmpStr;
    }
    /**
     * Rewrites each key URI in the file text to its form resolved against the playlist URL.
     * Returns null on no segments, an unreadable or empty file, or any runtime error while editing
     * the text, which the caller treats as a failed download.
     */
    private String resolveKeyUrlInPlaylist(HlsMediaPlaylist playlist, File playlistFile, String orignalUrlString){
        Log.d(TAG, "resolveKeyUrlInPlaylist");
        if (playlist == null ){
            return null;
        }
        List<HlsMediaPlaylist.Segment> segmentList = playlist.segments;
        if(segmentList.isEmpty()){
            return null;
        }
        String playlistString = Util.loadFileToString(playlistFile);
        if(playlistString == null || playlistString.isEmpty()){
            Log.e(TAG, "load playlist Error");
            return null;
        }
        try {
            String preEncryptionKeyUri = ""; //直前のEncryptionKeyURL
            // Searching resumes after the last inserted text, so a resolved URI that still
            // contains the original text is not matched again.
            int searchFrom = 0;
            for (HlsMediaPlaylist.Segment segment : segmentList) {
                if (segment.fullSegmentEncryptionKeyUri != null
                        && !preEncryptionKeyUri.equals(segment.fullSegmentEncryptionKeyUri)) {
                    String encryptionKeyUri =  UriUtil.resolve(orignalUrlString, segment.fullSegmentEncryptionKeyUri);
                    Log.d(TAG, "key url : " + segment.fullSegmentEncryptionKeyUri + " replace to : " + encryptionKeyUri);
                    // Only the next occurrence after the previous replacement is replaced, once per
                    // run of consecutive segments sharing a key. The texts are used literally.
                    int index = playlistString.indexOf(segment.fullSegmentEncryptionKeyUri, searchFrom);
                    if (index >= 0) {
                        playlistString = playlistString.substring(0, index) + encryptionKeyUri
                                + playlistString.substring(index + segment.fullSegmentEncryptionKeyUri.length());
                        // Moves past the inserted text; with keys k1, k1, k2 the first k1 is
                        // replaced, the second segment is skipped, and k2 is searched from after
                        // the new k1.
                        searchFrom = index + encryptionKeyUri.length();
                    }
                    // Updated even when the text was not found, so a missing occurrence is not
                    // searched again for the same run.
                    preEncryptionKeyUri = segment.fullSegmentEncryptionKeyUri;
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "resolveKeyUrlInPlaylist error", e);
            return null;
        }
        Log.d(TAG, "replaced play list String:\n" + playlistString);
        return playlistString;
    }

    /**
     * Replaces every occurrence of each distinct consecutive key URI with its single hash,
     * producing the text saved as the final playlist. Returns null when there are no segments or
     * no text.
     */
    private String replaceKeyUrlToHashString(String playlistStr,HlsMediaPlaylist playlist ){
        if(playlist == null ){
            return null;
        }
        List<HlsMediaPlaylist.Segment> segmentList = playlist.segments;
        if(segmentList.isEmpty()){
            return null;
        }
        if(playlistStr == null || playlistStr.isEmpty()){
            Log.e(TAG, "load playlist Error. ");
            return null;
        }
        Log.d(TAG,"playlistString:\n"+playlistStr);
        String preEncryptionKeyUri =  ""; //直前のEncryptionKeyURL
        for (HlsMediaPlaylist.Segment segment : segmentList) {

            if (segment.fullSegmentEncryptionKeyUri != null && !segment.fullSegmentEncryptionKeyUri.isEmpty()) {
                if(!segment.fullSegmentEncryptionKeyUri.equals(preEncryptionKeyUri)){
                    String encryptionKeyUriString = segment.fullSegmentEncryptionKeyUri;
                    // The hash is taken of the absolute URI produced by resolveKeyUrlInPlaylist,
                    // not of the URI as first served.
                    String replaceKeyUriString = Util.generateHashString(encryptionKeyUriString);
                    Log.d(TAG,"encryptionKeyUriString= "+encryptionKeyUriString +"replaceKeyUriString= "+replaceKeyUriString);
                    // Skips a replace that would change nothing when the hash equals the input.
                    if (!encryptionKeyUriString.equals(replaceKeyUriString)) {
                        playlistStr = playlistStr.replace(encryptionKeyUriString,replaceKeyUriString);
                    }
                }
                preEncryptionKeyUri = segment.fullSegmentEncryptionKeyUri;
            }
        }
        Log.d(TAG,"playlistString:\u00a5n"+playlistStr);
        return playlistStr;
    }

    /**
     * Collects the distinct consecutive key URIs, makes sure the local key and IV exist, and
     * starts the key task. Its listener forwards the result together with the variant URL and
     * saved playlist path to onReceiveDownloadAESKey.
     */
    private void downloadAESKey(HlsMediaPlaylist playlist,String srcUrl,String destUrl){
        List<String> downloadKeyUrls = new ArrayList<>();
        // A playlist with no segment list fails the download before any key is fetched.
        if(playlist.segments== null){
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }
        String preKeyUrl = "";
        for (HlsMediaPlaylist.Segment segment : playlist.segments) {
            // Only a change of key adds a URL; A, A, B, A yields A, B, A, so a key reappearing
            // later is downloaded again.
            if(segment.fullSegmentEncryptionKeyUri != null && !segment.fullSegmentEncryptionKeyUri.equals(preKeyUrl)){
                    Log.d(TAG, "downloadAESKey : Adding track: " + segment.fullSegmentEncryptionKeyUri);
                    // Key URIs were resolved before this parse, so one that is still relative
                    // fails the whole download before any key request.
                    if(Uri.parse(segment.fullSegmentEncryptionKeyUri).isRelative()){
                        Log.d(TAG, "downloadAESKey  : Key url is an unexpected format");
                        DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                        DownloadService.stopDownloadServiceIfPossible(mContext);
                        return;
                    }
                    downloadKeyUrls.add(segment.fullSegmentEncryptionKeyUri);
                    preKeyUrl = segment.fullSegmentEncryptionKeyUri;
            }
        }

        DownloadService.IDownloadListener listener = new DownloadService.IDownloadListener() {
            @Override
            public void onDone(boolean success, List<String> destPathList) {
                Log.d(TAG, "download key ");
                onReceiveDownloadAESKey(success, srcUrl, destUrl,destPathList);
            }

            @Override
            public void onDone(boolean success, String destPath) {}
        };

        // The key and IV used to encrypt downloaded keys are stored Base64-encoded in default
        // preferences and shared by all downloads.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        String keyName =  mContext.getString(R.string.pref_key_hls_Key_Encryption_Key);
        String ivName =  mContext.getString(R.string.pref_key_hls_Key_Encryption_IV);

        String keyBase64String =  preferences.getString(keyName,null);
        String ivBase64String =  preferences.getString(ivName,null);
        // If either value is missing, both are generated anew and stored, so an existing key is
        // never paired with a new IV or the reverse.
        if(keyBase64String == null || ivBase64String == null) {
            Log.d(TAG, "Encrypt key,iv are null. Generate EncryptKey");
            byte[] keyArray = EncryptionUtil.generateKey();
            byte[] ivArray = EncryptionUtil.generateIv();

            preferences.edit().putString(keyName,Base64.encodeToString(keyArray, Base64.DEFAULT)).apply();
            preferences.edit().putString(ivName,Base64.encodeToString(ivArray, Base64.DEFAULT)).apply();
        }
        // Read back after the writes; apply() updates the in-memory preferences at once, so the
        // new values are already visible here.
        keyBase64String =  preferences.getString(keyName,null);
        ivBase64String =  preferences.getString(ivName,null);
        byte[] mEncryptKeyArray = Base64.decode(keyBase64String, Base64.DEFAULT);
        byte[] mEncryptIvArray = Base64.decode(ivBase64String, Base64.DEFAULT);
        // An empty URL list (unencrypted stream) still runs the task, which reports success
        // without any request.
        new AsyncDownloadAESKey(mContext.getApplicationContext(), downloadKeyUrls,destUrl, mEncryptKeyArray, mEncryptIvArray, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On success, re-parses the saved hashed playlist with the variant URL as base and turns every
     * segment URL into an absolute URL before starting segments. The key list argument is not read
     * here.
     */
    private void onReceiveDownloadAESKey (boolean success, String orgUrlString, String destPathString,List<String> keyUrlList ) {
        Log.enter(TAG, "onReceiveDownloadAESKey", "destUrl=" + destPathString);
        if (!success) {
            Log.e(TAG, "onReceiveDownload m3u8: download failed. setStatus DOWNLOAD_STATUS_FAILED");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }

        // This is the final playlist path, not the temporary one deleted earlier.
        File playlistFile = new File(destPathString);
        FileInputStream inputStream = null;
        HlsPlaylistParser parse = new HlsPlaylistParser();
        HlsPlaylist playlist;
        try {
            inputStream = new FileInputStream(playlistFile);
            playlist = parse.parse(Uri.parse(orgUrlString), inputStream);
        } catch (IOException e) {
            Log.e(TAG, "onReceiveDownloadAESKey: Unable to parse m3u8. setStatus DOWNLOAD_STATUS_FAILED", e);
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }

        }
        if (playlist instanceof HlsMasterPlaylist) {
            Log.d(TAG, "onReceiveDownloadAESKey m3u8: playlist type is not media.");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }
        HlsMediaPlaylist mediaPlaylist = (HlsMediaPlaylist) playlist;
        List<String> trackUrlList = new ArrayList<>();
        for (HlsMediaPlaylist.Segment segment : mediaPlaylist.segments) {
            String segmentUrl = segment.url;
            // Relative segment URLs are resolved against the playlist's base URI; absolute ones
            // are kept as written.
            if (Uri.parse(segment.url).isRelative()) {
                segmentUrl = UriUtil.resolve(playlist.baseUri, segment.url);
            }
            Log.d(TAG, "onReceiveDownload m3u8: Adding track: " + segmentUrl);
            trackUrlList.add(segmentUrl);
        }

        // Counting and enqueuing run on a new thread, away from the thread that delivered the key
        // task's callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkTrackTotalFilesAndStartDownload(trackUrlList);
            }
        }).start();

    }

    /**
     * Records how many segments there are before starting the first one; for 120 segments
     * movie_file_total becomes 120.
     */
    private void checkTrackTotalFilesAndStartDownload(List<String> trackUrlList) {
        Log.enter(TAG, "checkTrackTotalBytesAndStartDownload", "");
        long totalFiles = (long) trackUrlList.size();
        Log.d(TAG, "checkTrackTotalBytesAndStartDownload: totalFiles=" + totalFiles);
        Map<String, Object> update = new HashMap<String, Object>();
        update.put("movie_file_total", totalFiles);
        DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, update);
        startDownloadHlsTrack(trackUrlList);
    }

    /**
     * Takes the first URL off the list, enqueues it in DownloadManager under a temporary name and
     * registers a receiver holding the rest. Every later segment is started from that receiver's
     * handling, so the list given here is consumed over many calls.
     */
    private void startDownloadHlsTrack(List<String> trackUrlList) {
        Log.enter(TAG, "startDownloadHlsTrack", "");
        if (trackUrlList == null) {
            Log.e(TAG, "trackList should not be null. setStatus DOWNLOAD_STATUS_FAILED");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }
        // An empty list means every track has been handled. The .ts byte sum under the video
        // folder, with the last track still under its temporary name, is stored as
        // movie_byte_total, unless it is 0, and status 3 is written.
        if (trackUrlList.isEmpty()) {
            Log.d(TAG, "trackList is empty, completed download");
            File parentPathFile = new File(Uri.withAppendedPath(mDestUri, mVideoId).getPath());
            long totalFiles = Util.getTotalBytesUnderDir(parentPathFile, HLS_TRACK_EXTENSION)
                    + Util.getTotalBytesUnderDir(parentPathFile, HLS_TRACK_EXTENSION + TEMPORARY_FILE_PATH);
            Log.d(TAG, "File existing, total files=" + totalFiles);
            if (totalFiles > 0) {
                Map<String, Object> update = new HashMap<String, Object>();
                update.put("movie_byte_total", totalFiles);
                DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, update);
                Log.d(TAG, "Updating downloaded totalBytes=" + totalFiles);
            }
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE);
            return;
        }
        // remove(0) shortens the caller's list; the receiver below keeps its own copy of what
        // remains.
        Uri srcUri = Uri.parse(trackUrlList.remove(0));
        Uri destUri = Uri.withAppendedPath(mDestUri, changeTemporaryPath(mVideoId + "/" + srcUri.getLastPathSegment()));
        long downloadId = enqueueDownloadRequest(srcUri, destUri, null, mAllowedNetworkTypesFlags, "Movie");

        // The service maps the download id to this receiver so the DownloadManager completion
        // broadcast for this id reaches it.
        DownloadReceiver receiver = new HlsTrackDownloadReceiver(mRowId, srcUri.toString(), destUri.getPath(), trackUrlList) {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                onReceiveDownloadHlsTrack(context, intent, srcUrl, destUrl, remainingTrackList);
            }
        };
        // Registration only happens when the context is the service itself; with another context
        // no receiver is stored here.
        if(mContext != null && mContext instanceof DownloadService){
            ((DownloadService)mContext).putDownloadReceiverMap(downloadId, receiver);
        }

        // Retry state is only refreshed when retrying is enabled (mRetryData already set); it then
        // records the remaining list, the current URL and its download id.
        if(mRetryData !=null){
            // 1ファイルのダウンロード開始時に、前回のリトライの情報を置き換える
            mRetryData = new RetryTrackData(trackUrlList,srcUri.toString(),downloadId);
        }

        startDownloadManagerStatusChecker();

        // The row keeps the id of the segment in flight, replaced at every segment.
        Map<String, Object> update = new HashMap<String, Object>();
        update.put("movie_download_id", downloadId);
        DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, update);
        Log.v(TAG, "start download : " + destUri.getPath());
    }

    /**
     * Handles a DownloadManager broadcast for one segment: ignores stale or foreign ids while
     * retry data exists, re-checks after 5 seconds while still running, counts finished files and
     * starts the next segment on success, fails the download on failure, and schedules the
     * temporary file's rename.
     */
    private void onReceiveDownloadHlsTrack(Context context, Intent intent, String srcUrl, String destUrl, List<String> remainingTrackList) {
        Log.enter(TAG, "onReceiveDownloadHlsTrack", "srcUrl=" + srcUrl + ", destUrl=" + destUrl);

        // A broadcast without the extra gives -1, which then finds no record and fails the
        // download.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        // With retry data, a broadcast arriving mid-retry or for a different id than the one
        // awaited is dropped before any state changes.
        if(mRetryData != null){
            if(mRetryData.isRetrying()){
                // リトライ処理中に、前回のリトライ時のReceiverが発生しても無視する。
                return;
            }
            if(mRetryData.getLastDownloadId() != -1 && mRetryData.getLastDownloadId() != downloadId){
                // ignore a receiver of another download
                Log.d(TAG,"Receive downloadid:"+downloadId+" is not equal retryData downloadid:"+mRetryData.getLastDownloadId());
                return;
            }

            // receiverを取れたのでlastDownloadIdを-1にする
            mRetryData.setLastDownloadId(-1);
            mRetryData.setDownloaded(true);
        }
        stopDownloadManagerStatusChecker();

        // A broadcast means the request got an answer, so the request retry counter starts over.
        mTrackRequestRetryCount = 0;
        DownloadManagerData downloadManagerData = getDownloadManagerData(downloadId);
        if (downloadManagerData == null) {
            Log.e(TAG, "Unable to find record: downloadId=" + downloadId+ " setStatus DOWNLOAD_STATUS_FAILED");
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            DownloadService.stopDownloadServiceIfPossible(mContext);
            return;
        }
        // Taken before the next track is started, so the rename below gets the number of segments
        // left after this one.
        final int trackSize = remainingTrackList.size();
        int status = downloadManagerData.getStatus();

        final String path;
        // A broadcast can arrive before DownloadManager reports the end state; the same handling
        // is repeated every 5000 ms until the status changes. The new Handler posts to the current
        // thread's Looper.
        if (status == DownloadManager.STATUS_RUNNING) {
            Log.d(TAG, "DownloadManager (id:" + downloadId + ") status is RUNNING. onReceive Retry");

            if (mRetryData != null) {
                mRetryData.setLastDownloadId(downloadId);
            }

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onReceiveDownloadHlsTrack(context, intent, srcUrl, destUrl, remainingTrackList);
                }
            }, 5000);
            return;
        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
            Log.d(TAG, "Download was successful");
            isLastStatusPendingOrPaused = false;
            String filePath = downloadManagerData.getLocalPath();
            path = Uri.decode(filePath.substring(7, filePath.length())); // 7 means "file://".length()
            File track = new File(path);
            // The final name of this segment, the temporary path without its last four characters.
            File entry = new File(destUrl.substring(0, destUrl.length() - 4)); // 4 means temp extension
            // Checked before the rename, which is only posted below, so it tells whether this
            // segment already had its final file before this call.
            boolean entryExists = entry.exists();
            if(mContext != null && mContext instanceof DownloadService){
                ((DownloadService)mContext).removeDownloadReceiverMap(downloadId);
            }
            File parentPathFile = track.getParentFile();
            // movie_file_downloaded holds a count of files ending in the segment suffix in the
            // video folder, written only when it is above 0.
            long totalFiles = Util.getTotalFilesUnderDir(parentPathFile, HLS_TRACK_EXTENSION);
            Log.d(TAG, "File existing, total bytes=" + totalFiles);
            if (totalFiles > 0) {
                Map<String, Object> update = new HashMap<String, Object>();
                update.put("movie_file_downloaded", totalFiles);
                DownloadDatabaseUtil.updateDatabaseWithMap(mContext, mDatabaseUri, update);
                Log.d(TAG, "Updating downloaded totalBytes=" + totalFiles);
            }
            // The next segment is enqueued only when the final-named file did not exist yet;
            // otherwise this call starts no further download.
            if (!entryExists) {
                startDownloadHlsTrack(remainingTrackList); // download next track if necessary
            }
        } else if (status == DownloadManager.STATUS_FAILED) {
            // A failed segment fails the whole video; the remaining list is dropped and no retry
            // is started from here.
            Log.e(TAG, "Download was failed. setStatus DOWNLOAD_STATUS_FAILED");
            path = null;
            DownloadDatabaseUtil.updateDatabaseWithStatus(mContext, mDatabaseUri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            if(mContext != null && mContext instanceof DownloadService){
                ((DownloadService)mContext).removeDownloadReceiverMap(downloadId);
            }
            DownloadService.stopDownloadServiceIfPossible(mContext);
        } else {
            // Pending or paused states do nothing here; path stays null so no rename is scheduled.
            path = null;
        }

        // Renaming is delayed 100 ms on mHandler and only happens after a success, when the path
        // is known; by then the next segment may already be enqueued.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (path != null && destUrl != null) {
                    renameTrack(downloadId, path, destUrl, trackSize, HLS_TRACK_EXTENSION);
                }
            }
        }, 100);
    }



    /**
     * Receiver for one segment that also holds the segments still to fetch after it.
     */
    abstract class HlsTrackDownloadReceiver extends DownloadReceiver {
        final List<String> remainingTrackList;
        public HlsTrackDownloadReceiver(long rowId, List<String> paramList) {
            this(rowId, null, null, paramList);
        }
        public HlsTrackDownloadReceiver(long rowId, String srcUrl, String destUrl, List<String> paramList) {
            super(rowId, srcUrl, destUrl);
            // The list is copied so the receiver's remaining segments do not change when the
            // caller's list is later shortened.
            remainingTrackList = new ArrayList<String>(paramList);
        }
    }

    /**
     *  AsyncTask class to download playList.m3u8
     *
     */
    class AsyncDownloadPlaylist extends AsyncTask<Void, Void, Boolean> {
        private final String TAG_PLAYLIST = AsyncDownloadPlaylist.class.getSimpleName();

        /**
         * Local result codes of downloadInternal; RETRY means a master playlist was seen and
         * mSrcUrl now holds its first variant.
         */
        private final int DOWNLOAD_STATUS_SUCCESS = 1;
        private final int DOWNLOAD_STATUS_FAILED = -1;
        private final int DOWNLOAD_STATUS_RETRY_DOWNLOAD = 2;

        private String mSrcUrl;
        private String mDestUrl;
        private WeakReference<Context> mContext;
        private DownloadService.IDownloadListener mDownloadListener;

        // Cookie position default value
        private String COOKIES_HEADER = "Set-Cookie";
        private int DEFAULT_COOKIE_POSITION = 0;

        /**
         * Holds the context weakly; if it is collected before the request runs, mContext.get()
         * returns null.
         */
        AsyncDownloadPlaylist(Context context, String srcUrl, String destUrl, DownloadService.IDownloadListener listener) {
            mContext = new WeakReference<Context>(context);
            mSrcUrl = srcUrl;
            mDestUrl = destUrl;
            mDownloadListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Calls downloadInternal at most twice: once for the source, and once more after a
         * master-to-variant switch. A variant that is itself a master returns RETRY again and the
         * result is false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            int  downloadResult= downloadInternal();
            boolean downloadStatus = false;

            switch (downloadResult) {
                case DOWNLOAD_STATUS_SUCCESS:
                    Log.d(TAG_PLAYLIST, "download playlist success");
                    downloadStatus = true;
                    break;
                case DOWNLOAD_STATUS_FAILED:
                    Log.d(TAG_PLAYLIST, "download playlist failed");
                    break;
                case DOWNLOAD_STATUS_RETRY_DOWNLOAD:
                    Log.d(TAG_PLAYLIST, "retry download playlist");
                    downloadResult = downloadInternal();
                    if (downloadResult == DOWNLOAD_STATUS_SUCCESS) {
                        downloadStatus = true;
                    }
                    break;
                default:
            }

            return downloadStatus;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(null);
            if (mDownloadListener != null) {
                // mSrcUrl is passed back rather than the file path, so the caller resolves keys
                // against the URL actually downloaded.
                mDownloadListener.onDone(aBoolean, mSrcUrl);
            }
        }

        /**
         * Fetches mSrcUrl synchronously. A media playlist is saved byte for byte to mDestUrl; a
         * master playlist replaces mSrcUrl with its first variant's URL. Any exception, including
         * a parse error, ends in FAILED.
         */
        public int downloadInternal() {
            Log.enter(TAG_PLAYLIST, "downloadInternal", "");
            try {
                HttpTraffic http = new HttpTraffic(mContext.get());
                http.url = mSrcUrl;
                http.sendRequestSync();

                Log.enter(TAG_PLAYLIST, "onResponse", "M3U8");
                byte[] rspData = http.getResponseData();
                // A transport error or missing body fails without parsing.
                if (http.e != null || rspData == null) {
                    return DOWNLOAD_STATUS_FAILED;
                }
                // The segment parse below only serves logging, but a body that cannot be parsed as
                // media throws and fails the download.
                if (isMediaPlaylist(rspData)) {
                    //check segments if needed
                    HlsMediaPlaylist playlist = (HlsMediaPlaylist) new HlsPlaylistParser().parse(Uri.parse(mSrcUrl), new ByteArrayInputStream(rspData));
                    for (HlsMediaPlaylist.Segment segment : playlist.segments) {
                        Log.d(TAG_PLAYLIST, "segment url is " + segment.url);
                    }
                    //save playlist.m3u8
                    File destFile = new File(mDestUrl);
                    // A failed save falls through to the FAILED return at the end.
                    if (Util.saveFile(destFile, rspData)) {
                        Log.d(TAG_PLAYLIST, "Download done: ");
                        return DOWNLOAD_STATUS_SUCCESS;
                    }
                } else{// master playlist: switch to the first variant
                    HlsPlaylistParser parse = new HlsPlaylistParser();
                    HlsPlaylist playlist = parse.parse(Uri.parse(mSrcUrl), new ByteArrayInputStream(rspData));
                    // The first variant is taken as listed, with no choice by bandwidth; a master
                    // with no variants throws here and fails.
                    if (((HlsMasterPlaylist) playlist).variants.get(0).url.isRelative()) {
                        String rowUrl = String.valueOf(((HlsMasterPlaylist) playlist).variants.get(0).url);
                        mSrcUrl = UriUtil.resolveToUri(mSrcUrl,rowUrl).toString();
                    } else {
                        mSrcUrl = String.valueOf(((HlsMasterPlaylist) playlist).variants.get(0).url);
                    }
                    Log.d(TAG_PLAYLIST, "download url :" + mSrcUrl);

                    return DOWNLOAD_STATUS_RETRY_DOWNLOAD;

                }
            } catch (Exception e) {

                Log.d(TAG_PLAYLIST, "Exception :" + e);
            }

            return DOWNLOAD_STATUS_FAILED;
        }

        /**
         * Parses the bytes once to tell media from master. A parse error also gives false, so an
         * unparseable body is routed to the master branch, whose parse then throws and fails.
         */
        private boolean isMediaPlaylist(byte[] mediaPlayList){
            HlsPlaylistParser parse = new HlsPlaylistParser();
            boolean isMedia = false;
            InputStream inputStream = null;
            try {
                inputStream = new ByteArrayInputStream(mediaPlayList);
                HlsPlaylist playlist = parse.parse(Uri.parse(mSrcUrl), inputStream);
                if (playlist instanceof HlsMediaPlaylist) {
                    return true;
                } else {
                    Log.d(TAG_PLAYLIST, "The playlist type is master. Retry and download media playlist");
                    return false;
                }

            } catch (IOException e) {
                Log.d(TAG_PLAYLIST, "Exception " + e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return isMedia;
        }


    }


    /**
     * Class to download key and encode to the local path
     */
    class AsyncDownloadAESKey extends AsyncTask<Void, Void, Boolean> {
        private String TAG_AESKEY = AsyncDownloadAESKey.class.getSimpleName();
        private WeakReference<Context> mContext;
        /**
         * Absolute key URLs in playlist order, as collected by downloadAESKey.
         */
        private List<String> mDownloadKeyUrls; // List of key URLs to download
        /**
         * Passed to the listener on completion; nothing in this class adds to it.
         */
        private List<String> mDestUrls = new ArrayList<String>(); //list of destination urls
        /**
         * Path of the saved final playlist; its folder receives the key files and it also decides
         * the download version.
         */
        private String mDestUrl;

        // local encryption key and encodeed key
        private byte[] mKeyToEncryptKey; // encrypt on the downloaded key
        private byte[] mIvToEncryptKey; // initial vector for encoding doownloaded key

        private DownloadService.IDownloadListener mDownloadKeyLisener;

        private byte[] mDownloadedKeyData;

        private static final String KEY_COOKIE = "Cookie";

        private static final String KEY_SEMICOLON = ";";

        private static final int HEAD_REQUEST_READ_TIMEOUT = 5000;

        private static final int HEAD_REQUEST_CONNECT_TIMEOUT = 5000;

        /**
         * keyToEncode and ivKey are the device-wide AES key and IV from preferences; they encrypt
         * each downloaded key before it is written.
         */
        AsyncDownloadAESKey(Context context, List<String> downloadKeyUrls, String destPath,
                            byte[] keyToEncode, byte[] ivKey, DownloadService.IDownloadListener listener) {
            mContext = new WeakReference<Context>(context);
            mDownloadKeyUrls = downloadKeyUrls;
            mDestUrl = destPath;
            mIvToEncryptKey = ivKey;
            mKeyToEncryptKey = keyToEncode;
            mDownloadKeyLisener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Processes keys in order and stops at the first failed fetch, encryption or save,
         * reporting false. A null list fails; an empty list succeeds at once.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            if (mDownloadKeyUrls == null) {
                return false;
            } else if (mDownloadKeyUrls.isEmpty()) {
                return true;
            }
            // Key URL to download
            for (String url : mDownloadKeyUrls) {
                mDownloadedKeyData = downloadKey(url);
                if (mDownloadedKeyData == null) {
                    return false;
                }
                Log.d(TAG_AESKEY, "DownloadedKeyData : " + mDownloadedKeyData.length + " bytes");
                // encrypt the downloaded key and save it
                byte[] encryptedData = EncryptionUtil.encryptAES(mKeyToEncryptKey, mIvToEncryptKey, mDownloadedKeyData);
                // Keys are never written in plain form: a null encryption result counts as
                // failure.
                if (encryptedData == null || !(saveKeyDataToLocal(encryptedData, url))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(null);
            Log.enter(TAG_AESKEY, "TaskDownloadKey#onPostExecute", "");
            if (mDownloadKeyLisener != null) {
                mDownloadKeyLisener.onDone(aBoolean, mDestUrls);
            }
        }


        /**
         * Function to download key with key url
         *
         * @param keyUrl: URL link of key
         * @return : Downloaded key content
         */
        private byte[] downloadKey(String keyUrl) {
            HttpTraffic http = new HttpTraffic(mContext.get());
            http.url = keyUrl;
            http.sendRequestSync();
            // Anything but HTTP 200 gives null, which fails the whole key step.
            if (http.statusCode != 200) {
                return null;
            }
            return http.getResponseData();
        }

        /**
         * The key URL, not a path, is passed on and becomes the hashed file name; a null name or a
         * directory at that path fails.
         */
        private boolean saveKeyDataToLocal(byte[] data, String destPath) {
            Log.enter(TAG_AESKEY, "saveKeyDataToLocal", "");
            if (data== null) {
                return false;
            }
            File outFile = createKeySavePath(destPath);
            if(outFile == null ||  outFile.isDirectory()){
                return false;
            }
            return Util.saveFile(outFile, data);
        }


        /**
         * Chooses the key file name in the playlist's folder by download version: 3 double-hashes
         * the full key URL, 2 hashes it once, 1 or lower hashes only its last path segment. Any
         * higher version yields no name and the save fails.
         */
        private File createKeySavePath(String keyUrl) {
            Log.enter(TAG_AESKEY, "createKeySavePath");
            // An unusable destination gives null, which the caller reports as a failed save.
            if(Uri.parse(mDestUrl).getPath() == null){
                Log.e(TAG_AESKEY,"mDestUrl is invalid");
                return null;
            }
            File playlistFile = new File(mDestUrl);
            File mediaFolder = playlistFile.getParentFile();
            // The version is read from the playlist path and the HLS content type; the naming
            // scheme follows it.
            int version = DownloadVersion.getDownloadVersion(mDestUrl, MediaType.MediaContentType.HLS);
            String fileName = null;
            if (version == 3) {
                String encryptHash1 = Util.generateHashString(keyUrl);
                // hash twice
                String encryptHash2 = Util.generateHashString(encryptHash1);
                Log.d(TAG_AESKEY, "version=" + version + " hash :" + keyUrl + " -> : " + encryptHash1 + " -> : " + encryptHash2);
                fileName = encryptHash2;
            } else if (version == 2) {
                String encryptHash2 = Util.generateHashString(keyUrl);
                Log.d(TAG_AESKEY, "version=" + version + " hash :" + keyUrl + " -> : " + encryptHash2);
                fileName = encryptHash2;
            } else if (version <= 1) {
                // Only the final path segment is hashed, so two keys with the same file name on
                // different paths map to one file.
                String lastPathSegment = Uri.parse(keyUrl).getLastPathSegment();
                String encryptHash = Util.generateHashString(lastPathSegment);
                Log.d(TAG_AESKEY, "version=" + version + " hash :" + lastPathSegment + " -> : "  + encryptHash);
                fileName = encryptHash;
            } else if (version > 3) {
                Log.d(TAG_AESKEY, "DL version value is illegal. version=" + version);
            }
            // Covers versions above 3, where no name was set, and an empty hash; both give no
            // file.
            if (fileName == null || fileName.isEmpty()) {
                return null;
            }
            return new File(mediaFolder, fileName);
        }
    }

}
