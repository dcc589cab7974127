/*
 * Decodes an image file into a thumbnail on a background thread and shows it in an ImageView.
 * createAndExecute starts a task unless the view already has one for the same file; the new task
 * gets an AsyncDrawable that shows the loading bitmap and weakly refers to it. doInBackground
 * tries the optional BitmapCache, then decodes with subsampling and scales the result to fit the
 * bounds. onPostExecute draws only if the view's AsyncDrawable still points to this task, so a
 * reused view never shows an outdated image.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.co.welnono.ulizaplayer.utility.BitmapCache;
import jp.co.welnono.ulizaplayer.utility.Log;

public class ThumbnailDecodeTask extends AsyncTask<String, Void, Bitmap> {
    private final static String TAG = ThumbnailDecodeTask.class.getSimpleName();

    private final WeakReference<ImageView> mImageViewReference;
    private final int mMaxWidth;
    private final int mMaxHeight;
    private final BitmapCache mBitmapCache;
    private final Bitmap mNothingBitmap;
    /**
     * Set only when doInBackground starts; cancelPotentialTask compares against it, so a queued
     * task that has not begun still holds null here and is cancelled rather than kept.
     */
    private String mFilePath;

    public static ThumbnailDecodeTask createAndExecute(Context context, String filePath,
                ImageView imageView, int width, int height,
                Bitmap loading, Bitmap nothing, BitmapCache cache) {

        if (cancelPotentialTask(filePath, imageView)) {
            ThumbnailDecodeTask task = new ThumbnailDecodeTask(
                    imageView, width, height, nothing, cache);

            AsyncDrawable drawable = new AsyncDrawable(context.getResources(), loading, task);
            imageView.setImageDrawable(drawable);

            task.execute(filePath);
            return task;
        }
        // A null return means a task for this same file is already bound to the view and keeps
        // running.
        return null;
    }

    protected ThumbnailDecodeTask(ImageView imageView, int width, int height,
                                  Bitmap nothing, BitmapCache cache) {
        mImageViewReference = new WeakReference<>(imageView);
        mBitmapCache = cache;
        mMaxWidth = width;
        mMaxHeight = height;
        mNothingBitmap = nothing;
    }

    @Override
    protected Bitmap doInBackground(String... param) {
        Log.enter(TAG, "doInBackground", "");
        Bitmap bitmap = null;

        if (isCancelled()) {
            return null;
        }

        mFilePath = param[0];

        try {
            if (mBitmapCache != null) {
                bitmap = mBitmapCache.get(mFilePath);
                if (bitmap != null) {
                    return bitmap;
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the sample size can be chosen before
            // any pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mFilePath, options);
            // For example, a 1920x1080 file with bounds of 320x180 gives max(6, 6) = 6; the
            // decoder rounds this down to a power of two, 4, so it produces 480x270.
            options.inSampleSize = Math.max(
                        options.outWidth / mMaxWidth,  options.outHeight / mMaxHeight);
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(mFilePath, options);
            if (bitmap == null) {
                Log.e(TAG, "bitmap loading failed: filePath=" + mFilePath);
                return mNothingBitmap;
            }

            // Taking the smaller ratio keeps the aspect ratio and fits both bounds: 480x270 into
            // 320x180 gives min(0.667, 0.667) and produces 320x180.
            float scaleWidth = Math.min((float)mMaxWidth / bitmap.getWidth(),
                    (float)mMaxHeight / bitmap.getHeight());
            float scaleHeight = scaleWidth;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (bitmap == null) {
                Log.e(TAG, "bitmap loading failed: filePath=" + mFilePath);
                return mNothingBitmap;
            }

            // Only the scaled bitmap is cached, keyed by file path, so a later task for the same
            // path returns at the cache check above.
            if (mBitmapCache != null) {
                mBitmapCache.put(mFilePath, bitmap);
            }
        } catch (Exception e) {
            if (bitmap != null) {
                bitmap.recycle();    // 生成後にエラーが発生した場合は表示せずにリソースを解放する
            }
            // Every failure path returns mNothingBitmap, so the view shows that image instead of
            // staying on the loading one.
            Log.e(TAG, "bitmap loading failed: filePath=" + mFilePath);
            return mNothingBitmap;
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        Log.enter(TAG, "onPostExecute", "");
        if (isCancelled()) {
            // タスクがキャンセル済みの場合は描画しない
            return ;
        }

        if (mImageViewReference != null) {
            final ImageView imageView = mImageViewReference.get();
            final ThumbnailDecodeTask bitmapDownloaderTask = getThumbnailDecodeTask(imageView);

            // An identity check means only the task currently attached to the view paints; an
            // older task whose view was taken by a newer request drops its result.
            if (this == bitmapDownloaderTask) {
                // Clearing first removes the AsyncDrawable, so a later lookup finds no pending
                // task for this view.
                imageView.setImageDrawable(null);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ThumbnailDecodeTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, ThumbnailDecodeTask task) {
            super(res, bitmap);
            taskReference = new WeakReference<>(task);
        }

        public ThumbnailDecodeTask getThumbnailDecodeTask() {
            return taskReference.get();
        }
    }

    private static ThumbnailDecodeTask getThumbnailDecodeTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getThumbnailDecodeTask();
            }
        }
        return null;
    }

    private static boolean cancelPotentialTask(String filePath, ImageView imageView) {
        final ThumbnailDecodeTask thumbnailDecodeTask = getThumbnailDecodeTask(imageView);

        if (thumbnailDecodeTask != null) {
            // If the same file is already being decoded, that task is kept and false is returned
            // so no duplicate starts. Otherwise the old task is cancelled with interruption and a
            // new one may start.
            if (filePath.equals(thumbnailDecodeTask.mFilePath)) {
                return false;
            } else {
                thumbnailDecodeTask.cancel(true);
            }
        }
        return true;
    }

}
