/*
 * Writes and reads a small JSON marker file that records which download format produced a content
 * folder. saveVersionFile writes {"DownloadVersion":<current>} to folder/name/name.v. The
 * getDownloadVersion overloads rebuild that same path from either a content path plus media type
 * or a folder plus content name, then parse it. When there is no usable marker, whether the file
 * is absent, is not JSON or lacks the key, the result is NO_VERSION_FILE (1). Callers should
 * therefore treat unmarked content as the oldest format.
 */
package jp.co.welnono.ulizaplayer.download;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadVersion {

    /**
     * This is the value that saveVersionFile writes. Content with no readable marker reports
     * NO_VERSION_FILE instead.
     */
    public static final int CURRENT_VERSION = 3;
    public static final int NO_VERSION_FILE = 1;
    public static final int KEY_ROTATE_BUG_FIX_VERSION = 2;
    public static final int MASK_KEY_URL_VERSION = 3;

    private static final String KEY_DOWNLOAD_VERSION = "DownloadVersion";

    private static final String TAG = DownloadVersion.class.getSimpleName();

    public static int getDownloadVersion(String folderPath, MediaType.MediaContentType mediaType) {

        String versionFilePath = generateDownloadVersionFilePath(folderPath, mediaType);

        if (TextUtils.isEmpty(versionFilePath)) {
            return NO_VERSION_FILE;
        }

        return parseDownloadVersion(versionFilePath);
    }

    /**
     * The content name serves as both the subfolder and the file name. For example, ("/dl", "abc")
     * resolves to "/dl/abc/abc.v", which is the same layout that saveVersionFile creates.
     */
    public static int getDownloadVersion(String path, String contentsName) {

        String postFix = "/" + contentsName;
        path = path + postFix;

        String versionFilePath = generateDownloadVersionFilePath(path, contentsName);

        if (TextUtils.isEmpty(versionFilePath)) {
            return NO_VERSION_FILE;
        }

        return parseDownloadVersion(versionFilePath);
    }

    public static String generateDownloadVersionFilePath(String path, MediaType.MediaContentType mediaType) {

        String baseFolderPath = null;
        String versionFileName = null;

        Uri uri = Uri.parse(path);

        // The version file lives in a folder named after the content. The two media groups locate
        // that folder differently.
        switch (mediaType) {
            case HLS:
            case DASH: {
                // For streaming formats, the playlist sits inside the content folder, so the
                // marker is named after that folder. For example, "/dl/abc/index.m3u8" gives a
                // base of "/dl/abc" and the name "abc", which yields "/dl/abc/abc.v".
                baseFolderPath = uri.getPath().substring(0, uri.getPath().length() - (uri.getLastPathSegment().length() + 1));
                versionFileName = Uri.parse(baseFolderPath).getLastPathSegment();
                break;
            }

            case WIDEVINE_WVM:
            case MP4: {
                // For single-file formats, the content folder is a sibling named after the file's
                // base name. For example, "/dl/abc.mp4" gives "/dl" and "abc", which yields
                // "/dl/abc/abc.v". The file name must contain a dot, or the substring call throws.
                baseFolderPath = uri.getPath().substring(0, uri.getPath().length() - (uri.getLastPathSegment().length() + 1));
                String baseFileName =  uri.getLastPathSegment().substring(0, uri.getLastPathSegment().lastIndexOf("."));

                baseFolderPath = baseFolderPath + "/" + baseFileName;
                versionFileName = baseFileName;
                break;
            }
        }

        return generateDownloadVersionFilePath(baseFolderPath, versionFileName);
    }

    public static String generateDownloadVersionFilePath(String baseFolderPath, String versionFileName) {

        return baseFolderPath + "/" + versionFileName + ".v";
    }

    /**
     * Returns 1 if the file cannot be turned into JSON. It also returns 1, after logging, if
     * "DownloadVersion" is missing or is not an int.
     */
    private static int parseDownloadVersion(String versionFilePath) {
        Log.d(TAG, "parseDownloadVersion");
        JSONObject jsonObject = Util.parseJsonFromFile(versionFilePath);


        if (jsonObject == null) {
            return NO_VERSION_FILE;
        }

        int downloadVersion = NO_VERSION_FILE;
        try {
            downloadVersion = jsonObject.getInt(KEY_DOWNLOAD_VERSION);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return downloadVersion;
    }

    /**
     * mkdir creates only one directory level, so the directory behind folderUri must already
     * exist. Any existing marker is deleted before the current version is written. The method
     * returns whatever Util.saveFile reports.
     */
    public static boolean saveVersionFile(Uri folderUri, String contentsName) {

        Log.d(TAG, "saveVersionFile:" + contentsName);
        //ex: folder/contentsName
        File folderDir = new File(Uri.withAppendedPath(folderUri, contentsName).getPath());
        if (!folderDir.exists()) {
            folderDir.mkdir();
        }

        //ex: folder/contentsName/contentsName.v
        Uri versionFileUri = Uri.withAppendedPath(folderUri, contentsName + "/" + contentsName + ".v");
        File file = new File(versionFileUri.getPath());
        if (file.exists()) {
            Log.d(TAG, "version file exist");
            file.delete();
        }

        boolean result = Util.saveFile(file, createVersionData());

        return result;
    }

    public static String createVersionData() {

        //ex:{"DownloadVersion":3}
        return "{\"" + KEY_DOWNLOAD_VERSION + "\":" + CURRENT_VERSION + "}";

    }
}
