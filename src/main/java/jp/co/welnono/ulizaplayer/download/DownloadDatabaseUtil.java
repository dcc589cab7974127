/*
 * Reads and writes download rows through a ContentResolver at a content URI supplied by the
 * caller. It creates a row for a video, updates status, metadata, duration or arbitrary column
 * values, deletes rows, and queries rows by download_status. Status filters compare against
 * literal numbers such as 0, 1, 2 and 3. Query results come back as DownloadingDatabaseData
 * objects keyed by the row's _id.
 */
package jp.co.welnono.ulizaplayer.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.co.welnono.ulizaplayer.PlayerContract;
import jp.co.welnono.ulizaplayer.net.Meta;
import jp.co.welnono.ulizaplayer.utility.Log;

public class DownloadDatabaseUtil {
    private final static String TAG = DownloadDatabaseUtil.class.getSimpleName();

    /**
     * Written as movie_duration_unit on every updateDatabaseWithDuration call; the field is public
     * and not final.
     */
    public static String DURATION_UNIT_SECOND = "second";

    /**
     * With a null databaseUri it returns null without touching the resolver. Otherwise it inserts
     * a row stamped with the current time and the preparation status, and returns the URI that
     * insert gives back.
     */
    public static Uri createDownloadEntry(Context context, Uri databaseUri, String videoId) {
        if (databaseUri == null) {
            Log.w(TAG, "createDownloadEntry: Unable to create entry since failed to get databaseUri");
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("register_date", System.currentTimeMillis());
        values.put("videoid", videoId);
        values.put("download_status", PlayerContract.Movie.DOWNLOAD_STATUS_PREPARATION);
        Uri uri = contentResolver.insert(databaseUri, values);
        Log.d(TAG, "create: " + uri);

        return uri;
    }

    /**
     * No selection is passed, so the URI alone decides which rows change.
     */
    public static void updateDatabaseWithStatus(Context context, Uri databaseUri, int downloadStatus) {
        ContentValues values = new ContentValues();
        values.put("download_status", downloadStatus);
        update(context, databaseUri, values);
    }

    /**
     * Besides the metadata, the row is also moved to the running status in the same update.
     */
    public static void updateDatabaseWithMeta(Context context, Uri databaseUri, Meta parsedMeta) {
        ContentValues values = new ContentValues();
        values.put("title", parsedMeta.getTitle());
        values.put("description", parsedMeta.getDescription());
        values.put("duration", parsedMeta.getDuration());
        values.put("size", parsedMeta.getVideoSize());
        values.put("download_status", PlayerContract.Movie.DOWNLOAD_STATUS_RUNNING);

        update(context, databaseUri, values);
    }

    public static void updateDatabaseWithDuration(Context context, Uri databaseUri, long duration) {
        Log.d(TAG, "duration :" + duration);
        ContentValues values = new ContentValues();
        values.put("duration", duration);
        values.put("movie_duration_unit", DURATION_UNIT_SECOND);
        update(context, databaseUri, values);
    }

    /**
     * Only String, Integer and Long values are copied; any other type, or a null value, is skipped
     * without notice.
     */
    public static void updateDatabaseWithMap(Context context, Uri databaseUri, Map<String, Object> valueMap) {
        ContentValues values = new ContentValues();
        for (String key : valueMap.keySet()) {
            Object value = valueMap.get(key);
            if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof Integer) {
                values.put(key, (int) value);
            } else if (value instanceof Long) {
                values.put(key, (long) value);
            }
        }
        update(context, databaseUri, values);
    }

    public static void update(Context context, Uri databaseUri, ContentValues values) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.update(databaseUri, values, null, null);
    }

    /**
     * A null or empty videoId does nothing. The id is escaped with sqlEscapeString into a quoted
     * literal because delete passes no selection arguments; for example O'Neil becomes 'O''Neil'.
     */
    public static void deleteRowWithVideoId(Context context, Uri databaseUri, String videoId) {
        if (TextUtils.isEmpty(videoId)) return;

        String args = DatabaseUtils.sqlEscapeString(videoId);
        String selection = "videoid" + "=" + args;
        delete(context, databaseUri, selection);
    }

    private static void deleteRowInStatusFailed(Context context, Uri databaseUri) {
        // String plus char plus int concatenates to "download_status=2".
        String selection = "download_status" + '=' + 2;
        delete(context, databaseUri, selection);
    }

    /**
     * A null context or URI is logged and the delete is skipped.
     */
    private static void delete(Context context, Uri databaseUri, String selection) {
        if (context == null || databaseUri == null) {
            Log.w(TAG, "Unable to delete because databaseUri is empty: selection=" + selection);
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(databaseUri, selection, null);
    }

    /**
     * すでにダウンロード済みまたは、ダウンロード中のVideoかを返す.
     * 指定したvideoidが存在する時true、存在しない時にfalse.
     *
     * @param executeDelete            trueのときダウンロード失敗したものを予め削除して重複チェック
     */
    public static boolean checkDownloadDuplication(Context context, Uri playerProviderContentUri, String videoId, boolean executeDelete) {
        Log.enter(TAG, "checkDownloadDuplication");
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // With executeDelete, status-2 rows are removed first. Any remaining row with the same
            // videoid then counts as a duplicate, whatever its status.
            if (executeDelete) {
                deleteRowInStatusFailed(context, playerProviderContentUri);
                String selection = "videoid" + "=?";
                cursor = contentResolver.query(playerProviderContentUri, null, selection, new String[]{videoId}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Log.d(TAG, "already exist videoId = " + cursor.getString(cursor.getColumnIndex("videoid")));
                    return true;
                }
                return false;
            } else {
                // Without executeDelete, only rows with status 3 are fetched and their videoid is
                // compared in Java. A null videoId never matches, so false is returned.
                StringBuilder selection = new StringBuilder();
                selection.append("download_status" + "=?  ");
                String[] selectionArgs = new String[]{String.valueOf(3)};
                cursor = contentResolver.query(playerProviderContentUri, null, selection.toString(), selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // 保存されている中で同じVideoIdを含むものがあるか
                    do {
                        if (videoId != null) {
                            String completeVideoId = cursor.getString(cursor.getColumnIndex("videoid"));
                            Log.d(TAG, "videoId :" + videoId + " completeVideoId:" + completeVideoId);
                            if (videoId.equals(completeVideoId)) {
                                Log.d(TAG, "already exist videoid = " + cursor.getString(cursor.getColumnIndex("videoid")));
                                return true;
                            }
                        }
                    } while (cursor.moveToNext());
                }
                return false;
            }
        } finally {
            // The cursor is closed on every return path, including the early returns inside the
            // try.
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public static HashMap<Integer, Object> getDownloadingData(Context context, Uri playerProviderContentUri) {
        Log.enter(TAG, "getDownloadingItem");
        // Selects rows whose status is 1 or 0 through getDownloadData.
        String[] whereValue = new String[]{String.valueOf(1), String.valueOf(0)};
        return getDownloadData(context, playerProviderContentUri, whereValue);
    }

    public static HashMap<Integer, Object> getDownlodedData(Context context) {
        Log.enter(TAG, "getDownlodedData");
        // Uses the URI from PlayerContract instead of a caller-supplied one and selects rows with
        // status 3.
        Uri playerProviderContentUri = PlayerContract.getContentUri(context);
        String[] whereValue = new String[]{String.valueOf(3)};
        return getDownloadData(context, playerProviderContentUri, whereValue);
    }

    /**
     * ダウンロード情報を保持するHashMapを取得
     *
     * @param context                  getContentMethod
     * @param playerProviderContentUri URI
     * @param whereValue               検索する対象になるデータステータス
     * @return HashMap<　row_id , DownloadingDatabaseData >　*　* rowid : rowId　*
     * DownloadingDatabaseData : ダウンロード管理用データベースデータ
     */
    public static HashMap<Integer, Object> getDownloadData(Context context, Uri playerProviderContentUri, String[] whereValue) {
        ContentResolver contentResolver = context.getContentResolver();

        if (playerProviderContentUri == null) {
            Log.w(TAG, "Failed to get playerProviderContentUri, abandon starting download");
            throw new IllegalStateException("Failed to get playerProviderContentUri");
        }

        Cursor cursor = null;
        try {
            //whereValue分のクエリを生成
            StringBuilder selection = new StringBuilder();
            String selectionBase = "download_status" + "=?";
            for (int i = 0; i < whereValue.length; i++) {
                if (i != 0) {
                    selection.append(" OR ");
                }
                selection.append(selectionBase);
            }

            cursor = contentResolver.query(playerProviderContentUri, null, selection.toString(), whereValue, null);
            HashMap<Integer, Object> downloadDataMap = new HashMap<>();

            // An empty or null cursor yields an empty map rather than null.
            if (cursor != null && cursor.moveToFirst()) {
                String videoId = null;
                String movieSrcUrl = null;
                long movieDownloadId;
                int status;
                String title;
                String movieFileName;
                do {
                    videoId = cursor.getString(cursor.getColumnIndex("videoid"));
                    movieSrcUrl = cursor.getString(cursor.getColumnIndex("movie_src_url"));
                    movieDownloadId = cursor.getLong(cursor.getColumnIndex("movie_download_id"));
                    status = cursor.getInt(cursor.getColumnIndex("download_status"));
                    title = cursor.getString(cursor.getColumnIndex("title"));
                    movieFileName = cursor.getString(cursor.getColumnIndex("movie_file_name"));
                    DownloadingDatabaseData data = new DownloadingDatabaseData(videoId, movieSrcUrl, movieDownloadId, status, title, movieFileName);

                    downloadDataMap.put(cursor.getInt(cursor.getColumnIndex("_id")), data);
                } while (cursor.moveToNext());
            }
            return downloadDataMap;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when at least one row has status 0 or 1. A successful moveToFirst already means the
     * count is above zero.
     */
    public static boolean isDownloadingStatus(Context context, Uri databaseUri) {
        boolean isDownloadingStatus = false;
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = null;
        try {
            String selection = "download_status" + "=? OR " + "download_status" + "=?";
            String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(1)};
            cursor = contentResolver.query(databaseUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                Log.d(TAG, "Any download process might be running");
                isDownloadingStatus = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isDownloadingStatus;
    }

    /**
     * A snapshot of one row's columns. mediaType starts as UNKNOWN and changes only through
     * setMediaType, never from the database.
     */
    public static class DownloadingDatabaseData {
        public String videoId;
        public String srcUrl;
        public int status;
        public long movieDownloadId;
        public String fileName;
        public String title;
        public MediaType mediaType = MediaType.UNKNOWN;

        enum MediaType {
            UNKNOWN, WVM, HLS, MP4, DASH;
        }

        public DownloadingDatabaseData(String videoId, String srcUrl, long movieDownloadId, int status, String title, String fileName) {
            this.videoId = videoId;
            this.srcUrl = srcUrl;
            this.movieDownloadId = movieDownloadId;
            this.status = status;
            this.title = title;
            this.fileName = fileName;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setMediaType(MediaType mediaType) {
            this.mediaType = mediaType;
        }

    }

}
