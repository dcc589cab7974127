/*
 * Stores records of downloaded videos in one SQLite table named movie and exposes them through the
 * ContentProvider interface, either as the whole collection or as one row chosen by its numeric
 * id. onCreate registers both URI patterns under the authority read from PlayerContract. Each data
 * method matches the incoming URI, turns the id form into an "_id=" condition and works on the
 * database returned by the lazily built helper. insert, update and delete notify observers of the
 * URI, and query registers its cursor for those notices. Deleting first reads the matched rows and
 * removes their thumbnail, json, video and partial-download files and DownloadManager jobs, and
 * only then deletes the rows.
 */
package jp.co.welnono.ulizaplayer;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.utility.Log;

/*
PlayerProvider は ULIZA Player固有のContentProvider
movieテーブルを持つDB（player.db）を使用する
*/
public class PlayerProvider extends ContentProvider {
    /// Log
    private static final String TAG = PlayerProvider.class.getSimpleName();

    /**
     * Static, so it is shared by every instance of the provider; the patterns are added in
     * onCreate. ".../movie" matches MATCH_MOVIE, ".../movie/42" matches MATCH_MOVIE_ID, and
     * anything else gives NO_MATCH, which each method rejects with IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int MATCH_MOVIE = 1;
    private static final int MATCH_MOVIE_ID = 2;

    /// player.db を使用するOpenHelper
    private PlayerOpenHelper openHelper;
    /**
     * Base URI that insert extends with the new row id; it stays null until onCreate succeeds.
     */
    private Uri contentUri = null;

    // DBからの削除依頼の為のクラス(一時データ)
    private class DeleteMovieItem {
        /**
         * Holds values copied from one matched row so its files and jobs can be removed after the
         * cursor is closed. A download id of 0 means no job, because deleteMovieItems only removes
         * ids greater than 0.
         */
        public String videoid = null;
        public long thumbnaiDownloadlId = 0;
        public long movieDownloadId = 0;
        public String jsonfilename = null;
        public String thumbnaiFileName;
        public String movieFileName;
    }

    // PlayerProvider仕様のヘルパクラス
    private class PlayerOpenHelper extends SQLiteOpenHelper {
        /**
         * Both constructors open schema version 2; a version lower than that stored in an existing
         * file triggers onUpgrade.
         */
        public PlayerOpenHelper(Context context) {
            super(context, "player.db", null, 2);
        }

        /**
         * getOpenHelper uses this form with a full path, so the database file sits in the save
         * directory.
         */
        public PlayerOpenHelper(Context context, String databaeName) {
            super(context, databaeName, null, 2);
        }
        @Override
        public void onCreate(SQLiteDatabase database) {
            Log.enter(TAG, "onCreate", "");
            // Runs only when the file has no schema yet and builds the version-2 table directly.
            // Because videoid is UNIQUE NOT NULL, an insert with a missing or repeated videoid
            // fails.
            database.execSQL("CREATE TABLE movie(_id INTEGER PRIMARY KEY AUTOINCREMENT,register_date INTEGER DEFAULT 0,videoid TEXT UNIQUE NOT NULL,title TEXT,description TEXT,duration INTEGER DEFAULT 0,size INTEGER DEFAULT 0,thumbnail_download_id INTEGER DEFAULT 0,thumbnail_src_url TEXT,thumbnail_file_name TEXT,movie_download_id INTEGER DEFAULT 0,movie_src_url TEXT,movie_file_name TEXT,movie_byte_total INTEGER DEFAULT 0,movie_byte_downloaded INTEGER DEFAULT 0,movie_file_total INTEGER DEFAULT 0,movie_file_downloaded INTEGER DEFAULT 0,movie_duration_unit TEXT,download_status INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Log.enter(TAG, "onUpgrade", "");
            // Adds the three columns that onCreate also defines. oldVersion is not checked, so
            // every upgrade runs the same three statements.
            database.execSQL("ALTER TABLE movie ADD COLUMN movie_file_downloaded INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE movie ADD COLUMN movie_file_total INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE movie ADD COLUMN movie_duration_unit TEXT");
        }
    }


    /*
     PlayerProvider が生成された時に呼び出される。
     URIマッチャーを初期化する。
    */
    @Override
    public boolean onCreate() {
        // Returning false marks the provider as failed; no patterns are registered, so later calls
        // throw "Unknown URL".
        String authority = PlayerContract.getAuthority(getContext());
        if(TextUtils.isEmpty(authority)) {
            Log.e(TAG, "Could not initialize PlayerProvider because authority is empty");
            return false;
        }
        this.contentUri = PlayerContract.getContentUri(getContext());
        if(this.contentUri == null) {
            Log.e(TAG, "Could not initialize PlayerProvider because contentUri is empty");
            return false;
        }
        // "#" accepts only a numeric segment, so movie/42 matches while movie/abc does not.
        URI_MATCHER.addURI(authority, "movie", MATCH_MOVIE);
        URI_MATCHER.addURI(authority, "movie" + "/#", MATCH_MOVIE_ID);
        return true;
    }

    /*
     アプリケーションのDBを開き、インスタンスを返す。
    */
    protected synchronized SQLiteOpenHelper getOpenHelper() {
        // The helper is built once and cached. synchronized makes sure that concurrent first calls
        // create only one helper.
        if(openHelper != null) {
            return openHelper;
        }
        // 保存先と同じディレクトリを使用する
        AppSettings.createInstance(getContext(), false);
        String optsavePath = AppSettings.getSavePath();
        String dbFullPath = optsavePath + "/" + "player.db";
        File f = new File(dbFullPath);
        // Creates the save directory when it is missing, so SQLite can create the file inside it;
        // the result of mkdirs is ignored.
        File basePath = f.getParentFile();
        if(basePath.exists() == false) {
            basePath.mkdirs();  // 存在しなければ作成
        }
        openHelper = new PlayerOpenHelper(this.getContext(), dbFullPath);
        return openHelper;
    }

    /*
     INSERT
    */
    @Override
    public Uri insert(Uri url, ContentValues values) {
        Log.enter(TAG, "insert", "url=" + url);

        Uri outputURI = this.contentUri;
        int match = URI_MATCHER.match(url);
        switch(match) {
            case MATCH_MOVIE:
                // 渡された値がnullの場合があるので、常に値が入っているContentValuesに付し替える
                ContentValues fix_values;
                // Copies the values so that a null argument becomes an empty set; insertOrThrow
                // then still runs and reports a missing videoid by throwing.
                if(values != null) {
                    fix_values = new ContentValues(values);
                }
                else {
                    fix_values = new ContentValues();
                }
                SQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
                // insertOrThrow throws SQLException on failure instead of returning -1, so any id
                // reaching withAppendedId is a real row; row 7 makes contentUri end in "/7".
                long rowid = writableDatabase.insertOrThrow("movie", "NULL", fix_values);
                outputURI = ContentUris.withAppendedId(outputURI, rowid);
                getContext().getContentResolver().notifyChange(outputURI, null);    // URIになんの変化があったかオブザーバに通知する
                break;
            // Inserting at a specific id is refused in the same way as an unknown URL.
            case MATCH_MOVIE_ID:
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        return outputURI;
    }

    /*
     UPDATE
    */
    @Override
    public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        Log.enter(TAG, "update", "url=" + url);

        int affectedRows;
        int match = URI_MATCHER.match(url);
        switch(match){
            case MATCH_MOVIE:
                // The collection form passes the selection through unchanged; a null selection
                // updates every row.
                break;
            case MATCH_MOVIE_ID:
                // Segment 1 is the id, because the matched path is movie/<id>.
                String movieId = url.getPathSegments().get(1);
                // For movie/5 with selection "download_status=?", the result is "_id=5 AND
                // (download_status=?)". The parentheses keep an OR in the caller's selection from
                // escaping the id filter.
                selection = "_id" + "=" + movieId + (TextUtils.isEmpty(selection)? "" : " AND (" + selection + ")");
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        SQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        affectedRows = writableDatabase.update("movie", values, selection, selectionArgs);
        // Observers are notified for the URI as given, even when no row changed.
        getContext().getContentResolver().notifyChange(url, null);
        return affectedRows;
    }

    /*
     DELETE
    */
    @Override
    public int delete(Uri url, String selection, String[] selectionArgs) {
        Log.enter(TAG, "delete", "url=" + url);
        int affectedRows;
        int match = URI_MATCHER.match(url);
        switch(match){
            case MATCH_MOVIE:
                // A null selection matches every row, so all videos and their files are removed.
                affectedRows = deleteMovies(selection, selectionArgs);
                break;
            case MATCH_MOVIE_ID:
                String movieId = url.getPathSegments().get(1);
                selection = "_id" + "=" + movieId + (TextUtils.isEmpty(selection)? "" : " AND (" + selection + ")");
                affectedRows = deleteMovies(selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        getContext().getContentResolver().notifyChange(url, null);
        return affectedRows;
    }

    /*
     DBから指定されたレコードをdeleteする前に、関連するファイルとダウンロードを削除する
    */
    private int deleteMovies(String selection, String[] selectionArgs) {
        Log.enter(TAG, "deleteMovies", "");
        SQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        // Reads the file names and download ids before deleting, because they are gone once the
        // rows are deleted.
        Cursor subIdCursor = writableDatabase.query("movie", new String[]{"videoid", "thumbnail_download_id", "thumbnail_file_name", "movie_download_id", "movie_file_name"}, selection, selectionArgs, null, null, null);
        ArrayList<DeleteMovieItem> deleteMovieItems = new ArrayList<DeleteMovieItem>(subIdCursor.getCount());
        if(subIdCursor.moveToFirst()) {
            do {
                DeleteMovieItem deleteMovieItem = new DeleteMovieItem();
                deleteMovieItem.videoid = subIdCursor.getString(subIdCursor.getColumnIndex("videoid"));
                deleteMovieItem.thumbnaiDownloadlId = subIdCursor.getLong(subIdCursor.getColumnIndex("thumbnail_download_id"));
                deleteMovieItem.thumbnaiFileName = subIdCursor.getString(subIdCursor.getColumnIndex("thumbnail_file_name"));
                deleteMovieItem.movieDownloadId = subIdCursor.getLong(subIdCursor.getColumnIndex("movie_download_id"));
                deleteMovieItem.movieFileName = subIdCursor.getString(subIdCursor.getColumnIndex("movie_file_name"));
                // The json name is the videoid plus ".j"; "abc" gives "abc.j", which is looked up
                // in the private save directory.
                deleteMovieItem.jsonfilename = subIdCursor.getString(subIdCursor.getColumnIndex("videoid")) + ".j";
                deleteMovieItems.add(deleteMovieItem);
            } while(subIdCursor.moveToNext());
        }
        subIdCursor.close();
        // Files are removed before the rows; a failure on one item is only logged, and the rows
        // are still deleted. The returned count is the number of rows deleted.
        deleteMovieItems(deleteMovieItems);
        return writableDatabase.delete("movie", selection, selectionArgs);
    }

    /*
     削除するレコードに関連するファイルとDownloadManagerに登録したデータを削除する
    */
    private void deleteMovieItems(ArrayList<DeleteMovieItem> deleteMovieItems) {
        Log.enter(TAG, "deleteMovieItems", "");
        // Thumbnails, videos and partial downloads are resolved against the save path, and json
        // files against the private save path.
        File baseDir = new File(AppSettings.getSavePath());
        File downloadPrivateDir = new File(AppSettings.getPrivateSavePath());
        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        for(DeleteMovieItem deleteMovieItem: deleteMovieItems) {
            try {
                // サムネイルファイル(thumbnail)
                if(TextUtils.isEmpty(deleteMovieItem.thumbnaiFileName) == false) {
                    File thumnailFile = new File(baseDir, deleteMovieItem.thumbnaiFileName);
                    // When the immediate delete fails, the file is marked for removal when the VM
                    // exits.
                    if (!thumnailFile.delete()) {
                        thumnailFile.deleteOnExit();    // 終了時に削除する
                    }
                }
                // jsonファイル(private dir)
                if(TextUtils.isEmpty(deleteMovieItem.jsonfilename) == false) {
                    File jsonFile = new File(downloadPrivateDir, deleteMovieItem.jsonfilename);
                    if (!jsonFile.delete()) {
                        jsonFile.deleteOnExit();    // 終了時に削除する
                    }
                }
                // サムネイルのDownload Jobの停止
                if (deleteMovieItem.thumbnaiDownloadlId > 0) {
                    downloadManager.remove(deleteMovieItem.thumbnaiDownloadlId);
                }

                // 動画ファイル
                if(TextUtils.isEmpty(deleteMovieItem.movieFileName) == false) {
                    File movieFile = new File(baseDir, deleteMovieItem.movieFileName);
                    Log.d(TAG, "Removing " + deleteMovieItem.movieFileName);
                    // The extension check ignores case, so "Index.MPD" matches. For DASH and HLS
                    // manifests, the whole directory holding the manifest is removed, not the
                    // manifest alone.
                    if (deleteMovieItem.movieFileName.toLowerCase().endsWith(".mpd")) {
                        // DASH streaming ファイルを削除する
                        if (AppOption.isDashPlaybackSupported()) {
                            // DASH再生をサポートする場合はライセンスキーを削除する
                            DashDrmLicenseLoader.removeKeyForContent(movieFile.getAbsolutePath());
                        }
                        File manifestDir = movieFile.getParentFile();
                        Log.d(TAG, "Removing " + manifestDir.getAbsolutePath());
                        deleteRecursive(manifestDir);
                    }
                    else if (deleteMovieItem.movieFileName.toLowerCase().endsWith(".m3u8")) {
                        // HLS のマニフェストのディレクトリを削除する
                        File manifestDir = movieFile.getParentFile();
                        Log.d(TAG, "Removing " + manifestDir.getAbsolutePath());
                        deleteRecursive(manifestDir);
                    }
                    else {
                        // mp4ファイル等。ファイルを削除する
                        if (!movieFile.delete()) {
                            movieFile.deleteOnExit();
                        }
                    }
                    // 動画ファイルの削除を通知する
                    Intent intent = new Intent("jp.co.welnono.ulizaplayer.action.DOWNLOAD_CONTENT_REMOVED");
                    intent.putExtra("_file_path", movieFile.getAbsolutePath());
                    getContext().sendBroadcast(intent);
                }
                // ダウンロード途中のフォルダを削除
                if(TextUtils.isEmpty(deleteMovieItem.videoid) == false) {
                    // Partial downloads sit in baseDir/<videoid>/; for videoid "abc" this is
                    // "<savePath>/abc/".
                    String downloadTempDirPath = baseDir + "/" + deleteMovieItem.videoid + "/";
                    File downloadTempDir = new File(downloadTempDirPath);
                    if (downloadTempDir.exists()) {
                        deleteRecursive(downloadTempDir);
                    }
                }
                // 動画のダウンロードJobの停止
                if (deleteMovieItem.movieDownloadId > 0) {
                    downloadManager.remove(deleteMovieItem.movieDownloadId);
                }
            }
            catch(Exception ex) {
                // Any exception for one item is logged with its names, and the loop goes on to the
                // next item, so one bad entry does not block the rest.
                Log.e(TAG, "cant' delete: videoid=" + deleteMovieItem.videoid +
                        ", json=" + deleteMovieItem.jsonfilename +
                        ", thumbnail=" + deleteMovieItem.thumbnaiFileName +
                        ", movie=" + deleteMovieItem.movieFileName
                );
            }
        }
    }

    // 再帰的に削除
    private static void deleteRecursive(File baseDir) {
        // Depth-first: children are deleted before their directory, because File.delete fails on a
        // directory that is not empty. The results of delete are ignored.
        if (baseDir.isDirectory())
            for (File child : baseDir.listFiles()) {
                deleteRecursive(child);
            }
        baseDir.delete();
    }



    /*
     QUERY
    */
    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrderString) {
        Log.enter(TAG, "query", "");
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = URI_MATCHER.match(url);
        switch(match) {
            case MATCH_MOVIE:
                qb.setTables("movie");
                break;
            case MATCH_MOVIE_ID:
                qb.setTables("movie");
                // SQLiteQueryBuilder joins this id filter to the caller's selection with AND, so
                // movie/5 returns at most that one row.
                qb.appendWhere("_id" + "=" + url.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        String orderBy;
        if (TextUtils.isEmpty(sortOrderString)) {
            // Without a sort order, rows come newest first by descending _id.
            orderBy = "_id DESC";
        }
        else {
            orderBy = sortOrderString;
        }
        SQLiteDatabase readableDatabase = getOpenHelper().getReadableDatabase();
        Cursor resultCursor = qb.query(readableDatabase, projection, selection, selectionArgs, null, null, orderBy);
        // Lets this cursor receive the notifyChange calls made by insert, update and delete on
        // this URI.
        resultCursor.setNotificationUri(getContext().getContentResolver(), url);    // 問い合わせ結果のURIが変化しているかをオブザーバに通知するため
        return resultCursor;
    }

    /*
      GetType
    */
    @Override
    public String getType(Uri url) {
        Log.enter(TAG, "getType", "");
        int match = URI_MATCHER.match(url);
        String moveType;
        switch(match) {
            case MATCH_MOVIE:
                // The collection URI reports the dir MIME type and the id URI reports the item
                // type; both share the same subtype.
                moveType = "vnd.android.cursor.dir/vnd.uliza.wvplayer.movie";
                break;
            case MATCH_MOVIE_ID:
                moveType = "vnd.android.cursor.item/vnd.uliza.wvplayer.movie";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        return moveType;
    }

}
