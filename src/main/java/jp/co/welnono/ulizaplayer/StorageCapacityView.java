/*
 * Shows how full the file system under a chosen directory is, as a progress bar of used blocks and
 * a text of used over total size. setStoragePath picks the directory. startWatching attaches a
 * FileObserver whose create, delete, move and close-after-write events post a refresh to the
 * thread that started watching, and stopWatching detaches it. Each refresh reads StatFs for the
 * path and formats the sizes through toSummury.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 *
 * ストレージの使用容量表示 View
 *
 */
public class StorageCapacityView extends FrameLayout {
    private static final String TAG = StorageCapacityView.class.getSimpleName();

    private ProgressBar mProgressBar;
    private TextView mTextView;

    /**
     * Null until setStoragePath is called; while it is empty, updateStorageCapacity shows the
     * placeholder text.
     */
    private String mStoragePath;
    /**
     * Non-null exactly while watching; isWatching and startWatching use it as their only state
     * flag.
     */
    private UpdateFileObserver mObserver;

    public StorageCapacityView(Context context) {
        super(context);
        // onFinishInflate runs only when this view is itself inflated from XML, so child views
        // are bound here.
        LayoutInflater.from(context).inflate(R.layout.storage_capacity, this);
        mProgressBar = (ProgressBar)findViewById(android.R.id.progress);
        mTextView = (TextView) findViewById(android.R.id.summary);
    }

    public StorageCapacityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children are not bound here; onFinishInflate looks them up once XML inflation finishes.
        LayoutInflater.from(context).inflate(R.layout.storage_capacity, this);
    }

    public StorageCapacityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.storage_capacity, this);
    }

    @Override
    protected void onFinishInflate() {
        Log.enter(TAG, "onFinishInflate", "");
        super.onFinishInflate();

        mProgressBar = (ProgressBar)findViewById(android.R.id.progress);
        mTextView = (TextView) findViewById(android.R.id.summary);

        // When the view is inflated from XML no path is set yet, so the first display is the
        // placeholder text.
        updateStorageCapacity();
    }

    public void setStoragePath(String path) {
        // Remembers whether an observer was active, so a path change moves the watch to the new
        // directory instead of leaving the old one observed.
        boolean needRestart = isWatching();
        stopWatching();
        mStoragePath = path;
        if (needRestart) {
            startWatching();
        }
    }

    public String getStoragePath() {
        return mStoragePath;
    }

    public boolean isWatching() {
        return (mObserver != null);
    }

    public boolean startWatching() {
        if (mObserver != null) {
            Log.v(TAG, "Already watching started");
            return true;
        }

        try {
            File targetFile = new File(mStoragePath);
            // A missing path or a plain file returns false without creating an observer, so
            // isWatching stays false.
            if (!targetFile.isDirectory()) {
                Log.w(TAG, "WatchStoragePath is not directory");
                return false;
            }

            mObserver = new UpdateFileObserver(mStoragePath);
            mObserver.startWatching();
            // Refreshes once right away because the observer reports only later changes.
            updateStorageCapacity();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startWatching: " + e.toString());
            return false;
        }
    }

    public void stopWatching() {
        if (mObserver != null) {
            mObserver.stopWatching();
            mObserver = null;
        }
    }


    private class UpdateFileObserver extends FileObserver {
        /**
         * Created with the observer, so it binds to the looper of the thread calling
         * startWatching; FileObserver calls onEvent on its own background thread, and posting here
         * moves the view update back.
         */
        private final Handler mHandler = new Handler();
        private final Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                Log.enter(TAG, "run", "");
                updateStorageCapacity();
            }
        };

        public UpdateFileObserver(String path) {
            super(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
                    | FileObserver.CREATE | FileObserver.DELETE);
        }

        @Override
        public void onEvent(int event, String path) {
            Log.enter(TAG, "onEvent", "event = " + event);

            mHandler.post(mRunnable);
        }
    }

    private void updateStorageCapacity() {
        if (TextUtils.isEmpty(mStoragePath)) {
            mTextView.setText(toSummury(-1, -1));
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
        } else {
            try {
                StatFs stat = new StatFs(mStoragePath);
                long blockSize = stat.getBlockSizeLong();
                long blockCount = stat.getBlockCountLong();
                long blocks = blockCount - stat.getAvailableBlocksLong();

                // The bar counts blocks rather than bytes so max and progress stay comparable;
                // both are narrowed to int.
                mProgressBar.setMax((int)blockCount);
                mProgressBar.setProgress((int)blocks);

                String summary = toSummury(blocks * blockSize, blockCount * blockSize);
                mTextView.setText(summary);
            } catch (Exception e) {
                Log.e(TAG, "updateStorageCapacity: " + e.toString());
            }
        }
    }

    protected String toSummury(long used, long total) {
        final long GIGA_BYTES = 1024L * 1024L * 1024L;
        final long MEGA_BYTES = 1024L * 1024L;
        final long KIRO_BYTES = 1024L;
        String storageText = getContext().getString(R.string.download_storage_text);

        // A negative used value or a non-positive total gives the dashed placeholder, which is
        // what the empty-path case asks for with -1, -1.
        if (used < 0 || total <= 0) {
            String sum = String.format("--:-- GB " + storageText + " / --:-- GB");
            return sum;
        }

        long unit;
        String unitText;
        // The unit comes from the total alone and used is printed in the same unit. Example:
        // 7,812,500 blocks of 4096 bytes with 5,000,000 available gives used 11,520,000,000 and
        // total 32,000,000,000 bytes; the total divided by 2^30 is 29, so both print in GB as
        // 10.73 and 29.80.
        if (total/GIGA_BYTES > 0) {
            unit = GIGA_BYTES;
            unitText = "GB";
        } else if (total/MEGA_BYTES > 0) {
            unit = MEGA_BYTES;
            unitText = "MB";
        } else {
           // Totals under 1 MiB fall through to kilobytes.
           unit = KIRO_BYTES;
           unitText = "KB";
        }

        String sum = String.format(Locale.getDefault(),
                "%.2f %s " + storageText + " / %.2f %s",
                (double)used / (double)unit, unitText,
                (double)total / (double)unit, unitText);
        return sum;
    }
}
