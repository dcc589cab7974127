/*
 * Loads the seek-preview sheet on the loader's background thread. It fetches the image at the
 * parameter's URL synchronously through HttpTraffic, decodes it downsampled to fit a heap budget
 * read from AppSettings, and wraps it with the grid parameters in MovieThumbnailData. The outcome
 * travels in Result, whose status is NO_ERROR only when a sheet was decoded. The decoded bitmap is
 * kept so that onStartLoading can deliver it again without another download, and onCanceled,
 * onReset and onStartLoading drive a cancel flag.
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.ByteBuffer;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.Log;

public class MovieThumbnailDownloader extends AsyncTaskLoader<MovieThumbnailDownloader.Result> {
  private static final String TAG = MovieThumbnailDownloader.class.getSimpleName();

  /**
   * エラーなし
   */
  public static final int NO_ERROR = 0;
  /**
   * パラメータエラー
   */
  public static final int ILLEGAL_PARAM = -1000;
  /**
   * 接続失敗
   */
  public static final int FAILED_DOWNLOAD = -1001;
  /**
   * 対象データなし
   */
  public static final int NO_DATA = -1002;
  /**
   * ロードキャンセル
   */
  public static final int LOAD_CANCELLED = -1003;

  /**
   * 初期サムネイルダウンロードバッファサイズ (1024kB)
   */
  private static final int INITIAL_LENGTH_THUMBNAIL_BUFF = 1024 * 1024;
  /**
   * サムネイルダウンロード拡張時のサイズ (100kB)
   */
  private static final int INCREMENT_LENGTH_THUMBNAIL_BUFF = 100 * 1024;

  /**
   * 画像インポート設定
   */
  private static final Bitmap.Config BITMAP_LOADING_PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;

  /**
   * シークプレビュー用イメージ読み込み時に許容されるヒープサイズ
   */
  private int mSeekPreviewMaxHeepSize = 4 * 1024 * 1024;

  private static final int CONNECT_TIMEOUT_MILLIS = 30 * 1000;
  private static final int READ_TIMEOUT_MILLIS = 30 * 1000;

  /**
   * インデックスファイルの追加情報
   */
  private final SeekPreviewParam mSeekPreviewParam;

  /**
   * 読み込んだデータ
   */
  public static class Result {
    /**
     * Status holds one of the constants above; movieThumbnailData stays null whenever the returned
     * status is not NO_ERROR.
     */
    MovieThumbnailData movieThumbnailData;
    int status;

    @Override
    public String toString() {
      return "Result { status=" + status + " }";
    }

  }

  public MovieThumbnailDownloader(Context context, SeekPreviewParam param) {
    super(context);
    mSeekPreviewParam = param;
    // The 4 MiB default is replaced here, so the budget for both the decoded bitmap and the stream
    // buffer comes from AppSettings.
    mSeekPreviewMaxHeepSize = AppSettings.getSeekPreviewMaxMemory();
  }

  private boolean mCancelled = false;
  private Bitmap mThumbnailBitmap = null;
  @Override
  public Result loadInBackground() {
    Log.enter(TAG, "loadInBackground", null);

    Result result = new Result();

    //URLから
    if (mSeekPreviewParam == null) {
      result.status = ILLEGAL_PARAM;
      return result;
    }
    // The request runs on the loader thread and blocks it; failures are checked in this order:
    // exception, non-200 status, then missing body, and each returns at once with its status.
    HttpTraffic t = new HttpTraffic(getContext());
    t.url = mSeekPreviewParam.getUrl();
    t.timeoutMilli = CONNECT_TIMEOUT_MILLIS;
    t.sendRequestSync();
    if (t.e != null) {
      Log.d(TAG, "[FAILED] Failed to connect url: " + t.url, t.e);
      result.status = FAILED_DOWNLOAD;
      return result;
    }
    if (t.statusCode != HttpURLConnection.HTTP_OK) {
      Log.d(TAG, "[FAILED] Failed to download thumbnail: statusCode=" + t.statusCode);
      result.status = FAILED_DOWNLOAD;
      return result;
    }
    if (t.getResponseData() == null) {
      Log.d(TAG, "[FAILED] No data was downloaded");
      result.status = NO_DATA;
      return result;
    }
    // Wrapping the response array and then putting that same array into it leaves the position at
    // the body length, and the decoders below use that position as the byte count.
    ByteBuffer buff = ByteBuffer.wrap(t.getResponseData()).put(t.getResponseData());

    if (buff == null || buff.position() <= 0) {
      Log.d(TAG, "[FAILED] No data was downloaded");
      result.status = NO_DATA;
    }
    // A body that does not decode as an image ends as NO_DATA, the same status as an empty
    // response.
    result.movieThumbnailData = loadThumbnailBitmap(buff);
    if(result.movieThumbnailData != null){
      result.status = NO_ERROR;
    } else {
      result.status = NO_DATA;
    }

    return result;
  }

  private MovieThumbnailData loadThumbnailBitmap(ByteBuffer buff) {
    Log.enter(TAG, "loadThumbnailBitmap", "buff=" + buff);
    if (buff == null || buff.position() == 0) {
      Log.d(TAG, "[ERROR] No buffer in downloader");
      return null;
    }

    MovieThumbnailData.Rect rect = new MovieThumbnailData.Rect();
    Bitmap bitmap = null;
    try {
      // Decoding reads the same bytes twice: a bounds-only pass for the size, then the full decode
      // with a sample size chosen from that size.
      loadThumbnailRect(buff, rect);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = BITMAP_LOADING_PREFERRED_CONFIG;
      // MovieThumbnailData computes its cell size from the decoded bitmap, so a sample size above
      // 1 shrinks the frames along with the sheet.
      options.inSampleSize = estimateSampleSize(rect);
      Log.d(TAG, "Estimated sampleSize=" + options.inSampleSize);
      bitmap = BitmapFactory.decodeByteArray(buff.array(), 0, buff.position(), options);
      boolean isSuccess = false;
      if (bitmap != null) {
        // A retained, unrecycled bitmap makes onStartLoading deliver it with NO_ERROR without loading again.
        mThumbnailBitmap = bitmap;
        isSuccess = true;
        Log.d(TAG, "[SUCCESS] loaded thumbnail completely with sampleSize=" + options.inSampleSize);
      }
      if (isSuccess) {
        return new MovieThumbnailData(bitmap, mSeekPreviewParam);
      } else {
        if (bitmap != null) {
          Log.d(TAG, "[INFO] thumbnail recycle!!");
          bitmap.recycle();
        }
        return null;
      }
    } catch (OutOfMemoryError oom) {
      Log.d(TAG, "Unable to decode thumbnail with OOM", oom);
      if (bitmap != null) {
        Log.d(TAG, "[INFO] thumbnail recycle!!");
        bitmap.recycle();
      }
      return null;
    } catch (Exception e) {
      Log.d(TAG, "Unable to decode thumbnail", e);
      if (bitmap != null) {
        Log.d(TAG, "[INFO] thumbnail recycle!!");
        bitmap.recycle();
      }
      return null;
    } catch (Throwable th) {
      if (bitmap != null) {
        Log.d(TAG, "[INFO] thumbnail recycle!!");
        bitmap.recycle();
      }
      return null;
    }
  }

  private void loadThumbnailRect(ByteBuffer buff, MovieThumbnailData.Rect rect /* inout */) {
    if (rect == null || buff == null || buff.position() == 0) {
      return;
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;   // 境界情報を取得する。

    // With inJustDecodeBounds no pixels are allocated; only outWidth and outHeight are filled in
    // and copied into rect.
    BitmapFactory.decodeByteArray(buff.array(), 0, buff.position(), options);
    rect.width = options.outWidth;
    rect.height = options.outHeight;
  }

  private int estimateSampleSize(MovieThumbnailData.Rect rect) {
    int sampleSize = 1;
    // Halves both sides and doubles the sample size until width*height*4 fits the budget. For
    // example, a 1600x900 sheet needs 5,760,000 bytes, more than a 4,194,304-byte budget, so one
    // halving to 800x450 (1,440,000 bytes) gives sample size 2. The rect passed in is changed in
    // place.
    while (rect.width * rect.height * getBytesPerPixel(BITMAP_LOADING_PREFERRED_CONFIG) > mSeekPreviewMaxHeepSize) {
      rect.width = rect.width / 2;
      rect.height = rect.height / 2;
      sampleSize *= 2;
    }
    Log.d(TAG, "SampleSize: " + sampleSize);
    return sampleSize;
  }

  @SuppressWarnings("all")
  private void dumpHttpResponseHeaders(HttpURLConnection conn) {
    if (conn == null) {
      return;
    }
    for (String key: conn.getHeaderFields().keySet()) {
      Log.d(TAG, "[DUMP] Response Header: " + key + "=" + conn.getHeaderField(key));
    }
  }

  private ByteBuffer loadThumbnailData(URLConnection conn) throws MovieThumbnailDownloaderException {
    if (conn == null) {
      throw new MovieThumbnailDownloaderException("[FAILED] Illegal parameter");
    }
    InputStream in = null;
    // Reads the stream in 1 KiB chunks into a buffer that starts at 1 MiB and grows by 100 KiB
    // whenever a chunk does not fit; for example, 1,048,576 grows to 1,150,976. It stops with an
    // exception once the next capacity would reach the heap budget.
    ByteBuffer outBuff = ByteBuffer.allocate(INITIAL_LENGTH_THUMBNAIL_BUFF);
    try {
      in = conn.getInputStream();
      if (in == null) {
        throw new MovieThumbnailDownloaderException("[FAILED] Unable to open InputStream");
      }
      byte[] buff = new byte[1024];
      int length = -1;
      while ((length = in.read(buff, 0, buff.length)) != -1) {
        // Cancellation is checked after each chunk arrives, so a cancelled load stops after at
        // most one more read.
        if (isCancelled()) {
          throw new MovieThumbnailDownloaderException("[FAILED] Download cancelled");
        }
        if (outBuff.remaining() < length) {
          int incrementedSize = outBuff.capacity() + INCREMENT_LENGTH_THUMBNAIL_BUFF;
          if (incrementedSize >= mSeekPreviewMaxHeepSize) {
            throw new MovieThumbnailDownloaderException("[FAILED] Out buffer is larger");
          }
          Log.d(TAG, "Out buffer extended: from=" + outBuff.capacity() + ", to=" + incrementedSize);
          ByteBuffer orgOutBuff = outBuff;
          outBuff = null;
          ByteBuffer newBuff = ByteBuffer.allocate(incrementedSize);
          // Only the bytes written so far, up to position, are copied; the returned buffer keeps
          // its position at the end of the data, like the buffer built in loadInBackground.
          newBuff.put(orgOutBuff.array(), 0, orgOutBuff.position());
          orgOutBuff.clear();
          orgOutBuff = null;
          outBuff = newBuff;
        }
        outBuff.put(buff, 0, length);
      }
      return outBuff;
    } catch (OutOfMemoryError oome) {
      throw new MovieThumbnailDownloaderException("[FAILED] Unable to read data due to OOM", oome);
    } catch (IOException e) {
      throw new MovieThumbnailDownloaderException("[FAILED] Unable to read data from connection", e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Byte size per pixel for the listed configs; any other config counts as 1 byte.
   */
  private static int getBytesPerPixel(Bitmap.Config c) {
    if (c == Bitmap.Config.ARGB_8888) {
      return 4;
    } else if (c == Bitmap.Config.RGB_565) {
      return 2;
    } else if (c == Bitmap.Config.ARGB_4444) {
      return 2;
    } else if (c == Bitmap.Config.ALPHA_8) {
      return 1;
    }
    return 1;
  }

  private boolean isCancelled() {
    return mCancelled;
  }

  @Override
  protected void onReset() {
    Log.enter(TAG, "onReset", null);
    mCancelled = false;
    super.onReset();
  }

  @Override
  protected void onStartLoading() {
    Log.enter(TAG, "onStartLoading", null);
    // A kept sheet is wrapped in a fresh MovieThumbnailData and delivered at once. Releasing any
    // delivered MovieThumbnailData recycles this shared bitmap, which makes the next start
    // download again.
    if (mThumbnailBitmap != null && !mThumbnailBitmap.isRecycled()) {
      Result r = new Result();
      r.movieThumbnailData = new MovieThumbnailData(mThumbnailBitmap, mSeekPreviewParam);
      r.status = NO_ERROR;
      deliverResult(r);
      return;
    }
    mCancelled = false;
    forceLoad();
  }

  @Override
  public void onCanceled(Result data) {
    Log.enter(TAG, "onCancel", "data=" + data);
    // The flag is set only while the loader is started, and onStartLoading and onReset clear it.
    // Only loadThumbnailData reads it.
    if (isStarted()) {
      mCancelled = true;
    }

    super.onCanceled(data);
  }

  private void logd(String msg) {
  }

  private void logd(String msg, Throwable th) {
  }

  /**
   * Checked exception thrown by loadThumbnailData for a null connection, a missing stream,
   * cancellation, oversized data and read failures.
   */
  @SuppressWarnings("serial")
  private class MovieThumbnailDownloaderException extends Exception {
    public MovieThumbnailDownloaderException() {
      super();
    }
    public MovieThumbnailDownloaderException(String msg) {
      super(msg);
    }
    public MovieThumbnailDownloaderException(String msg, Throwable e) {
      super(msg, e);
    }
    public MovieThumbnailDownloaderException(Throwable e) {
      super(e);
    }
  }
}
