/*
 * Holds one downloaded preview sheet: a single bitmap laid out as a grid of equally sized frames,
 * filled row by row. It also cuts out the frame for a seek position. The public constructor takes
 * the sheet and the grid parameters, getBitmap maps a 0..1 seek fraction to a frame index, and the
 * inner holder crops that frame from the sheet. After release recycles the sheet, every getBitmap
 * call returns null.
 */
package jp.co.welnono.ulizaplayer.media;

import android.graphics.Bitmap;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * シーク時のプレビュー用サムネイル（縮小版）
 *
 */
public class MovieThumbnailData {
    private static final String TAG = MovieThumbnailData.class.getSimpleName();

    /**
     * プレビュー画像の幅と高さ
     */
    public static class Rect {
        /**
         * Cell size in pixels; isValid needs both to be positive, so the zeros that release leaves
         * here stop any further cropping.
         */
        int width = 0;
        int height = 0;

        Rect() {
        }

        boolean isValid() {
            return 0 < width && 0 < height;
        }

    }

    /**
     * State shared by the constructor, getBitmap and release; count is the number of usable
     * frames, and because rowCount rounds up, the last row may be only partly filled.
     */
    private class MovieThumbnailDataInternal {
        /**
         * Thumbnail画像データ本体
         */
        Bitmap thumbnail = null;
        /**
         * プレビュー領域を包含する領域
         */
        Rect previewRect = new Rect();
        /**
         * プレビュー可能部分の縦分割数
         */
        public int rowCount;
        /**
         * プレビュー可能部分の横分割数
         */
        public int colCount;
        /**
         * プレビュー可能画像数
         */
        int count;

        MovieThumbnailDataInternal() {
        }

        void release() {
            if (thumbnail != null) {
                Log.d(TAG, "[INFO] thumbnail recycle!!");
                thumbnail.recycle();
                thumbnail = null;
            }
            count = 0;
            previewRect.width = 0;
            previewRect.height = 0;
        }

        /**
         * Frame position sits at column position % colCount and row position / colCount, so with 5
         * columns and 160x90 cells, frame 7 is cropped at x 320, y 90 through Bitmap.createBitmap.
         */
        Bitmap getBitmap(int position) {
            if (position < 0 || count <= position) {
                return null;
            }
            if (thumbnail == null || thumbnail.isRecycled()) {
                return null;
            }
            if (!previewRect.isValid()) {
                return null;
            }

            int x = (position % colCount == 0) ? 0 : previewRect.width * (position % colCount);
            int y = (position / colCount == 0) ? 0 : previewRect.height * (position / colCount);
            int width = previewRect.width;
            int height = previewRect.height;

            return Bitmap.createBitmap(thumbnail, x, y, width, height);
        }
    }

    private MovieThumbnailDataInternal mThumbnailData;

    private MovieThumbnailData() {
    }

    /**
     * 動画のサムネイルファイルを管理するクラス
     * @param thumbnail - サムネイルのbitmap
     * @param param     - indexファイルのパラメータ
     */
    public MovieThumbnailData(Bitmap thumbnail, SeekPreviewParam param) {
        mThumbnailData = new MovieThumbnailDataInternal();
        mThumbnailData.thumbnail = thumbnail;
        mThumbnailData.count = param.getCount();
        // Both divisions need getCountHorizontal() > 0 and getCount() > 0, or
        // ArithmeticException is thrown. Example: count 20, 5 across gives 4 rows; an 800x360
        // sheet gives 160x90 cells.
        mThumbnailData.rowCount = (param.getCount() + param.getCountHorizontal() - 1) / param.getCountHorizontal();
        mThumbnailData.colCount = param.getCountHorizontal();
        mThumbnailData.previewRect.width = thumbnail.getWidth() / param.getCountHorizontal();
        mThumbnailData.previewRect.height = thumbnail.getHeight() / mThumbnailData.rowCount;
    }

    /**
     * 与えられたseekPositionに基づいた画像を返す。
     * @param seekPosition - 0 <= seekPosition <= 1
     * @return              - Thumnailが見つからなかった場合はnull,
     *                         ある場合はBitmap
     */
    public Bitmap getBitmap(float seekPosition) {
        Log.enter(TAG, "getBitmap", "position=" + seekPosition);
        if (seekPosition < 0 || 1 < seekPosition) {
            Log.d(TAG, "getBitmap: illegal position: position=" + seekPosition);
            return null;
        }
        try {
            if (mThumbnailData.count == 0) {
                Log.d(TAG, "getBitmap: no thumbnail");
                return null;
            }

            // The index is floor(seekPosition * count): with 20 frames, 0.37 gives posD 0.05, rate
            // 7.4 and frame 7. The end points map straight to the first and last frame, and a rate
            // of count or more, which float rounding near 1 can produce, is clamped to the last
            // frame.
            int position = 0;
            if (seekPosition == 0) {
                position = 0;
            } else if (seekPosition == 1) {
                position = mThumbnailData.count - 1;
            } else {
                float posD = 1f / (mThumbnailData.count);
                float rate = seekPosition / posD;
                if (!(rate >= mThumbnailData.count)) {
                    position = (int) Math.floor(rate);
                }
                else {
                    position = mThumbnailData.count - 1;
                }
            }
            return mThumbnailData.getBitmap(position);
        } catch (OutOfMemoryError oom) {
            Log.d(TAG, "Unable to load bitmap: position=" + seekPosition, oom);
            return null;
        }
    }

    /**
     * サムネイルデータを解放する。
     */
    public void release() {
        mThumbnailData.release();
    }

}
