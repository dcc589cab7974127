/*
 * Extends HttpTraffic so that a failed request can be retried on another URL. When
 * UriUtils.isUrlOverSsl accepts url and the attempt ended with an exception other than a timeout,
 * url is rewritten with UriUtils.fallbackURL and the same client runs again. The first URL is kept
 * in originalUrl and isFallbacked is set. Any other outcome gets normal handling. retryMax is 0
 * because retrying happens here.
 */
package jp.co.welnono.ulizaplayer.net;

import android.content.Context;

import java.net.SocketTimeoutException;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * フォールバック処理をサポートする {@link HttpTraffic}
 */
public class HttpTrafficFallback extends HttpTraffic {
  /** クラス名 */
  private static String TAG = HttpTrafficFallback.class.getSimpleName();

  /**
   * コンストラクタ
   *
   * @param context
   */
  public HttpTrafficFallback(Context context) {
    super(context);
    // 最初から、フォールバックでリトライするのでAPI側でリトライ行われないよう0に設定
    retryMax = 0;
  }

  /**
   * {@link HttpTraffic#handleResponse(HttpClient.Listener)}をオーバーライドし、フォールバック機能を実装
   *
   * @param listener
   */
  @Override
  protected <T extends HttpTraffic> void handleResponse(final HttpClient.Listener<T> listener) {
    // 非SSL、エラーなし または タイムアウトなら復旧を試みない
    boolean isFallbackMode = UriUtils.isUrlOverSsl(url) && (e != null) && !(e instanceof SocketTimeoutException);
    // The retry skips super.handleResponse, whose close would null the client and context the
    // retry still needs; the listener only sees the final attempt.
    if (isFallbackMode) {
      Log.w(TAG, "Try fallback");
      // フォールバックURLに変更し、再試行
      if (originalUrl == null) {
        // Set only once, so repeated fallbacks still keep the very first URL.
        originalUrl = url;
      }
      url = UriUtils.fallbackURL(url);
      isFallbacked = true;
      clientExec(listener);
    } else {
      // ライブラリ呼び出しもとのハンドリングに任せる。
      super.handleResponse(listener);
    }
  }

  @Override
  protected <T extends HttpTraffic> T getMe() {
    return (T) this;
  }

  /**
   * Becomes true once any fallback attempt has started and is never reset here.
   */
  public boolean isFallbacked = false;
}
