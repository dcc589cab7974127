/*
 * Lists the locally stored movies from the player content provider, newest registration first, and
 * lets the user play a finished download or switch into a multi-select edit mode to delete
 * entries. A CursorLoader feeds the adapter. When a load contains a running download, a one-second
 * Handler timer starts; its task reads DownloadManager progress for the visible rows, writes byte
 * counts back through the ContentResolver, and re-arms itself while any visible row still has an
 * active request. One edit-mode flag drives the list's choice mode, the adapter's clickable state
 * and which options menu is inflated, and it is saved across recreation.
 */
package jp.co.welnono.ulizaplayer;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.File;

import jp.co.welnono.ulizaplayer.download.DownloadService;
import jp.co.welnono.ulizaplayer.download.PreparationDownloadPlayback;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.AlertDialogFragment;
import jp.co.welnono.ulizaplayer.utility.ColorUtil;
import jp.co.welnono.ulizaplayer.utility.Log;


/**
 * Besides the list and loader callbacks, the host can ask canBack and doBack to leave edit mode,
 * the toolbar delete button reports clicks through onClick, and PreparationDownloadPlayback
 * reports expired content back through onExpiration.
 */
public class MovieListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, BackActionInterface, View.OnClickListener, PreparationDownloadPlayback.DialogCallback {

    private final static String TAG = MovieListFragment.class.getSimpleName();

    /**
     * Bundle key for mIsEditMode, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SIS_IS_EDIT_MODE = "mIsEditMode";

    /**
     * Loader ID
     */
    public static final int LOADER_ID = 1;

    /**
     * Delay in milliseconds before each posted progress update runs, so visible rows refresh about
     * once a second while downloads are active.
     */
    private static final int DOWNLOAD_PROGRESS_UPDATE_PERIOD = 1000;

    /**
     * Playback preparer from the most recent playable item click. It is also returned as the alert
     * dialog listener, is null until the first such click, and is cleared in onDestroyView.
     */
    private PreparationDownloadPlayback mPreparationDownloadPlayback;

    /**
     * In this status, this fragment can allow to delete movies and this fragment is not able to open movies in playing.
     */
    private boolean mIsEditMode = false;

    private MovieListCursorAdapter mAdapter;

    private ContentResolver mContentResolver;
    private DownloadManager mDownloadManager;
    private Handler mHandler;
    /**
     * One Runnable instance is reused so that removeCallbacks can cancel exactly the pending post
     * before a new one is queued.
     */
    private ProgressUpdateTask mProgressUpdateTask;

    /**
     * Null when the authority string resource is empty, because getContentUri returns null in that
     * case.
     */
    private Uri playerProviderContentUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", savedInstanceState + "");
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The edit mode is restored here, before onActivityCreated uses it to set the choice
            // mode and the adapter's clickable state.
            mIsEditMode = savedInstanceState.getBoolean(SIS_IS_EDIT_MODE, false);
        }
        mDownloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        mContentResolver = getActivity().getContentResolver();
        mHandler = new Handler();
        mProgressUpdateTask = new ProgressUpdateTask();
        playerProviderContentUri = PlayerContract.getContentUri(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", savedInstanceState + "");

        View v = inflater.inflate(R.layout.fragment_movie_list, container, false);

        Context context = getContext();
        // ツールバーの初期化
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.mainActivityToolbar);
        // Only the up arrow is hidden when the application bar should not show; the toolbar itself
        // is still made visible below.
        if (! MainActivity2.shouldShowApplicationBar(context)) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        toolbar.setVisibility(View.VISIBLE);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", savedInstanceState + "");
        super.onActivityCreated(savedInstanceState);


        // The choice mode follows the restored flag, so a fragment recreated in edit mode can
        // check multiple rows again.
        getListView().setChoiceMode(mIsEditMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);

        // The adapter starts without a cursor; onLoadFinished supplies one once the loader
        // delivers data.
        mAdapter = new MovieListCursorAdapter(getActivity(), null);
        mAdapter.setClickable(mIsEditMode);
        setListAdapter(mAdapter);

        getLoaderManager().initLoader(LOADER_ID, null, this);
        
        // The options menu is requested only after the list and adapter exist, because
        // onPrepareOptionsMenu reads the list's counts.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.enter(TAG, "onCreateOptionsMenu", "");
        super.onCreateOptionsMenu(menu, inflater);

        // There are two menu resources: the edit one holds action_delete, and the normal one holds
        // action_edit, which is replaced by a button below.
        if (mIsEditMode) {
            inflater.inflate(R.menu.movie_list_edit, menu);
        } else {
            inflater.inflate(R.menu.movie_list, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.enter(TAG, "onPrepareOptionsMenu", "");
        super.onPrepareOptionsMenu(menu);

        if (mIsEditMode) {
            MenuItem itemDelete = menu.findItem(R.id.action_delete);
            if (itemDelete != null) {
                // Delete is enabled only while at least one row is checked. In edit mode
                // onListItemClick invalidates the menu on every tap, so this check runs again
                // after each row is checked or unchecked.
                itemDelete.setEnabled(getListView().getCheckedItemCount() > 0);
            }
            // The helper returns early on null, so this is safe even when the edit menu lacks the
            // delete item.
            applyApplicationColorForIcon(itemDelete);
        } else {
            MenuItem itemEdit = menu.findItem(R.id.action_edit);
            // The edit action shows as a text button whose clicks go to onClick, and onClick
            // switches the fragment into edit mode.
            itemEdit.setActionView(createDeleteButton());
        }
    }

    private Button createDeleteButton() {
        Log.enter(TAG, "createDeleteButton");
        // ボタンの文字色にアプリケーションカラーを使う
        int color = ColorUtil.getApplicationTextThemeColor(getActivity());
        // delete ボタンを動的に作成して返す
        Button b = new Button(getContext());
        // The button is disabled for an empty list, which matches the empty-list guard in onClick.
        b.setEnabled(getListView().getCount() > 0);
        b.setTextColor(color);
        // Color 0 is fully transparent, so only the themed text of the button shows.
        b.setBackgroundColor(0);
        b.setText(getString(R.string.action_delete));
        b.setClickable(true);
        b.setOnClickListener(this);
        return b;
    }

    @Override
    public void onResume() {
        Log.enter(TAG, "onResume", "");
        super.onResume();

        StorageCapacityView storageCapacityView = ((StorageCapacityView) getView().findViewById(R.id.storage_capacity));
        storageCapacityView.setStoragePath(AppSettings.getSavePath());
        storageCapacityView.startWatching();

        // restartLoader rather than initLoader reloads the list on every resume, and
        // onLoadFinished then starts the progress timer again if a download is running.
        getLoaderManager().restartLoader(LOADER_ID, null, this);

    }

    @Override
    public void onPause() {
        Log.enter(TAG, "onPause", "");
        super.onPause();

        ((StorageCapacityView) getView().findViewById(R.id.storage_capacity)).stopWatching();
        // Polling stops while the fragment is paused; onProgressUpdate also returns early when the
        // fragment is not resumed.
        stopProgressUpdateTimer();

        // Pausing always leaves edit mode, unchecks every row and rebuilds the menu.
        disableEditMode();

    }

    @Override
    public void onStart() {
        Log.enter(TAG, "onStart", "");
        super.onStart();

        // On every start, each file in the keys directory under the private save path is deleted.
        deleteKeyFileInPrivateStorage();
    }

    @Override
    public void onStop() {
        Log.enter(TAG, "onStop", "");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.enter(TAG, "onDestroyView", "");
        super.onDestroyView();
        // This drops the reference, so a dialog callback arriving later gets a null listener from
        // getAlertDialogFragmentLister.
        mPreparationDownloadPlayback = null;
        getLoaderManager().destroyLoader(LOADER_ID);

        if (mAdapter != null) {
            // Thumbnails cached by the adapter are released together with the view.
            mAdapter.clearThumbnailCache();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.enter(TAG, "onSaveInstanceState", "");
        super.onSaveInstanceState(outState);

        // The flag saved here is the one onCreate restores.
        outState.putBoolean(SIS_IS_EDIT_MODE, mIsEditMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.enter(TAG, "onOptionsItemSelected", "");

        switch (item.getItemId()) {
            case R.id.action_delete:
                deleteSelectedItems();
                // The menu is rebuilt after deleting, so the delete item's enabled state is
                // recomputed from the rows still checked.
                getActivity().invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onClick(View v) {
        Log.enter(TAG, "onClick");
        // The button does nothing if the fragment is already in edit mode or the list is empty.
        if (mIsEditMode) {
            return;
        }
        if (getListView().getCount() <= 0) {
            return;
        }

        // To enter edit mode, the flag is set, multiple choice is allowed, the edit menu is
        // swapped in, and the rows are rebound as clickable.
        mIsEditMode = true;
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getActivity().invalidateOptionsMenu();
        mAdapter.setClickable(true);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.enter(TAG, "onListItemClick", "");

        // In edit mode the ListView toggles the row's check state itself, so only the menu needs
        // refreshing here.
        if (/* Edit Mode or Delete Mode */ mIsEditMode) {
            getActivity().invalidateOptionsMenu();
        } else {

            Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(PlayerContract.Movie.KEY_DOWNLOAD_STATUS));

            // Only rows whose status is COMPLETE can play; rows in preparation, running or failed
            // are only logged.
            if (downloadStatus != PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE) {
                Log.d(TAG, "Downloading selected content is not completed: status=" + downloadStatus);
                return;
            }

            String videoId = cursor.getString(cursor.getColumnIndex(PlayerContract.Movie.KEY_VIDEO_ID));
            // The playable path joins the save directory and the stored file name, for example a
            // save path of /sdcard/m and a file name of a.mp4 give /sdcard/m/a.mp4.
            String movieFilePath = AppSettings.getSavePath() + "/" + cursor.getString(cursor.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_FILE_NAME));

            int columnOfTitle = cursor.getColumnIndex(PlayerContract.Movie.KEY_TITLE);
            String title = columnOfTitle > 0 ? cursor.getString(columnOfTitle) : null;

            // Start content according to the type (hls, dash, mp4) and the expiration date
            mPreparationDownloadPlayback = new PreparationDownloadPlayback(this, getActivity(), this);
            // The preparer chooses how to start playback and checks expiry. It keeps the position
            // and row id so that onExpiration can delete this row.
            mPreparationDownloadPlayback.prepareDownloadPlayback(
                    PreparationDownloadPlayback.RequestType.DownloadList,
                    videoId, movieFilePath, title,
                    position, id);

        }
    }


    @Override
    public void onExpiration(int position, long id) {
        // Expired content is removed the same way as a manual delete: the row is deleted, any
        // unfinished download is cancelled and the server is notified.
        deleteItem(position, id);
    }

    @Override
    public AlertDialogFragment.Listener getAlertDialogFragmentLister() {
        // The dialog listener is whichever preparer was created last, or null if none has been
        // created or it was cleared.
        return mPreparationDownloadPlayback;
    }


    private void deleteSelectedItems() {
        // The array can also hold positions whose value is false after they were unchecked, so
        // each value is tested before deleting.
        SparseBooleanArray sba = getListView().getCheckedItemPositions();
        int position;
        for (int i = 0; i < sba.size(); i++) {
            position = sba.keyAt(i);
            if (sba.get(position)) {
                deleteItem(position, mAdapter.getItemId(position));
            }
        }
    }

    private void deleteItem(int position, long id) {
        Log.enter(TAG, "notifyDelete", "position=" + position + " id=" + id);

        // The row is read from the loaded cursor, so its values stay readable even after the
        // provider row is deleted below.
        Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
        // データベースから削除
        String videoId = cursor.getString(cursor.getColumnIndex(PlayerContract.Movie.KEY_VIDEO_ID));

        // The selection is a literal equality on the row id, for example id 5 gives "_id=5".
        String selection = PlayerContract.Movie._ID + "=" + String.valueOf(id);

        // 再生データ削除
        getActivity().getContentResolver().delete(playerProviderContentUri, selection, null);

        // download 中の場合は、キャンセし、リクエストも削除
        // ステータスが、登録直後か、実行中の場合は、ダウンロードの取り消しを行う
        int status = cursor.getInt(cursor.getColumnIndex(PlayerContract.Movie.KEY_DOWNLOAD_STATUS));
        // Only downloads still in PREPARATION or RUNNING are cancelled; COMPLETE and FAILED rows
        // are only removed from the database.
        if (status == PlayerContract.Movie.DOWNLOAD_STATUS_RUNNING ||
                status == PlayerContract.Movie.DOWNLOAD_STATUS_PREPARATION) {
            // ダウンロードの取り消し
            DownloadService.removeDownload(getActivity(), id);
        }

        // DeleteAPI を呼び出す
        notifyDelete(videoId);
    }

    private void notifyDelete(String videoId) {
        Log.enter(TAG, "notifyDelete", "videoid=" + videoId);
        // サーバーにリスト削除通知
        Uri.Builder b = Uri.parse(RemoteEnv.getDeleteApi()).buildUpon();
        b.appendQueryParameter(PlayerContract.Movie.KEY_VIDEO_ID, videoId);

        // セッションクッキーを取得
        String cookie = WebApiHelper.getCookiesFromWebkit(getContext());
        // The WebView session cookie is added, under the session name from RemoteEnv, only when it
        // is not empty.
        if (!TextUtils.isEmpty(cookie)) {
            b.appendQueryParameter(RemoteEnv.getSessionName(), cookie);
        }

        // リクエスト送信
        HttpTraffic traffic = new HttpTraffic(getContext());
        traffic.url = b.toString();
        // The response is only logged, and the local deletion does not depend on whether the
        // request succeeds.
        traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic traffic, int statusCode, Exception e) {
                // レスポンス受信
                Log.enter(TAG, "onResponse");
            }
        });
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.enter(TAG, "onCreateLoader", "");
        // The loader queries every column with no filter, ordered by registration date descending
        // so that the newest movies come first.
        return new CursorLoader(getActivity(),
                playerProviderContentUri,
                null,
                null,
                null,
                PlayerContract.Movie.KEY_REGISTER_DATE + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.enter(TAG, "onLoadFinished", "");
        // Loader callbacks use swapCursor, not changeCursor, because the loader manages the
        // cursors it delivers.
        mAdapter.swapCursor(data);
        // An empty result forces edit mode off, since there is nothing left to select.
        if (data == null || data.getCount() == 0) {
            mIsEditMode = false;
            mAdapter.setClickable(false);
        } else {
            // The scan stops at the first RUNNING row, and one such row is enough to start the
            // timer. Rows still in PREPARATION do not start it here.
            data.moveToFirst();
            while (!data.isAfterLast()) {
                if (data.getInt(data.getColumnIndex(PlayerContract.Movie.KEY_DOWNLOAD_STATUS))
                        == PlayerContract.Movie.DOWNLOAD_STATUS_RUNNING) {
                    startProgressUpdateTimer();
                    break;
                }
                data.moveToNext();
            }
        }
        // The menu is rebuilt so the edit button's enabled state follows the new row count.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.enter(TAG, "onLoaderReset", "");
        mAdapter.swapCursor(null);
    }


    private void startProgressUpdateTimer() {
        Log.enter(TAG, "startProgressUpdateTimer");
        // This guards against posting a null Runnable.
        if (mProgressUpdateTask == null) {
            return;
        }
        // Removing the callback before posting keeps at most one progress update queued, even when
        // loads and polls overlap.
        mHandler.removeCallbacks(mProgressUpdateTask);
        mHandler.postDelayed(mProgressUpdateTask, DOWNLOAD_PROGRESS_UPDATE_PERIOD);
    }

    private void stopProgressUpdateTimer() {
        if (mProgressUpdateTask == null) {
            return;
        }
        mHandler.removeCallbacks(mProgressUpdateTask);
    }

    @Override
    public boolean canBack() {
        Log.enter(TAG, "canBack", "");
        // Back is handled here only while in edit mode, and doBack then leaves edit mode.
        if (mIsEditMode) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void doBack() {
        Log.enter(TAG, "doBack", "");
        disableEditMode();
    }


    private void disableEditMode() {
        mIsEditMode = false;
        Activity activity = getActivity();
        // The activity is null once the fragment is detached, so the menu is refreshed only while
        // attached.
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }

        discardListSelectionMode();
    }

    private void discardListSelectionMode() {

        // Every row is unchecked before the choice mode drops to none, so no stale checked
        // positions remain for a later delete.
        int count = getListView().getCount();
        for (int i = 0; i < count; i++) {
            getListView().setItemChecked(i, false);
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);

        mAdapter.setClickable(false);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * This Runnable lets the Handler call back into the fragment's progress update.
     */
    private class ProgressUpdateTask implements Runnable {
        @Override
        public void run() {
            onProgressUpdate();
        }
    }

    /**
     * 表示中の項目について DownloadManager からダウンロードの進捗を取得し、データベースに反映する。
     */
    private void onProgressUpdate() {
        Log.enter(TAG, "onProgressUpdate", "");

        // A post queued before onPause can still run, so updates are skipped unless the fragment
        // is resumed.
        if (!isResumed()) {
            Log.enter(TAG, "MovieListFragment is not in resume state", "");
            return;
        }

        ListView listView = getListView();
        if (listView == null) {
            return;
        }

        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();

        // The first position is greater than the last when no rows are laid out, so there is
        // nothing to poll.
        if (firstVisiblePosition > lastVisiblePosition) {
            return;
        }

        // リストビューに表示されているプレビューデータのみダウンロードの進捗状態を更新する
        // Get download statuses
        DownloadManager.Query query = new DownloadManager.Query();
        // Set when any visible row still has a DownloadManager request worth following; it decides
        // whether the timer is re-armed at the end.
        boolean hasDownloadRequest = false;
        // One ContentValues object is reused and cleared after each update, so values from one row
        // never reach another row's update.
        ContentValues values = new ContentValues();

        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            Cursor c = (Cursor) listView.getItemAtPosition(i);

            // 動画のダウンロード ID が設定されていないものは無視
            if (! c.isNull(c.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_DOWNLOAD_ID))) {
                // The query object is reused, and each call to setFilterById replaces the previous
                // row's id.
                query.setFilterById(c.getLong(c.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_DOWNLOAD_ID)));
                Cursor cursor = mDownloadManager.query(query);
                if (cursor == null) {
                    continue;
                }
                try {
                    // A continue inside the try still runs the finally block, so the
                    // DownloadManager cursor is closed on every path.
                    if (!cursor.moveToFirst()) {
                        continue;
                    }
                    long id = c.getLong(c.getColumnIndex(PlayerContract.Movie._ID));
                    Uri contentUri = Uri.withAppendedPath(playerProviderContentUri, Long.toString(id));

                    int downloadStatus = c.getInt(c.getColumnIndex(PlayerContract.Movie.KEY_DOWNLOAD_STATUS));
                    // If failed or complete
                    if (downloadStatus == PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                            || downloadStatus == PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE) {
                        continue;
                    }

                    String fileUrlPath = c.getString(c.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_FILE_NAME));
                    String downloadPath = AppSettings.getSavePath() + "/" + fileUrlPath;

                    // For DASH, the progress is the current file's bytes plus
                    // Util.getTotalBytesUnderDir for .mp4 files in the movie's directory, given
                    // the file now downloading. For example, 1,500,000 current bytes plus
                    // 40,000,000 gives 41,500,000.
                    if (Util.isDash(downloadPath)) {

                        String fileCurrentDownloadingPath;
                        long bytesCurrentDownloading;

                        bytesCurrentDownloading = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        fileCurrentDownloadingPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // An empty local URI means the request has no file yet, so nothing is
                        // written but polling continues.
                        if (TextUtils.isEmpty(fileCurrentDownloadingPath)) {
                            Log.d(TAG, "Downloading File is empty");
                            hasDownloadRequest = true;
                            continue;
                        }
                        Log.d(TAG, "downloadingFile: " + fileCurrentDownloadingPath);
                        Log.d(TAG, "bytesCurrentDownloading: " + bytesCurrentDownloading);

                        long totalBytesFinishedFiles = Util.getTotalBytesUnderDir(new File(downloadPath).getParentFile(), ".mp4", new File(Uri.parse(fileCurrentDownloadingPath).getPath()));
                        Log.d(TAG, "Util.getTotalBytesUnderDir: " + totalBytesFinishedFiles);

                        // ファイルごとの進捗状況を更新
                        values.put(PlayerContract.Movie.KEY_MOVIE_BYTE_DOWNLOADED, bytesCurrentDownloading + totalBytesFinishedFiles);

                    } else if (Util.isHls(downloadPath)) {
                        // HLS rows write no byte counts in this method. An empty local URI keeps
                        // polling, and a non-empty one reaches the update with empty values, so
                        // only the active flag is set.
                        String fileCurrentDownloadingPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (TextUtils.isEmpty(fileCurrentDownloadingPath)) {
                            Log.d(TAG, "Downloading File is empty");
                            hasDownloadRequest = true;
                            continue;
                        }

                    } else {
                        // bytes downloaded
                        values.put(PlayerContract.Movie.KEY_MOVIE_BYTE_DOWNLOADED,
                                cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));

                        // movie bytes total
                        long byteTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // DownloadManager reports -1 while the total size is unknown, so the total
                        // is stored only once it is positive.
                        if (byteTotal > 0) {
                            values.put(PlayerContract.Movie.KEY_MOVIE_BYTE_TOTAL, byteTotal);
                        }

                        int downloadStatusOnDownloadManager = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    }
                    // 更新
                    if (values.keySet().size() > 0) {
                        mContentResolver.update(contentUri, values, null, null);
                        values.clear();
                    }
                    // Reaching this point means the row has a live request, so polling continues
                    // after this pass.
                    hasDownloadRequest = true;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        // Polling re-arms only while a visible row is active; otherwise any pending post is
        // cancelled.
        if (hasDownloadRequest) {
            startProgressUpdateTimer();
        } else {
            if (mProgressUpdateTask != null) {
                mHandler.removeCallbacks(mProgressUpdateTask);
            }
        }
    }


    private void deleteKeyFileInPrivateStorage() {
        Log.enter(TAG, "deleteKeyFileInPrivateStorage", "");
        // listFiles returns null when the directory is missing or is not a directory, and that
        // case returns early like an empty one.
        File dir = new File(AppSettings.getPrivateSavePath() + "/Uliza360Keys");
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * メニューアイテムにアイコンがある場合、アイコンにアプリケーションカラーを乗せる.
     */
    private void applyApplicationColorForIcon(MenuItem menuItem) {
        if (menuItem == null) {
            return;
        }
        int color = ColorUtil.getApplicationTextThemeColor(getActivity());
        // mutate keeps the tint from changing other users of the same drawable, and SRC_IN keeps
        // the icon's shape while replacing its color.
        menuItem.getIcon().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

}
