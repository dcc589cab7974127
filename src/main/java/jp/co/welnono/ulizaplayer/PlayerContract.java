/*
 * Defines the contract for the player's movie table behind its content provider: the database name
 * and version, a provider URI built from an authority read from resources, MIME types, column
 * keys, download status codes, and SQL to create, drop and extend the table. MovieListFragment
 * queries and updates rows through getContentUri with these keys and codes. The CREATE statement
 * already contains the three columns that the ALTER statements add, so the ALTER statements are
 * meant only for a table that lacks them.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

/**
 * Player のデータを管理するコンテンツプロバイダーの定義
 *
 */
public class PlayerContract {

    /**
     * データベース名
     */
    public static final String DATABASE_NAME = "player.db";

    /**
     * データベースのバージョン
     */
    public static final int DATABASE_VERSION = 2;


    // ダウンロードリストから既存のデータファイルが削除された場合に BROADCAST される Intent
    public static final String ACTION_DOWNLOAD_CONTENT_REMOVED = "jp.co.welnono.ulizaplayer.action.DOWNLOAD_CONTENT_REMOVED";
    public static final String EXTRA_KEY_FILE_PATH = "_file_path";


    public static Uri getContentUri(Context context) {
        String authority = getAuthority(context);
        if (TextUtils.isEmpty(authority)) {
            return null;
        }
        return Uri.parse("content://" + authority + "/movie");
    }

    public static String getAuthority(Context context) {
        // The authority is looked up by resource name through ResourceUtils, so it comes from the
        // app's string resources rather than from a constant.
        return ResourceUtils.getString(context, "ulizaplayer.authority.PlayerProvider");
    }


    /**
     * 動画情報を管理するテーブルの定義
     *
     */
    public static final class Movie implements BaseColumns {

        /**
         * テーブル名
         */
        public static final String TABLE_NAME = "movie";

        /**
         * 内部 ID
         */
        public static final String KEY_ID = "_id";

        /**
         * These are the cursor MIME types for the whole table (dir) and for a single row (item).
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.uliza.wvplayer.movie";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.uliza.wvplayer.movie";

        /** 動画ファイル ID */
        public static final String KEY_VIDEO_ID = "videoid";

        /** 動画ファイルタイトル */
        public static final String KEY_TITLE = "title";

        /** 動画ファイル説明 */
        public static final String KEY_DESCRIPTION = "description";

        /** 動画ファイル再生時間 */
        public static final String KEY_DURATION = "duration";

        /** ダウンロードファイルサイズ [byte]*/
        public static final String KEY_SIZE = "size";

        /** サムネイル ダウンロード ID */
        public static final String KEY_THUMBNAIL_DOWNLOAD_ID = "thumbnail_download_id";

        /** サムネイルソース URL */
        public static final String KEY_THUMBNAIL_SRC_URL = "thumbnail_src_url";

        /** サムネイルファイル ファイル名 */
        public static final String KEY_THUMBNAIL_FILE_NAME = "thumbnail_file_name";

        /** 動画ファイル ダウンロード ID */
        public static final String KEY_MOVIE_DOWNLOAD_ID = "movie_download_id";

        /** 動画ファイルダウンロード URL */
        public static final String KEY_MOVIE_SRC_URL = "movie_src_url";

        /** 動画ファイル ファイル名 */
        public static final String KEY_MOVIE_FILE_NAME = "movie_file_name";

        /** 動画ファイル ダウンロードサイズ [byte] */
        public static final String KEY_MOVIE_BYTE_TOTAL = "movie_byte_total";

        /** 動画ファイル ダウンロード済みサイズ [byte] */
        public static final String KEY_MOVIE_BYTE_DOWNLOADED = "movie_byte_downloaded";

        /** ファイル総数 */
        public static final String KEY_MOVIE_FILE_TOTAL = "movie_file_total";

        /** ダウンロード済みファイル数 */
        public static final String KEY_MOVIE_FILE_DOWNLOADED = "movie_file_downloaded";

        /** 単位ごとの再生時間 */
        public static final String KEY_MOVIE_DURATION_UNIT = "movie_duration_unit";

        /** ダウンロードステータス */
        public static final String KEY_DOWNLOAD_STATUS = "download_status";

        /** 登録日 */
        public static final String KEY_REGISTER_DATE = "register_date";

        /**
         * These are the download status codes kept in download_status. Because that column
         * defaults to 0, a new row starts in PREPARATION unless another status is given.
         */
        public static final int DOWNLOAD_STATUS_PREPARATION = 0;
        public static final int DOWNLOAD_STATUS_RUNNING = 1;
        public static final int DOWNLOAD_STATUS_FAILED = 2;
        public static final int DOWNLOAD_STATUS_COMPLETE = 3;

        /**
         * This is assigned once in the static block below, since it is built up column by column.
         */
        public static final String SQL_TABLE_CREATE;
        /**
         * IF EXISTS makes the drop succeed even when the table was never created.
         */
        public static final String SQL_TABLE_DROP = "DROP TABLE IF EXISTS " + Movie.TABLE_NAME;

        // 既存のテーブルにファイルの total data を追加するためのステートメント
        public static final String SQL_TABLE_ALTER_ADD_FILE_TOTAL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_MOVIE_FILE_TOTAL + " INTEGER DEFAULT 0";

        // 既存のテーブルにダウンロード済みファイル数を追加するためのステートメント
        public static final String SQL_TABLE_ALTER_ADD_FILE_DOWNLOADED = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_MOVIE_FILE_DOWNLOADED + " INTEGER DEFAULT 0";

        // 既存のテーブルに一単位の再生時間を追加するためのステートメント
        public static final String SQL_TABLE_ALTER_ADD_DURATION_UNIT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_MOVIE_DURATION_UNIT + " TEXT";

        // SQL create table statement
        static {
            // The table definition is assembled one column per append, each ending in a comma
            // except the last.
            StringBuilder b = new StringBuilder();
            b.append("CREATE TABLE ").append(Movie.TABLE_NAME);
            b.append("(");
            // _id is the BaseColumns id that the fragment uses in its delete selection and in
            // per-row URIs.
            b.append(Movie.KEY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            b.append(Movie.KEY_REGISTER_DATE).append(" INTEGER DEFAULT 0,");
            // videoid must be present and unique, so inserting a second row with the same video id
            // fails the constraint.
            b.append(Movie.KEY_VIDEO_ID).append(" TEXT UNIQUE NOT NULL,");
            b.append(Movie.KEY_TITLE).append(" TEXT,");
            b.append(Movie.KEY_DESCRIPTION).append(" TEXT,");
            b.append(Movie.KEY_DURATION).append(" INTEGER DEFAULT 0,");
            b.append(Movie.KEY_SIZE).append(" INTEGER DEFAULT 0,");
            b.append(Movie.KEY_THUMBNAIL_DOWNLOAD_ID).append(" INTEGER DEFAULT 0,");
            b.append(Movie.KEY_THUMBNAIL_SRC_URL).append(" TEXT,");
            b.append(Movie.KEY_THUMBNAIL_FILE_NAME).append(" TEXT,");
            // The movie download id defaults to 0, so a row inserted without one holds 0 rather
            // than NULL.
            b.append(Movie.KEY_MOVIE_DOWNLOAD_ID).append(" INTEGER DEFAULT 0,");
            b.append(Movie.KEY_MOVIE_SRC_URL).append(" TEXT,");
            b.append(Movie.KEY_MOVIE_FILE_NAME).append(" TEXT,");
            b.append(Movie.KEY_MOVIE_BYTE_TOTAL).append(" INTEGER DEFAULT 0,");
            b.append(Movie.KEY_MOVIE_BYTE_DOWNLOADED).append(" INTEGER DEFAULT 0,");
            b.append(Movie.KEY_MOVIE_FILE_TOTAL).append(" INTEGER DEFAULT 0,");
            b.append(Movie.KEY_MOVIE_FILE_DOWNLOADED).append(" INTEGER DEFAULT 0,");
            b.append(Movie.KEY_MOVIE_DURATION_UNIT).append(" TEXT,");
            // The status column is last and has no trailing comma, so the closing parenthesis
            // follows it directly.
            b.append(Movie.KEY_DOWNLOAD_STATUS).append(" INTEGER DEFAULT 0");
            b.append(")");
            SQL_TABLE_CREATE = b.toString();
        }
    }
}
