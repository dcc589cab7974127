/*
 * Saves, reads and deletes a small JSON file holding the resume position for locally stored
 * content. generatePlayerInfoFilePath places "playbackInfo.info" inside a directory named after an
 * MP4 or WVM file minus its extension, or in the directory of a DASH or HLS manifest; every public
 * method goes through it. Saving also requires RemoteEnv.enableLocalPlayResumePayback and a local
 * content path, while reading yields 0 when the file, the JSON or the key is missing.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPlaybackInfoFile {

    private static final String TAG = LocalPlaybackInfoFile.class.getSimpleName();

    public static final String PLAYBACK_INFO_FILE_NAME = "playbackInfo.info";
    /**
     * The only key written to and read from the file.
     */
    private static final String KEY_RESUME_PLAYBACK_POS = "resumePos";

    public static boolean savePlaybackInfoFile(String contentPath, MediaType.MediaContentType contentType, int savePos, Context context, String eventListener) {
        Log.d(TAG, "savePlaybackInfoFile=" + contentPath + "contentType=" + contentType + "resumePos=" + savePos);
        if (!RemoteEnv.enableLocalPlayResumePayback()) {
            return false;
        }

        //ローカル再生時のみ
        if (TextUtils.isEmpty(contentPath) || !UriUtils.isLocalPath(contentPath)) {
            return false;
        }

        String playerInfoFilePath = generatePlayerInfoFilePath(contentPath, contentType);
        if (TextUtils.isEmpty(playerInfoFilePath)) {
            return false;
        }
        File file = new File(playerInfoFilePath);
        // For savePos 12000 this writes {"resumePos":12000}.
        String savePlayInfoJsonStr = "{" + "\"" + KEY_RESUME_PLAYBACK_POS + "\"" + ":" + savePos + "}";

        // An existing file is deleted before the new content is written.
        if (file.exists()) {
            Log.d(TAG, "savePlaybackInfoFile file exist");
            //file存在していれば、一度削除
            file.delete();
        }

        //DEBUGトースト表示
        if (context != null && BuildConfig.DEBUG_TOAST) {
            Toast.makeText(context, "event=" + eventListener + " ,savePos=" + savePos, Toast.LENGTH_LONG).show();
        }

        return Util.saveFile(file, savePlayInfoJsonStr);
    }

    /**
     * Unlike saving, this does not check that the path is local.
     */
    public static boolean deletePlaybackInfoFile(String filePath, MediaType.MediaContentType contentType) {
        Log.enter(TAG, "deletePlaybackInfoFile", "filePath" + filePath);
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        String playerInfoFilePath = generatePlayerInfoFilePath(filePath, contentType);
        if (TextUtils.isEmpty(playerInfoFilePath)) {
            return false;
        }
        File file = new File(playerInfoFilePath);
        // False when the file is missing or the path is a directory.
        if (!file.isFile()) {
            return false;
        }

        if (file.delete()) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when the content type has no info file or nothing is saved, so 0 also means "no
     * saved position".
     */
    public static int getResumePositionFromContentFilePath(String contentFilePath, MediaType.MediaContentType contentType) {
        String playerInfoFilePath = generatePlayerInfoFilePath(contentFilePath, contentType);
        if (TextUtils.isEmpty(playerInfoFilePath)) {
            return 0;
        }
        int resumePos = parsePlaybackInfo(playerInfoFilePath);
        return resumePos;
    }

    private static int parsePlaybackInfo(String playbackInfoFilePath) {
        Log.d(TAG, "parsePlaybackInfo");
        JSONObject playbackInfo = Util.parseJsonFromFile(playbackInfoFilePath);
        if (playbackInfo == null) {
            return 0;
        }

        // Stays 0 when the key is missing or not readable as an int.
        int resumePos = 0;
        try {
            resumePos = playbackInfo.getInt(KEY_RESUME_PLAYBACK_POS);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return resumePos;
    }

    private static String generatePlayerInfoFilePath(String filePath, MediaType.MediaContentType contentType) {
        Uri uriFile = Uri.parse(filePath);
        String last = null;
        switch (contentType) {
            case MP4:
            case WIDEVINE_WVM:
                // For /data/movie.mp4, last is /data/movie, giving /data/movie/playbackInfo.info.
                last = uriFile.getPath().substring(0, uriFile.getPath().lastIndexOf("."));
                break;
            case DASH:
            case HLS:
                // For /a/b/c/manifest.mpd, backPath is /a/b/c/ and last is /a/b/c, giving
                // /a/b/c/playbackInfo.info.
                String backPath = uriFile.getPath().substring(0, uriFile.getPath().length() - uriFile.getLastPathSegment().length());
                last = backPath.substring(0, backPath.lastIndexOf("/"));
                break;
            default:
                // Other content types have no playback info file
                return null;
        }
        String playbackInfoFilePath = last + "/" + PLAYBACK_INFO_FILE_NAME;
        Log.d(TAG, "playbackInfoFilePath = " + playbackInfoFilePath);
        return playbackInfoFilePath;
    }
}
